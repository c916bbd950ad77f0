/*
 * Checked exception with no fields of its own. Its four constructors pass an optional message and
 * cause straight to Exception.
 */
package cn.com.bellavan.asca.cert.crypto;

public class NoSuchCryptoTypeException extends Exception {

    public NoSuchCryptoTypeException() {
        super();
    }

    public NoSuchCryptoTypeException(String message) {
        super(message);
    }

    public NoSuchCryptoTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoSuchCryptoTypeException(Throwable cause) {
        super(cause);
    }


}
