/*
 * The start screen keeps the user name in SPUtil under GFA_USER and saves it on every edit. Each
 * entry's tap opens its screen and records the entry in pendingEntry, so that
 * onRequestPermissionsResult can replay that tap once every requested permission is granted.
 */
package cn.com.bellavan.asca.view.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.com.bellavan.asca.R;
import cn.com.bellavan.asca.base.BaseActivity;
import cn.com.bellavan.asca.utils.SPUtil;

/**
 * The start screen: the user name that every screen works for, and one entry per screen.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The entry whose screen waits for the permissions it asked for.
     */
    private int pendingEntry;

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.textHeadTitle)).setText(R.string.app_name);
        EditText userName = findViewById(R.id.mainUserName);
        // The saved name is filled in before the watcher is added, so loading it does not write it
        // back.
        userName.setText(SPUtil.getInstance().getString(SPUtil.GFA_USER));
        userName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The name is stored trimmed, so " bob " is saved as "bob" while the field still
                // shows the spaces.
                SPUtil.getInstance().putString(SPUtil.GFA_USER, s.toString().trim());
            }
        });
        int[] entries = {R.id.mainAdmin, R.id.mainWritten, R.id.mainCamera, R.id.mainLog,
                R.id.mainFeedback, R.id.mainDoc, R.id.mainX5};
        for (int id : entries) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The entry is recorded before the screen is started, so a later permission result can
        // repeat this tap.
        pendingEntry = v.getId();
        // The Doc and X5 entries both get this same URL from resources.
        String url = getString(R.string.web_url);
        if (v.getId() == R.id.mainAdmin) {
            AdminActivity.Companion.startAdmin(this);
        } else if (v.getId() == R.id.mainWritten) {
            WrittenActivity.startWritten(this);
        } else if (v.getId() == R.id.mainCamera) {
            CameraActivity.startCamera(this);
        } else if (v.getId() == R.id.mainLog) {
            LogActivity.startLog(this);
        } else if (v.getId() == R.id.mainFeedback) {
            FeedbackActivity.startFeedback(this);
        } else if (v.getId() == R.id.mainDoc) {
            DocActivity.Companion.startDoc(this, url);
        } else if (v.getId() == R.id.mainX5) {
            X5WebActivity.startWebView(this, url);
        }
    }

    /**
     * Once every permission an entry asked for is granted, its screen opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denied result ends here, and the screen stays closed.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // An empty result array, as when a request is cancelled, opens nothing. So does
        // pendingEntry 0, which means no entry has been tapped yet.
        if (grantResults.length > 0 && pendingEntry != 0) {
            // The replayed tap goes through onClick again, which records the same entry once more.
            onClick(findViewById(pendingEntry));
        }
    }
}
