/*
 * Algorithm-name getter and setter shared by the parameter holder classes.
 */
package cn.com.bellavan.asca.cert.crypto.params;

/**
 * 表示加解密算法参数的接口
 */
public interface CryptoParams {
    public String getAlgorithm();
    public void setAlgorithm(String algorithm);
}
