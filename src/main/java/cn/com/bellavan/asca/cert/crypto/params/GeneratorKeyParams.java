/*
 * Checks symmetric key-generation names and builds a new holder on each call that pairs the
 * canonical name with a key size. The static table, keyed by upper-case names, is filled at class
 * load. Its entries keep size 0 and are only read for their spelling, since getInstance builds a
 * new object from the entry's name and never returns the entry itself. Callers can therefore
 * change the returned object without affecting the table or other callers.
 */
package cn.com.bellavan.asca.cert.crypto.params;

import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

/**
 * Holds a symmetric key algorithm name and key size. There is one instance per supported name,
 * created at class load; getInstance returns a new one holding the asked size.
 */
public class GeneratorKeyParams implements CryptoParams{

    /**
     * Package-private like keySize, so classes in this package can set it directly without the
     * setter.
     */
    String algorithm;
    int keySize;

    // 各种算法常量
    public static final String MASTER_KEY = "MASTER";
    public static final String DES_KEY = "DES";
    public static final String AES_KEY = "AES";
    public static final String DESEDE_KEY = "DESEDE";
    public static final String SKIPJACK_KEY = "SKIPJACK";
    public static final String BLOWFISH_KEY = "Blowfish";
    public static final String RC2_KEY = "RC2";
    public static final String RC4_KEY = "RC4";
    public static final String RC5_KEY = "RC5";
    public static final String RC564_KEY = "RC5-64";
    public static final String RC6_KEY = "RC6";
    public static final String GOST28147_KEY = "GOST28147";

    private static Hashtable<String, GeneratorKeyParams> algorithms = new Hashtable<>();

    static {
        algorithms.put(MASTER_KEY, new GeneratorKeyParams(MASTER_KEY));
        algorithms.put(DES_KEY, new GeneratorKeyParams(DES_KEY));
        algorithms.put(AES_KEY, new GeneratorKeyParams(AES_KEY));
        algorithms.put(DESEDE_KEY, new GeneratorKeyParams(DESEDE_KEY));
        algorithms.put(SKIPJACK_KEY, new GeneratorKeyParams(SKIPJACK_KEY));
        // Stored under "BLOWFISH" so the upper-cased lookup finds it, while the value keeps
        // "Blowfish"; getInstance("blowfish", 128) yields algorithm "Blowfish" with size 128.
        algorithms.put(BLOWFISH_KEY.toUpperCase(), new GeneratorKeyParams(BLOWFISH_KEY));
        algorithms.put(RC2_KEY, new GeneratorKeyParams(RC2_KEY));
        algorithms.put(RC4_KEY, new GeneratorKeyParams(RC4_KEY));
        algorithms.put(RC5_KEY, new GeneratorKeyParams(RC5_KEY));
        // "RC5-64" is already upper case, so its key equals its spelling and the request must
        // include the hyphen.
        algorithms.put(RC564_KEY, new GeneratorKeyParams(RC564_KEY));
        algorithms.put(RC6_KEY, new GeneratorKeyParams(RC6_KEY));
        algorithms.put(GOST28147_KEY, new GeneratorKeyParams(GOST28147_KEY));
    }

    private GeneratorKeyParams(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public int getKeySize() {
        return keySize;
    }

    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    /**
     * Lookup ignores case: "aes" and "Aes" both find the "AES" entry. A null name throws
     * NullPointerException. keySize is not range-checked.
     */
    public static GeneratorKeyParams getInstance(String algorithm, int keySize) throws NoSuchAlgorithmException {
        algorithm = algorithm.toUpperCase();
        if (!algorithms.containsKey(algorithm)) {
            throw new NoSuchAlgorithmException("No such algorethm [" + algorithm + "] in generate key params. ");
        }
        // Copying the entry's name rather than the upper-cased argument restores the canonical
        // casing, which differs only for Blowfish in this table.
        GeneratorKeyParams params = new GeneratorKeyParams(algorithms.get(algorithm).getAlgorithm());
        params.setKeySize(keySize);
        return params;
    }
}
