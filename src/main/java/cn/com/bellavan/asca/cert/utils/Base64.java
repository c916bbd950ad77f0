/*
 * Thin wrapper over Bouncy Castle's Base64 codec that adds optional 64-character line wrapping on
 * encode, a byte-by-byte alphabet check, and removal of CR and LF bytes. encode and decode only
 * delegate to the library, apart from the wrapping; isBase64Encode and convert work on their own
 * on raw byte arrays.
 */
package cn.com.bellavan.asca.cert.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class Base64 {
    /**
     * Holds the Base64 alphabet plus '=', CR and LF, so padded and line-wrapped text passes
     * isBase64Encode.
     */
    private static final byte[] b64Code = new byte[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/', '=', '\r', '\n'};

    public static byte[] encode(byte[] bin) {
        return encode(bin, false);
    }

    public static byte[] encode(byte[] bin, boolean hasNewLine) {
        byte[] temp = org.bouncycastle.util.encoders.Base64.encode(bin);
        if (!hasNewLine) {
            return temp;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = 0;
        while (i < temp.length) {
            // The strict < leaves no LF after the final chunk: 128 encoded bytes give 64 bytes,
            // LF, then 64 bytes.
            if (i + 64 < temp.length) {
                baos.write(temp, i, 64);
                baos.write(10);
                i += 64;
            } else {
                baos.write(temp, i, temp.length - i);
                i += 64;
            }
        }
        return baos.toByteArray();
    }

    public static byte[] decode(byte[] ascii) {
        return org.bouncycastle.util.encoders.Base64.decode(ascii);
    }

    public static boolean isBase64Encode(byte[] textData) {
        // Inputs shorter than 4 bytes, including an empty array, are rejected. Beyond that only
        // membership of each byte is checked, not order, padding position or length modulo 4.
        if (textData.length < 4) {
            return false;
        }
        for (int i = 0; i < textData.length; i++) {
            boolean found = false;
            for (int j = 0; j < b64Code.length; j++) {
                if (textData[i] == b64Code[j]) {
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    public static byte[] convert(byte[] textData) {
        ByteArrayInputStream bais = new ByteArrayInputStream(textData);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (true) {
            int result = bais.read();
            if (result != -1) {
                // The byte cast maps 128-255 to negative values. CR and LF are unchanged, and
                // write keeps the low 8 bits, so every other byte passes through intact.
                int i = (byte) result;
                // drop CR and LF, keep everything else
                if (i != 10 && i != 13) {
                    baos.write(i);
                }
            } else {
                return baos.toByteArray();
            }
        }
    }
}
