package de.melrobex.signoapi.main.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *	Main layout container.
 */
public class STMainContainer extends RelativeLayout {
    private final static Logger LOGGER = Logger.getLogger("global");

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    /**
     *	Constructor.
     *
     * @param context	Android APIs context
     */
    public STMainContainer(Context context) {
        super(context);
    }

    /**
     * Constructor.
     *
     * @param context Android APIs context
     * @param attrs	Provide a set of attributes specified in the XML tag for the class.
     */
    public STMainContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     *	Constructor.
     *
     * @param context	Android APIs context
     * @param attrs	Provide a set of attributes specified in the XML tag for the class.
     * @param defStyle	Provides a default style for the attributes of the view.
     */
    public STMainContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Unbind listeners and clear views from container.
     */
    public void release() {
        LOGGER.log(Level.FINEST, "Called release.");
        if (getViewTreeObserver() != null) {
            // The stored listener is removed from the observer before it is dropped, so it stops
            // firing once the container is released.
            getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
        globalLayoutListener = null;

        // removeAllViews also requests a new layout and redraw after the children are gone.
        removeAllViewsInLayout();
        removeAllViews();
    }


    /**
     * This only stores the listener so that release() can remove it. Adding it to the view tree
     * observer is up to the caller.
     */
    public void setGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener) {
        this.globalLayoutListener = listener;
    }

    public ViewTreeObserver.OnGlobalLayoutListener getGlobalLayoutListener() {
        return globalLayoutListener;
    }
}
