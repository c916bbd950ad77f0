/*
 * Feeds small bitmaps of known ARGB pixels through SignBitmapUtil's grey, black-and-white,
 * ground-removal, PNG and scaling steps, and through ImageUtil's NV21 decoding, and compares every
 * output pixel. Each test builds its input with row or setPixels and reads the results back with
 * pixels, so expectations are written in row-major ARGB order.
 */
package cn.com.bellavan.asca.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The image steps a signature goes through, on small bitmaps of known pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class SignImageStepsTest {

    /**
     * Makes a one-pixel-high ARGB_8888 bitmap as wide as the number of pixels given, filled left
     * to right.
     */
    private static Bitmap row(int... pixels) {
        Bitmap bitmap = Bitmap.createBitmap(pixels.length, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, pixels.length, 0, 0, pixels.length, 1);
        return bitmap;
    }

    /**
     * Reads every pixel back row by row, so a 4x2 bitmap gives eight ints, first row first.
     */
    private static int[] pixels(Bitmap bitmap) {
        int[] out = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(out, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return out;
    }

    @Test
    public void greyBlackAndWhiteAndTransparentGround() throws IOException {
        Bitmap colours = row(0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0x80FFFFFF);
        // The expected greys equal 0.299, 0.587 and 0.114 of 255, truncated (76, 149, 29), for
        // pure red, green and blue; the half-transparent white keeps both its alpha and its
        // colour.
        assertArrayEquals(new int[]{0xFF4C4C4C, 0xFF959595, 0xFF1D1D1D, 0x80FFFFFF},
                pixels(SignBitmapUtil.bitmap2Gray(colours)));
        // The input still holds its red, so the grey image is a separate bitmap.
        assertEquals(0xFFFF0000, colours.getPixel(0, 0));

        // grey 127 is below the threshold, 128 is not; red is dark (76)
        assertArrayEquals(new int[]{0xFF000000, 0xFFFFFFFF, 0xFF000000, 0x80000000},
                pixels(SignBitmapUtil.gray2Binary(row(0xFF7F7F7F, 0xFF808080, 0xFFFF0000, 0x80101010))));

        // the board's ground, light grey 200, a faint black (207 over white) go; grey 199 and
        // black at alpha 64 (191 over white) stay
        Bitmap ground = SignBitmapUtil.getImageToChange(
                row(0x55FFFFFF, 0xFFC8C8C8, 0x30000000, 0xFFC7C7C7, 0x40000000));
        // Zero is fully transparent: the removed grounds and the faint black all become it, while
        // the kept pixels keep their exact alpha.
        int[] expected = {0, 0, 0, 0xFFC7C7C7, 0x40000000};
        assertArrayEquals(expected, pixels(ground));
        byte[] png = SignBitmapUtil.changePng(ground);
        // Encoding to PNG and decoding again must give the same pixels, including the black at
        // alpha 64.
        assertArrayEquals(expected, pixels(BitmapFactory.decodeByteArray(png, 0, png.length)));
        assertThrows(IOException.class, () -> SignBitmapUtil.changePng(null));
    }

    @Test
    public void zoomScalesToTheAskedSizeAndAtLeastOnePixel() {
        Bitmap halves = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        halves.setPixels(new int[]{0xFF000000, 0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF,
                0xFF000000, 0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF}, 0, 4, 0, 0, 4, 2);
        Bitmap half = SignBitmapUtil.zoomImage(halves, 2, 1);
        assertArrayEquals(new int[]{0xFF000000, 0xFFFFFFFF}, pixels(half));
        Bitmap none = SignBitmapUtil.zoomImage(halves, 0, 0);
        assertEquals(1, none.getWidth());
        assertEquals(1, none.getHeight());
    }

    /** NV21 4x2: Y of both rows, then V,U for pixels 0-1 (neutral) and 2-3 (full red difference). */
    @Test
    public void nv21FrameBecomesArgbAndBadFramesNothing() {
        byte[] nv21 = {16, (byte) 235, 126, 81, 16, (byte) 235, 126, 81,
                (byte) 128, (byte) 128, (byte) 255, (byte) 128};
        Bitmap bitmap = ImageUtil.getBitmapFromByte(nv21, 4, 2);
        int[] row = {0xFF000000, 0xFFFEFEFE, 0xFFFF1880, 0xFFFF004B};
        assertArrayEquals(new int[]{row[0], row[1], row[2], row[3], row[0], row[1], row[2], row[3]},
                pixels(bitmap));

        // A 4x2 NV21 frame needs 4*2*3/2 = 12 bytes, so 11 bytes is too short; a zero width and a
        // null array also give null.
        assertNull(ImageUtil.getBitmapFromByte(new byte[11], 4, 2));
        assertNull(ImageUtil.getBitmapFromByte(nv21, 0, 2));
        assertNull(ImageUtil.getBitmapFromByte(null, 4, 2));
    }
}
