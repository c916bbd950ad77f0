package cn.com.bellavan.asca.cert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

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

    /** Checks the request's signature and certifies its key and subject. */
    public X509Certificate issueFor(String p10Base64) throws Exception {
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(p10Base64));
        if (!request.verify()) {
            throw new IllegalArgumentException("bad P10 signature");
        }
        return issue(request.getPublicKey(), request.getCertificationRequestInfo().getSubject().toString());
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

    /** PKCS#7 SignedData (DER) with the certificates in the given order and no signers. */
    public static byte[] pkcs7(X509Certificate... certs) throws Exception {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (X509Certificate c : certs) {
            v.add(ASN1Object.fromByteArray(c.getEncoded()));
        }
        // a BERSet keeps the order (a DERSet sorts): the user certificate stays first
        SignedData signedData = new SignedData(new DERInteger(1), new DERSet(),
                new ContentInfo(PKCSObjectIdentifiers.data, null), new BERSet(v), null, new DERSet());
        return new ContentInfo(PKCSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encodable.DER);
    }

    /** The server's answer for user: Base64 of the PKCS#7 with user first, then this CA. */
    public String pkcs7Base64(X509Certificate user) throws Exception {
        return new String(Base64.encode(pkcs7(user, cert)));
    }
}
