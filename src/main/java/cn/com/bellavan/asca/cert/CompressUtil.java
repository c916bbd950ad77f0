/*
 * Turns a Serializable object into one line of text and back, which CertTools uses to keep a
 * KeyPair in string storage. compress runs Java serialization, reads the bytes as ISO-8859-1 text,
 * URL-encodes that text as UTF-8, and Base64-encodes the result; unCompress undoes these steps in
 * reverse order.
 */
package cn.com.bellavan.asca.cert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.bouncycastle.util.encoders.Base64;

public class CompressUtil {


    /**
     * 序列化字符串
     *
     * @param obj 要序列化的对象
     * @return 序列化后的Base64字符串
     * @throws Exception 序列化失败
     */
    public static String compress(Object obj) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(obj);

        // ISO-8859-1 maps each byte to exactly one char in the range 0 to 255, so the bytes come
        // back unchanged; URL encoding then makes the text ASCII.
        String str = bos.toString("ISO-8859-1");
        str = URLEncoder.encode(str, "UTF-8");

        String strEnc = new String(Base64.encode(str.getBytes()));
        // Removes any tabs or line breaks, so the result is a single line.
        strEnc = strEnc.replaceAll("[\\t\\n\\r]", "");

        oos.close();
        bos.close();

        return strEnc;
    }

    /**
     * 反序列化字符串
     *
     * @param compressStr 序列化后的Base64字符串
     * @return 反序列化后的对象
     * @throws Exception 反序列化失败
     */
    public static Object unCompress(String compressStr) throws Exception {
        byte[] decodeCompressStr = Base64.decode(compressStr.getBytes());
        compressStr = new String(decodeCompressStr);

        compressStr = URLDecoder.decode(compressStr, "UTF-8");
        // The URL-decoded text holds only chars 0 to 255, so ISO-8859-1 encoding gives back
        // exactly the serialized bytes; reading the object needs its class to be on the classpath.
        ByteArrayInputStream bis = new ByteArrayInputStream(compressStr.getBytes("ISO-8859-1"));
        ObjectInputStream ois = new ObjectInputStream(bis);
        Object obj = ois.readObject();

        ois.close();
        bis.close();

        return obj;
    }
}
