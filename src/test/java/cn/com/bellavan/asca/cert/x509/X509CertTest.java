/*
 * Checks X509Cert on certificates from TestCa. It covers parsing and rejecting truncated input,
 * self-signed detection, signature checks, reading the subject and authority key ids, validity
 * checks and PEM output. The issued certificate is valid from ten days ago to ten days ahead, so
 * checks made a day outside each bound must fail. The root carries no extensions, so both of its
 * key ids read as null.
 */
package cn.com.bellavan.asca.cert.x509;

import static org.junit.Assert.*;

import cn.com.bellavan.asca.cert.TestCa;

import java.security.KeyPair;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;
import org.junit.Test;

public class X509CertTest {
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void parsesVerifiesAndReadsKeyIdsAndValidity() throws Exception {
        TestCa ca = new TestCa();
        KeyPair pair = TestCa.newKeyPair();
        Date from = new Date(System.currentTimeMillis() - 10 * DAY);
        Date to = new Date(System.currentTimeMillis() + 10 * DAY);
        X509Cert cert = new X509Cert(ca.issue(pair.getPublic(), "CN=alice,O=Test,C=CN", from, to).getEncoded());
        X509Cert root = new X509Cert(ca.cert.getEncoded());
        assertTrue(cert.getSubjectDN().contains("CN=alice"));
        assertFalse(cert.isSelfSigned());
        assertTrue(root.isSelfSigned());

        assertTrue(cert.verify(ca.keyPair.getPublic()));
        // A wrong key makes verify throw X509CertException rather than return false.
        assertThrows(X509CertException.class, () -> cert.verify(pair.getPublic()));
        // The first 100 bytes of a DER certificate do not parse.
        assertThrows(X509CertException.class, () -> new X509Cert(Arrays.copyOf(ca.cert.getEncoded(), 100)));

        // The ids match BouncyCastle's own key id computed from the same public keys.
        assertArrayEquals(new SubjectKeyIdentifierStructure(pair.getPublic()).getKeyIdentifier(),
                cert.getSubjectKeyId());
        assertArrayEquals(new SubjectKeyIdentifierStructure(ca.keyPair.getPublic()).getKeyIdentifier(),
                cert.getAuthorityKeyId());
        assertNull(root.getSubjectKeyId());
        assertNull(root.getAuthorityKeyId());

        cert.checkValidity(new Date());
        assertThrows(CertificateNotYetValidException.class,
                () -> cert.checkValidity(new Date(from.getTime() - DAY)));
        assertThrows(CertificateExpiredException.class, () -> cert.checkValidity(new Date(to.getTime() + DAY)));
        assertFalse(cert.isExpire());
        // This certificate ended a day ago, so both checkValidity and isExpire report it as
        // expired.
        X509Cert expired = new X509Cert(ca.issue(pair.getPublic(), "CN=alice,O=Test,C=CN",
                new Date(from.getTime() - DAY), new Date(System.currentTimeMillis() - DAY)).getEncoded());
        assertThrows(CertificateExpiredException.class, () -> expired.checkValidity(new Date()));
        assertTrue(expired.isExpire());
    }

    @Test
    public void pemWrapsTheDerIn64CharacterLines() throws Exception {
        X509Cert cert = new X509Cert(new TestCa().cert.getEncoded());
        // Splitting with limit -1 keeps the empty string after the final newline.
        String[] lines = cert.getCertEncodedPem(true).split("\n", -1);
        assertEquals("-----BEGIN CERTIFICATE-----", lines[0]);
        assertEquals("-----END CERTIFICATE-----", lines[lines.length - 2]);
        assertEquals("", lines[lines.length - 1]);
        StringBuilder body = new StringBuilder();
        for (int i = 1; i < lines.length - 2; i++) {
            // Every body line is 64 characters except the last, which may be shorter.
            assertTrue(i == lines.length - 3 ? lines[i].length() <= 64 : lines[i].length() == 64);
            body.append(lines[i]);
        }
        // Without wrapping, the PEM call gives the bare Base64 of the DER.
        assertEquals(cert.getCertEncodedPem(false), body.toString());
        assertArrayEquals(cert.getX509Certificate().getEncoded(), Base64.decode(body.toString()));
    }
}
