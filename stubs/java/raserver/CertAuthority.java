// Stand-in replacement for the RA/CA server, written from the app's own calls. It is NOT the real
// server: only a small working replacement so the app can be run and tested on this machine.
package raserver;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * The replacement's certificate authority: an RSA key pair and a self-signed CA certificate made
 * when it is created, certificates issued for public keys (SHA256withRSA, fresh positive serial,
 * valid from a day ago for a year), PKCS#10 checking and the PKCS#7 bundle the app installs.
 * Uses no named provider, so it works whether or not BouncyCastle is registered.
 */
public class CertAuthority {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final SecureRandom random = new SecureRandom();
    private final Set<BigInteger> serials = new HashSet<>();
    private final KeyPair caKeys;
    private final X509Name caName;
    private final X509Certificate caCert;

    public CertAuthority() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        caKeys = generator.generateKeyPair();
        caName = name("RA/CA Server Replacement", "Stand-in RA", "RA/CA Server Replacement CA");
        long now = System.currentTimeMillis();
        X509V3CertificateGenerator gen = generator(caName, caKeys.getPublic(), new Date(now - DAY),
                new Date(now + 10 * 365 * DAY));
        gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        caCert = toJdk(gen.generate(caKeys.getPrivate(), random));
    }

    /** The self-signed CA certificate every issued certificate chains to. */
    public X509Certificate getCaCertificate() {
        return caCert;
    }

    /**
     * Decodes a Base64 (line breaks allowed) DER PKCS#10, checks its signature and returns its
     * public key; throws when it can't be decoded or its signature does not verify.
     */
    public static PublicKey verifiedKey(String p10Base64) throws GeneralSecurityException {
        PKCS10CertificationRequest request;
        try {
            request = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(p10Base64));
        } catch (RuntimeException e) {
            throw new GeneralSecurityException("P10 can't be decoded: " + e.getMessage(), e);
        }
        // Same check as verify(), with the JDK's providers instead of the named "BC" one.
        PublicKey key = request.getPublicKey(null);
        if (!request.verify(key, null)) {
            throw new GeneralSecurityException("P10 signature does not verify");
        }
        return key;
    }

    /** Issues a user certificate for the key, subject C=CN, O=corpName, OU=creditCode, CN=name. */
    public synchronized X509Certificate issue(PublicKey key, String name, String corpName, String creditCode)
            throws GeneralSecurityException {
        long now = System.currentTimeMillis();
        X509V3CertificateGenerator gen = generator(name(corpName, creditCode, name), key,
                new Date(now - DAY), new Date(now + 365 * DAY));
        gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(false));
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(
                KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
        return toJdk(gen.generate(caKeys.getPrivate(), random));
    }

    /**
     * Standard Base64 (no line breaks) of the DER PKCS#7 that holds the user certificate first,
     * then the CA certificate.
     */
    public String p7bBase64(X509Certificate user) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(pkcs7(user, caCert));
    }

    /** DER PKCS#7 ContentInfo(signedData) holding the certificates in the given order, no signers. */
    public static byte[] pkcs7(X509Certificate... certificates) throws GeneralSecurityException {
        try {
            ASN1EncodableVector certs = new ASN1EncodableVector();
            for (X509Certificate cert : certificates) {
                certs.add(ASN1Object.fromByteArray(cert.getEncoded()));
            }
            // A DERSet would sort its members; the BERSet keeps the user certificate first.
            SignedData signedData = new SignedData(new DERInteger(1), new DERSet(),
                    new ContentInfo(PKCSObjectIdentifiers.data, null), new BERSet(certs), null, new DERSet());
            return new ContentInfo(PKCSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encodable.DER);
        } catch (IOException e) {
            throw new GeneralSecurityException("PKCS#7 can't be encoded", e);
        }
    }

    private X509V3CertificateGenerator generator(X509Name subject, PublicKey key, Date from, Date to)
            throws GeneralSecurityException {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(freshSerial());
        gen.setIssuerDN(caName);
        gen.setSubjectDN(subject);
        gen.setPublicKey(key);
        gen.setNotBefore(from);
        gen.setNotAfter(to);
        gen.setSignatureAlgorithm("SHA256withRSA");
        gen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(key));
        gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false,
                new AuthorityKeyIdentifierStructure(caKeys.getPublic()));
        return gen;
    }

    private BigInteger freshSerial() {
        BigInteger serial;
        do {
            serial = new BigInteger(63, random);
        } while (serial.signum() <= 0 || !serials.add(serial));
        return serial;
    }

    private static X509Name name(String organization, String unit, String commonName) {
        Vector<DERObjectIdentifier> oids = new Vector<>();
        Vector<String> values = new Vector<>();
        oids.add(X509Name.C);
        values.add("CN");
        oids.add(X509Name.O);
        values.add(organization);
        oids.add(X509Name.OU);
        values.add(unit);
        oids.add(X509Name.CN);
        values.add(commonName);
        return new X509Name(oids, values);
    }

    /** Re-reads a BouncyCastle certificate with the JDK's own X.509 factory. */
    private static X509Certificate toJdk(X509Certificate cert) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
    }
}
