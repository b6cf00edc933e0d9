/*
 * Turns captured strokes from SignaturePoints into bitmaps and returns them as encoded bytes: a
 * JPEG scaled into a given render size, a PNG the size of the capture area with a timestamp, or a
 * PNG made by fitting a caller-supplied image into the capture area's aspect. Every bitmap it
 * allocates is recorded in a shared list, and the caller frees them afterwards by calling
 * recycleBitmaps, returnBitmapsToPool or discardBitmaps. Color, date format, transparency and
 * smoothing are set beforehand and are read by each render call.
 */
package de.melrobex.signoapi.signing.ixvinex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Pair;

import com.glidebitmappool.GlideBitmapPool;

import de.melrobex.signoapi.common.STSignatureCaptureException;

import licence.ColorValidator;

import app.imageutil.BitmapPainter;
import app.imageutil.BitmapUtils;
import app.imageutil.DisplayUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Renders signatures into bitmaps and provides support for combining
 * the signature with a user supplied bitmap.
 */
public class SignatureImageRenderer {

    /**
     * Passed only to BitmapPainter.drawWatermark; false unless set through the constructor or
     * setSmoothing.
     */
    private boolean smoothing;
    /**
     * Holds every bitmap made by createTrackedBitmap so the release methods can free them.
     * discardBitmaps replaces it with a new empty list.
     */
    private List bitmaps = new ArrayList<>();
    /**
     * Render color.
     */
    private int color;
    /**
     * Render the signature over transparent background.
     */
    private boolean transparent;
    /**
     * Timestamp date format.
     */
    private DateFormat dateFormat;

    public SignatureImageRenderer() {}

    public SignatureImageRenderer(boolean smoothing) {
        this.smoothing = smoothing;
    }

    /**
     * Renders the signature strokes scaled to fit into the given render size.
     */
    byte[] renderScaledSignature(float renderWidth, float renderHeight, int rotation, int strokeWidth, SignaturePoints points, int padding) throws STSignatureCaptureException {
        // Converts the stroke width from dp to pixels; this pixel value is the numerator of the
        // ratios used below.
        int scaledStroke = DisplayUtils.dpToPxInt(strokeWidth);
        // Rescales the padding stored in points by scaledStroke / padding, e.g. stored padding 10,
        // stroke 6 px, padding 3 gives (int)(10 * 2.0) = 20.
        int scalePadding = scaleDimension(scaledStroke, points.getPadding(), padding);

        Rect targetRect = points.computeBounds(scalePadding, points.getStrokes());
        Pair topLeft = topLeftOf(targetRect);

        // Fits while keeping the aspect ratio, e.g. render 400x200 and bounds 100x100 give min(4,
        // 2) = 2, so the bitmap below is 200x200.
        float scale = computeScale((int) renderWidth, (int) renderHeight, targetRect.width(), targetRect.height());

        int w = (int) (targetRect.width() * scale);
        int h = (int) (targetRect.height() * scale);

        // Throws when the scaled size truncates to zero or the bitmap would not fit in memory.
        Bitmap render = createBitmap(w, h);
        drawStrokes(rotation, points.getStrokes(), render, scale, topLeft, scaledStroke, padding);

        BitmapPainter.drawWatermark(render, smoothing);

        return BitmapUtils.toJpeg(render);
    }

    /**
     * Renders the signature image.
     *
     * @param points       The signature points.
     * @param captureRect  The size of the signature.
     * @param orientation  The rotation applied to the encoded image.
     * @return The encoded signature image.
     */
    public byte[] renderSignatureImage(SignaturePoints points, RectF captureRect, int orientation, Date date) throws STSignatureCaptureException {
        int captureWidth = (int)captureRect.width();
        int captureHeight = (int)captureRect.height();
        // Uses the transparent flag set on this renderer, unlike createBitmap, which always asks
        // for transparency.
        Bitmap image = createTrackedBitmap(captureWidth, captureHeight, transparent, Color.TRANSPARENT);
        // computeCrop rewrites the stroke coordinates in place, so each later render of the same
        // points starts from the already rescaled values.
        Rect targetRect = points.computeCrop(captureWidth, captureHeight);
        float scale = computeScale(captureWidth, captureHeight, targetRect.width(), targetRect.height());

        // The fit scale goes in the ratio slot, with a scale of 1 and origin (0, 0), because the
        // strokes are already relative to the crop.
        drawStrokesScaled(points.getRotation(), points.getStrokes(), image, scale);
        BitmapPainter.drawTimestamp(image, date, dateFormat, color);
        BitmapPainter.drawWatermark(image, smoothing);

        // The stored bitmap is also in the tracked list, so recycleBitmaps recycles the image that
        // points keeps as well.
        points.setImage(image);

        return BitmapUtils.toPngRotated(image, orientation);
    }

    private void drawStrokes(int rotation, List list, Bitmap bitmap, float scale, Pair topLeft, int strokeSize, int padding) {
        float ratio = computeRatio(padding, strokeSize);
        BitmapPainter.drawPoints(bitmap, list, rotation, ratio, scale, topLeft);
    }

