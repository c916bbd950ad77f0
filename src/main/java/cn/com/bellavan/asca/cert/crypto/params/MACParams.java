package cn.com.bellavan.asca.cert.crypto.params;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import javax.crypto.SecretKey;

/**
 * Holds an HMAC name and its key. There is one shared instance per name, and getInstance(name)
 * returns that object each time; getInstance(name, key) returns a new one holding the key.
 */
public class MACParams implements CryptoParams{
    String algorithm;
    Key key = null;

    // 各种算法常量
    public static final String HMAC_MD2 = "HMACMD2";
    public static final String HMAC_MD4 = "HMACMD4";
    public static final String HMAC_MD5 = "HMACMD5";
    public static final String HMAC_SHA1 = "HMACSHA1";
    public static final String HMAC_SHA224 = "HMACSHA224";
    public static final String HMAC_SHA256 = "HMACSHA256";
    public static final String HMAC_SHA384 = "HMACSHA384";
    public static final String HMAC_SHA512 = "HMACSHA512";

    //存放支持的算法
    private static Hashtable<String, MACParams> algorithms = new Hashtable<>();

    static {
        algorithms.put(HMAC_MD2, new MACParams(HMAC_MD2));
        algorithms.put(HMAC_MD4, new MACParams(HMAC_MD4));
        algorithms.put(HMAC_MD5, new MACParams(HMAC_MD5));
        algorithms.put(HMAC_SHA1, new MACParams(HMAC_SHA1));
        algorithms.put(HMAC_SHA224, new MACParams(HMAC_SHA224));
        algorithms.put(HMAC_SHA256, new MACParams(HMAC_SHA256));
        algorithms.put(HMAC_SHA384, new MACParams(HMAC_SHA384));
        algorithms.put(HMAC_SHA512, new MACParams(HMAC_SHA512));
    }

    private MACParams(String algorithm) {
        this.algorithm = algorithm;
    }

    private MACParams(String algorithm, SecretKey key) {
        this(algorithm);
        this.key = key;
    }

    /**
     * Lookup is case-sensitive and matches the constants' exact strings, so "HmacMD5" does not
     * find "HMACMD5". A null name makes Hashtable throw NullPointerException.
     */
    public static MACParams getInstance(String algorithm) throws NoSuchAlgorithmException {
        if (!algorithms.containsKey(algorithm))
            throw new NoSuchAlgorithmException("No such algorethm [" + algorithm + "] in mac params. ");
        return algorithms.get(algorithm);
    }

    /**
     * An unknown name is rejected before the null-key check. The key is set on a new instance of
     * its own.
     */
    public static MACParams getInstance(String algorithm, Key key) throws NoSuchAlgorithmException {
        MACParams params = new MACParams(getInstance(algorithm).getAlgorithm());
        if (key == null)
            throw new NullPointerException(" The secret key is " + key);
        params.setKey(key);
        return params;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public Key getKey() {
        return key;
    }

    public void setKey(Key key) {
        this.key = key;
    }
}
