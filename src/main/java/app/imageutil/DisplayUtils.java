/*
 * Converts between px, dp and sp using the system-wide display metrics from Resources.getSystem(),
 * so app-level configuration overrides are not applied.
 */
package app.imageutil;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;

public abstract class DisplayUtils {
    /**
     * Truncates toward zero, so 2.9 px becomes 2.
     */
    public static int dpToPxInt(float dp) {
        return (int) dpToPx(dp);
    }

    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getDisplayMetrics2() );
    }

    public static float pxToDp(float px) {
        return px / getDensity();
    }

    /**
     * scaledDensity includes the user's font scale, so the result differs from pxToDp when the
     * font size has been changed.
     */
    public static float pxToSp(float px)
    {
        return px / getDisplayMetrics2().scaledDensity;
    }

    public static DisplayMetrics getDisplayMetrics2() {
        return Resources.getSystem().getDisplayMetrics();
    }

    private static float getDensity() {
        return getDisplayMetrics2().density;
    }

    public static Size getScreenSize() {
        DisplayMetrics metrics = getDisplayMetrics2();
        return new Size( metrics.widthPixels, metrics.heightPixels );
    }

}
