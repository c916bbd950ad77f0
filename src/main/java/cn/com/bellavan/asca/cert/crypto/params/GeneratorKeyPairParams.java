package cn.com.bellavan.asca.cert.crypto.params;

import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

/**
 * Holds a key-pair algorithm name and key size. There is one instance per supported name, and
 * getInstance returns a new one holding the asked size.
 */
public class GeneratorKeyPairParams implements CryptoParams{

    private String algorithm;
    private int keySize;

    // 各种算法常量
    public static final String RSA_KEY = "RSA";
    public static final String DSA_KEY = "DSA";
    public static final String DH_KEY = "DH";
    public static final String ECDSA_KEY = "ECDSA";
    public static final String ECDHC_KEY = "ECDHC";
    public static final String ECDH_KEY = "ECDH";
    public static final String ECIES_KEY = "ECIES";
    public static final String ElGamal_KEY = "ElGamal";
    public static final String GOST3410_KEY = "GOST3410";
    public static final String SM2_KEY = "SM2";

    //存放支持的算法
    private static Hashtable<String, GeneratorKeyPairParams> algorithms = new Hashtable<>();

    static {
        algorithms.put(DSA_KEY, new GeneratorKeyPairParams(DSA_KEY));
        algorithms.put(RSA_KEY, new GeneratorKeyPairParams(RSA_KEY));
        algorithms.put(ECDSA_KEY, new GeneratorKeyPairParams(ECDSA_KEY));
        algorithms.put(ECIES_KEY, new GeneratorKeyPairParams(ECIES_KEY));
        algorithms.put(ECDH_KEY, new GeneratorKeyPairParams(ECDH_KEY));
        algorithms.put(ECDHC_KEY, new GeneratorKeyPairParams(ECDHC_KEY));
        algorithms.put(DH_KEY, new GeneratorKeyPairParams(DH_KEY));
        algorithms.put(GOST3410_KEY, new GeneratorKeyPairParams(GOST3410_KEY));
        algorithms.put(ElGamal_KEY, new GeneratorKeyPairParams(ElGamal_KEY));
        algorithms.put(SM2_KEY, new GeneratorKeyPairParams(SM2_KEY));
    }

    private GeneratorKeyPairParams(String algorithm) {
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
     * Lookup uses exact case: "ElGamal" is found, "ELGAMAL" is not. keySize is kept with no range
     * check, so 0 or a negative value is kept.
     */
    public static GeneratorKeyPairParams getInstance(String algorithm, int keySize) throws NoSuchAlgorithmException {
        if (!algorithms.containsKey(algorithm)) {
            throw new NoSuchAlgorithmException("No such algorethm [" + algorithm + "] in generate key params. ");
        }
        GeneratorKeyPairParams params = new GeneratorKeyPairParams(algorithm);
        params.setKeySize(keySize);
        return params;
    }
}
