package cn.com.bellavan.asca.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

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
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int gray = luminance(c);
            pixels[i] = (c & 0xff000000) | (gray << 16) | (gray << 8) | gray;
        }
        return fromPixels(pixels, width, height);
    }

    /** Black/white copy: grey level below 128 becomes black, the rest white; alpha is kept. */
    public static Bitmap gray2Binary(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int value = luminance(c) < BINARY_THRESHOLD ? 0x000000 : 0xffffff;
            pixels[i] = (c & 0xff000000) | value;
        }
        return fromPixels(pixels, width, height);
    }

    /**
     * Copy with the ground made transparent: a pixel that is light, or mostly transparent, once
     * laid over white becomes fully transparent; the dark stroke pixels are kept as they are.
     */
    public static Bitmap getImageToChange(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int alpha = Color.alpha(c);
            int overWhite = (luminance(c) * alpha + 255 * (255 - alpha)) / 255;
            if (overWhite >= GROUND_THRESHOLD) {
                pixels[i] = Color.TRANSPARENT;
            }
        }
        return fromPixels(pixels, width, height);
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
     * Scaled copy of about newWidth x newHeight pixels (at least 1 x 1), made with a Matrix and
     * filtering.
     */
    public static Bitmap zoomImage(Bitmap bitmap, double newWidth, double newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = (float) (Math.max(newWidth, 1d) / width);
        float scaleHeight = (float) (Math.max(newHeight, 1d) / height);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /** BT.601 luma of the colour's RGB, 0..255. */
    private static int luminance(int color) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        return (r * 299 + g * 587 + b * 114) / 1000;
    }

    private static Bitmap fromPixels(int[] pixels, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
