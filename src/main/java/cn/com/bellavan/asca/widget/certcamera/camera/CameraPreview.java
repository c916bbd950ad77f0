package cn.com.bellavan.asca.widget.certcamera.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview surface. The owning screen calls onStart()/onStop() from its own; the camera is
 * opened through CameraUtils and shown on this view's surface as soon as the surface exists.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";
    private boolean surfaceReady = false;
    private boolean previewing = false;

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Opens the camera if needed and starts the preview. When the surface is not created yet
     * (e.g. the view is still hidden) the preview runs without a display and surfaceCreated()
     * attaches the surface later, which the Camera API allows once.
     */
    public void onStart() {
        Camera camera = CameraUtils.openCamera();
        if (camera == null || previewing) {
            return;
        }
        try {
            if (surfaceReady) {
                camera.setPreviewDisplay(getHolder());
            }
            camera.startPreview();
            previewing = true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start preview failed", e);
        }
    }

    /**
     * Stops the preview and releases the camera.
     */
    public void onStop() {
        previewing = false;
        CameraUtils.releaseCamera();
    }

    /**
     * Turns the torch on when it is off and off when it is on. Returns the new state (true = on);
     * the state stays unchanged when there is no camera or the mode is not supported.
     */
    public boolean switchFlashLight() {
        Camera camera = CameraUtils.getCamera();
        if (camera == null) {
            return false;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            boolean isOn = Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
            String target = isOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH;
            List<String> supported = parameters.getSupportedFlashModes();
            if (supported != null && !supported.contains(target)) {
                return isOn;
            }
            parameters.setFlashMode(target);
            camera.setParameters(parameters);
            return !isOn;
        } catch (RuntimeException e) {
            Log.e(TAG, "switch flash failed", e);
            return false;
        }
    }

    /**
     * Starts an auto focus while the preview runs.
     */
    public void focus() {
        Camera camera = CameraUtils.getCamera();
        if (camera == null || !previewing) {
            return;
        }
        try {
            camera.autoFocus((success, cam) -> Log.d(TAG, "auto focus: " + success));
        } catch (RuntimeException e) {
            Log.e(TAG, "auto focus failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        Camera camera = CameraUtils.getCamera();
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            if (!previewing) {
                camera.startPreview();
                previewing = true;
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "attach preview surface failed", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The screen is fixed to landscape and the camera keeps its preview size, so a size change
        // needs no restart.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        Camera camera = CameraUtils.getCamera();
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }
}
