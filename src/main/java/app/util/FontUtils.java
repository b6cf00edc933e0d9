package app.util;

import android.graphics.Typeface;
import android.widget.TextView;

import app.imageutil.DisplayUtils;

/**
 * Utility class for font related operations.
 */
public abstract class FontUtils {

    private static String resolveFontFamily(String name) {
        // createTypeface filters out null and empty names first, so this fallback is reached only
        // by other callers.
        return hasText(name) ? name : "Helvetica";
    }

    /**
     * Create a {@link Typeface} with style resolved from the specified attributes.
     *
     * @param name The name of the specified font.
     * @return The constructed typeface.
     */
    public static Typeface createTypeface(String name) {
        if (name == null || name.isEmpty()) {
            return Typeface.DEFAULT;
        }

        // Matching is case-sensitive: "Arial-BoldItalic" yields BOLD | ITALIC, while "arial-bold"
        // stays NORMAL. The full name, suffix included, is passed as the family.
        int style = Typeface.NORMAL;
        if (isBold(name))
            style = Typeface.BOLD;
        if (isItalic(name))
            style |= Typeface.ITALIC;
        // BOLD | ITALIC already equals BOLD_ITALIC, so this reassignment leaves the value
        // unchanged.
        if (isItalic(name) && isBold(name))
            style = Typeface.BOLD_ITALIC;

        return Typeface.create(resolveFontFamily(name), style);
    }

    private static boolean isBold(String name) {
        return hasText(name) && name.contains("Bold");
    }

    private static boolean isItalic(String name) {
        return hasText(name) && name.contains("Italic");
    }

    private static boolean hasText(String name) {
        return name != null && !name.isEmpty();
    }

    /**
     * Converts the text size from {@link TextView} as dp.
     *
     * @param fontSize             The font size.
     * @param textView             The textView.
     * @param multiplyTextViewSize The multiply TextView size.
     * @return The converted text size.
     */
    public static float toDpFromView(double fontSize, TextView textView, double multiplyTextViewSize) {
        // Zero means use the view's current size, which is in pixels. Either way the scaled value
        // is treated as pixels: 10 × 1.5 gives 15 px before pxToSp.
        if (fontSize == 0) {
            return DisplayUtils.pxToSp((float) (textView.getTextSize() * multiplyTextViewSize));
        } else {
            return DisplayUtils.pxToSp((float) (fontSize * multiplyTextViewSize));
        }
    }

    /**
     * Converts the text size from the given size as dp.
     *
     * @param fontSize             The font size.
     * @param defaultSize          The default size.
     * @param disaply12dp          Specifies whether to display the text size as 12dp.
     * @param multiplyTextViewSize The multiply TextView size.
     * @return The converted text size.
     */
    public static float toDpFromSize(double fontSize, float defaultSize, boolean disaply12dp, double multiplyTextViewSize) {
        // Zero selects a fallback. The 12 branch is scaled by the multiplier, but defaultSize is
        // only divided by 1.25, so 15 becomes 12 whatever the multiplier.
        if (fontSize == 0) {
            if (disaply12dp) {
                return DisplayUtils.pxToSp((float) (12 * multiplyTextViewSize));
            } else {
                return DisplayUtils.pxToSp((float) (defaultSize / 1.25));
            }
        } else {
            return DisplayUtils.pxToSp((float) (fontSize * multiplyTextViewSize));
        }
    }

}
