package cn.com.bellavan.asca.cert.crypto.param;

/**
 * Initialisation vector for a CBC cipher, handed in through CipherParams.setParam. Its length
 * must be the cipher's block size.
 */
public class CBCParam {
    private final byte[] iv;

    public CBCParam(byte[] iv) {
        this.iv = iv;
    }

    public byte[] getIv() {
        return iv;
    }
}
