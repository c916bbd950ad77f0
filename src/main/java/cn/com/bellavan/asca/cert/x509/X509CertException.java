/*
 * Checked exception that X509Cert throws for parse, I/O, encoding and verification failures,
 * carrying the original cause where one exists.
 */
package cn.com.bellavan.asca.cert.x509;

public class X509CertException extends Exception {
    public X509CertException() {
    }

    public X509CertException(Throwable cause) {
        super(cause);
    }

    public X509CertException(String message) {
        super(message);
    }

    public X509CertException(String message, Throwable cause) {
        super(message, cause);
    }
}
