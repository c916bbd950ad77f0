package cn.com.bellavan.asca.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Device information sent with requests.
 */
public class PhoneUtil {

    private PhoneUtil() {
    }

    /** The device brand (Build.BRAND). */
    public static String getSystemDevice() {
        return Build.BRAND;
    }

    /** The device model (Build.MODEL). */
    public static String getSystemModel() {
        return Build.MODEL;
    }

    /** Settings.Secure.ANDROID_ID, or "" when there is none. */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
