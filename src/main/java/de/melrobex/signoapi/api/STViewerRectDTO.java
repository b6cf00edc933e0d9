/*
 * Holds the settings of one viewer rectangle: its area in pixels, border and fill colours, an
 * optional background bitmap and an aspect-ratio flag. Every constructor and setter that takes a
 * Rect stores it in pixels, converting from dp unless the unit is PX. The getters return the
 * stored values unchanged. The no-argument constructor supplies a default area and
 * semi-transparent colours.
 */
package de.melrobex.signoapi.api;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import app.imageutil.DisplayUtils;

public class STViewerRectDTO {
    private boolean keepAspectRatio = false;
    private int borderColor;
    private int backgroundColor;
    /**
     * Always held in pixels; it is null when a constructor or setter received a null Rect, because
     * conversion passes null through.
     */
    private Rect rectangle;
    private Bitmap backgroundImage = null;


    public STViewerRectDTO() {
        // Black with its alpha scaled to 90 percent: 255 × 0.9 = 229.5, rounded to 230.
        borderColor = getColorWithAlpha(0xff000000, 0.9f);
        // Pure green with its alpha scaled to 40 percent: 255 × 0.4 = 102.
        backgroundColor = getColorWithAlpha(0xff00ff00, 0.4f);
        // The default area spans 10 to 200 dp horizontally and 10 to 100 dp vertically, converted
        // to pixels.
        rectangle = new Rect(
                DisplayUtils.dpToPxInt(10f), 
                DisplayUtils.dpToPxInt(10f),
                DisplayUtils.dpToPxInt(200f),
                DisplayUtils.dpToPxInt(100f)
        );
    }

    public STViewerRectDTO(Rect rectangle, STViewerRectUnit rectangleUnit, int borderColor, int backgroundColor, Bitmap backgroundImage) {
        this.borderColor = borderColor;
        this.backgroundColor = backgroundColor;
        this.backgroundImage = backgroundImage;

        // A null unit is treated like DP, so the rectangle is converted; only PX stores the given
        // Rect as is, by reference.
        if (rectangleUnit == null) {
            this.rectangle = convertRectToPixel(rectangle);
        }
        else if (rectangleUnit == STViewerRectUnit.DP) {
            this.rectangle = convertRectToPixel(rectangle);
        }
        else if (rectangleUnit == STViewerRectUnit.PX) {
            this.rectangle = rectangle;
        }
    }

    /**
     * Same as the five-argument constructor but also sets the aspect-ratio flag, which otherwise
     * stays false.
     */
    public STViewerRectDTO(Rect rectangle, STViewerRectUnit rectangleUnit, int borderColor, int backgroundColor, Bitmap backgroundImage, boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
        this.borderColor = borderColor;
        this.backgroundColor = backgroundColor;
        this.backgroundImage = backgroundImage;

        if (rectangleUnit == null) {
            this.rectangle = convertRectToPixel(rectangle);
        }
        else if (rectangleUnit == STViewerRectUnit.DP) {
            this.rectangle = convertRectToPixel(rectangle);
        }
        else if (rectangleUnit == STViewerRectUnit.PX) {
            this.rectangle = rectangle;
        }
    }

    /**
     * Converts each edge from dp to pixels on its own into a new Rect, so the caller's Rect is
     * left untouched; a null input yields null.
     */
    private static Rect convertRectToPixel(Rect rect) {
        if (rect == null) {
            return null;
        }

        Rect rectPixel = new Rect(
            DisplayUtils.dpToPxInt(rect.left),
            DisplayUtils.dpToPxInt(rect.top),
            DisplayUtils.dpToPxInt(rect.right),
            DisplayUtils.dpToPxInt(rect.bottom)
        );

        return rectPixel;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public Bitmap getBackgroundImage() {
        return backgroundImage;
    }

    public int getBorderColor() {
        return borderColor;
    }

    /**
     * Keeps red, green and blue and scales the colour's existing alpha by ratio, so a colour at
     * alpha 128 with ratio 0.5 ends at alpha 64.
     */
    private static int getColorWithAlpha(int color, float ratio) {
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(alpha, r, g, b);
    }

    public Rect getRectangle() {
        return rectangle;
    }

    public boolean isKeepAspectRatio() {
        return keepAspectRatio;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundImage(Bitmap backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    /**
     * Without a unit the Rect is taken as dp and is always converted.
     */
    public void setRectangle(Rect rectangle) {
        this.rectangle = convertRectToPixel(rectangle);
    }

    public void setRectangle(Rect rectangle, STViewerRectUnit rectangleUnit) {
        if (rectangleUnit == null) {
            this.rectangle = convertRectToPixel(rectangle);
        }
        else if (rectangleUnit == STViewerRectUnit.DP) {
            this.rectangle = convertRectToPixel(rectangle);
        }
        else if (rectangleUnit == STViewerRectUnit.PX) {
            this.rectangle = rectangle;
        }
    }

    public enum STViewerRectUnit {
        DP,
        PX
    }
}
