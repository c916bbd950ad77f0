package cn.com.bellavan.asca.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small wrapper over the app's SharedPreferences. {@link #init(Context)} must run once (the
 * Application does it) before {@link #getInstance()} is used.
 */
public class SPUtil {

    /** Key of the current user's name. */
    public static final String GFA_USER = "GFA_USER";

    private static final String SP_NAME = "app_sp";

    private static volatile SPUtil instance;

    private final SharedPreferences sp;

    private SPUtil(Context context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Binds the preferences to the application context. Calling it again rebinds to the new
     * application's context.
     */
    public static synchronized void init(Context context) {
        instance = new SPUtil(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    public static SPUtil getInstance() {
        SPUtil sp = instance;
        if (sp == null) {
            throw new IllegalStateException("SPUtil.init(Context) has not been called");
        }
        return sp;
    }

    /** The stored value, or "" when the key is absent. */
    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String def) {
        return sp.getString(key, def);
    }

    /** Stores the value and writes it to disk before returning. */
    public void putString(String key, String value) {
        sp.edit().putString(key, value).commit();
    }
}
