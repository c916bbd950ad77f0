package cn.com.bellavan.asca.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads whole files as text or bytes.
 */
public class FileIOUtils {

    private FileIOUtils() {
    }

    /**
     * The whole file decoded with charsetName (UTF-8 when blank or unknown); "" when the file is
     * missing or unreadable.
     */
    public static String readFile2String(String path, String charsetName) {
        if (path == null) {
            return "";
        }
        byte[] bytes = readFile2BytesByStream(new File(path));
        if (bytes == null) {
            return "";
        }
        Charset charset = StandardCharsets.UTF_8;
        if (charsetName != null && !charsetName.trim().isEmpty()) {
            try {
                charset = Charset.forName(charsetName.trim());
            } catch (IllegalArgumentException e) {
                charset = StandardCharsets.UTF_8;
            }
        }
        return new String(bytes, charset);
    }

    /** The whole file as bytes; null when it is missing, a folder or unreadable. */
    public static byte[] readFile2BytesByStream(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
