/*
 * Checks signature algorithm names against a table of 22 entries built at class load, and hands
 * out holders for a name and a private key. Lookups match names exactly, with no case folding, so
 * a name must be spelled as its constant. The one-argument getInstance returns the shared table
 * entry itself. The two-argument form validates the name, then builds a separate object carrying
 * the entry's name and the key. getPrivateKey will not return an unset key, so shared entries
 * throw there unless someone has set a key on them.
 */
package cn.com.bellavan.asca.cert.crypto.params;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Hashtable;

/**
 * Holds a signature algorithm name and its private key. There is one shared instance per name,
 * created at class load. getInstance(name) returns that object; getInstance(name, key) returns a
 * new one holding the key.
 */
public class SignParams implements CryptoParams{
    String algorithm;
    /**
     * Null until set; the shared table entries start without one.
     */
    PrivateKey privateKey;

    //存放支持的算法
    private static Hashtable<String, SignParams> algorithms = new Hashtable<>();

    // 各种算法常量
    // 消息摘要和公开密钥加密算法结合而成的算法
    public static final String SIGN_MD2_RSA = "MD2WithRSAEncryption";
    public static final String SIGN_MD4_RSA = "MD4WithRSAEncryption";
    public static final String SIGN_MD5_RSA = "MD5WithRSAEncryption";
    public static final String SIGN_SHA1_RSA = "SHA1WithRSAEncryption";
    public static final String SIGN_SHA224_RSA = "SHA224WithRSAEncryption";
    public static final String SIGN_SHA256_RSA = "SHA256WithRSAEncryption";
    public static final String SIGN_SHA384_RSA = "SHA384WithRSAEncryption";
    public static final String SIGN_SHA512_RSA = "SHA512WithRSAEncryption";
    public static final String SIGN_SM3_SM2 = "SM3WithSM2";
    public static final String SIGN_RIPEMD160_RSA = "RIPEMD160WithRSAEncryption";
    public static final String SIGN_RIPEMD128_RSA = "RIPEMD128WithRSAEncryption";
    public static final String SIGN_RIPEMD256_RSA = "RIPEMD256WithRSAEncryption";
    public static final String SIGN_SHA1_DSA = "SHA1WithDSA";
    public static final String SIGN_SHA224_DSA = "SHA224WithDSA";
    public static final String SIGN_SHA256_DSA = "SHA256WithDSA";
    public static final String SIGN_SHA384_DSA = "SHA384WithDSA";
    public static final String SIGN_SHA512_DSA = "SHA512WithDSA";

    /**
     * Unlike the other constants this one is all upper case after "SHA1"; because lookup is exact,
     * only "SHA1WITHECDSA" is found and "SHA1WithECDSA" is not.
     */
    public static final String SIGN_SHA1_ECDSA = "SHA1WITHECDSA";
    public static final String SIGN_SHA224_ECDSA = "SHA224WithECDSA";
    public static final String SIGN_SHA256_ECDSA = "SHA256WithECDSA";
    public static final String SIGN_SHA384_ECDSA = "SHA384WithECDSA";
    public static final String SIGN_SHA512_ECDSA = "SHA512WithECDSA";

    static {
        algorithms.put(SIGN_MD2_RSA, new SignParams(SIGN_MD2_RSA));
        algorithms.put(SIGN_MD4_RSA, new SignParams(SIGN_MD4_RSA));
        algorithms.put(SIGN_MD5_RSA, new SignParams(SIGN_MD5_RSA));
        algorithms.put(SIGN_SHA1_RSA, new SignParams(SIGN_SHA1_RSA));
        algorithms.put(SIGN_SHA224_RSA, new SignParams(SIGN_SHA224_RSA));
        algorithms.put(SIGN_SHA256_RSA, new SignParams(SIGN_SHA256_RSA));
        algorithms.put(SIGN_SHA384_RSA, new SignParams(SIGN_SHA384_RSA));
        algorithms.put(SIGN_SHA512_RSA, new SignParams(SIGN_SHA512_RSA));
        algorithms.put(SIGN_SM3_SM2, new SignParams(SIGN_SM3_SM2));
        algorithms.put(SIGN_RIPEMD160_RSA, new SignParams(SIGN_RIPEMD160_RSA));
        algorithms.put(SIGN_RIPEMD128_RSA, new SignParams(SIGN_RIPEMD128_RSA));
        algorithms.put(SIGN_RIPEMD256_RSA, new SignParams(SIGN_RIPEMD256_RSA));
        algorithms.put(SIGN_SHA1_DSA, new SignParams(SIGN_SHA1_DSA));
        algorithms.put(SIGN_SHA224_DSA, new SignParams(SIGN_SHA224_DSA));
        algorithms.put(SIGN_SHA256_DSA, new SignParams(SIGN_SHA256_DSA));
        algorithms.put(SIGN_SHA384_DSA, new SignParams(SIGN_SHA384_DSA));
        algorithms.put(SIGN_SHA512_DSA, new SignParams(SIGN_SHA512_DSA));
        algorithms.put(SIGN_SHA1_ECDSA, new SignParams(SIGN_SHA1_ECDSA));
        algorithms.put(SIGN_SHA224_ECDSA, new SignParams(SIGN_SHA224_ECDSA));
        algorithms.put(SIGN_SHA256_ECDSA, new SignParams(SIGN_SHA256_ECDSA));
        algorithms.put(SIGN_SHA384_ECDSA, new SignParams(SIGN_SHA384_ECDSA));
        algorithms.put(SIGN_SHA512_ECDSA, new SignParams(SIGN_SHA512_ECDSA));
    }

    private SignParams(String algorithm) {
        this.algorithm = algorithm;
    }

    public static SignParams getInstance(String algorithm) throws NoSuchAlgorithmException {
        // Exact-case match: "SHA256WithRSAEncryption" is found, "sha256withrsaencryption" is not;
        // a null name makes Hashtable throw NullPointerException.
        if (!algorithms.containsKey(algorithm))
            throw new NoSuchAlgorithmException("No such algorethm [" + algorithm + "] in signature params. ");
        // The shared object is returned, so calling setPrivateKey or setAlgorithm on it affects
        // every later caller that asks for this name.
        return algorithms.get(algorithm);
    }

    /**
     * The name is validated before the key, so an unknown name with a null key still reports
     * NoSuchAlgorithmException. The key is set on a new instance of its own.
     */
    public static SignParams getInstance(String algorithm, PrivateKey key) throws NoSuchAlgorithmException {
        // The new object takes only the validated name from the entry, so a key set on the shared
        // entry is not carried over.
        SignParams params = new SignParams(getInstance(algorithm).getAlgorithm());
        if (key == null)
            throw new NullPointerException(" The signature key is " + key);
        params.setPrivateKey(key);
        return params;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public PrivateKey getPrivateKey() {
        // Throws NullPointerException with the message " The signature private key is null"
        // instead of returning null, so callers must first attach a key through setPrivateKey or
        // the two-argument getInstance.
        if (privateKey == null)
            throw new NullPointerException(" The signature private key is " + privateKey);
        return privateKey;
    }

    /**
     * Accepts null, which makes the next getPrivateKey throw.
     */
    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }
}
