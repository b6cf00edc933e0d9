/*
 * Holds one signature: the raw point list, a separate list of TimedPoint strokes, rotation,
 * padding, canvas size, a finished flag and the bitmap rendered from it. computeBounds finds the
 * truncated integer bounding box of the strokes with padding, and computeCrop uses it to shift and
 * shrink the strokes in place to fit a target size before measuring them again. setData stores
 * every value, while updateData leaves rotation and padding unchanged.
 */
package de.melrobex.signoapi.signing.ixvinex;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Size;

import ixvinex.TimedPoint;

import java.util.List;

/**
 * Holds the captured signature points. Additionally holds a reference to the bitmap
 * rendered with this points.
 */
public class SignaturePoints {
    private List points;
    private Size canvasSize;
    private List strokes;
    private int rotation;
    private int padding;
    private boolean finished;
    private Bitmap image;

    /**
     * Takes the larger of the content-to-box ratios so that dividing by it fits both sides, e.g.
     * bounds 600x200 in a 300x150 box give max(2, 1.33) = 2.
     */
    private float scaleFactor(int boxWidth, int boxHeight, Rect contentBounds) {
        float x = (float) contentBounds.width() / boxWidth;
        float y = (float) contentBounds.height() / boxHeight;

        return Math.max(x, y);
    }

    /**
     * The first bounds give the shift and scale, and the second measure the strokes after they
     * were rewritten; each call changes the strokes again.
     */
    Rect computeCrop(int width, int height) {
        Rect bounds = computeBounds(padding, strokes);

        scaleStrokes(width, height, bounds);

        return computeBounds(padding, strokes);
    }

    public int getPadding() {
        return padding;
    }

    Rect computeBounds(int padding, List strokes) {

        // Needs at least one stroke point; get(0) throws on an empty list.
        int left = (int) ((TimedPoint) strokes.get(0)).getX();
        int top = (int) ((TimedPoint) strokes.get(0)).getY();
        int right = (int) ((TimedPoint) strokes.get(0)).getX();
        int bottom = (int) ((TimedPoint) strokes.get(0)).getY();

        if (strokes.size() > 1) {
            for (int i = 1; i < strokes.size(); i++) {
                // right most point
                if (((TimedPoint) strokes.get(i)).getX() > right) {
                    right = (int) ((TimedPoint) strokes.get(i)).getX();
                }
                // bottom point
                if (((TimedPoint) strokes.get(i)).getY() > bottom) {
                    bottom = (int) ((TimedPoint) strokes.get(i)).getY();
                }
                //left most point
                if (((TimedPoint) strokes.get(i)).getX() < left) {
                    left = (int) ((TimedPoint) strokes.get(i)).getX();
                }
                //top point
                if (((TimedPoint) strokes.get(i)).getY() < top) {
                    top = (int) ((TimedPoint) strokes.get(i)).getY();
                }
            }
        }

        // Left and top are padded but never below 0, so points near the edge get less padding on
        // that side.
        left = subtractClamped(left, padding);
        top = subtractClamped(top, padding);
        // A zero-width or zero-height box is widened by one, e.g. a single point (10, 20) with
        // padding 0 gives Rect(10, 20, 11, 21).
        right = avoidZeroSpan(right, left);
        bottom = avoidZeroSpan(bottom, top);

        //creating padding
        return new Rect(left, top, right + padding, bottom + padding);
    }

    public List getPoints() {
        return points;
    }

    public Size getCanvasSize() {
        return canvasSize;
    }

    public Bitmap getImage() {
        return image;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setData(List points, List strokes, int rotation, int padding, Size canvas, boolean finished) {
        this.padding = padding;
        this.points = points;
        this.strokes = strokes;
        this.rotation = rotation;
        this.canvasSize = canvas;
        this.finished = finished;
    }

    int getRotation() {
        return rotation;
    }

    /**
     * Empties the stored lists in place; setData and updateData keep the caller's list references,
     * so those lists are emptied as well.
     */
    public void clearData() {
        if (points != null) {
            points.clear();
        }
        if (strokes != null) {
            strokes.clear();
        }
    }

    public List getStrokes() {
        return strokes;
    }

    public void updateData(List points, List strokes, Size canvasSize, boolean finished) {
        this.points = points;
        this.strokes = strokes;
        this.canvasSize = canvasSize;
        this.finished = finished;
    }

    public void scaleStrokes(int bitmapWidth, int bitmapHeight, Rect bounds) {

        float scale = scaleFactor(bitmapWidth, bitmapHeight, bounds);
        int idx;

        // Runs only when there is more than one stroke point; a single point is left as it is.
        if (strokes.size() > 1) {
            for (idx = 0; idx < strokes.size(); idx++) {
                ((TimedPoint) strokes.get(idx)).setX((((TimedPoint) strokes.get(idx)).getX() - bounds.left) / scale);
                ((TimedPoint) strokes.get(idx)).setY((((TimedPoint) strokes.get(idx)).getY() - bounds.top) / scale);
                // Pressure is divided by the same scale, so it grows when the scale is below 1.
                if (scale < 1.0) {
                    ((TimedPoint) strokes.get(idx)).setPressure(((TimedPoint) strokes.get(idx)).getPressure() / scale);
                } else {
                    float pressureScale = scale;
                    // For large scales the pressure divisor stops at 10, e.g. scale 20 divides
                    // pressure by 10, not 20.
                    if (pressureScale > 10.0f) {
                        pressureScale = 10.0f;
                    }
                    ((TimedPoint) strokes.get(idx)).setPressure(((TimedPoint) strokes.get(idx)).getPressure() / pressureScale);
                }
            }
        }
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    private int subtractClamped(int p1, int p2) {
        return Math.max(p1 - p2, 0);
    }

    private int avoidZeroSpan(int span, int start) {
        // Only an exactly empty span is widened; end and start are compared after start has been
        // padded.
        return span == start ? span + 1 : span;
    }
}
