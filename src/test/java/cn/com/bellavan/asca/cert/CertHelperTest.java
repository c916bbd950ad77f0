/*
 * Runs CertHelper's certificate lifecycle under Robolectric against TestCa. A PKCS#10 request is
 * built from a CertBean, and TestCa certifies its key and returns the certificate as Base64
 * PKCS#7. The tests then install, list, fetch, sign with and renew that certificate, or check each
 * refusal. Outcomes come from the return values, from the last operation-log record via
 * LogRecords.last and from the latest toast. setUp stores "helper" as the current user before each
 * test, and every bean passed to CertHelper carries that same user name.
 */
package cn.com.bellavan.asca.cert;

import static org.junit.Assert.*;

import android.content.Context;

import cn.com.bellavan.asca.bean.LogFileBean;
import cn.com.bellavan.asca.utils.FileUtil;
import cn.com.bellavan.asca.utils.SPUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CertHelperTest {
    /**
     * signMessage takes Base64 input, so the tests decode DATA again to verify the signature, and
     * the log record repeats it in its encoded form.
     */
    private static final String DATA = new String(Base64.encode("订单 42".getBytes(StandardCharsets.UTF_8)));
    private final Context app = RuntimeEnvironment.getApplication();
    private TestCa ca;

    /**
     * Shared with CertToolsTest and PKCSHandlerTest to build the beans that those classes key
     * their files and log records on.
     */
    static CertBean bean(String user, String code, String name, String type) {
        CertBean bean = new CertBean();
        bean.setUserName(user);
        bean.setCompanyCode(code);
        bean.setCompanyName(name);
        bean.setType(type);
        return bean;
    }

    /** Writes a keystore that another program keeps under its own password; returns its bytes. */
    static byte[] foreignKeystore(File file) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        // Holds only a certificate entry, stored under the password "another". The tests that call
        // this expect the code under test to fail on the file, and compare the returned bytes with
        // the file afterwards to show it was left as it was.
        store.setCertificateEntry("other", new TestCa().cert);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "another".toCharArray());
        }
        return Files.readAllBytes(file.toPath());
    }

    @Before
    public void setUp() throws Exception {
        ca = new TestCa();
        SPUtil.getInstance().putString(SPUtil.GFA_USER, "helper");
    }

    @Test
    public void requestInstallListSignAndRenewKeepingTheKey() throws Exception {
        CertBean bean = bean("helper", "C200", "企业A", "1");
        // The request's key pair stays with the app until installCert, and issueFor checks the
        // request's signature before certifying its key.
        X509Certificate cert = ca.issueFor(CertHelper.createCertRequest(app, bean));
        // Making the request leaves no <code>-<type>.txt file in the user's directory.
        assertFalse(new File(FileUtil.getRootPath(), "acmecorp/helper/C200-1.txt").exists());
        assertTrue(CertHelper.installCert(app, bean, ca.pkcs7Base64(cert)));
        assertEquals("申请证书成功", LogRecords.last(app).getMessage());

        // Exactly one certificate is listed: the one just installed, matched by serial.
        List<X509Certificate> list = CertHelper.getCertList(app);
        assertEquals(1, list.size());
        assertEquals(cert.getSerialNumber(), list.get(0).getSerialNumber());
        assertEquals(cert.getSerialNumber(), CertHelper.getCertificate(app, bean).getSerialNumber());

        String sign = CertHelper.signMessage(app, bean, DATA);
        assertTrue(VerifySignData.verifyData(cert.getPublicKey(), Base64.decode(DATA), Base64.decode(sign)));

        // renewal: a new certificate for the same key replaces the old one, the private key stays
        X509Certificate renewed = ca.issue(cert.getPublicKey(), "CN=renewed,O=Test,C=CN");
        // updateCert accepts a certificate for the same public key, and getCertificate then
        // returns it in place of the first.
        assertTrue(CertHelper.updateCert(app, bean, ca.pkcs7Base64(renewed)));
        assertEquals(renewed.getSerialNumber(), CertHelper.getCertificate(app, bean).getSerialNumber());
        sign = CertHelper.signMessage(app, bean, DATA);
        assertTrue(VerifySignData.verifyData(renewed.getPublicKey(), Base64.decode(DATA), Base64.decode(sign)));
        LogFileBean record = LogRecords.last(app);
        // The serial is concatenated as a BigInteger, so it appears in decimal here, unlike the
        // upper-case hex that CertTools uses.
        assertEquals("证书序列号：" + renewed.getSerialNumber() + "-----签名值：" + sign + "-----原文：" + DATA,
                record.getMessage());
        assertEquals("success", record.getStatus());
    }

    @Test
    public void installsAndSignsWithACertificateWithoutType() throws Exception {
        // An empty type still gives a usable certificate and a signature.
        CertBean bean = bean("helper", "C500", "企业E", "");
        X509Certificate cert = ca.issueFor(CertHelper.createCertRequest(app, bean));
        assertTrue(CertHelper.installCert(app, bean, ca.pkcs7Base64(cert)));
        assertEquals(cert.getSerialNumber(), CertHelper.getCertificate(app, bean).getSerialNumber());
        assertNotNull(CertHelper.signMessage(app, bean, DATA));
    }

    @Test
    public void refusesRenewalWithoutKeystoreAForeignKeyAndAMissingCompany() throws Exception {
        // No keystore exists for company NONE, so renewal returns false with a toast and signing
        // returns null.
        assertFalse(CertHelper.updateCert(app, bean("helper", "NONE", "无", "1"), "unused"));
        assertEquals("检测不到您的证书，无法续签", ShadowToast.getTextOfLatestToast());
        assertNull(CertHelper.signMessage(app, bean("helper", "NONE", "无", "1"), DATA));

        // a certificate for another key installs nothing and keeps the one installed before
        CertBean bean = bean("helper", "C300", "企业B", "2");
        X509Certificate cert = ca.issueFor(CertHelper.createCertRequest(app, bean));
        assertTrue(CertHelper.installCert(app, bean, ca.pkcs7Base64(cert)));
        X509Certificate foreign = ca.issue(TestCa.newKeyPair().getPublic(), "CN=other,O=Test,C=CN");
        assertFalse(CertHelper.installCert(app, bean, ca.pkcs7Base64(foreign)));
        LogFileBean record = LogRecords.last(app);
        assertEquals("证书公钥不正确", record.getMessage());
        assertEquals("failed", record.getStatus());
        // The failure record carries the bean's company code and type.
        assertEquals("C300", record.getCode());
        assertEquals("2", record.getType());
        assertEquals(cert.getSerialNumber(), CertHelper.getCertificate(app, bean).getSerialNumber());

        // An empty company code makes signMessage return null and show a toast asking the user to
        // log in again.
        assertNull(CertHelper.signMessage(app, bean("helper", "", "企业B", "2"), DATA));
        assertEquals("参数异常，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsAKeystoreItCannotOpen() throws Exception {
        // CertHelper's keystore name joins company code and type, as in C400-1.jks.
        File file = new File(FileUtil.getRootPath(), "acmecorp/helper/C400-1.jks");
        byte[] kept = foreignKeystore(file);
        X509Certificate renewed = ca.issue(TestCa.newKeyPair().getPublic(), "CN=d,O=Test,C=CN");
        // The keystore cannot be opened, so renewal fails, nothing is listed and the file's bytes
        // stay unchanged.
        assertFalse(CertHelper.updateCert(app, bean("helper", "C400", "企业D", "1"), ca.pkcs7Base64(renewed)));
        assertTrue(CertHelper.getCertList(app).isEmpty());
        assertArrayEquals(kept, Files.readAllBytes(file.toPath()));
    }
}
