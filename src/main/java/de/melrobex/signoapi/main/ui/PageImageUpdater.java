package de.melrobex.signoapi.main.ui;

import android.graphics.Bitmap;

import java.util.logging.Level;
import java.util.logging.Logger;

class PageImageUpdater implements Runnable {
    /**
     * Applies a page bitmap to a PageView when run, and is then spent. Callers build it with the
     * two mode flags, hand it the bitmap and the target view through setBitmap and setPageView,
     * then run it. run makes at most two changePageImage calls and ends with release, which clears
     * both references, so a second run finds a null view if either flag is set. With
     * renderForZoomMode true and zoomed false, the image is set twice and the later call leaves
     * the page marked as not shown in zoom mode.
     */
    private static final Logger logger = Logger.getLogger("global");

    private final boolean renderForZoomMode;

    private final boolean changeToDefaultMode;

    private PageView pageView;

    private Bitmap pageBitmap;

    public PageImageUpdater(boolean renderForZoomMode, boolean zoomed) {
        this.renderForZoomMode = renderForZoomMode;
        // Stored inverted: a page that is not zoomed is switched back to the default-mode image.
        this.changeToDefaultMode = !zoomed;
    }

    private void updateImageOfVisiblePage() {
        logger.log(Level.FINEST, "Called updateImageOfVisiblePage.");

        if (renderForZoomMode) {
            logger.log(Level.FINEST, "shouldRenderForZoomMode true");
            // The second argument becomes the page's alreadyShownInZoomMode flag.
            pageView.changePageImage(pageBitmap, true);
        }

        if (changeToDefaultMode) {
            logger.log(Level.FINEST, "shouldChangeToDefaultMode true");
            pageView.changePageImage(pageBitmap, false);
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.pageBitmap = bitmap;
    }

    @Override
    public void run() {
        updateImageOfVisiblePage();

        release();
    }

    public void setPageView(PageView pageView) {
        this.pageView = pageView;
    }

    public void release() {
        logger.log(Level.FINEST, "Called release.");

        pageBitmap = null;

        pageView = null;
    }
}
