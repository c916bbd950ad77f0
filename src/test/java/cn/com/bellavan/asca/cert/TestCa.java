package cn.com.bellavan.asca.cert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

import raserver.CertAuthority;

/**
 * A small CA for tests in place of the RA/CA server: a self-signed root without extensions that
 * issues certificates (with subject and authority key ids) for a key or a PKCS#10 request, and
 * wraps them as the server answers: PKCS#7 SignedData, DER or Base64.
 */
public final class TestCa {
    static final long DAY = 24L * 3600 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final X509Name NAME = new X509Name("CN=Test CA,O=Test,C=CN");

    public final KeyPair keyPair = newKeyPair();
    public final X509Certificate cert;

    public TestCa() throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        long now = System.currentTimeMillis();
        cert = generator(NAME, keyPair.getPublic(), new Date(now - DAY), new Date(now + 3650 * DAY))
                .generate(keyPair.getPrivate(), "BC");
    }

    /** A 1024-bit RSA pair (small, to keep the tests fast). */
    public static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        return gen.generateKeyPair();
    }

    /** Checks the request's signature (as the server replacement does) and certifies its key. */
    public X509Certificate issueFor(String p10Base64) throws Exception {
        return issue(CertAuthority.verifiedKey(p10Base64), "CN=P10,O=Test,C=CN");
    }

    /** Valid from a day ago for a year, with a fresh serial. */
    public X509Certificate issue(PublicKey key, String subject) throws Exception {
        long now = System.currentTimeMillis();
        return issue(key, subject, new Date(now - DAY), new Date(now + 365 * DAY));
    }

    public X509Certificate issue(PublicKey key, String subject, Date notBefore, Date notAfter) throws Exception {
        X509V3CertificateGenerator gen = generator(new X509Name(subject), key, notBefore, notAfter);
        gen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(key));
        gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false,
                new AuthorityKeyIdentifierStructure(keyPair.getPublic()));
        return gen.generate(keyPair.getPrivate(), "BC");
    }

    private static X509V3CertificateGenerator generator(X509Name subject, PublicKey key, Date from, Date to) {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(new BigInteger(62, RANDOM).add(BigInteger.ONE));
        gen.setIssuerDN(NAME);
        gen.setSubjectDN(subject);
        gen.setNotBefore(from);
        gen.setNotAfter(to);
        gen.setPublicKey(key);
        gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        return gen;
    }

    /** PKCS#7 SignedData (DER) with the certificates in the given order, as the server makes it. */
    public static byte[] pkcs7(X509Certificate... certs) throws Exception {
        return CertAuthority.pkcs7(certs);
    }

    /** The server's answer for user: Base64 of the PKCS#7 with user first, then this CA. */
    public String pkcs7Base64(X509Certificate user) throws Exception {
        return new String(Base64.encode(pkcs7(user, cert)));
    }
}
