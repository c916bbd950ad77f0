/*
 * Drives the certificate-download screens end to end under Robolectric against the server from
 * TestServer.fresh. The tests open the request list through the camera-permission flow, tap
 * requests to install certificates, and list installed certificates and open their details.
 * openRequests must run first in each test, because it sets the admin field that every later
 * helper and check uses. Results are read back from three places: the app's certificate store
 * through CertTools, the server's stored messages for the user, and the app's log files.
 */
package cn.com.bellavan.asca.view.fragment;

import static cn.com.bellavan.asca.TestServer.await;
import static cn.com.bellavan.asca.TestServer.awaitToast;
import static cn.com.bellavan.asca.TestServer.row;
import static cn.com.bellavan.asca.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.bellavan.asca.R;
import cn.com.bellavan.asca.TestServer;
import cn.com.bellavan.asca.cert.CertBean;
import cn.com.bellavan.asca.cert.CertTools;
import cn.com.bellavan.asca.utils.FileIOUtils;
import cn.com.bellavan.asca.utils.FileUtil;
import cn.com.bellavan.asca.view.activity.AdminActivity;
import cn.com.bellavan.asca.view.activity.CertActivity;
import cn.com.bellavan.asca.view.activity.MainActivity;

import java.io.File;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import raserver.RaServer;

