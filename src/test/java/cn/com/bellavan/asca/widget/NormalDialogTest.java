/*
 * Checks the confirm dialog under Robolectric. Its settable texts must appear in the title and the
 * two buttons, and only the commit and cancel views may reach the OnCommitListener. addView must
 * put content into a single container, replacing whatever it held before.
 */
package cn.com.bellavan.asca.widget;

import static org.junit.Assert.*;

import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.bellavan.asca.R;
import cn.com.bellavan.asca.view.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NormalDialogTest {

    @Test
    public void showsTextsCallsItsListenerAndHoldsAddedContent() {
        NormalDialog dialog = new NormalDialog(Robolectric.setupActivity(MainActivity.class));
        final List<String> calls = new ArrayList<>();
        dialog.setTitle("删除证书");
        dialog.setCommitText("删除");
        dialog.setCancelText("保留");
        dialog.setCommitListener(new NormalDialog.OnCommitListener() {
            @Override
            public void commit() {
                calls.add("commit");
            }

            @Override
            public void cancel() {
                calls.add("cancel");
            }
        });
        dialog.show();
        assertEquals("删除证书", ((TextView) dialog.findViewById(R.id.dialog_normal_title)).getText().toString());
        assertEquals("删除", ((TextView) dialog.findViewById(R.id.dialog_normal_commit)).getText().toString());
        assertEquals("保留", ((TextView) dialog.findViewById(R.id.dialog_normal_cancel)).getText().toString());

        // The title click is there to prove it fires nothing: the list must hold only commit, then
        // cancel.
        dialog.findViewById(R.id.dialog_normal_title).performClick();
        dialog.findViewById(R.id.dialog_normal_commit).performClick();
        dialog.findViewById(R.id.dialog_normal_cancel).performClick();
        assertEquals("[commit, cancel]", calls.toString());

        LinearLayout container = dialog.findViewById(R.id.dialog_normal_container);
        // Adding by layout id inflates one child; adding a view afterwards replaces it rather than
        // appending, so the count stays 1 and the new view sits at index 0.
        dialog.addView(R.layout.popup_msg);
        assertEquals(1, container.getChildCount());
        TextView content = new TextView(dialog.getContext());
        dialog.addView(content);
        assertEquals(1, container.getChildCount());
        assertSame(content, container.getChildAt(0));
    }
}
