// Stand-in for com.cysania.colorpicker (a renamed copy of a colour-picker library that no registry
// serves): size helpers used to place the colour popups.
package com.cysania.colorpicker.util;

import android.content.Context;

public final class ColorUtil {
    private ColorUtil() {}

    /** dp to pixels with the display density of the context, rounded. */
    public static int dpToPixel(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Width of the display in pixels. */
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
