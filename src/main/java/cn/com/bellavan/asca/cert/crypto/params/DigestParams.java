/*
 * Checks digest names against a fixed table and returns the shared holder for each. The table is
 * filled once at class load with the eight constants. getInstance matches names exactly, so the
 * same object comes back on every call for a given name.
 */
package cn.com.bellavan.asca.cert.crypto.params;

import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

public class DigestParams implements CryptoParams{

    String algorithm;

    // 各种算法常量
    // 消息摘要
    public static final String DIGEST_MD2 = "MD2";
    public static final String DIGEST_MD4 = "MD4";
    public static final String DIGEST_MD5 = "MD5";
    public static final String DIGEST_SHA1 = "SHA1";
    public static final String DIGEST_SHA224 = "SHA224";
    public static final String DIGEST_SHA256 = "SHA256";
    public static final String DIGEST_SHA384 = "SHA384";
    public static final String DIGEST_SHA512 = "SHA512";

    //存放支持的算法
    private static Hashtable<String, DigestParams> algorithms = new Hashtable<>();

    static {
        algorithms.put(DIGEST_MD2, new DigestParams(DIGEST_MD2));
        algorithms.put(DIGEST_MD4, new DigestParams(DIGEST_MD4));
        algorithms.put(DIGEST_MD5, new DigestParams(DIGEST_MD5));
        algorithms.put(DIGEST_SHA1, new DigestParams(DIGEST_SHA1));
        algorithms.put(DIGEST_SHA224, new DigestParams(DIGEST_SHA224));
        algorithms.put(DIGEST_SHA256, new DigestParams(DIGEST_SHA256));
        algorithms.put(DIGEST_SHA384, new DigestParams(DIGEST_SHA384));
        algorithms.put(DIGEST_SHA512, new DigestParams(DIGEST_SHA512));
    }

    private DigestParams(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Called on an object from getInstance, this changes the shared table entry, so later lookups
     * of that name return the altered name.
     */
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public static DigestParams getInstance(String algorithm) throws NoSuchAlgorithmException  {
        // Case and spelling must match exactly: "SHA256" is found, "sha256" and "SHA-256" are not;
        // a null name makes Hashtable throw NullPointerException.
        if (!algorithms.containsKey(algorithm)) {
            throw new NoSuchAlgorithmException("No such algorethm [" + algorithm + "] in digest params. ");
        }
        return algorithms.get(algorithm);
    }
}
