/*
 * Shows each popup window class over a real MainActivity under Robolectric and checks the texts it
 * binds and the callbacks its buttons fire. One Calls list implements all three listener
 * interfaces and records each callback in order. The text and click helpers look into the latest
 * popup window known to the application shadow, so they act on whichever popup was shown last.
 */
package cn.com.bellavan.asca.view.popupwindow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.bellavan.asca.R;
import cn.com.bellavan.asca.bean.RaBean;
import cn.com.bellavan.asca.view.activity.MainActivity;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopupsTest {
    /**
     * Field initializers run for each test instance, so every test gets a new activity and an
     * empty Calls.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    private final Calls calls = new Calls();

    /** Records what the popups call back. */
    static class Calls extends ArrayList<Object>
            implements CertPopup.OnCertClick, GetCertPopup.OnCertClick, UserPopup.OnChooseClickListener {
        public void ok(RaBean.RaData result) { add(result); }
        public void cancel() { add("cancel"); }
        public void ok() { add("ok"); }
        public void onEnterprise(View v) { add("enterprise"); }
        public void onUser(View v) { add("user"); }
    }

    /** The popup window shown last. */
    private static PopupWindow shown() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String text(int id) {
        return ((TextView) shown().getContentView().findViewById(id)).getText().toString();
    }

    private static void click(int id) {
        shown().getContentView().findViewById(id).performClick();
    }

    @Test
    public void certPopupShowsTheRequestAndCallsBack() {
        // A requestType of 3 must select the renewal title and the update text on the ok button.
        RaBean.RaData data = new Gson().fromJson(
                "{\"requestType\":\"3\",\"corpName\":\"测试公司\",\"creditCode\":\"91110000X\"}", RaBean.RaData.class);
        CertPopup popup = new CertPopup(activity, calls);
        popup.initResult(data);
        popup.showPopupWindow();
        assertTrue(shown().isShowing());
        assertEquals("证书续签", text(R.id.popup_cert_type));
        assertEquals("更新", text(R.id.popup_cert_ok));
        assertEquals("测试公司", text(R.id.popup_cert_company));
        assertEquals("91110000X", text(R.id.popup_cert_code));
        // Ok passes back the same RaData instance that was given to initResult, and cancel then
        // adds its own entry after it.
        click(R.id.popup_cert_ok);
        click(R.id.popup_cert_cancel);
        assertEquals(2, calls.size());
        assertSame(data, calls.get(0));
        assertEquals("cancel", calls.get(1));
    }

    @Test
    public void getCertPopupShowsTheCertificateAndCallsBack() {
        GetCertPopup popup = new GetCertPopup(activity, calls);
        // The serial is shown after a fixed prefix in the dn field.
        popup.initCertMsg("测试公司", "1A2B", "91110000X");
        popup.showPopupWindow();
        assertTrue(shown().isShowing());
        assertEquals("测试公司", text(R.id.popup_get_cert_company));
        assertEquals("证书序列号：1A2B", text(R.id.popup_get_cert_dn));
        assertEquals("91110000X", text(R.id.popup_get_cert_code));
        click(R.id.popup_get_cert_ok);
        assertEquals("[ok]", calls.toString());
    }

    @Test
    public void userPopupReportsTheChoiceAndCloses() {
        new UserPopup(activity, calls).showPopupWindow();
        assertEquals("企业用户", text(R.id.popup_user_enterprise));
        // Choosing the private user calls onUser, and the popup must close itself.
        click(R.id.popup_user_private);
        assertEquals("[user]", calls.toString());
        assertFalse(shown().isShowing());
    }

    @Test
    public void msgPopupShowsTheMessageAndClosesOnOkOrOutside() {
        MsgPopup popup = new MsgPopup(activity, "证书已过期");
        popup.showPopupWindow();
        // Kept to check that showing again reuses this window and that a later popup does not
        // replace it.
        PopupWindow window = shown();
        assertEquals("证书已过期", text(R.id.popup_msg_desc));
        click(R.id.popup_msg_ok);
        assertFalse(window.isShowing());

        // BasePopupWindow: the area around the content closes it; nothing shows over a finishing activity
        popup.showPopupWindow();
        assertTrue(window.isShowing());
        // The dismiss view around the content closes the popup just as ok does.
        click(R.id.popup_msg_dismiss);
        assertFalse(window.isShowing());
        MsgPopup late = new MsgPopup(activity, "晚了");
        // Once the activity is finishing, showing is skipped, so the latest popup is still the
        // earlier window.
        activity.finish();
        late.showPopupWindow();
        assertSame(window, shown());
    }
}
