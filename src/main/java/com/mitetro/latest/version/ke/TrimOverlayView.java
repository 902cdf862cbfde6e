/*
 * Draws a trim selector: dimmed areas outside the range, a bordered window, two draggable handles
 * and a playhead line, all placed by scaling milliseconds to the view's width. Range and playhead
 * set from code only redraw the view. Touch drags move one handle, clamp it and report through
 * Listener with fromUser true on every move and again on release. setDuration should come before
 * setRange, because setRange clamps the end to the current duration.
 */
package com.mitetro.latest.version.ke;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TrimOverlayView extends View {

    /**
     * Called on drag moves and on release; the setters never call it.
     */
    public interface Listener {
        void onRangeChanged(long startMs, long endMs, boolean fromUser);
    }

    private static final float HANDLE_WIDTH_DP = 18f;
    /**
     * Minimum handle spacing in screen pixels, so its length in time depends on view width and
     * duration.
     */
    private static final float MIN_GAP_DP = 28f;

    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint playheadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Listener listener;

    /**
     * Starts at 1 so the time-to-pixel division is never by zero before setDuration.
     */
    private long durationMs = 1L;
    private long startMs = 0L;
    private long endMs = 0L;
    private long playheadMs = 0L;

    private float handleWidthPx;
    private float minGapPx;
    private boolean draggingStart = false;
    private boolean draggingEnd = false;

    public TrimOverlayView(Context context) {
        super(context);
        init();
    }

    public TrimOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrimOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        handleWidthPx = HANDLE_WIDTH_DP * density;
        minGapPx = MIN_GAP_DP * density;

        dimPaint.setColor(0x7A000000);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4f * density);
        borderPaint.setColor(0xFFFFFFFF);

        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(0xFFFFFFFF);

        playheadPaint.setStyle(Paint.Style.STROKE);
        playheadPaint.setStrokeWidth(2f * density);
        playheadPaint.setColor(0xFFFF7A00);

        setWillNotDraw(false);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDuration(long durationMs) {
        this.durationMs = Math.max(1L, durationMs);
        // An unset or too-large end snaps to the full duration.
        if (endMs <= 0 || endMs > this.durationMs) endMs = this.durationMs;
        invalidate();
    }

    public void setRange(long startMs, long endMs) {
        this.startMs = Math.max(0L, startMs);
        // End is forced to at least 1 ms past start and no later than the duration: with duration
        // 10,000, setRange(3,000, 2,000) gives 3,000 to 3,001.
        this.endMs = Math.min(Math.max(this.startMs + 1L, endMs), durationMs);
        invalidate();
    }

    public void setPlayhead(long playheadMs) {
        this.playheadMs = Math.max(0L, Math.min(playheadMs, durationMs));
        invalidate();
    }

    public long getStartMs() {
        return startMs;
    }

    public long getEndMs() {
        return endMs;
    }

    /**
     * Linear map with no padding: a width of 1,000 px and a duration of 60,000 ms put 15,000 ms at
     * x = 250.
     */
    private float timeToX(long timeMs) {
        float contentWidth = getWidth();
        return ((float) timeMs / durationMs) * contentWidth;
    }

    /**
     * Inverse of timeToX; x is clamped to the view, and a width of at least 1 keeps an unmeasured
     * view at time 0.
     */
    private long xToTime(float x) {
        float clamped = Math.max(0f, Math.min(x, getWidth()));
        return (long) ((clamped / Math.max(1f, getWidth())) * durationMs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float leftX = timeToX(startMs);
        float rightX = timeToX(endMs);

        canvas.drawRect(0, 0, leftX, getHeight(), dimPaint);
        canvas.drawRect(rightX, 0, getWidth(), getHeight(), dimPaint);

        canvas.drawRect(leftX, 0, rightX, getHeight(), borderPaint);

        // Each handle is centered on its boundary, so half of it overlaps the dimmed side.
        canvas.drawRoundRect(
                leftX - handleWidthPx / 2f,
                0,
                leftX + handleWidthPx / 2f,
                getHeight(),
                10f,
                10f,
                handlePaint
        );
        canvas.drawRoundRect(
                rightX - handleWidthPx / 2f,
                0,
                rightX + handleWidthPx / 2f,
                getHeight(),
                10f,
                10f,
                handlePaint
        );

        drawGrip(canvas, leftX);
        drawGrip(canvas, rightX);

        float playX = timeToX(playheadMs);
        canvas.drawLine(playX, 0, playX, getHeight(), playheadPaint);
    }

    private void drawGrip(Canvas canvas, float centerX) {
        float mid = getHeight() / 2f;
        // The spacing scales with density, but the 18-unit line length is in raw pixels.
        float gap = 4f * getResources().getDisplayMetrics().density;
        canvas.drawLine(centerX - gap, mid - 18f, centerX - gap, mid + 18f, playheadPaint);
        canvas.drawLine(centerX + gap, mid - 18f, centerX + gap, mid + 18f, playheadPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float leftX = timeToX(startMs);
        float rightX = timeToX(endMs);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The grab zone is 1.4 handle widths on each side; at density 2 a handle is 36 px,
                // so a touch within 50.4 px catches it. Both flags can be set when the handles are
                // close, and MOVE then moves the start.
                draggingStart = Math.abs(x - leftX) <= handleWidthPx * 1.4f;
                draggingEnd = Math.abs(x - rightX) <= handleWidthPx * 1.4f;
                // Returning true claims the gesture so MOVE events follow; touches away from the
                // handles are passed on.
                return draggingStart || draggingEnd;

            case MotionEvent.ACTION_MOVE:
                if (draggingStart) {
                    // The start stops minGapPx short of the end. At density 2 that is 56 px, which
                    // at 1,000 px over 60 s is 3,360 ms.
                    float maxLeft = rightX - minGapPx;
                    float newX = Math.max(0f, Math.min(x, maxLeft));
                    startMs = xToTime(newX);
                    notifyChanged(true);
                    invalidate();
                    return true;
                }
                if (draggingEnd) {
                    float minRight = leftX + minGapPx;
                    float newX = Math.min(getWidth(), Math.max(x, minRight));
                    endMs = xToTime(newX);
                    notifyChanged(true);
                    invalidate();
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release sends one more change so the listener sees the final range.
                if (draggingStart || draggingEnd) {
                    draggingStart = false;
                    draggingEnd = false;
                    notifyChanged(true);
                    invalidate();
                    return true;
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    private void notifyChanged(boolean fromUser) {
        if (listener != null) {
            listener.onRangeChanged(startMs, endMs, fromUser);
        }
    }
}
