/*
 * Opens the start screen and checks the labels of its download and feedback entries. It then shows
 * that typing a user name stores it in SPUtil under GFA_USER with no further step, and that the
 * feedback entry starts FeedbackActivity.
 */
package cn.com.bellavan.asca.view.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import cn.com.bellavan.asca.R;
import cn.com.bellavan.asca.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startScreenShowsEntriesAndOpensTheFeedbackScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("证书下载", ((Button) activity.findViewById(R.id.mainAdmin)).getText().toString());
        assertEquals("意见反馈", ((Button) activity.findViewById(R.id.mainFeedback)).getText().toString());

        ((EditText) activity.findViewById(R.id.mainUserName)).setText("alice");
        assertEquals("alice", SPUtil.getInstance().getString(SPUtil.GFA_USER));

        activity.findViewById(R.id.mainFeedback).performClick();
        // Robolectric records started activities instead of launching them, so the intent is
        // inspected directly.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
    }
}
