package cn.com.bellavan.asca.widget.certcamera.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;

/**
 * Holds the one open back camera (android.hardware.Camera) shared by the preview and the capture
 * screen.
 */
public class CameraUtils {
    private static final String TAG = "CameraUtils";
    private static Camera camera;

    /**
     * Opens the first back-facing camera unless one is already open, and keeps it. Returns null
     * when the device has no back camera or it cannot be opened (e.g. in use by another app).
     */
    public static synchronized Camera openCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                Log.e(TAG, "open camera failed", e);
                camera = null;
            }
        }
        return camera;
    }

    /**
     * The camera opened by openCamera(), or null when none is open.
     */
    public static synchronized Camera getCamera() {
        return camera;
    }

    public static boolean hasFlash(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Stops the preview, drops any preview callback and releases the camera so other apps can
     * use it. Safe to call when nothing is open.
     */
    public static synchronized void releaseCamera() {
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (RuntimeException e) {
                Log.e(TAG, "release camera failed", e);
            }
            camera = null;
        }
    }
}
