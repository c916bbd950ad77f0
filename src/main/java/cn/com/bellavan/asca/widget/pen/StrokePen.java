package cn.com.bellavan.asca.widget.pen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

/**
 * Pressure-free pen for the signature board. A stroke is a Path that curves through the
 * midpoints between touch points, drawn with the paint's width and colour and round ends. While
 * the finger is down draw() shows the stroke; onUp() draws it onto the board's canvas.
 */
public class StrokePen {
    private final Paint mPaint = new Paint();
    private final Path mPath = new Path();
    /**
     * Moves shorter than this on both axes are skipped, which keeps the path smooth.
     */
    private final float mTouchTolerance;
    private float mLastX;
    private float mLastY;
    private boolean mStroking = false;

    public StrokePen(Context context) {
        mTouchTolerance = context.getResources().getDisplayMetrics().density;
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Takes the stroke width and colour (with its alpha) of the given paint.
     */
    public void setPaint(Paint paint) {
        mPaint.setStrokeWidth(paint.getStrokeWidth());
        mPaint.setColor(paint.getColor());
    }

    public MotionElement createMotionElement(MotionEvent event) {
        return new MotionElement(event.getX(), event.getY(), event.getToolType(0));
    }

    /**
     * Starts a new stroke at the touch point.
     */
    public void onDown(MotionElement element) {
        mPath.reset();
        mPath.moveTo(element.x, element.y);
        mLastX = element.x;
        mLastY = element.y;
        mStroking = true;
    }

    /**
     * Extends the stroke with a curve ending halfway to the new point, e.g. from (10,10) to
     * (14,12) adds quadTo(10, 10, 12, 11). A move without a down starts a stroke there.
     */
    public void onMove(MotionElement element) {
        if (!mStroking) {
            onDown(element);
            return;
        }
        float dx = Math.abs(element.x - mLastX);
        float dy = Math.abs(element.y - mLastY);
        if (dx >= mTouchTolerance || dy >= mTouchTolerance) {
            mPath.quadTo(mLastX, mLastY, (element.x + mLastX) / 2, (element.y + mLastY) / 2);
            mLastX = element.x;
            mLastY = element.y;
        }
    }

    /**
     * Ends the stroke at the lift point and draws it onto the given canvas, which is skipped when
     * the canvas is null (the board has no bitmap yet). A tap without moves leaves a dot.
     */
    public void onUp(MotionElement element, Canvas canvas) {
        if (!mStroking) {
            return;
        }
        mPath.lineTo(element.x, element.y);
        if (canvas != null) {
            canvas.drawPath(mPath, mPaint);
        }
        mPath.reset();
        mStroking = false;
    }

    /**
     * Draws the stroke in progress, if any.
     */
    public void draw(Canvas canvas) {
        if (mStroking && canvas != null) {
            canvas.drawPath(mPath, mPaint);
        }
    }

    /**
     * Drops the stroke in progress without drawing it.
     */
    public void clear() {
        mPath.reset();
        mStroking = false;
    }

    /**
     * One touch sample: position in view pixels and the tool type (finger, stylus, ...).
     */
    public static class MotionElement {
        public final float x;
        public final float y;
        public final int toolType;

        public MotionElement(float x, float y, int toolType) {
            this.x = x;
            this.y = y;
            this.toolType = toolType;
        }
    }
}
