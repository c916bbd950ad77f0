/*
 * Checked exception through which BCSoftCryptoToken reports failed crypto calls, usually carrying
 * the original JCA exception as its cause. Its constructors add nothing beyond Exception's.
 */
package cn.com.bellavan.asca.cert.crypto;

public class PKICryptoException extends Exception {

    private static final long serialVersionUID = -4496462929848649538L;

    /**
     * Leaves both message and cause null.
     */
    public PKICryptoException() {
    }

    public PKICryptoException(String message) {
        super(message);
    }

    public PKICryptoException(String message, Throwable cause) {
        super(message, cause);
    }

    public PKICryptoException(Throwable cause) {
        super(cause);

    }

}
