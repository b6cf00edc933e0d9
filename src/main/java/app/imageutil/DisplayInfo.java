/*
 * Holds the screen size and dpi read from the system display metrics, plus a scaled size and
 * sample indices that stay null until their setters run.
 */
package app.imageutil;

import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Size;
import android.util.SizeF;

public class DisplayInfo {
    private final int screenWidth;
    private final int screenHeight;
    private final float xDpi;
    private final float yDpi;
    private SizeF scaledSize;
    private int[] sampleIndices;

    /**
     * Size and dpi are captured once here and do not follow later changes such as rotation,
     * whereas getScreenSize reads the metrics again on every call.
     */
    public DisplayInfo() {
        screenWidth = getScreenSize().getWidth();
        screenHeight = getScreenSize().getHeight();
        xDpi = getDpiPair().first;
        yDpi = getDpiPair().second;
    }

    /**
     * Keeps the caller's array itself, so later changes to it show through getSampleIndices.
     */
    public void setSampleIndices(final int[] sampleIndices) {
        this.sampleIndices = sampleIndices;
    }

    public float getXDpi() {
        return xDpi;
    }

    public float getYDpi() {
        return yDpi;
    }
    public int[] getSampleIndices() {
        return sampleIndices;
    }
    public int getScreenWidth() {
        return screenWidth;
    }
    public int getScreenHeight() {
        return screenHeight;
    }
    public SizeF getScaledSize() {
        return scaledSize;
    }


    public Size getScreenSize() {
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics2();
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }
    public void setScaledSize(SizeF scaledSize) {
        this.scaledSize = scaledSize;
    }

    private Pair<Float, Float> getDpiPair() {
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics2();
        return new Pair<>(metrics.xdpi, metrics.ydpi);
    }

    /**
     * Divides the screen width in dp by 25 for fine steps or 45 for coarse ones; 1080 px at
     * density 3 is 360 dp, which gives 14.4 or 8.
     */
    public float getDpStep(boolean isFineGrain) {
        int interval;
        if (isFineGrain) {
            interval = 25;
        } else {
            interval = 45;
        }
        return DisplayUtils.pxToDp(this.getScreenWidth())/ interval;
    }
}
