package cn.com.bellavan.asca.cert.crypto.params;

/**
 * Salt and iteration count for a password-based cipher, handed in through
 * {@link CipherParams#setParam(Object)}.
 */
public class PBEParam {
    private final byte[] salt;
    private final int iterations;

    public PBEParam(byte[] salt, int iterations) {
        this.salt = salt;
        this.iterations = iterations;
    }

    public byte[] getSalt() {
        return salt;
    }

    public int getIterations() {
        return iterations;
    }
}
