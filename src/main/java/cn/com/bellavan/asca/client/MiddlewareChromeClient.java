/*
 * Chrome client that logs JavaScript alerts and progress changes under tag Info and defers to the
 * inherited handlers. The alert result is whatever the superclass returns, and the progress log
 * omits the value.
 */
package cn.com.bellavan.asca.client;

import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebView;

import cn.com.bellavan.asca.widget.agentweb.MiddlewareWebChromeBase;

public class MiddlewareChromeClient extends MiddlewareWebChromeBase {
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Log.i("Info", "onJsAlert:" + url);
        return super.onJsAlert(view, url, message, result);
    }

    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        Log.i("Info", "onProgressChanged:");
    }
}
