package cn.com.bellavan.asca.widget.agentweb;

import android.webkit.JsResult;
import android.webkit.WebView;

/**
 * Base for the app's chrome clients. Progress and JS alert calls go to a delegate client when one
 * is set, and get the platform's default handling otherwise.
 */
public class WebChromeClient extends android.webkit.WebChromeClient {
    private android.webkit.WebChromeClient mDelegate;

    protected void setDelegate(android.webkit.WebChromeClient delegate) {
        mDelegate = delegate;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (mDelegate != null) {
            mDelegate.onProgressChanged(view, newProgress);
        } else {
            super.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (mDelegate != null) {
            return mDelegate.onJsAlert(view, url, message, result);
        }
        return super.onJsAlert(view, url, message, result);
    }
}
