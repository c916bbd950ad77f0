package cn.com.bellavan.asca.cert.crypto;

import cn.com.bellavan.asca.cert.crypto.params.CipherParams;
import cn.com.bellavan.asca.cert.crypto.params.DigestParams;
import cn.com.bellavan.asca.cert.crypto.params.GeneratorKeyPairParams;
import cn.com.bellavan.asca.cert.crypto.params.GeneratorKeyParams;
import cn.com.bellavan.asca.cert.crypto.params.MACParams;
import cn.com.bellavan.asca.cert.crypto.params.SignParams;
import cn.com.bellavan.asca.cert.crypto.params.VerifySignParams;

import java.security.KeyPair;

import javax.crypto.SecretKey;

/**
 * Crypto operations behind one interface, selected by token type. The contract reports failures as
 * PKICryptoException.
 */
public interface CryptoToken {

    /**
     * Type key passed to CryptoTokenManager.getCryptoToken. PKCSHandler requests this software
     * type.
     */
    public static final String BC_SOFT_CRYPT = "SoftToken";

    /**
     * Type key for a hardware token. No shown code requests it.
     */
    public static final String P11_HARD_CRYPT = "HardToken";

    /**
     * "BC" is the name under which Bouncy Castle registers its JCA provider. BCSoftCryptoToken
     * does not pass a provider name, so its lookups use whichever provider the JCA picks.
     */
    public static final String SOFT_PROVDER = "BC";

    /**
     * Provider name paired with the hardware token type. No shown code passes it to a lookup.
     */
    public static final String HARD_PROVDER = "GFA-PKCS11";

    /**
     * @param [data, params]
     * @return byte[]
     * @throws PKICryptoException <p>
     *                            Description: MAC-消息验证码运算
     *                            </p>
     * @Methods Name : mac
     */
    public byte[] mac(byte[] data, MACParams params) throws PKICryptoException;

    /**
     * @param [data, value, params]
     * @return boolean
     * @throws PKICryptoException <p>
     *                            Description: 验证消息验证码
     *                            </p>
     * @Methods Name : verifyMac
     */
    public boolean verifyMac(byte[] data, byte[] value, MACParams params) throws PKICryptoException;

    /**
     * @param [params]
     * @return javax.crypto.SecretKey
     * @throws PKICryptoException <p>
     *                            Description: 生成密钥
     *                            </p>
     * @Methods Name : generatorKey
     */
    public SecretKey generatorKey(GeneratorKeyParams params) throws PKICryptoException;

    /**
     * @param [params]
     * @return KeyPair
     * @throws PKICryptoException <p>
     *                            Description: 生成密钥对
     *                            </p>
     * @Methods Name : generatorKeyPair
     */
    public KeyPair generatorKeyPair(GeneratorKeyPairParams params) throws PKICryptoException;

    /**
     * @param [p, data]
     * @return byte[]
     * @throws PKICryptoException <p>
     *                            Description: 数字签名
     *                            </p>
     * @Methods Name : sign
     */
    public byte[] sign(SignParams p, byte[] data) throws PKICryptoException;

    /**
     * @param [p, data, signData]
     * @return boolean
     * @throws PKICryptoException <p>
     *                            Description: 验证数字签名
     *                            </p>
     * @Methods Name : verifySign
     */
    public boolean verifySign(VerifySignParams p, byte[] data, byte[] signData) throws PKICryptoException;

    /**
     * @param [data, p]
     * @return byte[]
     * @throws PKICryptoException <p>
     *                            Description: 摘要运算
     *                            </p>
     * @Methods Name : digest
     */
    public byte[] digest(byte[] data, DigestParams p) throws PKICryptoException;

    /**
     * @param [p, plaintext]
     * @return byte[]
     * @throws PKICryptoException <p>
     *                            Description: 加密
     *                            </p>
     * @Methods Name : encrypt
     */
    public byte[] encrypt(CipherParams p, byte[] plaintext) throws PKICryptoException;

    /**
     * @param [p, data]
     * @return byte[]
     * @throws PKICryptoException <p>
     *                            Description: 解密
     *                            </p>
     * @Methods Name : decrypt
     */
    public byte[] decrypt(CipherParams p, byte[] data) throws PKICryptoException;
}
