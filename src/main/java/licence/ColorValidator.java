package licence;

import android.graphics.Color;

/**
 * Checks colours handed to the SDK: a colour that cannot be seen (alpha 0) is not valid.
 */
public final class ColorValidator {

    private ColorValidator() {
    }

    public static boolean isValid(int color) {
        return Color.alpha(color) != 0;
    }

    public static boolean isValidColor(int color) {
        return isValid(color);
    }
}
