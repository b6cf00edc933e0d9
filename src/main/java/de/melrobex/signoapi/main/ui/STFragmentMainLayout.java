/*
 * Relative layout whose touch input can be switched off as a whole; while it is disabled, incoming
 * touch events are refused before they reach any child.
 */
package de.melrobex.signoapi.main.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class STFragmentMainLayout extends RelativeLayout {
    private boolean enableTouchEvents = true;

    public STFragmentMainLayout(Context context) {
        super(context);
    }

    public STFragmentMainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public STFragmentMainLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false without dispatching means no child sees the event, and the gesture is
        // reported as unhandled to the parent.
        if (enableTouchEvents) {
            return super.dispatchTouchEvent(event);
        }
        else {
            return false;
        }
    }

    public void setEnableTouchEvents(boolean enableTouchEvents) {
        this.enableTouchEvents = enableTouchEvents;
    }
}
