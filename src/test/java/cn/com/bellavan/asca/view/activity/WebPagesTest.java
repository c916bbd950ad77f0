/*
 * Checks the web entries of the start screen. The plain WebView page loads the doc asset and lets
 * the back key walk its history, and the X5 page loads the same address. The doc entry first asks
 * for missing permissions and starts DocActivity only once the result arrives. setUp grants the
 * storage and camera permissions, so the first two tests reach the pages directly.
 */
package cn.com.bellavan.asca.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import cn.com.bellavan.asca.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * The asset page that both web screens are expected to open.
     */
    private static final String DOC = "file:///android_asset/doc.html";

    @Before
    public void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /**
     * Starts a fresh main screen, clicks the given entry and returns the intent that click
     * started.
     */
    private Intent entry(int id) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void docPageLoadsTheUrlAndBackGoesBackInItsHistory() {
        DocActivity doc = Robolectric.buildActivity(DocActivity.class, entry(R.id.mainDoc)).setup().get();
        // Runs what is queued on the main looper before the URL is checked.
        ShadowLooper.idleMainLooper();
        WebView web = (WebView) ((ViewGroup) doc.findViewById(R.id.docFrameLayout)).getChildAt(0);
        assertEquals(DOC, shadowOf(web).getLastLoadedUrl());

        // Builds a two-entry history with the doc page behind doc2.html, so that back has
        // somewhere to go.
        shadowOf(web).pushEntryToHistory(DOC);
        shadowOf(web).pushEntryToHistory("file:///android_asset/doc2.html");
        // The page consumes back: onKeyDown returns true and goBack is called once.
        assertTrue(doc.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(DOC, web.getUrl());

        doc.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("no history left: the key is the activity's", 1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void x5PageLoadsTheUrlItWasStartedWith() {
        X5WebActivity x5 = Robolectric.buildActivity(X5WebActivity.class, entry(R.id.mainX5)).setup().get();
        com.tencent.smtt.sdk.WebView web = x5.findViewById(R.id.x5_web);
        assertEquals(DOC, web.getUrl());
    }

    @Test
    public void webEntryAsksForPermissionsThenOpensOnceGranted() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.mainDoc).performClick();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // Robolectric models the permission request as a started activity with this action, and
        // nothing else was started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        int[] granted = new int[asked.length];
        // All-zero grants equal PERMISSION_GRANTED, answering request code 18.
        main.onRequestPermissionsResult(18, asked, granted);
        assertEquals(DocActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
