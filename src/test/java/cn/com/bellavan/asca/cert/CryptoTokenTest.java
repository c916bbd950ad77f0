/*
 * Checks the software CryptoToken from CryptoTokenManager against JCE reference computations. It
 * covers key and key pair generation, HMAC, RSA signatures, SHA-256 digests, and AES and
 * DESede/CBC ciphers. Each operation takes a params object from a static getInstance factory keyed
 * by algorithm name. One test requests the same names again with other keys or sizes and checks
 * that the earlier objects still act on their own values. Refusals are covered too: an unknown
 * token type, an algorithm with no provider, a null or wrong MAC, a changed message, a null
 * verification key and a missing CBC IV.
 */
package cn.com.bellavan.asca.cert;

import static org.junit.Assert.*;

import cn.com.bellavan.asca.cert.crypto.CryptoToken;
import cn.com.bellavan.asca.cert.crypto.NoSuchCryptoTypeException;
import cn.com.bellavan.asca.cert.crypto.PKICryptoException;
import cn.com.bellavan.asca.cert.crypto.param.CBCParam;
import cn.com.bellavan.asca.cert.crypto.params.CipherParams;
import cn.com.bellavan.asca.cert.crypto.params.DigestParams;
import cn.com.bellavan.asca.cert.crypto.params.GeneratorKeyPairParams;
import cn.com.bellavan.asca.cert.crypto.params.GeneratorKeyParams;
import cn.com.bellavan.asca.cert.crypto.params.MACParams;
import cn.com.bellavan.asca.cert.crypto.params.SignParams;
import cn.com.bellavan.asca.cert.crypto.params.VerifySignParams;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.Test;

/** The software token. PBE is left out: CipherParams offers no PBE name to ask for. */
public class CryptoTokenTest {
    private static final byte[] DATA = "转账 100 元".getBytes(StandardCharsets.UTF_8);
    private final CryptoToken token;

    public CryptoTokenTest() throws Exception {
        // Fetched once per test instance through the manager, by its "SoftToken" name.
        token = CryptoTokenManager.getCryptoToken("SoftToken");
    }

    private SecretKey key(String algorithm, int size) throws Exception {
        return token.generatorKey(GeneratorKeyParams.getInstance(algorithm, size));
    }

    @Test
    public void managerGivesTheSoftTokenOnlyAndTokenRefusesUnknownKeys() throws Exception {
        // Both lookups return the very same object.
        assertSame(token, CryptoTokenManager.getCryptoToken(CryptoToken.BC_SOFT_CRYPT));
        // The hardware token type is refused with NoSuchCryptoTypeException.
        assertThrows(NoSuchCryptoTypeException.class,
                () -> CryptoTokenManager.getCryptoToken(CryptoToken.P11_HARD_CRYPT));
        // in the table, but no provider makes it
        assertThrows(PKICryptoException.class, () -> key(GeneratorKeyParams.MASTER_KEY, 128));
    }

    @Test
    public void macVerifiesOnlyTheRightValue() throws Exception {
        SecretKey key = key("aes", 128);
        MACParams params = MACParams.getInstance(MACParams.HMAC_SHA256, key);
        byte[] mac = token.mac(DATA, params);
        Mac reference = Mac.getInstance("HmacSHA256");
        reference.init(key);
        assertArrayEquals(reference.doFinal(DATA), mac);
        assertTrue(token.verifyMac(DATA, mac, params));
        // Flipping the low bit of the first byte must make verification fail, and a null MAC
        // returns false rather than throwing.
        mac[0] ^= 1;
        assertFalse(token.verifyMac(DATA, mac, params));
        assertFalse(token.verifyMac(DATA, null, params));
    }

    @Test
    public void signatureVerifiesOnlyTheSignedMessage() throws Exception {
        KeyPair pair = token.generatorKeyPair(GeneratorKeyPairParams.getInstance("RSA", 1024));
        byte[] sign = token.sign(SignParams.getInstance(SignParams.SIGN_SHA256_RSA, pair.getPrivate()), DATA);
        VerifySignParams params = VerifySignParams.getInstance(SignParams.SIGN_SHA256_RSA, pair.getPublic());
        assertTrue(token.verifySign(params, DATA, sign));
        // The same signature over a different amount must not verify.
        assertFalse(token.verifySign(params, "转账 900 元".getBytes(StandardCharsets.UTF_8), sign));
        // A null public key is rejected when the params are built, not at verification.
        assertThrows(NullPointerException.class,
                () -> VerifySignParams.getInstance(SignParams.SIGN_SHA256_RSA, null));
    }

