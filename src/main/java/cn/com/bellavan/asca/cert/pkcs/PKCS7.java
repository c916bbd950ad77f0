/*
 * Turns the server's bytes into certificates. Input that Base64.isBase64Encode accepts is
 * converted and decoded first, and the leading ASN.1 object is read as a ContentInfo, which must
 * be signedData. Each entry of the certificate set becomes an X509Cert, and every failure surfaces
 * as a PKCSException.
 */
package cn.com.bellavan.asca.cert.pkcs;

import cn.com.bellavan.asca.cert.utils.Base64;
import cn.com.bellavan.asca.cert.x509.X509Cert;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * A PKCS#7 SignedData bundle as the RA/CA server answers it, given as DER or as Base64 text
 * (line breaks allowed). Only its certificates are read, in the order they are stored.
 */
public class PKCS7 {
    private final X509Cert[] certs;

    public PKCS7(byte[] data) throws PKCSException {
        byte[] der = data;
        if (Base64.isBase64Encode(data)) {
            der = Base64.decode(Base64.convert(data));
        }
        try {
            ASN1InputStream in = new ASN1InputStream(der);
            // A first object that is not a sequence throws ClassCastException, which the catch
            // below reports as a parse failure.
            ContentInfo contentInfo = ContentInfo.getInstance((ASN1Sequence) in.readObject());
            in.close();
            if (!PKCSObjectIdentifiers.signedData.equals(contentInfo.getContentType())) {
                throw new PKCSException("Not a PKCS#7 SignedData: " + contentInfo.getContentType());
            }
            ASN1Set set = SignedData.getInstance(contentInfo.getContent()).getCertificates();
            // The certificate set is optional in SignedData, so it can be absent as well as empty;
            // both cases are refused.
            if (set == null || set.size() == 0) {
                throw new PKCSException("The PKCS#7 data holds no certificate");
            }
            certs = new X509Cert[set.size()];
            for (int i = 0; i < set.size(); i++) {
                certs[i] = new X509Cert(X509CertificateStructure.getInstance(set.getObjectAt(i)));
            }
        } catch (IOException | RuntimeException e) {
            // The PKCSExceptions thrown above are checked exceptions, so they pass through
            // untouched. This catch only wraps stream errors and runtime errors from the ASN.1
            // parsing.
            throw new PKCSException("Could not parse the PKCS#7 data", e);
        }
    }

    public X509Cert[] getCerts() {
        return certs;
    }
}
