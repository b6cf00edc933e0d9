/*
 * Captures a handwritten signature in two parallel forms: a list of pen samples (position,
 * pressure scaled to 0–1024, event time) and smoothed strokes painted onto an off-screen bitmap
 * that onDraw copies to the screen. onTouchEvent first drops events from a tool type the config
 * disables, then drives startStroke, extendStroke and endStroke for painting and addPoint,
 * addStartPoint and addHistoricalPoints for recording. Curve drawing shares the three TimedPoint
 * fields plus lastSpeed and lastWidth, while recording shares prevX, prevY and prevPressure.
 * setSignatureBitmap must run before anything is painted, and setCommunicator and setConfig before
 * the first touch, because both are dereferenced there without a null check.
 */
package de.melrobex.signoapi.signing.ixvinex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.imageutil.BitmapPainter;
import app.imageutil.BitmapUtils;
import app.imageutil.DisplayUtils;

import ixvinex.PenSample;
import ixvinex.TimedPoint;

import de.melrobex.signoapi.R;
import de.melrobex.signoapi.api.STSignatureCaptureConfig;

import java.util.ArrayList;
import java.util.List;

public class STSignatureCaptureView extends View {

    private Canvas canvas;
    /**
     * Holds one TimedPoint per dot painted by drawCurve, with the dot's width passed in the
     * position that stroke points use for their time.
     */
    private final List drawnPoints;
    /**
     * Recorded PenSample list, exposed through getAlSigPoint and emptied by every reset or clear.
     */
    private final ArrayList signaturePoints;
    /**
     * Becomes true on the first recorded touch, after which layout changes stop resetting the
     * capture; only clearSignature sets it back to false.
     */
    private boolean fixed;
    /**
     * The three most recent stroke positions; drawSegment bends a curve around prevPoint between
     * the midpoints of the neighbouring pairs.
     */
    private TimedPoint prevPoint, prevPrevPoint, lastPoint;
    private int penColor;
    private float penSize = 5;
    /**
     * Width and speed of the closing segment last drawn by endStroke, so that a repeated end with
     * the same values draws nothing.
     */
    float drawnOffset, drawnWidth, drawnSpeed;
    private float lastWidth, lastSpeed;
    private Paint paint;
    private Bitmap bitmap;
    private Rect bounds;
    private SignatureStateListener communicator;
    private boolean scaleToFit;
    private boolean started;

    /**
     * Set by startStroke so that the first batch of historical samples after a stroke starts gets
     * no interpolated midpoints.
     */
    private boolean skipMidpoint;
    /**
     * A zero in either coordinate means there is no previous sample, and the next position is then
     * only remembered, not recorded.
     */
    float prevX, prevY;
    float prevPressure;
    private boolean outOfBounds;

    private STSignatureCaptureConfig config;

    public STSignatureCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawnPoints = new ArrayList<TimedPoint>();
        signaturePoints = new ArrayList<>();
        fixed = false;
        scaleToFit = true;
        skipMidpoint = false;
        prevX = 0;
        prevY = 0;
        prevPressure = 0;

        setWillNotDraw(false);

        penColor = Color.BLUE;

