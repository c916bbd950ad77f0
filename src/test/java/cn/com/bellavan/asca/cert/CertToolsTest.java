/*
 * Runs CertTools' request, install and sign flow against TestCa under Robolectric. CertTools
 * identifies an installed certificate by its serial in upper-case hex: installCert returns that
 * serial, and getPrivateKey, getPublicKey and signMessage take it. The request's key pair is kept
 * in SPUtil as a compressed object, and the keystore still yields that pair once the certificate
 * is installed. A keystore it cannot open yields no certificates and an empty signature, and its
 * file stays as it was.
 */
package cn.com.bellavan.asca.cert;

import static org.junit.Assert.*;

import android.content.Context;

import cn.com.bellavan.asca.bean.LogFileBean;
import cn.com.bellavan.asca.utils.FileUtil;
import cn.com.bellavan.asca.utils.SPUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertToolsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void signsWithTheInstalledCertificateAndLogsIt() throws Exception {
        SPUtil.getInstance().putString(SPUtil.GFA_USER, "tools");
        CertBean bean = CertHelperTest.bean("tools", "C100", "企业C", "1");
        TestCa ca = new TestCa();
        X509Certificate cert = ca.issueFor(CertTools.createCertRequest(app, bean));
        String sn = CertTools.installCert(app, bean, ca.pkcs7Base64(cert));
        // For example, a serial of 255 comes back as "FF".
        assertEquals(cert.getSerialNumber().toString(16).toUpperCase(), sn);

        // the keys kept in the keystore are the pair made for the request
        KeyPair pair = (KeyPair) CompressUtil.unCompress(SPUtil.getInstance().getString("toolsC1001"));
        assertArrayEquals(pair.getPrivate().getEncoded(), CertTools.getPrivateKey(app, bean, sn).getEncoded());
        assertArrayEquals(pair.getPublic().getEncoded(), CertTools.getPublicKey(app, bean, sn).getEncoded());

        String data = new String(Base64.encode("合同 7".getBytes(StandardCharsets.UTF_8)));
        String sign = CertTools.signMessage(app, bean, sn, data);
        assertTrue(VerifySignData.verifyData(cert.getPublicKey(), Base64.decode(data), Base64.decode(sign)));
        LogFileBean record = LogRecords.last(app);
        // CertTools' record starts with a signing-success prefix before the hex serial.
        assertEquals("签名成功-----证书序列号：" + sn + "-----签名值：" + sign + "-----原文：" + data, record.getMessage());
        assertEquals("success", record.getStatus());
        assertFalse(new File(FileUtil.getRootPath(), "sinopec/tools/C100-1.txt").exists());

        // installed again once the app's stored key pair is gone: the key is taken from the keystore
        SPUtil.getInstance().putString("toolsC1001", "");
        // With the stored pair blanked, reinstalling still returns the same serial, and the
        // keystore still yields the original private key.
        assertEquals(sn, CertTools.installCert(app, bean, ca.pkcs7Base64(cert)));
        assertArrayEquals(pair.getPrivate().getEncoded(), CertTools.getPrivateKey(app, bean, sn).getEncoded());
    }

    @Test
    public void keepsAKeystoreItCannotOpenAndSignsNothingWithoutACertificate() throws Exception {
        SPUtil.getInstance().putString(SPUtil.GFA_USER, "tools");
        // CertTools names the keystore by company code alone (C900.jks), without the type that
        // CertHelper adds.
        File file = new File(FileUtil.getRootPath(), "sinopec/tools/C900.jks");
        byte[] kept = CertHelperTest.foreignKeystore(file);
        assertTrue(CertTools.getCertList(app).isEmpty());
        // With no certificate for serial AB12, signMessage returns an empty string rather than
        // null.
        assertEquals("", CertTools.signMessage(app, CertHelperTest.bean("tools", "C900", "企业C", "1"), "AB12", "AAAA"));
        assertArrayEquals(kept, Files.readAllBytes(file.toPath()));
    }
}
