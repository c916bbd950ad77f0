/*
 * Parses one binary DER X.509 certificate and keeps it both as a Bouncy Castle ASN.1 structure and
 * as a JCA certificate object. Signature, PEM, key-identifier and validity queries are then
 * answered from the certificate object. The stream, byte-array and file constructors all go
 * through init, which reads a single ASN.1 sequence and closes the stream; the structure
 * constructor builds the certificate object directly. The static block registers the Bouncy Castle
 * provider under "BC" once per JVM, and verify names that provider explicitly. Parse, I/O and
 * verification failures surface as X509CertException with the original cause attached.
 */
package cn.com.bellavan.asca.cert.x509;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.util.encoders.Base64;

public class X509Cert {
    private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    private static final int CERT_LINE_LENGTH = 64;
    private static final String END_CERT = "-----END CERTIFICATE-----";
    private static final String X509_CERT_TYPE = "X.509";
    /**
     * Set during construction; every query method reads certObj, so it has to be non-null by then.
     */
    X509CertificateObject certObj;
    X509CertificateStructure certStructure;

    static {
        // The guard keeps a second BouncyCastleProvider from being added when "BC" is already
        // registered.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public X509Cert(InputStream inStream) throws X509CertException {
        init(inStream);
    }

    public X509Cert(byte[] binaryCert) throws X509CertException {
        init(new ByteArrayInputStream(binaryCert));
    }

    /**
     * A missing file is printed and rethrown wrapped in X509CertException.
     */
    public X509Cert(String fileName) throws X509CertException {
        try {
            init(new FileInputStream(fileName));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new X509CertException(e);
        }
    }

    /**
     * Unlike the other constructors this one never throws. A parse failure is only printed and
     * leaves certObj null, so the query methods then throw NullPointerException.
     */
    public X509Cert(X509CertificateStructure x509CertificateStruct) {
        try {
            this.certStructure = x509CertificateStruct;
            this.certObj = new X509CertificateObject(this.certStructure);
        } catch (CertificateParsingException e) {
            e.printStackTrace();
        }
    }

    private void init(InputStream inStream) throws X509CertException {
        try {
            ASN1InputStream certStream = new ASN1InputStream(inStream);
            // The input must be binary DER, not PEM text. A first object that is not a sequence
            // raises an unwrapped ClassCastException.
            ASN1Sequence sequence = (ASN1Sequence) certStream.readObject();
            this.certStructure = new X509CertificateStructure(sequence);
            this.certObj = new X509CertificateObject(this.certStructure);
            certStream.close();
            inStream.close();
        } catch (CertificateException e) {
            e.printStackTrace();
            throw new X509CertException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new X509CertException(e);
        }
    }

    public boolean verify(PublicKey caPubKey) throws X509CertException {
        try {
            // Returns true or throws. A signature that does not match caPubKey arrives as a
            // wrapped SignatureException, never as false.
            this.certObj.verify(caPubKey, "BC");
            return true;
        } catch (InvalidKeyException e) {
            throw new X509CertException(e);
        } catch (CertificateException e) {
            throw new X509CertException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new X509CertException(e);
        } catch (NoSuchProviderException e) {
            throw new X509CertException(e);
        } catch (SignatureException e) {
            throw new X509CertException(e);
        }
    }

    /**
     * With hasCPL false the result is one unbroken Base64 line from Bouncy Castle's encoder. With
     * true it is wrapped in BEGIN/END CERTIFICATE lines, each line ending in LF.
     */
    public String getCertEncodedPem(boolean hasCPL) throws X509CertException {
        try {
            String temp = new String(Base64.encode(this.certObj.getEncoded()));
            if (!hasCPL) {
                return temp;
            }
            String cert = BEGIN_CERT + "\n";
            int start = 0;
            while (start < temp.length()) {
                // Lines are 64 characters except the last: a 1000-character encoding gives 15 full
                // lines (960 characters) and one line of 40.
                int lineLength = start + CERT_LINE_LENGTH > temp.length() ? temp.length() - start : CERT_LINE_LENGTH;
                cert = cert + temp.substring(start, start + lineLength) + "\n";
                start += CERT_LINE_LENGTH;
            }
            return cert + END_CERT + "\n";
        } catch (CertificateException e) {
            throw new X509CertException("Could not PEM encode certificate.", e);
        }
    }

    public byte[] getAuthorityKeyId() throws IOException {
        byte[] val = this.certObj.getExtensionValue("2.5.29.35");
        if (val == null) {
            return null;
        }
        // getExtensionValue returns the extension wrapped in a DER OCTET STRING, so the value is
        // parsed twice. The first parse unwraps the octets and the second reads the
        // AuthorityKeyIdentifier sequence inside them.
        DEROctetString oct = (DEROctetString) new ASN1InputStream(new ByteArrayInputStream(val)).readObject();
        return new AuthorityKeyIdentifier((ASN1Sequence) new ASN1InputStream(new ByteArrayInputStream(oct.getOctets())).readObject()).getKeyIdentifier();
    }

    public byte[] getSubjectKeyId() throws IOException {
        byte[] val = this.certObj.getExtensionValue("2.5.29.14");
        if (val == null) {
            return null;
        }
        ASN1OctetString oct = ASN1OctetString.getInstance(new ASN1InputStream(new ByteArrayInputStream(val)).readObject());
        return SubjectKeyIdentifier.getInstance(new ASN1InputStream(new ByteArrayInputStream(oct.getOctets())).readObject()).getKeyIdentifier();
    }

    public void checkValidity(Date nowDate) throws CertificateExpiredException, CertificateNotYetValidException {
        // Throws CertificateExpiredException after notAfter or CertificateNotYetValidException
        // before notBefore, measured against nowDate rather than the clock.
        this.certObj.checkValidity(nowDate);
    }

    public boolean isSelfSigned() {
        // Compares the DN strings ignoring case. The signature is not checked, so matching names
        // alone make this true.
        return getSubjectDN().equalsIgnoreCase(getIssuerDN());
    }

    public boolean isExpire() {
        // Only notAfter is compared with the current clock, so a certificate that is not yet valid
        // still counts as not expired.
        Date endCertDate = getX509Certificate().getNotAfter();
        if (Calendar.getInstance().getTime().after(endCertDate)) {
            return true;
        }
        return false;
    }

    public PublicKey getPublicKey() {
        return this.certObj.getPublicKey();
    }

    public int getVersion() {
        return this.certObj.getVersion();
    }

    public BigInteger getSerialNumber() {
        return this.certObj.getSerialNumber();
    }

    public String getSerialNumberStr16() {
        // Produces lower-case hex with no leading zeros; for example, serial 255 gives "ff".
        return getSerialNumber().toString(16);
    }

    public String getIssuerDN() {
        return this.certObj.getIssuerDN().getName();
    }

    public String getSubjectDN() {
        return this.certObj.getSubjectDN().getName();
    }

    public X509Certificate getX509Certificate() {
        return this.certObj;
    }

    public X509CertificateStructure getCertStructure() {
        return this.certStructure;
    }
}
