package cn.com.bellavan.asca.utils;

import android.os.SystemClock;

/**
 * Guard against repeated taps.
 */
public class CommonUtil {

    private static final long MIN_CLICK_INTERVAL = 1000L;

    /** Time of the last accepted click, -1 before the first. */
    private static long lastClickTime = -1L;

    private CommonUtil() {
    }

    /**
     * True when called within 1000 ms of the last accepted call (the caller then ignores the
     * click); otherwise records this call as accepted and returns false.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime >= 0 && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