        // Converts the default 5 dp width to pixels; applyConfig later replaces it with the
        // configured width.
        penSize = DisplayUtils.dpToPx(penSize);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // This resource colour lasts only until applyConfig sets the paint to penColor.
        paint.setColor(ContextCompat.getColor(context, R.color.signoapi_blau));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(penSize);
        started = false;
    }

    /**
     * Stays false until the first resetCapture, which onDraw triggers if no layout change did so
     * first.
     */
    boolean initialized = false;

    private void flushBitmap() {
        BitmapPainter.drawWatermark(bitmap, scaleToFit);
    }

    private boolean shouldIgnoreTouch(MotionEvent event) {
        if (config == null) {
            return false;
        }
        // Tool type is read from the last pointer, and the stylus rule is checked before the
        // finger rule.
        if (!config.isEnablePencilSignature() && isStylusTool(event)) {
            return true;
        } else if (!config.isEnableTouchSignature() && isFingerTool(event)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isFingerTool(MotionEvent event) {
        int index = event.getPointerCount() - 1;
        return event.getToolType(index) == MotionEvent.TOOL_TYPE_FINGER;
    }

    private boolean isStylusTool(MotionEvent event) {
        int index = event.getPointerCount() - 1;
        return event.getToolType(index) == MotionEvent.TOOL_TYPE_STYLUS;
    }


    /**
     * Empties both point lists but leaves the bitmap alone, so strokes already painted remain
     * visible.
     */
    private void resetCapture() {
        signaturePoints.clear();
        drawnPoints.clear();
        started = false;
        initialized = true;
        invalidate();
    }

    void setConfig(STSignatureCaptureConfig config, boolean scaleToFit) {
        this.config = config;
        this.scaleToFit = scaleToFit;
    }


    /**
     * Calls resetBitmap, so a bitmap must already have been set; afterwards the watermark is drawn
     * again on the cleared bitmap.
     */
    void clearSignature() {
        signaturePoints.clear();
        drawnPoints.clear();
        prevPoint = prevPrevPoint = lastPoint = null;
        lastSpeed = lastWidth = 0;
        started = false;
        resetBitmap();
        flushBitmap();
        fixed = false;
        initialized = true;

        invalidate();
        postInvalidate();
    }

    /**
     * Returns the live list itself, so the caller sees samples added later.
     */
    List<PenSample> getAlSigPoint() {
        return signaturePoints;
    }

    public List<TimedPoint> getDrawPoints() {
        return drawnPoints;
    }

    public int getPenColor() {
        return penColor;
    }

    float getPenSize() {
        return penSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!initialized) {
            resetCapture();
        }
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout changes wipe the capture only while nothing has been recorded yet.
        if (!fixed && changed) {
            resetCapture();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (shouldIgnoreTouch(event)) {
            return false;
        }

        // Disable Multitouch
        if (event.getPointerCount() > 1) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                outOfBounds = false;

                if (!started) {
                    started = true;
                    // Notifies the listener only once per capture, on the first press after a
                    // reset or clear.
                    communicator.onStateChanged(true);
                }
                // Bounds are in parent coordinates, so move positions are shifted by getLeft and
                // getTop before the test; with left 100 a touch at x 20 is tested as 120.
                bounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
                startStroke(event.getX(), event.getY());

                // The sample for the press itself is stored with pressure 0.
                addPoint(event);

                break;
            case MotionEvent.ACTION_MOVE:
                if (!bounds.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY())) {
                    if (!outOfBounds) {
                        // our first excursion out of bounds
                        outOfBounds = true;
                        // Leaving the view closes the stroke with a tapering segment and records
                        // one sample carrying real pressure, with the previous position cleared.
                        endStroke(event.getX(), event.getY());
                        addStartPoint(event);
                    }
                } else if (outOfBounds) {
                    // first entry back in bounds
                    outOfBounds = false;
                    // Re-entering starts a new stroke, so no line joins the exit and entry points.
                    startStroke(event.getX(), event.getY());
                    addPoint(event);
                } else {
                    // Pressure from 0 to 1 becomes an integer from 0 to 1024; 0.5 gives 512.
                    int pressure = (int) (event.getPressure() * 1024);
                    extendStroke(event.getX(), event.getY(), pressure, isFingerTool(event));

                    addHistoricalPoints(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                endStroke(event.getX(), event.getY());
                // Clearing the previous position keeps the next stroke's first sample from being
                // joined to this one.
                prevX = 0;
                prevY = 0;
                prevPressure = 0;
                break;
        }

        return true;
    }

    public void setCommunicator(SignatureStateListener communicator) {
        this.communicator = communicator;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * Order matters: the bitmap is made transparent first, then the configured colour and width
     * are applied, and only then is the watermark drawn.
     */
    public void setSignatureBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetBitmap();
        applyConfig();
        flushBitmap();
    }

    private void applyConfig() {
        if (config != null) {
            penColor = config.getSignatureColor();
            penSize = DisplayUtils.dpToPx(config.getLineWidth());
        }

        paint.setColor(penColor);
    }

    private void addStartPoint(MotionEvent event) {
        prevX = 0;
        prevY = 0;
        prevPressure = 0;
        int pressure = (int) (event.getPressure() * 1024);
        // Coordinates and pressure are cast to short and the event time to int, dropping any
        // fraction.
        signaturePoints.add(new PenSample((short) event.getX(), (short) event.getY(), (short) pressure, (int) event.getEventTime()));
    }

    private void resetBitmap() {
        bitmap.eraseColor(Color.WHITE);
        // applyAlpha's returned bitmap becomes the field, and the drawing canvas is rebuilt on it
        // so strokes land in the bitmap that onDraw shows.
        bitmap = BitmapUtils.applyAlpha(bitmap, 0);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
    }

    public void clearAllPoints() {
        signaturePoints.clear();
        drawnPoints.clear();
    }

    private void addPoint(MotionEvent event) {
        if (!fixed) {
            fixed = true;
        }
        signaturePoints.add(new PenSample((short) event.getX(), (short) event.getY(), (short) 0, (int) event.getEventTime()));
    }

    /**
     * Records every batched position of a move event, then the event's current position, adding an
     * interpolated midpoint before each sample whose previous sample had pressure.
     */
    private void addHistoricalPoints(MotionEvent event) {
        int historySize = event.getHistorySize();
        for (int i = 0; i < historySize; i++) {
            int historicalPressure = (int) (event.getHistoricalPressure(i) * 1024);

            if (prevX != 0f && prevY != 0f) {
                Point prevPoint = new Point((int) prevX, (int) prevY);
                Point histPoint = new Point((int) event.getHistoricalX(i), (int) event.getHistoricalY(i));
                // A sample is only recorded when the integer position changed and pressure is
                // non-zero.
                if (!prevPoint.equals(histPoint) && historicalPressure != 0) {
                    if (prevPressure != 0f && !skipMidpoint) {
                        Point mid = new Point();
                        // Integer midpoint of the two positions; from (10,20) to (14,27) it gives
                        // (12,23), stamped with the event's time rather than the historical time.
                        mid.set((prevPoint.x + histPoint.x) / 2, (prevPoint.y + histPoint.y) / 2);
                        signaturePoints.add(new PenSample((short) mid.x, (short) mid.y, (short) historicalPressure, (int) event.getEventTime()));
                    }
                    signaturePoints.add(new PenSample((short) event.getHistoricalX(i), (short) event.getHistoricalY(i), (short) historicalPressure, (int) event.getHistoricalEventTime(i)));
                }
            }

            prevX = event.getHistoricalX(i);
            prevY = event.getHistoricalY(i);
            prevPressure = historicalPressure;
        }
        // midpoints are only skipped for the historical samples right after a stroke starts
        skipMidpoint = false;
        // The current position follows the same rules, except that midpoints are not skipped here.
        if (prevX != 0f && prevY != 0f) {
            int pressure = (int) (event.getPressure() * 1024);
            Point prevPoint = new Point((int) prevX, (int) prevY);
            Point point = new Point((int) event.getX(), (int) event.getY());
            if (!prevPoint.equals(point) && pressure != 0) {
                if (prevPressure != 0f) {
                    Point mid = new Point();
                    mid.set((prevPoint.x + point.x) / 2, (prevPoint.y + point.y) / 2);
                    signaturePoints.add(new PenSample((short) mid.x, (short) mid.y, (short) pressure, (int) event.getEventTime()));
                }
                signaturePoints.add(new PenSample((short) event.getX(), (short) event.getY(), (short) pressure, (int) event.getEventTime()));
            }
        }
        prevX = event.getX();
        prevY = event.getY();
        // The stored pressure is the whole-number value, so later checks compare against the
        // scaled value.
        prevPressure = (int) (event.getPressure() * 1024);
    }

    /**
     * Detaches listeners and drops references to the canvas, paint, bitmap and listener.
     */
    public void release() {
        setOnClickListener(null);
        setOnTouchListener(null);
        setClickable(false);
        canvas = null;
        prevPoint = prevPrevPoint = lastPoint = null;
        paint = null;
        bitmap = null;
        communicator = null;
    }

    private void startStroke(float x, float y) {
        prevPoint = prevPrevPoint = lastPoint = null;
        lastSpeed = lastWidth = 0;
        skipMidpoint = true;

        // All three points start at the press position, so the first segment starts as a
        // degenerate curve at that spot.
        lastPoint = prevPoint = prevPrevPoint = new TimedPoint(x, y, System.currentTimeMillis());

        postInvalidate();
    }

    private void extendStroke(float x, float y, int pressure, boolean isFingerTool) {
        if (prevPoint == null) {
            return;
        }

        prevPrevPoint = prevPoint;
        prevPoint = lastPoint;
        lastPoint = new TimedPoint(x, y, System.currentTimeMillis());

        float receivedSpeed = lastPoint.speedTo(prevPoint);

        // A speedTo result of -1 is replaced by the previous speed.
        if (receivedSpeed == -1) {
            receivedSpeed = lastSpeed;
        }
        // low pass filter on the speed
        float nextSpeed = 0.8f * lastSpeed + receivedSpeed * 0.2f;

        float receivedWidth = computeWidth(nextSpeed, pressure, isFingerTool);

        drawSegment(lastWidth, receivedWidth, nextSpeed);

        lastSpeed = nextSpeed;
        lastWidth = receivedWidth;

        postInvalidate();
    }

    private float computeWidth(float speed, int pressure, boolean isFingerTool) {
        float width;
        // Reads config without a null check, so a config must be set before any move is drawn.
        if (config.isEnablePressureDependentCapturing()) {
            if (isFingerTool) {
                width = widthFromSpeed(speed);
            } else {
                width = widthFromPressure(speed, pressure);
            }
        } else {
            width = widthFromSpeed(speed);
        }
        return width;
    }

    // stroke gets thinner the faster the pen moves
    private float widthFromSpeed(float speed) {
        float strokeWidth = penSize;
        float w = 1.0f;
        // With penSize 10 px and speed 2 the width is 8; it can go below zero, and drawCurve
        // clamps it to 1.
        return strokeWidth - speed * w;
    }

    private float widthFromPressure(float speed, int pressure) {
        float strokeWidth = penSize;
        float w = 1.0f;

        // Scales the speed-based width by pressure; (10 − 2) × 512 / 1024 gives 4.
        return (strokeWidth - speed * w) * pressure / 1024f;
    }

    private void drawSegment(float lastWidth, float receivedWidth, float nextSpeed) {
        // Each curve ends at the midpoint where the next one begins, so consecutive segments join
        // without a corner.
        TimedPoint startPoint = midpoint(prevPoint, prevPrevPoint);
        TimedPoint endPoint = midpoint(lastPoint, prevPoint);
        TimedPoint controlPoint1 = prevPoint;

        drawCurve(startPoint, controlPoint1, endPoint, lastWidth, receivedWidth, nextSpeed);
    }

    private void drawCurve(TimedPoint startPoint, TimedPoint controlPoint, TimedPoint endPoint, float lastWidth, float receivedWidth, float speed) {
        if (canvas == null) {
            return;
        }

        // Step size sets how many dots make the curve: 0.01 gives 100 dots, while speed 5 gives
        // 0.006, about 167 dots.
        float pcstep = 0.01f;

        if (speed > 1.6f && speed < 15.0f) {
            pcstep = 0.0085f - speed * 0.0005f;
        }

        // quadratic bezier drawn as a sequence of points with interpolated width
        for (float t = 0.0f; t < 1.0f; t += pcstep) {
            float xc1 = lerp(startPoint.getX(), controlPoint.getX(), t);
            float yc1 = lerp(startPoint.getY(), controlPoint.getY(), t);
            float xc2 = lerp(controlPoint.getX(), endPoint.getX(), t);
            float yc2 = lerp(controlPoint.getY(), endPoint.getY(), t);
            float x = lerp(xc1, xc2, t);
            float y = lerp(yc1, yc2, t);
            // Width moves linearly from the previous segment's width to the new one along the
            // curve.
            float width = lerp(lastWidth, receivedWidth, t);

            // Never paints thinner than 1 px, even when the computed width is zero or negative.
            paint.setStrokeWidth(Math.max(width, 1));
            drawnPoints.add(new TimedPoint(x, y, width));
            canvas.drawPoint(x, y, paint);
        }
    }

    private void endStroke(float x, float y) {

        if (prevPoint == null) {
            return;
        }

        prevPrevPoint = prevPoint;
        prevPoint = lastPoint;
        lastPoint = new TimedPoint(x, y, System.currentTimeMillis());

        // If the closing width and speed equal the ones last drawn, the segment is skipped.
        if (drawnWidth == lastWidth && drawnOffset == 0 && drawnSpeed == lastSpeed) {
            return;
        }

        // The final segment tapers from the last width down to zero.
        drawSegment(lastWidth, 0, lastSpeed);
        drawnWidth = lastWidth;
        drawnSpeed = lastSpeed;
        drawnOffset = 0;

        postInvalidate();
    }

    private TimedPoint midpoint(TimedPoint point1, TimedPoint point2) {
        // Averages the two positions and the two timestamps of the points.
        return new TimedPoint((point1.getX() + point2.getX()) / 2.0f, (point1.getY() + point2.getY()) / 2.0f, (point1.getTimestamp() + point2.getTimestamp()) / 2);
    }

    private float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Receives true when the first press of a new capture arrives.
     */
    public interface SignatureStateListener {
        void onStateChanged(boolean started);
    }
}