    /** Params asked for with a key or size keep it when another caller asks for the same name. */
    @Test
    public void paramsKeepTheirOwnKeyAndSize() throws Exception {
        GeneratorKeyPairParams rsa1024 = GeneratorKeyPairParams.getInstance("RSA", 1024);
        // The result is discarded: this call only checks that asking for RSA with 512 bits leaves
        // rsa1024 unchanged.
        GeneratorKeyPairParams.getInstance("RSA", 512);
        KeyPair pair = token.generatorKeyPair(rsa1024);
        assertEquals(1024, ((RSAPublicKey) pair.getPublic()).getModulus().bitLength());
        GeneratorKeyParams aes128 = GeneratorKeyParams.getInstance("AES", 128);
        // The lower-case name with 256 bits must leave aes128 at 16 bytes, which is 128 bits.
        GeneratorKeyParams.getInstance("aes", 256);
        assertEquals(16, token.generatorKey(aes128).getEncoded().length);

        SecretKey a = key("AES", 128);
        CipherParams cipher = CipherParams.getInstance(CipherParams.CIPHER_AES, a);
        MACParams mac = MACParams.getInstance(MACParams.HMAC_SHA256, a);
        SignParams sign = SignParams.getInstance(SignParams.SIGN_SHA256_RSA, pair.getPrivate());
        // Key b and a second RSA private key are requested under the same names after a, yet the
        // operations below must still use a and the first pair.
        SecretKey b = key("AES", 128);
        CipherParams.getInstance(CipherParams.CIPHER_AES, b);
        MACParams.getInstance(MACParams.HMAC_SHA256, b);
        SignParams.getInstance(SignParams.SIGN_SHA256_RSA, token.generatorKeyPair(rsa1024).getPrivate());

        // Cipher "AES" is given with no mode or padding, so the token's CIPHER_AES output must be
        // what this reference decrypts with key a.
        Cipher reference = Cipher.getInstance("AES");
        reference.init(Cipher.DECRYPT_MODE, a);
        assertArrayEquals(DATA, reference.doFinal(token.encrypt(cipher, DATA)));
        Mac referenceMac = Mac.getInstance("HmacSHA256");
        referenceMac.init(a);
        assertArrayEquals(referenceMac.doFinal(DATA), token.mac(DATA, mac));
        assertTrue(token.verifySign(VerifySignParams.getInstance(SignParams.SIGN_SHA256_RSA, pair.getPublic()),
                DATA, token.sign(sign, DATA)));
    }

    @Test
    public void digestAndPlainCipher() throws Exception {
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA),
                token.digest(DATA, DigestParams.getInstance(DigestParams.DIGEST_SHA256)));
        CipherParams params = CipherParams.getInstance(CipherParams.CIPHER_AES, key("AES", 128));
        byte[] secret = token.encrypt(params, DATA);
        // The round trip uses the token's own decrypt.
        assertArrayEquals(DATA, token.decrypt(params, secret));
    }

    @Test
    public void cbcUsesTheGivenIvAndRefusesAMissingOne() throws Exception {
        // 168 bits is three-key DESede, and its 8-byte block size fixes the IV length.
        SecretKey key = key("DESede", 168);
        CipherParams params = CipherParams.getInstance(CipherParams.CIPHER_DESEDE_CBC, key);
        byte[] iv = {1, 2, 3, 4, 5, 6, 7, 8};
        params.setParam(new CBCParam(iv));
        byte[] secret = token.encrypt(params, DATA);
        // This reference transformation shows that the token pads with PKCS#5 and uses exactly the
        // IV set on the params.
        Cipher reference = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        reference.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        assertArrayEquals(DATA, reference.doFinal(secret));
        assertArrayEquals(DATA, token.decrypt(params, secret));

        // With the CBC parameter cleared, encryption is refused with a message saying the CBC
        // parameter is empty.
        params.setParam(null);
        PKICryptoException e = assertThrows(PKICryptoException.class, () -> token.encrypt(params, DATA));
        assertEquals("CBC参数为空", e.getMessage());
    }
}
