/*
 * Hosts a full-screen handwriting pad and uploads the result as a signature image. An inner
 * PaintView passes touch events to a StrokePen, which draws the live stroke and, on finger-up,
 * commits it onto an off-screen cache bitmap. The confirm button scales that bitmap to a third,
 * converts it to PNG, Base64-encodes it and posts it as signed JSON with the stored user name and
 * token. Pen colour and size choices are saved in SPUtil and restored on open. The activity and
 * the view share isHandWritten, which gates the upload, and the isPen/isColor flags make opening
 * one picker hide the other.
 */
package cn.com.bellavan.asca.view.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.com.bellavan.asca.R;
import cn.com.bellavan.asca.api.Constants;
import cn.com.bellavan.asca.api.RetrofitHelper;
import cn.com.bellavan.asca.api.RetrofitService;
import cn.com.bellavan.asca.base.BaseActivity;
import cn.com.bellavan.asca.bean.Result;
import cn.com.bellavan.asca.utils.LoadingUtils;
import cn.com.bellavan.asca.utils.SPUtil;
import cn.com.bellavan.asca.utils.SignBitmapUtil;
import cn.com.bellavan.asca.widget.pen.StrokePen;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.bouncycastle.util.encoders.Base64;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WrittenActivity extends BaseActivity implements View.OnClickListener {

    private RadioGroup writtenPenSize;
    private RadioGroup writtenPenColor;
    private View writtenColor;
    private LinearLayout writtenBroad;
    private PaintView mView;
    /**
     * Set true by PaintView on the first ACTION_MOVE and cleared by clear(), so a tap without
     * movement still leaves the confirm button refusing to upload.
     */
    private boolean isHandWritten = false;
    /**
     * Tracks whether the size picker is open, so a second click on the pen button closes it
     * instead of reopening it.
     */
    private boolean isPen = false;
    private boolean isColor = false;
    private Dialog dialog;
    private SPUtil spUtil;

    public static void startWritten(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, WrittenActivity.class);
        context.startActivity(intent);
    }

    /**
     * requestWindowFeature must run before the content view is installed, so both window calls
     * precede super.onCreate; the findViewById calls after it need the layout from
     * provideContentViewId to be inflated by then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //去除tittle栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        writtenPenSize = findViewById(R.id.written_pen_size);
        writtenPenColor = findViewById(R.id.written_pen_color);
        writtenColor = findViewById(R.id.written_color);
        writtenBroad = findViewById(R.id.written_broad);
        findViewById(R.id.written_color).setOnClickListener(this);
        findViewById(R.id.written_pen).setOnClickListener(this);
        findViewById(R.id.written_cancel).setOnClickListener(this);
        findViewById(R.id.written_ok).setOnClickListener(this);
        findViewById(R.id.written_close).setOnClickListener(this);
        findViewById(R.id.written_pen_one).setOnClickListener(this);
        findViewById(R.id.written_pen_two).setOnClickListener(this);
        findViewById(R.id.written_pen_three).setOnClickListener(this);
        findViewById(R.id.written_pen_red).setOnClickListener(this);
        findViewById(R.id.written_pen_black).setOnClickListener(this);
        findViewById(R.id.written_pen_blue).setOnClickListener(this);
        initData();
    }


    /**
     * changePaintColor and changePaintSize only store values on the view, so each branch follows
     * them with initParameter to push them into the Paint; with nothing saved the pen starts black
     * at width 60, the same as size "one".
     */
    private void initData() {
        spUtil = SPUtil.getInstance();
        mView = new PaintView(this);
        writtenBroad.addView(mView);
        mView.requestFocus();
        writtenBroad.requestLayout();
        // An empty default marks "never chosen", which selects the hard-coded black branch instead
        // of a saved name.
        String penColor = spUtil.getString("WRITTEN_PEN_COLOR", "");
        if (TextUtils.isEmpty(penColor))
        {
            mView.changePaintColor(getResources().getColor(R.color.black));
            mView.initParameter(this);
        }else {
            initPenColor(penColor);
        }
        String penSize = spUtil.getString("WRITTEN_PEN_SIZE", "");
        if (TextUtils.isEmpty(penSize))
        {
            mView.changePaintSize(60);
            mView.initParameter(this);
        }else {
            initPenSize(penSize);
        }
    }

    /**
     * Maps the picker names to widths, so "one" gives 60, "two" 40 and "three" 20; any other
     * string leaves the width unchanged but is still saved, and the size picker is hidden
     * afterwards.
     */
    private void initPenSize(String size) {
        if (size.equals("three"))
            mView.changePaintSize(20);
        else if (size.equals("two"))
            mView.changePaintSize(40);
        else if (size.equals("one"))
            mView.changePaintSize(60);
        mView.initParameter(this);
        spUtil.putString("WRITTEN_PEN_SIZE", size);
        writtenPenSize.setVisibility(View.GONE);
    }

    /**
     * Maps "blue", "red" and "black" to colour resources, re-applies the paint, saves the name for
     * the next launch and hides the colour picker.
     */
    private void initPenColor(String color) {
        if (color.equals("blue"))
            mView.changePaintColor(getResources().getColor(R.color.blue));
        else if (color.equals("red"))
            mView.changePaintColor(getResources().getColor(R.color.red));
        else if (color.equals("black"))
            mView.changePaintColor(getResources().getColor(R.color.black));
        mView.initParameter(this);
        spUtil.putString("WRITTEN_PEN_COLOR", color);
        writtenPenColor.setVisibility(View.GONE);
    }


    private RetrofitService service = RetrofitHelper.getInstance().getServer();

    /**
     * The JSON body is serialized once, and that exact string is both signed into the DIGEST
     * header and sent, so the two cannot drift apart; a loading dialog covers the request and is
     * closed on completion or error.
     */
    private void sendSignPic(String signBase64) {
        dialog = LoadingUtils.createLoadingDialog(this, "加载中..");
        Map<String, String> map = new HashMap<>();
        map.put("name", SPUtil.getInstance().getString(SPUtil.GFA_USER, ""));
        map.put("userToken", SPUtil.getInstance().getString("SINOPEC_TOKEN", ""));
        map.put("sealPicBase64", signBase64.trim());
        String json = new Gson().toJson(map);
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("REQUEST_ACTION", "ZSH_APP_SET_PERSONAL_SEAL_PIC");
        header.put("APP_KEY", "YOUR_APP_KEY");
        // The digest is computed over the body text with the secret string appended, so any change
        // to the map or its serialization changes the signature.
        header.put("DIGEST", RetrofitHelper.generateSignature(json.concat("YOUR_APP_SECRET")).trim());
        RequestBody requestBody = RequestBody.create(Constants.POST_TYPE, json);
        Observable<Result> observable = service.post(header, requestBody);
        // The last observeOn decides where the callbacks run, so they arrive on the main thread,
        // where they can show toasts, set the result and finish the activity.
        observable.subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Result>() {
                    @Override
                    public void onCompleted() {
                        LoadingUtils.closeDialog(dialog);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingUtils.closeDialog(dialog);
                        Toast.makeText(WrittenActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Result result) {
                        // A nested result value of "success" returns result code 100 and closes
                        // the page; anything else shows the server's errorMsg and keeps the pad
                        // open for another try.
                        if (result.getResult().getResult().equals("success")) {
                            setResult(100);
                            finish();
                        } else {
                            Toast.makeText(WrittenActivity.this, result.getResult().errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Delegates to SignBitmapUtil.changePng, and if it throws, prints the stack trace and returns
     * null.
     */
    public byte[] toPngBytes(Bitmap bitmap) {
        try {
            return SignBitmapUtil.changePng(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns on anti-aliasing and bitmap filtering whenever the cache bitmap is drawn onto a
     * canvas, both in onDraw and when onSizeChanged copies the bitmap.
     */
    PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.written_cancel:
                // clear() also resets isHandWritten, so confirming right after clearing asks for a
                // new signature.
                mView.clear();
                break;
            case R.id.written_close:
                finish();
                break;
            case R.id.written_color:
                if (isColor) {
                    isColor = false;
                    writtenPenColor.setVisibility(View.GONE);
                } else {
                    isColor = true;
                    isPen = false;
                    writtenPenSize.setVisibility(View.GONE);
                    writtenPenColor.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.written_ok:
                if (isHandWritten) {
                    Bitmap stampBitmap = mView.getCacheBitmap();
                    // Both dimensions are divided by 3 with integer division, so for example a
                    // 1080x1500 board becomes 360x500 before getImageToChange and the PNG
                    // conversion.
                    Bitmap image = SignBitmapUtil.getImageToChange(SignBitmapUtil.zoomImage(stampBitmap, stampBitmap.getWidth() / 3, stampBitmap.getHeight() / 3));
                    byte[] pngBytes = toPngBytes(image);
                    String base64Str = new String(Base64.encode(pngBytes));
                    sendSignPic(base64Str);
                } else {
                    Toast.makeText(this, "请先采集签名", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.written_pen:
                if (isPen) {
                    isPen = false;
                    writtenPenSize.setVisibility(View.GONE);
                } else {
                    isPen = true;
                    isColor = false;
                    writtenPenColor.setVisibility(View.GONE);
                    writtenPenSize.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.written_pen_one:
                initPenSize("one");
                break;
            case R.id.written_pen_two:
                initPenSize("two");
                break;
            case R.id.written_pen_three:
                initPenSize("three");
                break;
            case R.id.written_pen_red:
                initPenColor("red");
                // The colour button's background is switched to match the chosen pen so the
                // current colour stays visible when the picker closes.
                writtenColor.setBackground(getResources().getDrawable(R.drawable.gfa_pen_red_true));
                break;
            case R.id.written_pen_black:
                initPenColor("black");
                writtenColor.setBackground(getResources().getDrawable(R.drawable.gfa_pen_black_true));
                break;
            case R.id.written_pen_blue:
                initPenColor("blue");
                writtenColor.setBackground(getResources().getDrawable(R.drawable.gfa_pen_blue_true));
                break;
        }
    }

    @Override
    protected int provideContentViewId() {
        return R.layout.activity_written;
    }


    /**
     * PaintView is an inner class, so it reads writtenBroad, pfd and isHandWritten directly.
     * Strokes are drawn by the StrokePen on top of cacheBitmap while the finger moves and are
     * written into cacheCanvas on ACTION_UP.
     */
    class PaintView extends View {
        private Paint paint = new Paint();  // 画笔
        /* 宽、高*/
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        /**
         * Both stay 0 until the posted task in the constructor reads the board's laid-out size;
         * clear() recreates the bitmap from these values.
         */
        int panelWidth = 0;
        int panelHeight = 0;

        private float curX;
        private float curY;
        private Path path;
        private Bitmap cacheBitmap;
        private Canvas cacheCanvas;
        /**
         * This is only the starting width, because initData always overrides it with 60 or the
         * saved size.
         */
        private int strokeWidth = 29; // 画笔宽度
        private List<Point> allPoint = new ArrayList<>();
        public static final int CANVAS_NORMAL = 0;

        /**
         * mVisualStrokePen must exist before initParameter, because initPaint hands the Paint to
         * it; paintColor's initializer has already run at this point, so the first paint is blue.
         */
        public PaintView(Context context) {
            super(context);
            recycleBitmap();
            // 使用StrokePen进行绘制
            mVisualStrokePen = new StrokePen(context);
            initParameter(context);
            // Posting defers the bitmap creation until the board has been laid out, since
            // Bitmap.createBitmap rejects a width or height of 0.
            writtenBroad.post(() -> {
                panelWidth = writtenBroad.getWidth();
                panelHeight = writtenBroad.getHeight();
                cacheBitmap = Bitmap.createBitmap(panelWidth, panelHeight, Bitmap.Config.ARGB_8888);
                initCanvas();
            });
        }

        public PaintView(Context context, AttributeSet attrs) {
            super(context, attrs);
            recycleBitmap();
            initParameter(context);
        }

        public PaintView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            recycleBitmap();
            initParameter(context);
        }

        /**
         * Re-applies the current strokeWidth and paintColor to the shared Paint; every colour or
         * size change must be followed by this call.
         */
        private void initParameter(Context context) {
            initPaint(context, strokeWidth, paintColor);
        }

        /**
         * Scales the cache by size times 0.1, so size 5 turns a 1000-pixel-wide bitmap into 500
         * and size 0 is raised to 1, a tenth; nothing happens before cacheCanvas exists.
         */
        private void initSize(int size) {
            if (cacheCanvas != null) {
                if (size == 0) {
                    size = 1;
                }
                cacheBitmap = SignBitmapUtil.zoomImage(cacheBitmap, cacheBitmap.getWidth() * size * 0.1f, cacheBitmap.getHeight() * size * 0.1f);
                cacheCanvas.setBitmap(cacheBitmap);
                invalidate();
            }
        }

        /**
         * Round caps and joins keep stroke ends and corners smooth at large widths, and the alpha
         * of 0xFF keeps the pen fully opaque.
         */
        private void initPaint(Context context, int width, int color) {
            // 去除锯齿
            paint.setColor(color);
            paint.setAntiAlias(true);
            // 对Bitmap进行滤波处理
            paint.setFilterBitmap(true);
            paint.setStrokeWidth(width);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setAlpha(0XFF);
            paint.setDither(true);
            paint.setStrokeMiter(1);
            mVisualStrokePen.setPaint(paint);
        }

        /**
         * The cache starts filled with translucent white instead of being fully transparent, and
         * the uploaded image includes that fill.
         */
        private void initCanvas() {
            cacheCanvas = new Canvas(cacheBitmap); //所有 cacheCanvas 画的东西都被保存在了 cacheBitmap 中
            cacheCanvas.drawColor(0x55ffffff);
        }

        public Bitmap getCacheBitmap() {
            return cacheBitmap;
        }

        private int mBackColor = 0x00000000;
        /**
         * Field initializers run after the View super constructor but before the constructor body,
         * so blue is the colour until changePaintColor is called.
         */
        private int paintColor = getResources().getColor(R.color.blue);

        public void changePaintColor(int color) {
            paintColor = color;
        }

        public void changePaintSize(int size) {
            strokeWidth = size;
        }

        /**
         * The canvas is dropped before the bitmap is recycled so nothing draws into a recycled
         * bitmap; this does nothing when there is no bitmap or it is already recycled.
         */
        public void recycleBitmap() {
            if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
                cacheCanvas = null;
                cacheBitmap.recycle();
                cacheBitmap = null;
            }
        }

        /**
         * Instead of erasing pixels, clear() swaps in a fresh panel-sized bitmap on the same
         * canvas, refills it with the translucent white and resets the pen's own strokes; it does
         * nothing before the posted setup has created cacheCanvas.
         */
        public void clear() {
            if (cacheCanvas != null) {
                isHandWritten = false;
                paint.setXfermode(null);
                mVisualStrokePen.clear();
                cacheBitmap = Bitmap.createBitmap(panelWidth,
                        panelHeight, Bitmap.Config.ARGB_8888);
                cacheCanvas.setBitmap(cacheBitmap);
                cacheCanvas.drawColor(0x55ffffff);
                invalidate();
            }
        }

        public int mCanvasCode = CANVAS_NORMAL;

        /**
         * ACTION_DOWN resets the code to CANVAS_NORMAL through this method, which also triggers a
         * redraw.
         */
        public void setCanvasCode(int code) {
            mCanvasCode = code;
            invalidate();
        }

        /**
         * Layer order matters here: the committed strokes in cacheBitmap come first, then the
         * pen's in-progress stroke, then a Path if one is set, so live ink always appears on top.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (cacheBitmap != null && paint != null) {
                canvas.setDrawFilter(pfd);
                //Android中的画布都是抗锯齿的，但是仅对矢量图形有效，对Bitmap是无效的。
                //同时对bitmap进行一次drawBitmap可以对canvas的抗锯齿进行更改。
                canvas.drawBitmap(cacheBitmap, 0, 0, paint);
                mVisualStrokePen.draw(canvas);
            }
            if (path != null && paint != null) {
                canvas.drawPath(path, paint);
            }
            super.onDraw(canvas);
        }

        /**
         * The cache only ever grows. With an 800x600 cache and a new size of 1000x500 it becomes
         * 1000x600, with the old content copied to the top-left corner. A size that fits inside
         * the current bitmap returns early.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            int curW = cacheBitmap != null ? cacheBitmap.getWidth() : 0;
            int curH = cacheBitmap != null ? cacheBitmap.getHeight() : 0;
            if (curW >= w && curH >= h) {
                return;
            }
            if (curW < w) curW = w;
            if (curH < h) curH = h;

            Bitmap newBitmap = Bitmap.createBitmap(curW, curH, Bitmap.Config.ARGB_8888);
            Canvas newCanvas = new Canvas();
            newCanvas.setBitmap(newBitmap);
            if (cacheBitmap != null) {
                newCanvas.setDrawFilter(pfd);
                newCanvas.drawBitmap(cacheBitmap, 0, 0, null);
            }
            cacheBitmap = newBitmap;
            cacheCanvas = newCanvas;
        }

        private StrokePen mVisualStrokePen;

        /**
         * Each event is copied with MotionEvent.obtain before it reaches the pen. Only ACTION_UP
         * gets cacheCanvas, which is where the stroke becomes permanent. Returning true keeps the
         * view receiving the rest of the gesture.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            Point point = new Point((int) event.getX(), (int) event.getY());
            MotionEvent motionEvent = MotionEvent.obtain(event);
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    setCanvasCode(CANVAS_NORMAL);
                    mVisualStrokePen.onDown(mVisualStrokePen.createMotionElement(motionEvent));
                }
                break;
                case MotionEvent.ACTION_MOVE: //手指在屏幕上移动，该事件会被多次触发
                    isHandWritten = true;
                    mVisualStrokePen.onMove(mVisualStrokePen.createMotionElement(motionEvent));
                    break;
                case MotionEvent.ACTION_UP:  //手指在屏幕上抬起，该事件会被触发一次
                    mVisualStrokePen.onUp(mVisualStrokePen.createMotionElement(motionEvent), cacheCanvas);
                    break;
            }
            /* 使其触发onDraw()方法 */
            invalidate();
            return true;
        }

        /**
         * These helpers build strokes with a Path, where path holds the stroke being drawn and
         * curX/curY the last accepted point.
         */
        private void touch_start(float x, float y) {
            path.reset();
            path.moveTo(x, y);
            curX = x;
            curY = y;
        }

        private void touch_move(float x, float y) {
            float dx = Math.abs(x - curX);
            float dy = Math.abs(curY - y);
            // Moves under 4 pixels on both axes are ignored, and each accepted move curves to the
            // midpoint of the old and new points. For example, from (10,10), moving to (13,11) is
            // skipped, while (16,10) adds a quad ending at (13,10).
            if (dx >= 4 || dy >= 4) {
                path.quadTo(curX, curY, (x + curX) / 2, (y + curY) / 2);
                curX = x;
                curY = y;
            }
        }

        /**
         * The path is written into the cache and then reset, so onDraw does not paint the same
         * stroke a second time from path.
         */
        private void touch_up() {
            path.lineTo(curX, curY);
            // commit the path to our offscreen
            cacheCanvas.drawPath(path, paint);
            // kill this so we don't double draw
            path.reset();
        }

    }
}
