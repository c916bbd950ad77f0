/*
 * Drives the certificate-log and feedback screens under Robolectric against a fresh server
 * replacement, then checks both what the screens show and what the server stored. The first test
 * gets its local log file from a failed certificate install; it reads the file's name from the
 * list row and uses that name to find the file the upload must match. The feedback test sends one
 * blank message and one real message, and the server's history screen must then list both, newest
 * first, with their outcomes.
 */
package cn.com.bellavan.asca.view.activity;

import static cn.com.bellavan.asca.TestServer.await;
import static cn.com.bellavan.asca.TestServer.awaitToast;
import static cn.com.bellavan.asca.TestServer.open;
import static cn.com.bellavan.asca.TestServer.row;
import static cn.com.bellavan.asca.TestServer.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.bellavan.asca.R;
import cn.com.bellavan.asca.TestServer;
import cn.com.bellavan.asca.cert.CertBean;
import cn.com.bellavan.asca.cert.CertTools;
import cn.com.bellavan.asca.utils.FileIOUtils;
import cn.com.bellavan.asca.utils.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import raserver.RaServer;

/**
 * The local certificate log and its upload, the server's operation history, and feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class LogJobsTest {
    /**
     * Returned by TestServer.fresh in setUp; its store is queried for uploaded log files, messages
     * and history.
     */
    private RaServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh("alice");
    }

    @Test
    public void localLogIsListedShownAndUploaded() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        CertBean bean = new CertBean();
        bean.setUserName("alice");
        bean.setCompanyCode("91110000MA01ABCD1X");
        bean.setCompanyName("北京星辰科技有限公司");
        bean.setType("1");
        // Installing unreadable certificate data returns an empty string, yet the attempt leaves
        // exactly one log file, which the list below relies on.
        assertEquals("a certificate that can't be read is not installed", "", CertTools.installCert(main, bean, "junk"));

        AdminActivity admin = open(main, R.id.mainAdmin, AdminActivity.class);
        CertLogActivity logs = open(admin, R.id.adminLogMsg, CertLogActivity.class);
        RecyclerView files = logs.findViewById(R.id.cert_log_recycler);
        assertEquals(View.GONE, logs.findViewById(R.id.certLogNone).getVisibility());
        assertEquals(1, files.getAdapter().getItemCount());
        // The row shows the log file's name, which is also its name under the external app path.
        String fileName = text(row(files, 0), R.id.itemAdminName);

        row(files, 0).performClick();
        // Clicking a row starts LogMsgActivity instead of showing it in place, so the recorded
        // intent is replayed to build that screen.
        Intent intent = shadowOf(logs).getNextStartedActivity();
        LogMsgActivity entries = Robolectric.buildActivity(LogMsgActivity.class, intent).setup().get();
        RecyclerView records = entries.findViewById(R.id.log_msg_recycler);
        assertEquals(1, records.getAdapter().getItemCount());
        assertEquals("公司名称：北京星辰科技有限公司", text(row(records, 0), R.id.item_log_msg_name));
        assertEquals("企业代码：91110000MA01ABCD1X", text(row(records, 0), R.id.item_log_msg_code));
        assertTrue(text(row(records, 0), R.id.item_log_msg_txt).startsWith("内容描述："));

        entries.findViewById(R.id.logMsgBtn).performClick();
        awaitToast("上传成功");
        File file = new File(FileUtil.getExternalAppPath(entries), fileName);
        // The uploaded content must match the local file byte for byte.
        assertArrayEquals(FileIOUtils.readFile2BytesByStream(file), server.store().logFiles("alice").get(0).content());
    }

    @Test
    public void anEmptyLogFolderShowsThePlaceholder() {
        // No log file exists in this test's fresh application, so the placeholder shows and the
        // list is hidden.
        CertLogActivity logs = Robolectric.setupActivity(CertLogActivity.class);
        assertEquals(View.VISIBLE, logs.findViewById(R.id.certLogNone).getVisibility());
        assertEquals(View.GONE, logs.findViewById(R.id.cert_log_recycler).getVisibility());
    }

    @Test
    public void aBlankLogFileOpensWithNoEntries() throws Exception {
        File blank = new File(FileUtil.getExternalAppPath(RuntimeEnvironment.getApplication()), "2026-01-01.txt");
        // The file holds whitespace only, so the screen must find no entries rather than one empty
        // one.
        Files.write(blank.toPath(), " \n".getBytes());
        // LOG_NAME carries the bare file name, matching the file written above.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogMsgActivity.class)
                .putExtra(LogMsgActivity.LOG_NAME, blank.getName());
        LogMsgActivity entries = Robolectric.buildActivity(LogMsgActivity.class, intent).setup().get();
        assertEquals(0, ((RecyclerView) entries.findViewById(R.id.log_msg_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void feedbackIsCountedCheckedSentAndShownInTheHistory() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        FeedbackActivity feedback = open(main, R.id.mainFeedback, FeedbackActivity.class);
        EditText edit = feedback.findViewById(R.id.feedback_edit);
        // Clicking send with nothing typed only shows a prompt to enter feedback.
        feedback.findViewById(R.id.feedback_btn).performClick();
        assertEquals("请输入您要提交的意见", ShadowToast.getTextOfLatestToast());
        edit.setText("   ");
        // The counter counts the three spaces against a 500-character limit.
        assertEquals("3/500", text(feedback.getWindow().getDecorView(), R.id.feedback_text));
        feedback.findViewById(R.id.feedback_btn).performClick();
        // Blank text passes the screen's own check: the screen closes at once, and the refusal
        // arrives later as a toast.
        assertTrue(feedback.isFinishing());
        awaitToast("上传内容不能为空");

        feedback = open(main, R.id.mainFeedback, FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.feedback_edit)).setText("签名按钮太小");
        feedback.findViewById(R.id.feedback_btn).performClick();
        awaitToast("收到您的反馈，我们会加急处理");
        assertEquals("签名按钮太小", server.store().messages("alice").get(0));

        LogActivity history = open(main, R.id.mainLog, LogActivity.class);
        RecyclerView list = history.findViewById(R.id.log_recycler);
        await("the history", () -> list.getAdapter() != null);
        // Two entries: the refused blank message and the accepted one.
        assertEquals(2, list.getAdapter().getItemCount());
        // Newest first: row 0 is the successful feedback upload, and row 1 is the failed blank
        // one.
        assertEquals("上传反馈信息", text(row(list, 0), R.id.item_log_name));
        assertEquals("成功", text(row(list, 0), R.id.item_log_state));
        assertEquals("失败", text(row(list, 1), R.id.item_log_state));
        // Times are shown as yyyy-MM-dd HH:mm:ss.
        assertTrue(text(row(list, 0), R.id.item_log_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }
}
