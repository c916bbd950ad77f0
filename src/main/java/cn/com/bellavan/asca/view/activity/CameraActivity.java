/*
 * Shows a landscape camera preview framed by a crop window, and uploads a processed capture to the
 * server as a personal seal picture. A shutter tap runs takePhoto, which grabs one preview frame
 * and processes it off the UI thread: grayscale, then binary, then cropImage, then SignBitmapUtil.
 * sendSignPic then posts the Base64 PNG while a loading dialog is shown. The dialog field is
 * shared between the capture callback and the request observer. A success sets result code 100 and
 * finishes. A rejection restarts the preview and re-enables taps so the user can capture again.
 */
package cn.com.bellavan.asca.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.com.bellavan.asca.R;
import cn.com.bellavan.asca.api.Constants;
import cn.com.bellavan.asca.api.RetrofitHelper;
import cn.com.bellavan.asca.api.RetrofitService;
import cn.com.bellavan.asca.bean.Result;
import cn.com.bellavan.asca.utils.AppManagerUtil;
import cn.com.bellavan.asca.utils.CommonUtil;
import cn.com.bellavan.asca.utils.ImageUtil;
import cn.com.bellavan.asca.utils.LoadingUtils;
import cn.com.bellavan.asca.utils.PermissionUtil;
import cn.com.bellavan.asca.utils.SPUtil;
import cn.com.bellavan.asca.utils.ScreenUtils;
import cn.com.bellavan.asca.utils.SignBitmapUtil;
import cn.com.bellavan.asca.widget.certcamera.camera.CameraPreview;
import cn.com.bellavan.asca.widget.certcamera.camera.CameraUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.RequestBody;

