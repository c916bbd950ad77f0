package cn.com.bellavan.asca.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.function.IntUnaryOperator;

/**
 * Signature image steps: grey, black/white, transparent ground, PNG bytes and scaling. Every
 * step returns a new bitmap and leaves its input untouched.
 */
public class SignBitmapUtil {

    /** Grey level at or above which gray2Binary makes a pixel white. */
    private static final int BINARY_THRESHOLD = 128;

    /**
     * Lightness (of the pixel laid over white) at or above which getImageToChange treats it as
     * ground.
     */
    private static final int GROUND_THRESHOLD = 200;

    private SignBitmapUtil() {
    }

    /** Luminance grey copy (ARGB_8888); alpha is kept. */
    public static Bitmap bitmap2Gray(Bitmap bitmap) {
        return mapPixels(bitmap, c -> {
            int gray = luminance(c);
            return (c & 0xff000000) | (gray << 16) | (gray << 8) | gray;
        });
    }

    /** Black/white copy: grey level below 128 becomes black, the rest white; alpha is kept. */
    public static Bitmap gray2Binary(Bitmap bitmap) {
        return mapPixels(bitmap, c -> (c & 0xff000000) | (luminance(c) < BINARY_THRESHOLD ? 0x000000 : 0xffffff));
    }

    /**
     * Copy with the ground made transparent: a pixel that is light, or mostly transparent, once
     * laid over white becomes fully transparent; the dark stroke pixels are kept as they are.
     */
    public static Bitmap getImageToChange(Bitmap bitmap) {
        return mapPixels(bitmap, c -> {
            int alpha = Color.alpha(c);
            int overWhite = (luminance(c) * alpha + 255 * (255 - alpha)) / 255;
            return overWhite >= GROUND_THRESHOLD ? Color.TRANSPARENT : c;
        });
    }

    /** The bitmap encoded as PNG. */
    public static byte[] changePng(Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            throw new IOException("no bitmap to encode");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
            throw new IOException("PNG encoding failed");
        }
        return out.toByteArray();
    }

    /**
     * Scaled copy of about newWidth x newHeight pixels (at least 1 x 1), filtered.
     */
    public static Bitmap zoomImage(Bitmap bitmap, double newWidth, double newHeight) {
        return Bitmap.createScaledBitmap(bitmap, (int) Math.max(newWidth, 1d), (int) Math.max(newHeight, 1d), true);
    }

    /** BT.601 luma of the colour's RGB, 0..255. */
    private static int luminance(int color) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    /** A new ARGB_8888 bitmap of the same size, each pixel mapped by the function. */
    private static Bitmap mapPixels(Bitmap bitmap, IntUnaryOperator function) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = function.applyAsInt(pixels[i]);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
