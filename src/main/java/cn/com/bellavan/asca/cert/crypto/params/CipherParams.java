/*
 * Maps accepted cipher names to canonical name holders and hands out parameter objects for them. A
 * static table, filled once at class load, is keyed by upper-cased names. getInstance upper-cases
 * its argument, so lookups ignore case while the stored object keeps the mixed-case name. The
 * one-argument getInstance returns the shared table entry, so setters called on it change what
 * every later caller gets. The two-argument form copies only the canonical name into a new object
 * before attaching the key.
 */
package cn.com.bellavan.asca.cert.crypto.params;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

/**
 * Holds a cipher name plus an optional key and parameters. Each supported name maps to one shared
 * instance created at class load; getInstance(name) returns that same object on every call, and
 * getInstance(name, key) a new one holding the key.
 */
public class CipherParams implements CryptoParams{
    /**
     * Holds the canonical spelling, e.g. "DESede/CBC/PKCS7Padding" even when the lookup was
     * "desede/cbc/pkcs7padding".
     */
    String algorithm;
    Key key;
    /**
     * Stays null unless a caller sets it; the two-argument getInstance copies neither this nor
     * param from the table entry.
     */
    AlgorithmParameterSpec algorithmParameterSpec = null;
    private Object param;

    /**
     * Hashtable is synchronized and rejects null keys; every key here is upper case so it matches
     * the upper-cased lookup.
     */
    private static Hashtable<String, CipherParams> algorithms = new Hashtable<>();

    // 各种算法常量
    public static final String CIPHER_ECIES = "ECIES";
    public static final String CIPHER_DES = "DES";
    public static final String CIPHER_DESEDE = "DESEDE";
    public static final String CIPHER_DESEDE_ECB = "DESede/ECB/PKCS7Padding";
    public static final String CIPHER_DESEDE_CBC = "DESede/CBC/PKCS7Padding";
    public static final String CIPHER_AES = "AES";
    public static final String CIPHER_RC4 = "RC4";
    public static final String CIPHER_RSA_PKCS = "RSA/ECB/PKCS1Padding";
    public static final String CIPHER_SM2_PKCS = "SM2/ECB/PKCS1Padding";
    public static final String CIPHER_RSA = "RSA";
    public static final String CIPHER_SM1_ECB_PKCS = "SM1/ECB/PKCS1Padding";

    static {
        algorithms.put(CIPHER_ECIES, new CipherParams(CIPHER_ECIES));
        algorithms.put(CIPHER_DES, new CipherParams(CIPHER_DES));
        algorithms.put(CIPHER_DESEDE, new CipherParams(CIPHER_DESEDE));
        // Upper-casing the key lets any casing of "DESede/ECB/PKCS7Padding" match, while the value
        // keeps the original spelling.
        algorithms.put(CIPHER_DESEDE_ECB.toUpperCase(), new CipherParams(CIPHER_DESEDE_ECB));
        algorithms.put(CIPHER_DESEDE_CBC.toUpperCase(), new CipherParams(CIPHER_DESEDE_CBC));
        algorithms.put(CIPHER_AES, new CipherParams(CIPHER_AES));
        algorithms.put(CIPHER_RC4, new CipherParams(CIPHER_RC4));
        algorithms.put(CIPHER_RSA_PKCS.toUpperCase(), new CipherParams(CIPHER_RSA_PKCS));
        algorithms.put(CIPHER_SM2_PKCS.toUpperCase(), new CipherParams(CIPHER_SM2_PKCS));
        algorithms.put(CIPHER_RSA, new CipherParams(CIPHER_RSA));
        algorithms.put(CIPHER_SM1_ECB_PKCS.toUpperCase(), new CipherParams(CIPHER_SM1_ECB_PKCS));
    }

    private CipherParams(String algorithm) {
        this.algorithm = algorithm;
    }

    public static CipherParams getInstance(String algorithm) throws NoSuchAlgorithmException {
        // A null name fails here with NullPointerException before the table is consulted.
        algorithm = algorithm.toUpperCase();
        if (!algorithms.containsKey(algorithm))
            throw new NoSuchAlgorithmException("No such algorethm [" + algorithm + "] in signature params. ");
        return algorithms.get(algorithm);
    }

    /**
     * The name is checked before the key, so an unknown name with a null key reports
     * NoSuchAlgorithmException. The key is set on a new instance of its own.
     */
    public static CipherParams getInstance(String algorithm, Key key) throws NoSuchAlgorithmException {
        // getInstance(algorithm) both validates the name and supplies the canonical spelling for
        // the new object.
        CipherParams params = new CipherParams(getInstance(algorithm).getAlgorithm());
        // On this path the message reads " The signature key is null".
        if (key == null)
            throw new NullPointerException(" The signature key is " + key);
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

    public AlgorithmParameterSpec getAlgorithmParameterSpec() {
        return algorithmParameterSpec;
    }

    public void setAlgorithmParameterSpec(AlgorithmParameterSpec algorithmParameterSpec) {
        this.algorithmParameterSpec = algorithmParameterSpec;
    }

    public Object getParam() {
        return param;
    }

    public void setParam(Object param) {
        this.param = param;
    }
}
