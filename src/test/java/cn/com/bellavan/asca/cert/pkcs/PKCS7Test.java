/*
 * Checks that PKCS7 reads the certificates of a SignedData bundle from DER or from line-wrapped
 * Base64, in the order they were packed, and rejects input it cannot use.
 */
package cn.com.bellavan.asca.cert.pkcs;

import static org.junit.Assert.*;

import cn.com.bellavan.asca.cert.TestCa;
import cn.com.bellavan.asca.cert.utils.Base64;
import cn.com.bellavan.asca.cert.x509.X509Cert;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.junit.Test;

public class PKCS7Test {

    @Test
    public void readsTheCertificatesInOrderFromDerAndFromWrappedBase64() throws Exception {
        TestCa ca = new TestCa();
        X509Certificate user = ca.issue(TestCa.newKeyPair().getPublic(), "CN=bob,O=Test,C=CN");
        byte[] der = TestCa.pkcs7(user, ca.cert);
        // Both inputs are parsed the same way: the raw DER and its Base64 text with line breaks.
        for (byte[] data : new byte[][]{der, Base64.encode(der, true)}) {
            X509Cert[] certs = new PKCS7(data).getCerts();
            assertEquals(2, certs.length);
            assertEquals(user.getSerialNumber(), certs[0].getSerialNumber());
            assertEquals(ca.cert.getSerialNumber(), certs[1].getSerialNumber());
        }
    }

    @Test
    public void refusesJunkOtherContentAndAnEmptyBundle() throws Exception {
        byte[] data = new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(new byte[]{1})).getEncoded();
        // There are three rejects: text that is no PKCS#7 at all, a ContentInfo of plain data type
        // rather than SignedData, and a SignedData holding no certificates.
        for (byte[] bad : new byte[][]{"not a pkcs7!".getBytes(StandardCharsets.US_ASCII), data, TestCa.pkcs7()}) {
            assertThrows(PKCSException.class, () -> new PKCS7(bad));
        }
    }
}
