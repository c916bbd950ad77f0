/*
 * Chrome client that runs the inherited progress handler first, then logs each progress value with
 * the WebView under tag CommonWebChromeClient.
 */
package cn.com.bellavan.asca.client;

import android.util.Log;
import android.webkit.WebView;

import cn.com.bellavan.asca.widget.agentweb.WebChromeClient;

public class CommonWebChromeClient extends WebChromeClient {
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        Log.i("CommonWebChromeClient", "onProgressChanged:" + newProgress + "  view:" + view);
    }
}
