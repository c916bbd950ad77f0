/*
 * Checks the project's Base64 line wrapping, its removal of line breaks and its test for Base64
 * text.
 */
package cn.com.bellavan.asca.cert.utils;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Base64Test {

    @Test
    public void wrapsEvery64CharactersConvertsBackAndRecognisesItsText() {
        byte[] bin = new byte[100];
        for (int i = 0; i < bin.length; i++) {
            bin[i] = (byte) (i * 7);
        }
        // 100 bytes encode to 136 characters: two lines of 64 and one of 8, joined by newlines.
        byte[] wrapped = Base64.encode(bin, true);
        String[] lines = new String(wrapped, StandardCharsets.US_ASCII).split("\n", -1);
        assertEquals(3, lines.length);
        assertEquals(64, lines[0].length());
        assertEquals(64, lines[1].length());
        assertEquals(8, lines[2].length());
        // exactly two full lines: no line break after the last one
        assertEquals(64 + 1 + 64, Base64.encode(new byte[96], true).length);

        assertArrayEquals(Base64.encode(bin), Base64.convert(wrapped));
        // convert also strips CRLF line breaks.
        assertArrayEquals(bin, Base64.decode(Base64.convert(new String(wrapped, StandardCharsets.US_ASCII)
                .replace("\n", "\r\n").getBytes(StandardCharsets.US_ASCII))));

        assertTrue(Base64.isBase64Encode(wrapped));
        // Three characters is not a multiple of four, and a space is not a Base64 character.
        assertFalse(Base64.isBase64Encode("QUJ".getBytes(StandardCharsets.US_ASCII)));
        assertFalse(Base64.isBase64Encode("QUJD REVG".getBytes(StandardCharsets.US_ASCII)));
    }
}
