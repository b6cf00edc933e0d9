package de.melrobex.signoapi.main.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The area of a viewer rectangle: shows the optional background image inside the border that
 * RectViewOverlay sets as its background, and takes the touches on the rectangle.
 */
public class STRectView extends AppCompatImageView {

    public STRectView(Context context) {
        super(context);
    }

    public STRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public STRectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
