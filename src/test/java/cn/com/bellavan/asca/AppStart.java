package cn.com.bellavan.asca;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.bellavan.asca.api.Constants;
import cn.com.bellavan.asca.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import raserver.RaServer;

/**
 * The README's start command (mvn -Pstart test): brings up the RA/CA server replacement of
 * stubs/, points the app at it, launches the app's start screen under Robolectric and prints what
 * it shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        RaServer server = RaServer.start(0);
        Constants.BASE_URL = server.getBaseUrl();
        System.out.println("== RA/CA server replacement: " + Constants.BASE_URL);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("== " + activity.getClass().getSimpleName() + " is showing:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String hint = text.getHint() == null ? "" : "  (" + text.getHint() + ")";
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + text.getText() + hint);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
