package cn.com.bellavan.asca.view.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.com.bellavan.asca.client.CommonWebChromeClient;
import cn.com.bellavan.asca.client.MiddlewareChromeClient;

/**
 * Shows the page named by the "url_key" argument in a WebView built in code. Links open inside
 * the view, chrome calls go through MiddlewareChromeClient and then CommonWebChromeClient, and the
 * back key steps back through the page history.
 */
public class WebFragment extends Fragment implements FragmentKeyDown {
    private static final String URL_KEY = "url_key";
    private WebView mWebView;

    /**
     * The bundle object itself becomes the arguments, so keys put into it before the fragment is
     * created (e.g. "url_key") are still read.
     */
    public static WebFragment getInstance(Bundle bundle) {
        WebFragment fragment = new WebFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mWebView = new WebView(requireContext());
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // A WebViewClient that does not override loading keeps every link in this view instead of
        // handing it to a browser.
        mWebView.setWebViewClient(new WebViewClient());
        MiddlewareChromeClient chromeClient = new MiddlewareChromeClient();
        chromeClient.setNext(new CommonWebChromeClient());
        mWebView.setWebChromeClient(chromeClient);
        Bundle args = getArguments();
        String url = args == null ? null : args.getString(URL_KEY);
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
        return mWebView;
    }

    /**
     * Back goes one page back while the page has history, and is then left to the activity.
     */
    @Override
    public boolean onFragmentKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            mWebView.stopLoading();
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }
}
