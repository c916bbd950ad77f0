/*
 * Checks PKCSHandler's two digest formats and its signing with a company keystore. orderDigestCalc
 * gives SHA-1 as upper-case hex pairs joined by colons, and orderDigestCalc256 gives SHA-256 in
 * Base64, both on the standard "abc" input. Signing reads a keystore that the test writes under
 * the user's directory, with the company code as alias. A failed signature writes a log record
 * with the bean's fields.
 */
package cn.com.bellavan.asca.cert;

import static org.junit.Assert.*;

import android.content.Context;

import cn.com.bellavan.asca.bean.LogFileBean;
import cn.com.bellavan.asca.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PKCSHandlerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final PKCSHandler handler = PKCSHandler.getInstance();

    @Test
    public void digestsAsColonHexAndBase64() {
        // "abc": a byte below 0x10 (06) keeps its leading zero, no colon at the end
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        // The 20 digest bytes give 40 hex digits and 19 colons.
        assertEquals("A9:99:3E:36:47:06:81:6A:BA:3E:25:71:78:50:C2:6C:9C:D0:D8:9D", handler.orderDigestCalc(abc));
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", handler.orderDigestCalc256(abc));
    }

    @Test
    public void signsWithTheCompanyKeystore() throws Exception {
        // the keystore the code names: <root>/sinopec/<user>/<companyCode>.jks, alias = company code
        KeyPair pair = TestCa.newKeyPair();
        TestCa ca = new TestCa();
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        // The key entry uses the same password as the store.
        store.setKeyEntry("C400", pair.getPrivate(), "<keystore-password>".toCharArray(),
                new Certificate[]{ca.issue(pair.getPublic(), "CN=C400,O=Test,C=CN")});
        File dir = new File(FileUtil.getRootPath(), "sinopec/pkcs");
        // assertTrue needs mkdirs to create the directory here, so it must not exist before this
        // test.
        assertTrue(dir.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "C400.jks"))) {
            store.store(out, "<keystore-password>".toCharArray());
        }

        String data = new String(Base64.encode("支付单".getBytes(StandardCharsets.UTF_8)));
        // User pkcs matches the directory the keystore was written to.
        String sign = PKCSHandler.signMessage(app, CertHelperTest.bean("pkcs", "C400", "企业D", "1"), data);
        assertTrue(VerifySignData.verifyData(pair.getPublic(), Base64.decode(data), Base64.decode(sign)));
    }

    @Test
    public void failedSignatureIsLoggedWithItsType() throws Exception {
        // With a null third argument, digestSign returns null and logs a failure carrying the
        // bean's code, name and type.
        assertNull(handler.digestSign(app, "AAAA", null, CertHelperTest.bean("pkcs", "C500", "企业E", "2")));
        LogFileBean record = LogRecords.last(app);
        assertEquals("failed", record.getStatus());
        assertEquals("C500", record.getCode());
        assertEquals("企业E", record.getName());
        assertEquals("2", record.getType());
        // no keystore for this company: signMessage reports the failure as null
        assertNull(PKCSHandler.signMessage(app, CertHelperTest.bean("pkcs", "C600", "企业F", "1"), "AAAA"));
    }
}
