package cn.com.bellavan.asca.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stack of the app's activities, held weakly. finishActivity() closes the most recently added one
 * that is still alive.
 */
public class AppManagerUtil {

    private static final AppManagerUtil INSTANCE = new AppManagerUtil();

    private final List<WeakReference<Activity>> stack = new ArrayList<>();

    private AppManagerUtil() {
    }

    public static AppManagerUtil getAppManagerUtil() {
        return INSTANCE;
    }

    /** Pushes the activity on top of the stack (moving it there if it is already present). */
    public synchronized void addActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a == null || a == activity) {
                stack.remove(i);
            }
        }
        stack.add(new WeakReference<>(activity));
    }

    /**
     * Finishes the top activity that is neither finishing nor destroyed, and removes it; entries
     * above it that are dead are dropped on the way.
     */
    public synchronized void finishActivity() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.remove(i).get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.finish();
                return;
            }
        }
    }
}
