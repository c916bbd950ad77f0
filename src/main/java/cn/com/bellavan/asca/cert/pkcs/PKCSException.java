package cn.com.bellavan.asca.cert.pkcs;

/**
 * Checked exception for PKCS data that can't be parsed.
 */
public class PKCSException extends Exception {

    public PKCSException(String message) {
        super(message);
    }

    public PKCSException(String message, Throwable cause) {
        super(message, cause);
    }
}