import org.bouncycastle.util.encoders.Base64;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CameraActivity extends Activity implements View.OnClickListener {
    private CameraPreview cameraPreview;
    private LinearLayout cameraContainer;
    private View cameraLeft;
    private View cameraTop;
    private ImageView cameraCrop;
    private TextView cameraBottom;
    private FrameLayout cameraOption;
    private ImageView cameraFlash;
    private ImageView cameraTake;
    private ImageView cameraClose;
    /**
     * Taken from the RetrofitHelper singleton when the activity is built and used only by
     * sendSignPic.
     */
    private RetrofitService service = RetrofitHelper.getInstance().getServer();
    /**
     * Created in the preview callback and closed by the request observer, so both must reach the
     * same instance through this field.
     */
    private Dialog dialog;

    /**
     * Opens the screen only if PermissionUtil reports storage and camera access as available.
     * Otherwise it shows a toast asking for the permissions to be enabled by hand, and nothing is
     * started.
     */
    public static void startCamera(Context context) {
        if (PermissionUtil.checkPermissionFirst(context, 18, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA})) {
            Intent intent = new Intent();
            intent.setClass(context, CameraActivity.class);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "请手动打开该应用需要的权限", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The views are bound before initView runs, because initView resizes them. The activity
     * registers with AppManagerUtil so the close button can end it through that manager.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(this.provideContentViewId());
        // initView sizes the crop frame for this orientation.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        AppManagerUtil.getAppManagerUtil().addActivity(this);
        this.cameraLeft = this.findViewById(R.id.camera_left);
        this.cameraTop = this.findViewById(R.id.camera_top);
        this.cameraCrop = this.findViewById(R.id.camera_crop);
        this.cameraBottom = this.findViewById(R.id.camera_bottom);
        this.cameraContainer = this.findViewById(R.id.camera_container);
        this.cameraPreview = this.findViewById(R.id.camera_preview);
        this.cameraFlash = this.findViewById(R.id.camera_flash);
        this.cameraTake = this.findViewById(R.id.camera_take);
        this.cameraClose = this.findViewById(R.id.camera_close);
        this.cameraOption = this.findViewById(R.id.camera_option);
        this.cameraPreview.setOnClickListener(this);
        this.cameraFlash.setOnClickListener(this);
        this.cameraTake.setOnClickListener(this);
        this.cameraClose.setOnClickListener(this);
        this.initView();
    }

    /**
     * Passes the start of the visible lifecycle to the preview view; the null check covers a
     * layout without that view.
     */
    protected void onStart() {
        super.onStart();
        if (this.cameraPreview != null) {
            this.cameraPreview.onStart();
        }

    }

    /**
     * Mirrors onStart so the preview is stopped whenever the screen is no longer visible.
     */
    protected void onStop() {
        super.onStop();
        if (this.cameraPreview != null) {
            this.cameraPreview.onStop();
        }

    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Walks the permissions and grantResults arrays in step. A toast appears once for each
     * permission that was denied and for which the system offers no rationale prompt.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for(int i = 0; i < permissions.length; ++i) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                Toast.makeText(this, "请手动打开该应用需要的权限", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Sizes the crop frame from the shorter screen side, and splits the rest of the longer side
     * evenly for the option panel. With a 1080 by 2340 screen, cropHeight = 810 and cropWidth =
     * (int)(75 × 810 / 47) = 1292. The option panel width is then (2340 − 1292) / 2 = 524.
     */
    private void initView() {
        float screenMin = Math.min(ScreenUtils.getScreenWidth(this), ScreenUtils.getScreenHeight(this));
        float screenMax = Math.max(ScreenUtils.getScreenWidth(this), ScreenUtils.getScreenHeight(this));
        int cropHeight = (int) (screenMin * 0.75);
        int cropWidth = (int) (75.0F * cropHeight / 47.0F);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(cropWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams cropParams = new LinearLayout.LayoutParams(cropWidth, cropHeight);
        LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams((int) ((screenMax - cropWidth) / 2.0F), LinearLayout.LayoutParams.MATCH_PARENT);
        this.cameraOption.setLayoutParams(optionParams);
        this.cameraContainer.setLayoutParams(containerParams);
        this.cameraCrop.setLayoutParams(cropParams);
        this.cameraCrop.setImageResource(R.drawable.camera_bg);
        (new Handler()).postDelayed(() -> this.runOnUiThread(() -> this.cameraPreview.setVisibility(View.VISIBLE)), 500L);
    }

    /**
     * Disabling the preview blocks its clicks, so focus taps are ignored until a server rejection
     * enables it again. The one-shot callback delivers only the next frame, and the preview is
     * stopped so the image stays frozen during the upload.
     */
    private void takePhoto() {
        this.cameraPreview.setEnabled(false);
        CameraUtils.getCamera().setOneShotPreviewCallback((data, camera) -> {
            // The preview size must be read here, because the raw frame bytes carry no dimensions
            // of their own.
            Camera.Size size = camera.getParameters().getPreviewSize();
            camera.stopPreview();
            dialog = LoadingUtils.createLoadingDialog(this, "上传签名中..");
            (new Thread(() -> {
                Bitmap bitmap = ImageUtil.getBitmapFromByte(data, size.width, size.height);
                bitmap = SignBitmapUtil.bitmap2Gray(Objects.requireNonNull(bitmap));
                bitmap = SignBitmapUtil.gray2Binary(bitmap);
                bitmap = this.cropImage(bitmap);
                Bitmap signBitmap = SignBitmapUtil.getImageToChange(bitmap);
                try {
                    // If changePng throws IOException, the trace is printed and no upload is sent.
                    // The save below still runs.
                    String base64 = new String(Base64.encode(Objects.requireNonNull(SignBitmapUtil.changePng(signBitmap))));
                    sendSignPic(base64);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Each capture is written to the same fixed file name under Constants.DIR_ROOT.
                ImageUtil.save(signBitmap, Constants.DIR_ROOT + "gfa.signed.png", Bitmap.CompressFormat.PNG);
            })).start();
        });
    }

    /**
     * Turns the crop frame's on-screen edges into fractions of the preview view, then scales them
     * to bitmap pixels. With a 2340-wide preview, a 524-wide left strip and a 1920-wide frame: pcL
     * ≈ 0.224, so x = (int)(1920 × 0.224) = 429. The view sizes are only valid after layout, which
     * is always done by the time a capture arrives.
     */
    private Bitmap cropImage(Bitmap bmp) {
        float cropLeft = this.cameraLeft.getWidth();
        float cropTop = this.cameraCrop.getTop();
        float cropRight = this.cameraCrop.getRight() + cropLeft;
        float cropBottom = this.cameraCrop.getBottom();
        float pcL = cropLeft / this.cameraPreview.getWidth();
        float pcT = cropTop / this.cameraPreview.getHeight();
        float pcR = cropRight / this.cameraPreview.getWidth();
        float pcB = cropBottom / this.cameraPreview.getBottom();
        return Bitmap.createBitmap(bmp, (int) (bmp.getWidth() * pcL), (int) (bmp.getHeight() * pcT), (int) ((pcR - pcL) * bmp.getWidth()), (int) ((pcB - pcT) * bmp.getHeight()));
    }

    /**
     * Builds a JSON body from the stored user name, the stored token and the trimmed Base64 image;
     * missing preferences become empty strings. The DIGEST header is computed over this exact json
     * string, which is also the body sent, so both must stay the same.
     */
    private void sendSignPic(String sign) {
        Map<String, String> map = new HashMap<>();
        map.put("name", SPUtil.getInstance().getString(SPUtil.GFA_USER, ""));
        map.put("userToken", SPUtil.getInstance().getString("SINOPEC_TOKEN", ""));
        map.put("sealPicBase64", sign.trim());
        String json = new Gson().toJson(map);
        HashMap<String, String> mapHeader = new HashMap<>();
        mapHeader.put("Content-Type", "application/json");
        mapHeader.put("REQUEST_ACTION", "ZSH_APP_SET_PERSONAL_SEAL_PIC");
        mapHeader.put("APP_KEY", "YOUR_APP_KEY");
        mapHeader.put("DIGEST", RetrofitHelper.generateSignature(json + "YOUR_APP_SECRET").trim());
        RequestBody body = RequestBody.create(Constants.POST_TYPE, json);
        // The request is subscribed on a new thread. The last observeOn sends every callback to
        // the main thread, so the observer can touch views and show toasts.
        service.post(mapHeader, body)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result>() {
                    @Override
                    public void onCompleted() {
                        // The loading dialog is closed here and in onError.
                        LoadingUtils.closeDialog(dialog);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A transport failure shows the error message and closes the screen
                        // without setting a result code.
                        LoadingUtils.closeDialog(dialog);
                        Toast.makeText(CameraActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        CameraActivity.this.finish();
                    }

                    @Override
                    public void onNext(Result result) {
                        // Any value other than "success" in the nested result field counts as a
                        // rejection.
                        if (result.getResult().getResult().equals("success")) {
                            // 100 tells the caller the signature was accepted. On a server
                            // rejection the screen stays open and the preview runs again for
                            // another capture.
                            CameraActivity.this.setResult(100);
                            CameraActivity.this.finish();
                        } else {
                            Toast.makeText(CameraActivity.this, result.getResult().getErrorMsg(), Toast.LENGTH_SHORT).show();
                            Camera camera = CameraUtils.getCamera();
                            if (camera != null) {
                                camera.startPreview();
                            }
                            CameraActivity.this.cameraPreview.setEnabled(true);
                        }

                    }
                });
    }

    /**
     * Routes the four clickable views. The capture branch ignores taps that CommonUtil treats as
     * too fast, so repeated taps do not stack captures.
     */
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_close:
                AppManagerUtil.getAppManagerUtil().finishActivity();
                break;
            case R.id.camera_flash:
                if (CameraUtils.hasFlash(this)) {
                    boolean isOpen = this.cameraPreview.switchFlashLight();
                    // The icon follows the state returned by switchFlashLight, not a local guess.
                    this.cameraFlash.setImageResource(isOpen ? R.mipmap.camera_flash_on : R.mipmap.camera_flash_off);
                } else {
                    Toast.makeText(this, "该设备不支持闪光灯", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.camera_preview:
                this.cameraPreview.focus();
                break;
            case R.id.camera_take:
                if (!CommonUtil.isFastClick()) {
                    this.takePhoto();
                }
        }

    }

    /**
     * Supplies the layout that onCreate inflates.
     */
    protected int provideContentViewId() {
        return R.layout.activity_camera;
    }
}
