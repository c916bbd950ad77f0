package cn.com.bellavan.asca.cert;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public class VerifySignData {

    /**
     * Checks a SHA256withRSA signature over data. Any failure, including a malformed signature or a
     * bad key, yields false instead of an exception.
     */
    public static boolean verifyData(PublicKey publicKey, byte[] data, byte[] sign) {
        boolean verified = false;
        try {
            Signature signature = Signature.getInstance("SHA256WithRSAEncryption");
            signature.initVerify(publicKey);
            signature.update(data);
            verified = signature.verify(sign);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            e.printStackTrace();
        }
        return verified;
    }

}
