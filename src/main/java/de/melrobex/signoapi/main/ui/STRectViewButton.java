/*
 * Image button that draws a 20 dp arrow icon at an edge or corner chosen by its view id. hide
 * switches it off for good, and after that it neither draws the arrow nor accepts a new one.
 */
package de.melrobex.signoapi.main.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import app.imageutil.DisplayUtils;

import de.melrobex.signoapi.R;

public class STRectViewButton extends AppCompatImageButton {

    private VectorDrawable arrowDrawable;
    private boolean active = true;

    public STRectViewButton(Context context) {
        super(context);
    }

    public STRectViewButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public STRectViewButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void hide() {
        setVisibility(GONE);
        active = false;
    }

    public void clearListeners() {
        clearListenersRecursive(this);
    }

    /**
     * Walks the view and its descendants and removes click and focus listeners; the children of an
     * AdapterView are not visited, and any exception silently stops the work on that view.
     */
    public void clearListenersRecursive(View v) {
        if (v == null) {
            return;
        }

        try {
            if (v.hasOnClickListeners()) {
                v.setOnClickListener(null);
            }
            if (v.getOnFocusChangeListener() != null) {
                v.setOnFocusChangeListener(null);
            }
            if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
                ViewGroup g = (ViewGroup) v;
                int cnt = g.getChildCount();
                for (int i = 0; i < cnt; i++) {
                    clearListenersRecursive(g.getChildAt(i));
                }
            }
        } catch(Exception e) {}
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!active) {
            return;
        }

        if (arrowDrawable == null) {
            return;
        }

        int width = getWidth();
        int height = getHeight();

        int size = DisplayUtils.dpToPxInt(20);

        // For the width button with width 100 px, height 60 px and size 40 px, the bounds run from
        // 60,10 to 100,50, at the right edge and centred vertically; other ids keep the drawable's
        // previous bounds.
        if(getId() == R.id.changeWidthBtn) {
            int x = width - size;
            int y = (height - size) / 2;

            arrowDrawable.setBounds(x, y, x + size, y + size);
        }
        else if(getId() == R.id.changeHeightBtn) {
            int x = (width - size) / 2;
            int y = height - size;

            arrowDrawable.setBounds(x, y, x + size, y + size);
        }
        else if(getId() == R.id.changeBothBtn) {
            int x = width - size;
            int y = height - size;

            arrowDrawable.setBounds(x, y, x + size, y + size);
        }

        arrowDrawable.draw(canvas);
    }

    @Override
    public boolean performClick() {
        // Always reports the click as handled.
        super.performClick();
        return true;
    }

    public void setArrowDrawable(int drawableId) {
        if (!active) {
            return;
        }

        // The resource must load as a VectorDrawable, otherwise the cast throws.
        arrowDrawable = (VectorDrawable) ContextCompat.getDrawable(getContext(), drawableId);
    }
}
