/*
 * Draws freehand note strokes over a region of the screen once start has supplied a bitmap, bounds
 * and shared undo and redo stacks. Touch moves become smoothed quadratic curves, stamped as
 * circles into a live path that onDraw shows. Every 40 segments, and whenever a gesture segment
 * ends, the live path is painted into the bitmap and saved as a StrokePath chunk. When a segment
 * ends, its chunks are pushed as one undo entry and redo is cleared. hide and release hand the
 * bitmap back to the pool, so start must run again before any further drawing.
 */
package de.melrobex.signoapi.main.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.glidebitmappool.GlideBitmapPool;

import de.melrobex.signoapi.api.STNotesConfig;

import annotation.StrokePath;
import app.imageutil.DisplayUtils;
import ixvinex.TimedPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class STNoteCanvasView extends View {

    private STNotesConfig notesConfig;
    /**
     * Tag stored on each StrokePath; redrawStrokes replays only the paths whose page equals it.
     */
    private int brushId;
    private boolean drawing;

    /**
     * Holds the committed ink for the bounds area; the canvas below draws into it with a
     * translation, so view coordinates land in the right place.
     */
    private Bitmap bitmap;
    private Canvas canvas;

    private Paint paint;
    private int strokeColor;
    private float strokeWidth;

    /**
     * Each entry is a List of StrokePath chunks that together form one committed segment.
     */
    private Stack undoStack;
    private Stack redoStack;

    private StrokePath currentStroke;

    private boolean strokeStarted = false;
    /**
     * Last raw sample position and pressure (pressure × 1024 as an int); a position of 0,0 means
     * there is no sample, as set by resetPoints.
     */
    float lastX = 0;
    float lastY = 0;
    float lastPressure = 0;

    private boolean touchDown;

    private float speed;
    private float previousWidth;
    private Rect bounds;
    private int leftOffset;

    private boolean outsideRect;

    private int pointCount = 0;

    /**
     * Chunks flushed during the current segment, waiting to be pushed together as one undo entry.
     */
    private final List pendingStrokes = new ArrayList();

    private TimedPoint currentPoint;
    private TimedPoint prevPoint;
    private TimedPoint prevPrevPoint;
    float startWidth;
    float pendingDelta;
    float prevSpeed;

    public STNoteCanvasView(Context context) {
        super(context);
    }

    public STNoteCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public STNoteCanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void applyConfig() {
        strokeColor = notesConfig.getStrokeColor();
        strokeWidth = DisplayUtils.dpToPx(notesConfig.getStrokeWidth());
    }

    public void clearBitmap() {
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }

    /**
     * Rebuilds the bitmap from scratch by replaying every undo entry, oldest first, and skipping
     * paths tagged with another brushId; the canvas translation set in start still applies.
     */
    private void redrawStrokes() {
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
            Iterator stackIterator = undoStack.iterator();
            while(stackIterator.hasNext()) {
                List pathS = (List) stackIterator.next();
                for(StrokePath p : (List<StrokePath>)pathS) {
                    if (p.getPage() == brushId) {
                        canvas.drawPath(p.getPath(), p.getPaint());
                    }
                }
            }
            invalidate();
        }
    }

    /**
     * Pushes the list as a new undo entry and draws all of its paths without the brushId filter;
     * start must have run first, because canvas is used directly.
     */
    public void restoreStrokes(List strokes) {
        undoStack.push(strokes);
        for (StrokePath p : (List<StrokePath>)strokes) {
            canvas.drawPath(p.getPath(), p.getPaint());
        }
        invalidate();
    }

    /**
     * Only pushes onto the redo stack and does not take the entry off undo, so the redraw shows
     * whatever the undo stack holds at that moment.
     */
    public void pushRedo(List strokes) {
        redoStack.push(strokes);
        redrawStrokes();
    }

    public void hide() {
        clearBitmap();
        this.setVisibility(GONE);
        drawing = false;
        if (redoStack != null) {
            redoStack.clear();
        }
        // release returns the bitmap to the pool, so the bitmap must not be used after hiding.
        release();
    }

    public void release() {
        setOnClickListener(null);
        setOnTouchListener(null);
        setClickable(false);

        prevPoint = null;
        prevPrevPoint = null;
        currentPoint = null;

        paint = null;

        if (bitmap != null) {
            GlideBitmapPool.putBitmap(bitmap);
            bitmap = null;
        }

        canvas = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before start, or after hide, nothing is drawn, not even the bitmap.
        if (!drawing) {
            return;
        }
        if (bitmap != null) {
            // Drawn at the top-left of bounds, which undoes the negative translation applied to
            // the bitmap's canvas in start.
            canvas.drawBitmap(bitmap, bounds.left, bounds.top, null);
        }
        if (currentStroke.getPath() != null && currentStroke.getPaint() != null) {
            canvas.drawPath(currentStroke.getPath(), currentStroke.getPaint());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!drawing) {
            return false;
        }

        // Multi-touch events are declined, so a second finger cannot add points.
        if (e.getPointerCount() > 1) {
            return false;
        }

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                outsideRect = false;
                beginStroke(e.getX(), e.getY());
                touchDown = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Shifts the touch position by the view's left and top and by leftOffset, so it
                // can be tested against bounds.
                final int x = getLeft() + (int) e.getX() - leftOffset;
                final int y = getTop() + (int)e.getY();
                if (!bounds.contains(x, y)) {
                    // Only the first move outside bounds ends the segment and clears the last
                    // sample; later outside moves are ignored until the finger comes back.
                    if (!outsideRect) {
                        outsideRect = true;
                        // Because touchDown is cleared first, endSegment commits only if the width
                        // or the speed changed since the last commit.
                        touchDown = false;
                        endSegment(e.getX(), e.getY());
                        resetPoints();
                    }
                } else if (outsideRect) {
                        outsideRect = false;
                        // Coming back inside starts a fresh stroke from the re-entry point instead
                        // of joining it to the exit point.
                        beginStroke(e.getX(), e.getY());
                } else {
                    addPoint(e.getX(), e.getY());
                    addHistoricalPoints(e);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // touchDown is still true here, so endSegment commits on lift or cancel whenever a
                // start point exists.
                endSegment(e.getX(), e.getY());
                touchDown = false;
                break;
            default:
                break;
        }

        return true;
    }

    private void addHistoricalPoints(MotionEvent e) {
        for (int i = 0; i < e.getHistorySize(); i++) {
            // Pressure is kept as an int of pressure × 1024; for example, 0.5 becomes 512.
            int currentPressure = (int) (e.getHistoricalPressure(i) * 1024);

            if ((lastX != 0) && (lastY != 0)) {
                Point start = new Point((int) lastX, (int) lastY);
                Point end = new Point((int) e.getHistoricalX(i), (int) e.getHistoricalY(i));

                if (!start.equals(end) && currentPressure != 0 && lastPressure != 0 && !strokeStarted) {
                    Point control = new Point();
                    control.set((start.x + end.x) / 2, (start.y + end.y) / 2);
                }
            }

            lastX = e.getHistoricalX(i);
            lastY = e.getHistoricalY(i);
            lastPressure = currentPressure;
        }

        strokeStarted = false;

        if ((lastX != 0) && (lastY != 0)) {
            int currentPressure = (int) (e.getPressure() * 1024);

            Point start = new Point((int) lastX, (int) lastY);
            Point end = new Point((int) e.getX(), (int) e.getY());
            if (!start.equals(end)  && currentPressure != 0 && lastPressure != 0) {
                Point control = new Point();
                control.set((start.x + end.x) / 2, (start.y + end.y) / 2);
            }
        }

        lastX = e.getX();
        lastY = e.getY();
        lastPressure = (int) (e.getPressure() * 1024);
    }

    private void resetPoints() {
        lastX = 0;
        lastY = 0;
        lastPressure = 0;
    }

    /**
     * Clears the speed and width history and seeds all three points with the start sample, so the
     * first curve begins exactly at the touch-down point.
     */
    private void beginStroke(float x, float y) {
        prevPoint = null;
        prevPrevPoint = null;
        currentPoint = null;

        speed = 0;
        previousWidth = 0;

        strokeStarted = true;

        final TimedPoint startPoint = new TimedPoint(x, y, System.currentTimeMillis());

        currentPoint = startPoint;
        prevPoint = startPoint;
        prevPrevPoint = startPoint;

        // A new live path replaces the old one; paint is shared by reference, while flushed chunks
        // get their own copy.
        currentStroke = new StrokePath(new Path(), brushId, strokeColor, strokeWidth, paint);
        postInvalidate();
    }

    /**
     * Changes colour and width for later strokes only; chunks already flushed keep the Paint
     * copies made when they were flushed.
     */
    public void setNotesConfig(STNotesConfig config) {
        notesConfig = config;
        if (notesConfig != null) {
            applyConfig();
        }
        if (paint != null) {
            paint.setColor(strokeColor);
            paint.setStrokeWidth(strokeWidth);
        }
    }

    /**
     * Must run before any touch or restore, because it creates the paint and the bitmap canvas and
     * takes the stacks that strokes are pushed to.
     */
    public void start(int sigIdx, STNotesConfig notesConfig, Stack redoStack, Stack undoStack, Bitmap bmp, Rect bounds, int leftOffset) {
        setVisibility(VISIBLE);
        setZ(100);
        drawing = true;
        setWillNotDraw(false);
        this.notesConfig = notesConfig;
        brushId = sigIdx;
        if (notesConfig != null) {
            applyConfig();
        } else {
            strokeColor = Color.BLUE;
            strokeWidth = DisplayUtils.dpToPx(3);
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(strokeColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);

        setLayerType(LAYER_TYPE_HARDWARE, null);

        this.leftOffset = leftOffset;
        this.bounds = bounds;
        bitmap = bmp;
        canvas = new Canvas(bitmap);
        // Shifts drawing so that the point at bounds.left, bounds.top in view coordinates lands at
        // the bitmap's origin.
        canvas.translate(-bounds.left, -bounds.top);
        this.undoStack = undoStack;
        this.redoStack = redoStack;

        Path path = new Path();
        currentStroke = new StrokePath(path, brushId, strokeColor, strokeWidth, paint);
    }

    /**
     * Adds the lift point as the last curve point; it does nothing if no stroke was begun since
     * the last release.
     */
    private void endSegment(float x, float y) {
        if (prevPoint == null) {
            return;
        }
        prevPrevPoint = prevPoint;
        prevPoint = currentPoint;
        currentPoint = new TimedPoint(x, y, System.currentTimeMillis());
        // Commits while the pointer is still down, or when the width or speed changed since the
        // last commit, for example after the finger leaves bounds in mid-stroke.
        if (startWidth != previousWidth || pendingDelta != 0 || prevSpeed != speed || touchDown) {
            drawCurve(speed);
            // Flushes whatever remains of the live path, the same way drawCurve does every 40
            // segments.
            if (!currentStroke.getPath().isEmpty()) {
                canvas.drawPath(currentStroke.getPath(), currentStroke.getPaint());
                Path currentPath = new Path(currentStroke.getPath());
                Paint currentPaint = new Paint(paint);
                StrokePath sp = new StrokePath(currentPath, brushId, strokeColor, strokeWidth, currentPaint);
                pendingStrokes.add(sp);
                currentStroke.reset();
                pointCount = 0;
            }
            // All chunks of this segment become one undo entry; a copy is pushed because
            // pendingStrokes is cleared and reused, and any new ink invalidates the redo stack.
            undoStack.push(new ArrayList(pendingStrokes));
            pendingStrokes.clear();
            redoStack.clear();
            startWidth = previousWidth;
            prevSpeed = speed;
            pendingDelta = 0;
            postInvalidate();
        }
    }

    private void addPoint(float x, float y) {
        float newSpeed;

        if (prevPoint == null) {
            return;
        }

        prevPrevPoint = prevPoint;
        prevPoint = currentPoint;
        currentPoint = new TimedPoint(x, y, System.currentTimeMillis());
        float dv = currentPoint.speedTo(prevPoint);
        // A speed of -1 from speedTo is replaced by 0.1.
        if (dv == -1) {
            dv = 0.1f;
        }

        // Exponential smoothing: with speed 2 and dv 7, newSpeed = 1.6 + 1.4 = 3.0.
        newSpeed = 0.8f * speed + 0.2f * dv;

        drawCurve(newSpeed);

        speed = newSpeed;
        previousWidth = strokeWidth;

        postInvalidate();
    }

    /**
     * Draws a quadratic curve from the midpoint of the two older points to the midpoint of the two
     * newer ones, with the middle point as control, so consecutive curves join smoothly.
     */
    private void drawCurve(float newSpeed) {
        TimedPoint midPoint1 = midpoint(prevPoint, prevPrevPoint);
        TimedPoint midPoint2 = midpoint(currentPoint, prevPoint);
        drawSegment(midPoint1, prevPoint, midPoint2, newSpeed);
        pointCount++;
        // Flushing every 40 segments keeps the live path small: it is painted into the bitmap,
        // copied as a chunk, then emptied.
        if (pointCount >= 40) {
            canvas.drawPath(currentStroke.getPath(), currentStroke.getPaint());
            Path currentPath = new Path(currentStroke.getPath());
            Paint currentPaint = new Paint(paint);
            StrokePath sp = new StrokePath(currentPath, brushId, strokeColor, strokeWidth, currentPaint);
            pendingStrokes.add(sp);
            currentStroke.reset();
            pointCount = 0;
        }
    }

    private void drawSegment(TimedPoint midPoint1, TimedPoint controlPoint, TimedPoint midPoint2, float newSpeed) {
        // The step shrinks with speed inside the 1.6 to 15 range: speed 5 gives 0.0085 − 0.0025 =
        // 0.006, about 167 circles per curve; outside that range the step is 0.01, about 100
        // circles.
        float step = newSpeed > 1.6f && newSpeed < 15.0f ? 0.0085f - newSpeed * 0.0005f : 0.01f;
        for (float i = 0f; i < 1f; i += step) {
            float x1 = lerp(midPoint1.getX(), controlPoint.getX(), i);
            float y1 = lerp(midPoint1.getY(), controlPoint.getY(), i);
            float x2 = lerp(controlPoint.getX(), midPoint2.getX(), i);
            float y2 = lerp(controlPoint.getY(), midPoint2.getY(), i);

            float x3 = lerp(x1, x2, i);
            float y3 = lerp(y1, y2, i);
            // Each sample point stamps a circle of radius strokeWidth; the overlapping circles
            // form the line.
            currentStroke.getPath().addCircle(x3, y3, strokeWidth, Path.Direction.CW);
        }
    }

    private TimedPoint midpoint(TimedPoint a, TimedPoint b) {
        return new TimedPoint((a.getX() + b.getX()) / 2.0f, (a.getY() + b.getY()) / 2.0f, (a.getTimestamp() + b.getTimestamp()) / 2);
    }

    /**
     * amount 0 gives a and 1 gives b; for example, a 10, b 20 and amount 0.25 give 12.5.
     */
    private float lerp(float a, float b, float amount) {
        return a + amount * (b - a);
    }
}
