/*
 * Walks the handwritten and photographed signature screens from the start screen to an accepted
 * upload, and checks what reached the server replacement. Strokes are made by dispatching touch
 * events to the board view. Pen settings are changed through the panels, must persist in SPUtil
 * and must carry over to a newly opened board. The camera test passes a synthetic NV21 frame
 * through the shadow camera's preview callback, first to a plain HTTP server that refuses it, then
 * to a fresh replacement that accepts it. setUp gives every test a fresh server and a started main
 * screen.
 */
package cn.com.bellavan.asca.view.activity;

import static cn.com.bellavan.asca.TestServer.await;
import static cn.com.bellavan.asca.TestServer.awaitToast;
import static cn.com.bellavan.asca.TestServer.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.com.bellavan.asca.R;
import cn.com.bellavan.asca.TestServer;
import cn.com.bellavan.asca.api.Constants;
import cn.com.bellavan.asca.utils.FileIOUtils;
import cn.com.bellavan.asca.utils.SPUtil;
import cn.com.bellavan.asca.widget.certcamera.camera.CameraUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import raserver.RaServer;

/**
 * Start → 手写签名 and Start → 拍照签名 against the server replacement. Robolectric's default
 * (legacy) graphics record what a canvas draws instead of painting it: strokes are checked
 * through those records, the camera's frame through its pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureJobsTest {
    /**
     * The colour a stroke has once the red pen is chosen.
     */
    private static final int RED = 0xFFD32F2F;
    private RaServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh("alice");
        main = Robolectric.setupActivity(MainActivity.class);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the last argument is the meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }

    /** A stroke from (50,100) through (150,120) to (250,100). */
    private static WrittenActivity.PaintView stroke(WrittenActivity written) {
        // The board is the first child of the written_broad container, and it is the view the
        // touches must reach.
        View board = ((ViewGroup) written.findViewById(R.id.written_broad)).getChildAt(0);
        touch(board, MotionEvent.ACTION_DOWN, 50, 100);
        touch(board, MotionEvent.ACTION_MOVE, 150, 120);
        touch(board, MotionEvent.ACTION_MOVE, 250, 100);
        touch(board, MotionEvent.ACTION_UP, 250, 100);
        return (WrittenActivity.PaintView) board;
    }

    /**
     * The stroke in progress is drawn in red and 20 px wide (the "three" pen), and once the finger
     * lifts it is kept on the board's bitmap.
     */
    private static void assertRedThinStroke(WrittenActivity written) {
        View board = ((ViewGroup) written.findViewById(R.id.written_broad)).getChildAt(0);
        touch(board, MotionEvent.ACTION_DOWN, 50, 100);
        touch(board, MotionEvent.ACTION_MOVE, 150, 120);
        // The bitmap's size does not matter, because the legacy canvas records draw calls instead
        // of painting pixels.
        Canvas screen = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        board.draw(screen);
        ShadowLegacyCanvas drawn = Shadow.extract(screen);
        // The last recorded path paint belongs to the stroke still under the finger, drawn before
        // the finger lifts.
        Paint pen = drawn.getDrawnPathPaint(drawn.getPathPaintHistoryCount() - 1);
        assertEquals(RED, pen.getColor());
        assertEquals(20f, pen.getStrokeWidth(), 0f);
        touch(board, MotionEvent.ACTION_UP, 250, 100);
        assertTrue(onBoard(written));
    }

    /** Whether a stroke was drawn into the board's bitmap. */
    private static boolean onBoard(WrittenActivity written) {
        Bitmap board = ((WrittenActivity.PaintView) ((ViewGroup) written.findViewById(R.id.written_broad))
                .getChildAt(0)).getCacheBitmap();
        // A legacy shadow bitmap's description lists what was drawn into it, and a path drawn
        // there appears as a "Path [" entry.
        return shadowOf(board).getDescription().contains("Path [");
    }

    @Test
    public void handwrittenSignatureIsDrawnUploadedAndThePenRemembered() throws Exception {
        WrittenActivity written = open(main, R.id.mainWritten, WrittenActivity.class);
        View size = written.findViewById(R.id.written_pen_size);
        View color = written.findViewById(R.id.written_pen_color);
        // With nothing drawn, OK only prompts to capture a signature first.
        written.findViewById(R.id.written_ok).performClick();
        assertEquals("请先采集签名", ShadowToast.getTextOfLatestToast());

        written.findViewById(R.id.written_pen).performClick();
        assertEquals(View.VISIBLE, size.getVisibility());
        // The size and colour panels exclude each other: opening one hides the other, and clicking
        // the same entry again closes it.
        written.findViewById(R.id.written_color).performClick();
        assertEquals(View.GONE, size.getVisibility());
        assertEquals(View.VISIBLE, color.getVisibility());
        written.findViewById(R.id.written_color).performClick();
        assertEquals(View.GONE, color.getVisibility());
        written.findViewById(R.id.written_pen).performClick();
        // Choosing a size or a colour closes its panel and stores the choice under the keys
        // checked below.
        written.findViewById(R.id.written_pen_three).performClick();
        assertEquals(View.GONE, size.getVisibility());
        written.findViewById(R.id.written_color).performClick();
        written.findViewById(R.id.written_pen_red).performClick();
        assertEquals(View.GONE, color.getVisibility());
        assertEquals("three", SPUtil.getInstance().getString("WRITTEN_PEN_SIZE"));
        assertEquals("red", SPUtil.getInstance().getString("WRITTEN_PEN_COLOR"));

        assertRedThinStroke(written);
        written.findViewById(R.id.written_cancel).performClick();
        // Cancel clears the board's bitmap.
        assertFalse(onBoard(written));
        // Reset so that the prompt checked next must come from this click and not from the earlier
        // one.
        ShadowToast.reset();
        written.findViewById(R.id.written_ok).performClick();
        assertEquals("请先采集签名", ShadowToast.getTextOfLatestToast());

        // The uploaded picture must be a third as wide as the board's bitmap, for example 360 for
        // a board 1080 wide.
        int width = stroke(written).getCacheBitmap().getWidth() / 3;
        written.findViewById(R.id.written_ok).performClick();
        await("the signature accepted", written::isFinishing);
        // 100 is the result code the screen sets once the server accepts the signature.
        assertEquals(100, shadowOf(written).getResultCode());
        Bitmap png = BitmapFactory.decodeByteArray(server.store().sealPicture("alice"), 0,
                server.store().sealPicture("alice").length);
        assertEquals(width, png.getWidth());
        // The corner is transparent, so the board's ground was removed before upload.
        assertEquals(Color.TRANSPARENT, png.getPixel(0, 0));
        assertEquals("success", server.store().history("alice").get(0).result());
        assertEquals("SAVE_SEAL_PICTURE", server.store().history("alice").get(0).requestAction());

        // A newly opened board must draw with the pen saved above.
        assertRedThinStroke(open(main, R.id.mainWritten, WrittenActivity.class));
    }

    /** NV21 640x480: a 40 px dark border and a dark bar in the middle of a white frame. */
    private static byte[] frame() {
        // 640*480*3/2 = 460800 bytes: 307200 Y bytes, then interleaved V,U bytes all set to 128,
        // so every pixel is grey.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Dark pixels form a 40-pixel border and a 240x40 bar spanning x 200-439 and y
                // 220-259, whose middle is the frame's centre (320,240).
                boolean dark = x < 40 || y < 40 || x >= 600 || y >= 440
                        || (x >= 200 && x < 440 && y >= 220 && y < 260);
                nv21[y * 640 + x] = (byte) (dark ? 16 : 235);
            }
        }
        return nv21;
    }

    @Test
    @Config(qualifiers = "land")
    public void photographedSignatureIsCroppedUploadedAndSaved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.mainCamera).performClick();
        // With the camera denied, the entry shows a prompt to grant permissions manually and asks
        // for them.
        assertEquals("请手动打开该应用需要的权限", ShadowToast.getTextOfLatestToast());
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // All-zero results equal PERMISSION_GRANTED, so this replays the grant for request code
        // 18.
        main.onRequestPermissionsResult(18, asked, new int[asked.length]);
        CameraActivity camera = open(main, R.id.mainCamera, CameraActivity.class);
        Camera device = CameraUtils.getCamera();
        // CameraUtils holds the opened camera, which is already previewing once the screen is up.
        assertTrue(shadowOf(device).isPreviewing());

        camera.findViewById(R.id.camera_flash).performClick();
        // Without the flash feature, the button only reports that flash is unsupported.
        assertEquals("该设备不支持闪光灯", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(device.getParameters()).setSupportedFlashModes(
                Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.findViewById(R.id.camera_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device.getParameters().getFlashMode());
        // Each click toggles between torch and off.
        camera.findViewById(R.id.camera_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, device.getParameters().getFlashMode());
        camera.findViewById(R.id.camera_preview).performClick();
        assertTrue(shadowOf(device).hasRequestedAutoFocus());

        // a rejected picture leaves the screen ready for the next one
        int port = server.getPort();
        server.stop();
        // The replacement is stopped and a plain HTTP server binds the same loopback port, so the
        // app's requests reach it unchanged.
        HttpServer rejecting = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        rejecting.createContext("/gateway", x -> {
            // read to its end, as a server does: an unread request can reset the connection
            x.getRequestBody().readAllBytes();
            // The app must show the errorMsg from this fail result as a toast.
            byte[] out = "{\"result\":{\"result\":\"fail\",\"errorMsg\":\"签名图片不清晰\"}}"
                    .getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        rejecting.start();
        camera.findViewById(R.id.camera_take).performClick();
        shadowOf(device).invokePreviewCallback(frame());
        awaitToast("签名图片不清晰");
        rejecting.stop(0);
        // A fresh replacement takes over for the second shot.
        server = TestServer.fresh("alice");
        assertTrue(shadowOf(device).isPreviewing());
        assertTrue(camera.findViewById(R.id.camera_preview).isEnabled());
        assertFalse(camera.isFinishing());
        // Advances the main looper by a second, so that tasks posted with a delay in that window
        // run before the next shot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        camera.findViewById(R.id.camera_take).performClick();
        shadowOf(device).invokePreviewCallback(frame());
        // The screen finishes after an accepted upload, which completes asynchronously, hence the
        // wait.
        await("the signature accepted", camera::isFinishing);
        assertEquals(100, shadowOf(camera).getResultCode());
        byte[] sent = server.store().sealPicture("alice");
        File saved = new File(Constants.DIR_ROOT + "gfa.signed.png");
        // The local copy is polled until it equals the bytes sent.
        await("the picture saved", () -> Arrays.equals(sent, FileIOUtils.readFile2BytesByStream(saved)));
        Bitmap png = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // The white area inside the border is 560x400 (600-40 by 440-40); the picture must be
        // smaller than that, and its transparent corners show that no dark border was kept.
        assertTrue(png.getWidth() < 560 && png.getHeight() < 400);
        // The centre falls on the dark bar, which comes out opaque black.
        assertEquals(Color.BLACK, png.getPixel(png.getWidth() / 2, png.getHeight() / 2));
        assertEquals(Color.TRANSPARENT, png.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, png.getPixel(png.getWidth() - 1, png.getHeight() - 1));
        // Releases the camera held by CameraUtils.
        CameraUtils.releaseCamera();
    }
}
