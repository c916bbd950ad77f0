package cn.com.bellavan.asca.cert.crypto.params;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

/**
 * Holds a signature algorithm name and the public key that checks signatures made with it. It
 * takes the same algorithm names as {@link SignParams}.
 */
public class VerifySignParams implements CryptoParams {
    String algorithm;
    PublicKey publicKey;

    private VerifySignParams(String algorithm, PublicKey publicKey) {
        this.algorithm = algorithm;
        this.publicKey = publicKey;
    }

    /**
     * An unknown name throws NoSuchAlgorithmException before the key is checked, as in
     * SignParams.
     */
    public static VerifySignParams getInstance(String algorithm, PublicKey key) throws NoSuchAlgorithmException {
        SignParams.getInstance(algorithm);
        if (key == null)
            throw new NullPointerException(" The verify key is " + key);
        return new VerifySignParams(algorithm, key);
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }
}