    private void drawStrokesScaled(int rotation, List list, Bitmap bitmap, float scale) {
        BitmapPainter.drawPoints(bitmap, list, rotation, scale, 1.0f, new Pair(0, 0));
    }

    public byte[] renderOverImage(byte[] raw, RectF captureRect, int rotation, Date date) {
        // raw must not be null and must decode; decodeByteArray returns null for undecodable
        // bytes, and the getWidth call below then fails.
        Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);

        int captureWidth = (int)captureRect.width();
        int captureHeight = (int)captureRect.height();
        Pair size = new Pair<>(captureWidth, captureHeight);
        // For quarter turns the capture size is swapped, e.g. 300x100 at 90 degrees becomes w =
        // 100, h = 300.
        int w = (Integer) swapIfRotated(size, rotation).first;
        int h = (Integer) swapIfRotated(size, rotation).second;

        // The decoded image is the fit target here, so the result keeps the capture aspect inside
        // it: a 400x600 image with w = 100, h = 300 gives min(4, 2) = 2 and a 200x600 result.
        float scale = computeScale(bitmap.getWidth(), bitmap.getHeight(), w, h);
        Bitmap result = createTrackedBitmap((int) (w * scale), (int) (h * scale), transparent, Color.TRANSPARENT);

        // The timestamp is drawn before the fitted image, so the image is painted after it.
        BitmapPainter.drawTimestamp(result, date, dateFormat, color);
        BitmapPainter.drawFitted(BitmapUtils.ensureMutable(bitmap, true), result);
        BitmapPainter.drawWatermark(result, smoothing);
        return BitmapUtils.toPngRotated(result, rotation);
    }

    public Pair swapIfRotated(Pair size, int rotation) {
        // Only ±90 and ±270 swap; 0, 180 and any other value return the same Pair object.
        if (rotation == 90 || rotation == -270 || rotation == 270 || rotation == -90)
            return new Pair<>((Integer) size.second, (Integer) size.first);

        return size;
    }

    public byte[] emptyImageBytes() {
        // A 1x1 opaque bitmap that is tracked like the others, so it needs releasing too.
        Bitmap img = createTrackedBitmap(1, 1, false, Color.TRANSPARENT);
        return BitmapUtils.toJpeg(img);
    }

    private float computeScale(int targetWidth, int targetHeight, int w, int h) {

        float scaleX = (float) targetWidth / (float) w;
        float scaleY = (float) targetHeight / (float) h;

        return Math.min(scaleX, scaleY);
    }

    private int scaleDimension(int scaledStroke, float scale, int padding) {
        float factor = computeRatio(padding, scaledStroke);
        return (int) (scale * factor);
    }

    private Pair topLeftOf(Rect targetRect) {
        return Pair.create(targetRect.left, targetRect.top);
    }

    /**
     * Colors that ColorValidator rejects fall back to black.
     */
    public void setColor(int color) {
        if (ColorValidator.isValid(color)) {
            this.color = color;
        } else {
            this.color = Color.BLACK;
        }
    }

    public void setDateFormat(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    private Bitmap createBitmap(int w, int h) throws STSignatureCaptureException {
        if (w <= 0 || h <= 0)
            throw new STSignatureCaptureException("width and height must be > 0.");

        if (!BitmapUtils.hasMemoryFor(w, h)) {
            throw new STSignatureCaptureException("Too large bitmap size.");
        }

        return createTrackedBitmap(w, h, true, Color.TRANSPARENT);
    }

    /**
     * Every allocation passes through here, so the list keeps growing until one of the release
     * methods below runs.
     */
    private Bitmap createTrackedBitmap(int w, int h, boolean transparent, int fill) {
        Bitmap bitmap = BitmapUtils.createBitmapWithAlpha(w, h, transparent, fill);
        bitmaps.add(bitmap);
        return bitmap;
    }

    /**
     * Recycles all drawn bitmaps and clears the list.
     */
    public void recycleBitmaps() {
        // Recycled bitmaps can't be drawn again, including any that SignaturePoints still holds.
        if (bitmaps != null) {

            for (Object bitmap : bitmaps) {
                if (((Bitmap) bitmap) != null) {
                    ((Bitmap) bitmap).recycle();
                }
            }
        }

        if (bitmaps != null) {
            bitmaps.clear();
        }
    }

    /**
     * Returns the drawn bitmaps to the pool and clears the list.
     */
    public void returnBitmapsToPool() {
        // Both release methods clear the list, so calling one after the other has nothing left to
        // act on.
        if (bitmaps != null) {

            for (Object bitmap : bitmaps) {
                GlideBitmapPool.putBitmap((Bitmap) bitmap);
            }

            bitmaps.clear();
        }
    }

    /**
     * Removes the reference to the list which contains the drawn bitmaps.
     */
    public void discardBitmaps() {
        // Drops the references without recycling or pooling them.
        bitmaps = new ArrayList<>();
    }

    /**
     * Float division, e.g. stroke 6 px and padding 3 give 2.0.
     */
    private float computeRatio(int padding, int signSize) {
        return (float) signSize / padding;
    }

    public void setSmoothing(boolean smoothing) {
        this.smoothing = smoothing;
    }
}
