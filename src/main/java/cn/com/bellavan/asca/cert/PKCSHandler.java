/*
 * Produces SHA-1 and SHA-256 digests, RSA key pairs, PKCS#10 certification requests and
 * SHA256withRSA signatures, handing most results back as text. One lazily created singleton fills
 * the static token once through CryptoTokenManager. Key generation and digestSign go through that
 * token, while the digest and request helpers call MessageDigest and Bouncy Castle directly.
 * signMessage loads a private key from a per-user .jks file, signs through digestSign and
 * Base64-encodes the signature. Failures are printed and come back as an empty string or null, not
 * as exceptions.
 */
package cn.com.bellavan.asca.cert;

import android.content.Context;
import android.util.Log;

import cn.com.bellavan.asca.bean.LogFileBean;
import cn.com.bellavan.asca.cert.crypto.CryptoToken;
import cn.com.bellavan.asca.cert.crypto.params.GeneratorKeyPairParams;
import cn.com.bellavan.asca.cert.crypto.params.SignParams;
import cn.com.bellavan.asca.utils.DateUtils;
import cn.com.bellavan.asca.utils.FileUtil;
import cn.com.bellavan.asca.utils.LogPrint;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

public class PKCSHandler {

    /**
     * Shared by every instance and filled only while null, so the first constructor call fixes the
     * token for the whole process.
     */
    static CryptoToken token;
    private static PKCSHandler instance = null;

    private PKCSHandler() {
        if (token == null) {
            try {
                // If this throws, token stays null; later token calls then fail inside their own
                // catch-all blocks and return null.
                token = CryptoTokenManager.getCryptoToken(CryptoToken.BC_SOFT_CRYPT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static PKCSHandler getInstance() {
        if (null == instance) {
            instance = new PKCSHandler();
        }
        return instance;
    }

    /**
     * Returns the SHA-1 digest as colon-separated uppercase hex, or an empty string if SHA-1 is
     * unavailable. The 20-byte digest gives 59 characters: 40 hex digits and 19 colons.
     */
    public String orderDigestCalc(byte[] data) {

        String strDigest = "";

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
            digest.update(data);
            strDigest = byte2hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            Log.i("pos-android-jd", "非法摘要算法");
            e.printStackTrace();
        }
        return strDigest;
    }

    /**
     * Masking with 0xFF maps negative bytes to 0..255, so (byte)-1 gives "ff", not a sign-extended
     * value. Single digits are zero-padded and the colon goes only between bytes. {0x0A, 0xFF}
     * becomes "0A:FF", and an empty array gives "".
     */
    private String byte2hex(byte[] bytes) {
        StringBuilder sign = new StringBuilder();
        String tmp;
        for (int i = 0; i < bytes.length; i++) {
            tmp = Integer.toHexString(bytes[i] & 0xFF);
            if (tmp.length() == 1) {
                sign.append("0").append(tmp);
            } else {
                sign.append(tmp);
            }
            if (i < bytes.length - 1) {
                sign.append(":");
            }
        }
        return sign.toString().toUpperCase();
    }

    /**
     * Asks the shared token for an RSA pair of keysize bits, such as 2048. Returns null on any
     * failure, including a token that was never created.
     */
    public KeyPair genKeypairByBCSoftToken(int keysize) {
        KeyPair kp = null;
        try {
            GeneratorKeyPairParams p = GeneratorKeyPairParams.getInstance("RSA", keysize);
            kp = token.generatorKeyPair(p);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return kp;
    }

    /**
     * Unlike orderDigestCalc, this encodes the 32-byte SHA-256 digest as Base64, which is 44
     * characters. It returns "" only if SHA-256 is unavailable.
     */
    public String orderDigestCalc256(byte[] plainText) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            digest.update(plainText);
            return new String(Base64.encode(digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The request is signed with the pair's private key, with no attributes and a null provider
     * name. The DER encoding comes back as Base64, or "" on the caught exceptions. X509Name
     * parsing runs before the try, so a malformed subject string raises to the caller.
     */
    public String getPKCS10ByBCSoftToken(String subject, KeyPair p) {
        X509Name x = new X509Name(subject);
        PublicKey pub = p.getPublic();
        PrivateKey priv = p.getPrivate();
        try {
            PKCS10CertificationRequest request = new PKCS10CertificationRequest("SHA256WithRSAEncryption", x, pub, null, priv, null);
            byte[] p10 = Base64.encode(request.getEncoded());
            return new String(p10);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException | SecurityException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The key file is <root>/sinopec/<userName>/<companyCode>.jks, and the company code also
     * serves as the key alias. For user u1 and company C01 this is .../sinopec/u1/C01.jks with
     * alias C01. A key that fails to load reaches digestSign as null. A null from digestSign makes
     * this return null.
     */
    public static String signMessage(Context context, CertBean certInfo, String signedData) {
        String alias = certInfo.getCompanyCode();
        String path = FileUtil.getRootPath().getPath() + "/sinopec/" + certInfo.getUserName();
        String filename = alias + ".jks";
        String signFileJKSPath = path + File.separator + filename;
        PrivateKey privateKey = getPrivateKey(signFileJKSPath, "<keystore-password>", alias, "<keystore-password>");
        byte[] signBytes = getInstance().digestSign(context, signedData, privateKey, certInfo);
        return signBytes == null ? null : new String(Base64.encode(signBytes));
    }


    /**
     * Loads the store with the default KeyStore type and fetches the entry under alias. Returns
     * null when any caught step fails, and KeyStore.getKey also gives null when the alias is
     * absent.
     */
    private static PrivateKey getPrivateKey(String keyStorePath, String storePassword, String alias, String aliasPassword) {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream fis;
            try {
                fis = new FileInputStream(keyStorePath);
                try {
                    try {
                        keyStore.load(fis, storePassword.toCharArray());
                        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, aliasPassword.toCharArray());
                        fis.close();
                        return privateKey;
                    } catch (UnrecoverableKeyException | IOException | CertificateException e) {
                        e.printStackTrace();
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * digestData must be Base64. The decoded bytes are what gets signed, and the SHA256withRSA
     * signature hashes them itself. On any exception the method writes a JSON log record from
     * bean's code, name and type to the external app path and returns null, so bean must not be
     * null on that path.
     */
    public byte[] digestSign(Context context, String digestData, PrivateKey priKey, CertBean bean) {
        byte[] out = null;
        try {
            SignParams sp = SignParams.getInstance("SHA256WithRSAEncryption", priKey);
            out = token.sign(sp, Base64.decode(digestData));
        } catch (Exception e) {
            e.printStackTrace();
            LogFileBean fileBean = new LogFileBean();
            fileBean.setId(null);
            fileBean.setCreateTime(DateUtils.dateToString(new Date()));
            fileBean.setMessage(Log.getStackTraceString(e));
            fileBean.setStatus("failed");
            fileBean.setCode(bean.getCompanyCode());
            fileBean.setName(bean.getCompanyName());
            fileBean.setType(bean.getType());
            // Each record is written as its JSON followed by a comma.
            LogPrint.printLog(new Gson().toJson(fileBean) + ",", FileUtil.getExternalAppPath(context));
        }
        return out;
    }

    /**
     * Prints every registered security provider and each of its services with the algorithm name
     * to standard output. Nothing is returned or kept.
     */
    public void test() {
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            Provider provider = providers[i];
            System.out.println("==========provider==========" + provider.toString());
            for (Provider.Service service : provider.getServices()) {
                String algo = service.getAlgorithm();
                System.out.println("*********service    " + service + "\n *******algo;" + algo);
            }
        }
    }
}
