/*
 * Opens a Tencent X5 WebView page for a URL passed in the launching intent. startWebView launches
 * it only when the storage and camera permission check passes, and otherwise shows a toast asking
 * the user to grant the permissions by hand.
 */
package cn.com.bellavan.asca.view.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.com.bellavan.asca.R;
import cn.com.bellavan.asca.base.BaseActivity;
import cn.com.bellavan.asca.utils.PermissionUtil;

import com.tencent.smtt.sdk.WebView;

public class X5WebActivity extends BaseActivity {

    private WebView webView;
    public static final String URL_KEY = "URL_KEY";

    public static void startWebView(Context context, String url) {
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};
        // When the check with request code 18 fails, no activity is started.
        if (PermissionUtil.checkPermissionFirst(context, 18, permissions)) {
            Intent intent = new Intent();
            intent.putExtra(URL_KEY, url);
            intent.setClass(context, X5WebActivity.class);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "请手动打开该应用需要的权限", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = findViewById(R.id.x5_web);
        // The URL comes from the URL_KEY extra set by startWebView, and getStringExtra yields null
        // if the activity was started without it.
        webView.loadUrl(getIntent().getStringExtra(URL_KEY));
    }

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_x5_web;
    }
}
