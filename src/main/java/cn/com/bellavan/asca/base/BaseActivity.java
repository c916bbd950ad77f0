package cn.com.bellavan.asca.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cn.com.bellavan.asca.utils.AppManagerUtil;

/**
 * Base of the app's screens: sets the layout the subclass names and registers the activity with
 * {@link AppManagerUtil}.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** The layout resource of this screen. */
    protected abstract int provideContentViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(provideContentViewId());
        AppManagerUtil.getAppManagerUtil().addActivity(this);
    }
}