/**
 * Start → 证书下载: the request list, installing a certificate, the certificate list and details,
 * all against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateJobsTest {
    /**
     * Replaced in setUp for each test; tests stop it or read its CA certificate and stored
     * messages.
     */
    private RaServer server;
    /**
     * Set only by openRequests, so it is null until that helper has run.
     */
    private AdminActivity admin;

    @Before
    public void setUp() throws Exception {
        // Each test starts with a new server for the test user, whose requests fill the list (four
        // in the tests below).
        server = TestServer.fresh("alice");
    }

    /** Start → 证书下载 (through the permission gate), waiting for the request list. */
    private RecyclerView openRequests(int rows) {
        // Camera is denied first, so the tap on the admin entry hits the permission gate and shows
        // the manual-permission toast; granting it afterwards and replaying the result lets the
        // flow go on.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.mainAdmin).performClick();
        assertEquals("请手动打开该应用需要的权限", ShadowToast.getTextOfLatestToast());
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result is delivered by hand with request code 18 and a zero-filled int array; 0
        // equals PERMISSION_GRANTED, so every asked permission reads as granted.
        main.onRequestPermissionsResult(18, asked, new int[asked.length]);
        // The first activity started from the main screen is skipped; the second intent is the one
        // used to build AdminActivity.
        shadowOf(main).getNextStartedActivity();
        Intent intent = shadowOf(main).getNextStartedActivity();
        admin = Robolectric.buildActivity(AdminActivity.class, intent).setup().get();
        RecyclerView list = admin.findViewById(R.id.requestRecycler);
        // The list loads asynchronously, so this waits until the adapter exists with the expected
        // count and the placeholder is visible exactly when rows is 0; for example, rows 4 needs
        // requestNone to be GONE.
        await(rows + " requests", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                && admin.findViewById(R.id.requestNone).getVisibility() == (rows == 0 ? View.VISIBLE : View.GONE));
        return list;
    }

    /** Taps a request and answers its popup. */
    private PopupWindow tap(RecyclerView list, String requestType, boolean ok) {
        // Finds the first row whose type label matches requestType, a 1-based code looked up in
        // the four labels, so "3" picks the third label. It then clicks the popup's ok or cancel
        // button and returns the popup so its fields can be checked.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            String label = text(row, R.id.item_ra_type);
            if (label.equals(new String[]{"新办", "变更", "续签", "补办"}[Integer.parseInt(requestType) - 1])) {
                row.performClick();
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                popup.getContentView().findViewById(ok ? R.id.popup_cert_ok : R.id.popup_cert_cancel).performClick();
                return popup;
            }
        }
        // Reached when no row has that label, for example after that request was already consumed
        // by an install.
        throw new AssertionError("no request of type " + requestType);
    }

    @Test
    public void requestListShowsTheUsersRequestsOrThePlaceholder() throws Exception {
        // The first user has four requests; the first row is checked for both its type label and
        // its company name.
        RecyclerView list = openRequests(4);
        assertEquals("新办", text(row(list, 0), R.id.item_ra_type));
        assertEquals("北京星辰科技有限公司", text(row(list, 0), R.id.item_ra_name));

        // A new server for a user with no requests makes the same screen show an empty list and
        // its placeholder.
        TestServer.fresh("carol");
        openRequests(0);
    }

    @Test
    public void failedCallsCloseTheirLoadingAndALeftListGetsNoAnswer() throws Exception {
        RecyclerView list = openRequests(4);
        // With the server stopped, both the download and the list reload fail; each failure must
        // show a toast and close its loading dialog.
        server.stop();
        // Cleared so the wait sees only the toast from this failure, not the earlier permission
        // toast.
        ShadowToast.reset();
        tap(list, "2", true);
        await("the download error", () -> ShadowToast.getLatestToast() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowToast.reset();
        admin.findViewById(R.id.adminRequest).performClick();
        await("the list error", () -> ShadowToast.getLatestToast() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // the list is left while its call is still out; on a device an uncaught error ends the app
        List<Throwable> crashes = new ArrayList<>();
        // Exceptions thrown on the test thread, which runs the main looper, are collected instead
        // of ending the run. A late callback into the fragment that was left therefore shows up in
        // the final assertion.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // Starts another list request and switches to the info screen before it answers; the sleep
        // and the idle then let the failed answer arrive after the list fragment is gone.
        admin.findViewById(R.id.adminRequest).performClick();
        admin.getSupportFragmentManager().executePendingTransactions();
        admin.findViewById(R.id.adminInfo).performClick();
        admin.getSupportFragmentManager().executePendingTransactions();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        // The handler is removed before asserting, so it does not carry into later tests; an empty
        // list prints as [].
        Thread.currentThread().setUncaughtExceptionHandler(null);
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void installingANewCertificateThenListingAndShowingIt() throws Exception {
        RecyclerView list = openRequests(4);
        // Cancelling shows the cancel toast, while the popup still carries the request's type and
        // credit code.
        PopupWindow popup = tap(list, "1", false);
        assertEquals("取消下载证书", ShadowToast.getTextOfLatestToast());
        assertEquals("新办证书", text(popup.getContentView(), R.id.popup_cert_type));
        assertEquals("91110000MA01ABCD1X", text(popup.getContentView(), R.id.popup_cert_code));

        // Confirming the new-certificate request installs it, and the request then leaves the
        // list, taking the count from 4 to 3.
        tap(list, "1", true);
        awaitToast("下载成功");
        await("the list without the request", () -> list.getAdapter().getItemCount() == 3);
        List<X509Certificate> certs = CertTools.getCertList(admin);
        assertEquals(1, certs.size());
        X509Certificate cert = certs.get(0);
        // The installed certificate must be issued by the test server's CA.
        assertEquals(server.getCaCertificate().getSubjectX500Principal(), cert.getIssuerX500Principal());
        // The serial in upper-case hex, the form the app shows and reports back (for example
        // 1A2B).
        String serial = cert.getSerialNumber().toString(16).toUpperCase();
        // The app reports the installed certificate to the server; the user's stored messages must
        // begin with the serial followed by ---.
        await("the alias reported", () -> String.join("", server.store().messages("alice")).startsWith(serial + "---"));

        admin.findViewById(R.id.adminInfo).performClick();
        // The certificate list is built after the click, so its RecyclerView can be absent until
        // it attaches.
        await("the certificate list", () -> admin.findViewById(R.id.adminRecycler) != null
                && ((RecyclerView) admin.findViewById(R.id.adminRecycler)).getAdapter().getItemCount() == 1);
        RecyclerView installed = admin.findViewById(R.id.adminRecycler);
        assertEquals("序列号：" + serial, text(row(installed, 0), R.id.itemAdminSN));
        row(installed, 0).performClick();
        Intent details = shadowOf(admin).getNextStartedActivity();
        CertActivity shown = Robolectric.buildActivity(CertActivity.class, TestServer.delivered(details)).setup().get();
        assertEquals(serial, text(shown.getWindow().getDecorView(), R.id.cert_number));
        assertEquals("alice", text(shown.getWindow().getDecorView(), R.id.cert_use));
        // The issuer field shows only the CA's CN, so the CN value is taken from the CA subject
        // with LdapName, whatever the other RDNs are.
        String caName = null;
        for (Rdn rdn : new LdapName(server.getCaCertificate().getSubjectX500Principal().getName()).getRdns()) {
            if (rdn.getType().equals("CN")) {
                caName = rdn.getValue().toString();
            }
        }
        assertEquals("CN=" + caName, text(shown.getWindow().getDecorView(), R.id.cert_create));
        // The end time is compared in yyyy-MM-dd HH:mm:ss form, in the default time zone.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        assertEquals(day.format(cert.getNotAfter()), text(shown.getWindow().getDecorView(), R.id.end_time));
    }

    @Test
    public void renewalIsRefusedBeforeAnyCertificateAndInstallsOnceOneExists() throws Exception {
        RecyclerView list = openRequests(4);
        // A renewal (type 3) with no installed certificate is refused with a toast, and the
        // request stays in the list, so the count is still 4.
        tap(list, "3", true);
        awaitToast("原证书不存在");
        assertEquals(4, list.getAdapter().getItemCount());

        tap(list, "1", true);
        awaitToast("下载成功");
        await("the list without the new request", () -> list.getAdapter().getItemCount() == 3);
        // Cleared so the earlier success toast is not taken as the renewal's own.
        ShadowToast.reset();
        tap(list, "3", true);
        awaitToast("下载成功");
        await("the list without the renewal", () -> list.getAdapter().getItemCount() == 2);
        List<X509Certificate> certs = CertTools.getCertList(admin);
        assertEquals(2, certs.size());
        // The renewal keeps the key pair, so both installed certificates carry the same public
        // key.
        assertEquals(certs.get(0).getPublicKey(), certs.get(1).getPublicKey());
    }

    @Test
    public void aCertificateForAnotherKeyIsRefusedAndLogged() throws Exception {
        RecyclerView list = openRequests(4);
        tap(list, "1", true);
        awaitToast("下载成功");
        await("the list without the new request", () -> list.getAdapter().getItemCount() == 3);
        // a new key pair made on the phone for the same company replaces the one the server knows
        CertBean bean = new CertBean();
        bean.setUserName("alice");
        bean.setCompanyCode("91110000MA01ABCD1X");
        bean.setCompanyName("北京星辰科技有限公司");
        bean.setType("1");
        CertTools.createCertRequest(admin, bean);

        // The change request (type 2) then returns a certificate whose public key differs from the
        // device key. It must be refused, the store must still hold only one certificate, and the
        // reason must be written to the log files.
        tap(list, "2", true);
        awaitToast("下载失败");
        assertEquals(1, CertTools.getCertList(admin).size());
        String log = logText();
        assertTrue(log, log.contains("证书公钥不正确"));
    }

    private String logText() {
        StringBuilder all = new StringBuilder();
        // Joins every file in the app's external directory, read as UTF-8, and expects that
        // directory to exist.
        File[] files = new File(FileUtil.getExternalAppPath(admin)).listFiles();
        for (File f : files) {
            all.append(FileIOUtils.readFile2String(f.getPath(), "utf-8"));
        }
        return all.toString();
    }
}
