/*
 * Implements CryptoToken with standard JCA engines looked up by the algorithm name in each params
 * object. No provider is named, so the first registered provider that supports the name serves the
 * call. Each method builds a fresh engine, so the class holds no state between calls. Checked JCA
 * exceptions are rewrapped as PKICryptoException. Encrypt and decrypt share doCipher, which
 * chooses the init parameters from substrings of the transformation name.
 */
package cn.com.bellavan.asca.cert.crypto;

import cn.com.bellavan.asca.cert.crypto.param.CBCParam;
import cn.com.bellavan.asca.cert.crypto.params.CipherParams;
import cn.com.bellavan.asca.cert.crypto.params.DigestParams;
import cn.com.bellavan.asca.cert.crypto.params.GeneratorKeyPairParams;
import cn.com.bellavan.asca.cert.crypto.params.GeneratorKeyParams;
import cn.com.bellavan.asca.cert.crypto.params.MACParams;
import cn.com.bellavan.asca.cert.crypto.params.PBEParam;
import cn.com.bellavan.asca.cert.crypto.params.SignParams;
import cn.com.bellavan.asca.cert.crypto.params.VerifySignParams;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public class BCSoftCryptoToken implements CryptoToken {


    /**
     * Initializes with the params key and MACs data in one pass. Empty data yields the MAC of an
     * empty message.
     */
    @Override
    public byte[] mac(byte[] data, MACParams params) throws PKICryptoException {
        try {
            Mac mac = Mac.getInstance(params.getAlgorithm());
            mac.init(params.getKey());
            mac.update(data);

            return mac.doFinal();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new PKICryptoException("The algorithm [" + params.getAlgorithm() + "] is not found.", e);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            throw new PKICryptoException("The key is invalid.", e);
        }
    }

    /**
     * Recomputes the MAC and compares it. A null expected value, or one of different length, gives
     * false rather than an exception.
     */
    @Override
    public boolean verifyMac(byte[] data, byte[] value, MACParams params)
            throws PKICryptoException {
        try {
            Mac mac = Mac.getInstance(params.getAlgorithm());
            mac.init(params.getKey());
            mac.update(data);

            byte[] computed = mac.doFinal();

            // constant-time comparison of the computed and the expected MAC
            return value != null && MessageDigest.isEqual(computed, value);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new PKICryptoException("The algorithm [" + params.getAlgorithm() + "] is not found.", e);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            throw new PKICryptoException("The key is invalid.", e);
        }
    }

    /**
     * The key size is in bits, for example 128 for AES. KeyGenerator.init reports an unsupported
     * size with the unchecked InvalidParameterException, which escapes unwrapped.
     */
    @Override
    public SecretKey generatorKey(GeneratorKeyParams params)
            throws PKICryptoException {
        try {

            KeyGenerator kGen = KeyGenerator.getInstance(params.getAlgorithm());

            kGen.init(params.getKeySize());
            return kGen.generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new PKICryptoException("The algorithm [" + params.getAlgorithm() + "] is not found.", e);
        }
    }

    /**
     * For example, PKCSHandler asks for "RSA" with its keysize here. An unsupported size raises
     * the unchecked InvalidParameterException from initialize, not PKICryptoException.
     */
    @Override
    public KeyPair generatorKeyPair(GeneratorKeyPairParams params)
            throws PKICryptoException {

        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance(params.getAlgorithm());

            gen.initialize(params.getKeySize());

            return gen.generateKeyPair();

        } catch (NoSuchAlgorithmException e) {
            throw new PKICryptoException("The algorithm [" + params.getAlgorithm() + "] is not found.", e);
        }
    }

    /**
     * With an algorithm such as SHA256WithRSAEncryption, Signature hashes data itself, so callers
     * pass the message and not a precomputed digest. The invalid-key message includes the key's
     * toString text.
     */
    @Override
    public byte[] sign(SignParams params, byte[] data) throws PKICryptoException {
        try {
            Signature signature = Signature.getInstance(params.getAlgorithm());

            signature.initSign(params.getPrivateKey());

            signature.update(data);

            return signature.sign();
        } catch (SignatureException e) {
            throw new PKICryptoException("signature failed.", e);
        } catch (NoSuchAlgorithmException e) {
            throw new PKICryptoException("The algorithm [" + params.getAlgorithm() + "] is not found.", e);
        } catch (InvalidKeyException e) {
            throw new PKICryptoException("The key [" + params.getPrivateKey() + "] is invalid.", e);
        }
    }

    /**
     * A signature that does not match returns false. A malformed signature raises
     * SignatureException, which becomes PKICryptoException here, whereas VerifySignData returns
     * false for it.
     */
    @Override
    public boolean verifySign(VerifySignParams params, byte[] data, byte[] signData) throws PKICryptoException {
        try {
            Signature signature = Signature.getInstance(params.getAlgorithm());

            signature.initVerify(params.getPublicKey());

            signature.update(data);

            return signature.verify(signData);
        } catch (SignatureException e) {
            throw new PKICryptoException("signature failed.", e);
        } catch (NoSuchAlgorithmException e) {
            throw new PKICryptoException("The algorithm [" + params.getAlgorithm() + "] is not found.", e);
        } catch (InvalidKeyException e) {
            throw new PKICryptoException("The key is invalid.", e);
        }

    }

    @Override
    public byte[] digest(byte[] data, DigestParams params)
            throws PKICryptoException {
        try {
            MessageDigest digest = MessageDigest.getInstance(params.getAlgorithm());

            digest.update(data);

            return digest.digest();

        } catch (NoSuchAlgorithmException e) {
            throw new PKICryptoException("The algorithm [" + params.getAlgorithm() + "] is not found.", e);
        }
    }

    @Override
    public byte[] encrypt(CipherParams params, byte[] data) throws PKICryptoException {
        return doCipher(params, true, data);
    }

    @Override
    public byte[] decrypt(CipherParams params, byte[] data) throws PKICryptoException {
        return doCipher(params, false, data);
    }

    /**
     * Branch order matters. A name containing both "PBE" and "CBC", such as
     * PBEWithSHA1And3-KeyTripleDES-CBC, takes the PBE path because it is tested first. A getParam
     * value of the wrong class fails the cast with an unchecked ClassCastException.
     */
    private byte[] doCipher(CipherParams params, boolean isEncrypt, byte[] data) throws PKICryptoException {
        // The key's own algorithm is read before the try. It is used only in the not-found
        // message, which can differ from the transformation name that failed.
        String algo = params.getKey().getAlgorithm();
        try {
            Cipher c = Cipher.getInstance(params.getAlgorithm());

            int mode = isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;

            String algorithm = params.getAlgorithm();
            if (algorithm.indexOf("PBE") != -1) {
                // PBE needs salt and iteration count supplied explicitly. A missing PBEParam is
                // rejected before init.
                PBEParam pbeParams = (PBEParam) params.getParam();

                if (pbeParams == null) {
                    throw new PKICryptoException("PBE参数为空");
                }

                PBEParameterSpec spec = new PBEParameterSpec(pbeParams.getSalt(), pbeParams.getIterations());

                c.init(mode, params.getKey(), spec);

            } else if (algorithm.indexOf("CBC") != -1) {
                CBCParam cbcParams = (CBCParam) params.getParam();

                if (cbcParams == null) {
                    throw new PKICryptoException("CBC参数为空");
                }


                // The IV is required for both directions. Decryption with a different IV than
                // encryption corrupts the first block.
                IvParameterSpec iv = new IvParameterSpec(cbcParams.getIv());
                c.init(mode, params.getKey(), iv);
            } else if (algorithm.indexOf("IES") != -1) {
                // For IES the spec from params is passed through unchanged, whatever it holds.
                c.init(mode, params.getKey(), params.getAlgorithmParameterSpec());
            } else {
                // Names without PBE, CBC or IES, such as RSA/ECB/PKCS1Padding, are initialized
                // with the key alone.
                c.init(mode, params.getKey());
            }
            // Single-shot operation. Wrong padding or block length on decrypt surfaces as a
            // wrapped BadPaddingException or IllegalBlockSizeException.
            return c.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new PKICryptoException("The algorithm [" + algo + "] is not found.", e);
        } catch (NoSuchPaddingException e) {
            throw new PKICryptoException(e);
        } catch (InvalidKeyException e) {
            throw new PKICryptoException(e);
        } catch (IllegalBlockSizeException e) {
            throw new PKICryptoException(e);
        } catch (BadPaddingException e) {
            throw new PKICryptoException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new PKICryptoException(e);
        }


    }

}
