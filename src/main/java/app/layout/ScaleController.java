package app.layout;

import android.content.res.Configuration;
import android.content.res.Resources;
import app.util.AtomicFloat;

/**
 * Helper class to handle zoom changes on screen.
 */
public abstract class ScaleController {

    private static float scale = 1f;
    private static int orientation; // 1 for portrait, 2 for landscape.
    private static int savedOrientation;
    public static AtomicFloat scaleStart = new AtomicFloat(0f), scaleEnd = new AtomicFloat(0f);
    private static boolean locked;

    /**
     * Applies the scale when the saved orientation is landscape: the scale is reset
     * while the current orientation is landscape and takes the given value in portrait.
     *
     * @param newScale The scale to use when the orientation differs
     */
    private static void applyLandscapeScale(float newScale) {
        // If the current orientation is neither value, the scale keeps its previous value.
        if (isLandscape(getOrientation())) {
            ScaleController.scale = 1f;
            return;
        }
        if (isPortrait(getOrientation())) {
            ScaleController.scale = newScale;
        }
    }

    public static float getScale() {
        return scale;
    }

    public static void reset() {
        // New objects replace the old ones, so code still holding the previous AtomicFloat keeps
        // its old value.
        scaleStart = new AtomicFloat(0f);
        scaleEnd = new AtomicFloat(0f);
        scale = 1f;
        locked = false;
        // Both fields get the same value, so updateScale keeps the scale at 1 until setOrientation
        // changes orientation. This reads the system configuration, not an activity's.
        orientation = savedOrientation = Resources.getSystem().getConfiguration().orientation;
    }

    public static boolean isLocked() {
        return locked;
    }

    private static boolean isLandscape(int orientation) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private static boolean isPortrait(int orientation) {
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Applies the scale when the saved orientation is portrait: the scale is reset
     * while the current orientation is portrait and takes the given value in landscape.
     *
     * @param newScale The scale to use when the orientation differs
     */
    private static void applyPortraitScale(float newScale) {
        if (isPortrait(getOrientation())) {
            ScaleController.scale = 1f;
            return;
        }
        if (isLandscape(getOrientation())) {
            ScaleController.scale = newScale;
        }
    }

    public static void setLocked(boolean newValue) {
        locked = newValue;
    }

    public static int getOrientation() {
        return orientation;
    }

    /**
     * Updates the scale depending on the orientation saved at the last reset.
     *
     * @param factor The scale to use when the current orientation differs from the saved one.
     */
    public static void updateScale(float factor) {
        // Compares the orientation saved at reset with the current one. Saved portrait, current
        // landscape and factor 1.5f gives scale 1.5f; back in portrait the scale returns to 1. If
        // savedOrientation is neither value, as before any reset, no branch runs and the scale is
        // unchanged.
        if (isPortrait(savedOrientation)) {
            applyPortraitScale(factor);
        }
        if (isLandscape(savedOrientation)) {
            applyLandscapeScale(factor);
        }
    }

    public static void setOrientation(int orientation) {
        ScaleController.orientation = orientation;
    }
}
