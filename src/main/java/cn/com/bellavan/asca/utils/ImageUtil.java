package cn.com.bellavan.asca.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Camera frame decoding and bitmap saving.
 */
public class ImageUtil {

    private ImageUtil() {
    }

    /**
     * Converts an NV21 preview frame (Y plane, then interleaved V/U at half resolution) to an
     * ARGB_8888 bitmap with the BT.601 video-range formula. Returns null when the data is null,
     * the size is not positive or the data is shorter than the frame.
     */
    public static Bitmap getBitmapFromByte(byte[] nv21, int width, int height) {
        if (nv21 == null || width <= 0 || height <= 0) {
            return null;
        }
        int frameSize = width * height;
        int uvRowStride = ((width + 1) / 2) * 2;
        int uvSize = uvRowStride * ((height + 1) / 2);
        if (nv21.length < frameSize + uvSize) {
            return null;
        }
        int[] argb = new int[frameSize];
        for (int j = 0; j < height; j++) {
            int uvRow = frameSize + (j >> 1) * uvRowStride;
            int yRow = j * width;
            for (int i = 0; i < width; i++) {
                int uvIndex = uvRow + (i >> 1) * 2;
                int v = (nv21[uvIndex] & 0xff) - 128;
                int u = (nv21[uvIndex + 1] & 0xff) - 128;
                int y = (nv21[yRow + i] & 0xff) - 16;
                if (y < 0) {
                    y = 0;
                }
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                argb[yRow + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static int clamp(int value) {
        if (value < 0) {
            return 0;
        }
        return Math.min(value, 262143);
    }

    /**
     * Compresses the bitmap at quality 100 into the file at path, creating parent folders. True on
     * success.
     */
    public static boolean save(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        if (bitmap == null || bitmap.isRecycled() || path == null || format == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !FileUtil.createOrExistsDir(parent.getPath())) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
