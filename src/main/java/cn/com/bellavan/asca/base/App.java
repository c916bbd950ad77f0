package cn.com.bellavan.asca.base;

import android.app.Application;

import cn.com.bellavan.asca.utils.SPUtil;

/**
 * The application: sets up the shared preferences used across the app.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SPUtil.init(this);
    }
}
