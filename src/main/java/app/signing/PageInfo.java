package app.signing;

import android.graphics.RectF;

import pdf.engine.PdfEngine;

/**
 * Contains information about a page of a PDF document.
 * <p><b>Method overview</b></p>
 * The class provides methods to access several information about a page:
 * <ul>
 * <li>{@link #getHeight()}</li>
 * <li>{@link #getWidth()}</li>
 * <li>{@link #getPageNumber()}</li>
 * <li>{@link #getMediaBox()}</li>
 * </ul>
 */
public class PageInfo {

    private final int pageNumber;
    private RectF mediaBox;
    private float scale;
    private float offsetX;
    private float offsetY;
    private final int zeroBasedIndex;
    private final int rotation;

    public PageInfo(int pageNumber, int pageRotation) {
        this.pageNumber = pageNumber;
        // Page 1 maps to index 0.
        this.zeroBasedIndex = pageNumber - 1;
        this.rotation = pageRotation;
    }

    public float getScale() {
        return scale;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public int getZeroBasedIndex() {
        return zeroBasedIndex;
    }

    public RectF getMediaBox() {
        return mediaBox;
    }

    /**
     * Returns the width of the page in points.<br> Unit of measurement is point.
     *
     * @return the number of points representing the width of the page in points.
     */
    public double getWidth() {
        // For quarter-turn rotations the media box sides swap. For example, a 612x792 box at 90
        // degrees gives width 792. loadMediaBox must have run first.
        if (rotation == 90 || rotation == -270 || rotation == 270 || rotation == -90) {
            return mediaBox.height();
        } else {
            return mediaBox.width();
        }
    }

    /**
     * Returns the height of the page in points.<br> Unit of measurement is point.
     *
     * @return the number of points representing the height of the page in points.
     */
    public double getHeight() {
        // Same swap as getWidth. The 612x792 box at 270 degrees gives height 612.
        if (rotation == 90 || rotation == -270 || rotation == 270 || rotation == -90) {
            return mediaBox.width();
        } else {
            return mediaBox.height();
        }
    }

    /**
     * Returns the page number of the page.
     *
     * @return the 1-based page number of the PDF document page this instance represents.
     */
    public int getPageNumber() {
        return pageNumber;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void loadMediaBox(PdfEngine nativeDoc) {
        mediaBox = findMediaBox(nativeDoc, pageNumber);
    }

    /**
     * When the two rectangles are equal, test1 is returned, which holds the same values as test2.
     * So the result always has type 2's values.
     */
    public static RectF findMediaBox(PdfEngine document, int pageNumber) {
        document.selectPage(pageNumber);
        document.setOrigin(5);
        RectF test1 = readRect(document, 1);
        RectF test2 = readRect(document, 2);
        if (test1.equals(test2)) {
            return test1;
        }
        return test2;
    }

    private static RectF readRect(PdfEngine document, int type) {
        // Entries 0 and 1 become left and top, entries 4 and 5 become right and bottom.
        double a = document.getPageBox(type, 0);
        double b = document.getPageBox(type, 1);
        double c = document.getPageBox(type, 4);
        double d = document.getPageBox(type, 5);
        return new RectF((float) a, (float) b, (float) c, (float) d);
    }
}
