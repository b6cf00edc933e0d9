/*
 * Opens a PDF from bytes with Pdfium, measures every page, lays pages out to fit the display
 * width, and renders pages into bitmaps. All sizing goes through computeFitSize, which scales each
 * page by the factor that makes the widest page fill the display width. Rendering takes two steps:
 * setZoom or setPageScaleLevel opens the page and stores a render width and height, then
 * renderPage or renderPageBitmap draws at that stored size. Pages are opened once each and tracked
 * in openedPages until the document is replaced.
 */
package pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SizeF;
import android.util.SparseBooleanArray;

import app.error.InternalSignException;
import app.imageutil.DisplayInfo;
import app.signing.PageInfo;

import com.glidebitmappool.GlideBitmapPool;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PageRenderer {

    private static final Logger logger = Logger.getLogger("global");

    /**
     * Open pages
     */
    private final SparseBooleanArray openedPages = new SparseBooleanArray();
    /**
     * Layout targets, one PageInfo per page; their count sets pageCount.
     */
    private List pageViews;
    /**
     * Scaled display size from DisplayInfo. Its width is the width every page is fitted to.
     */
    private SizeF pageSize;

    /**
     * Page width and height when rendering (not physical page dimensions)
     */
    private int renderWidth;
    private int renderHeight;
    private PdfiumCore core;
    private PdfDocument document;

    private Map pageSizes;
    /**
     * Width of the widest page as reported by Pdfium. It starts at Integer.MIN_VALUE so the first
     * measured page replaces it.
     */
    private int maxPageWidth;

    /**
     * Total pages to render
     */
    private int pageCount;

    public PageRenderer(Context context, byte[] bytes, float scale, DisplayInfo displayInfo, List pageInfo) throws InternalSignException {

        // A null context returns early and leaves core, document and page sizes unset.
        if (context == null) return;

        this.core = new PdfiumCore(context);
        try {
            // Opened with an empty password; an IOException is rethrown as InternalSignException.
            PdfDocument pdfDocument = new BytesDocumentLoader(bytes).openDocument(this.core, "");
            document = pdfDocument;
        } catch (IOException e) {
            throw new InternalSignException(e.getLocalizedMessage());
        }
        if (displayInfo != null) {
            pageSize = displayInfo.getScaledSize();
        }
        pageViews = pageInfo;
        if (pageInfo != null) {
            pageCount = pageViews.size();
        }
        this.pageSizes = new TreeMap();
        maxPageWidth = Integer.MIN_VALUE;
        // Measuring must come before layout, because layout reads pageSizes and maxPageWidth.
        measurePages();
        layoutPages(scale);
    }

    private void clearOpenedFlags() {
        // Marks pages 0 to pageCount - 1 as closed, so openPage opens them again in the new
        // document.
        for (int i =0;i<pageCount;i++) {
            if (openedPages != null) {
                openedPages.put(i, false);
            }
        }
    }

    private void openPage(int pageIndex) {

        logger.log(Level.FINEST,"Called openPage");
        boolean closed = isPageClosed(pageIndex);
        // Pdfium is asked to open each page only once, and negative indexes are ignored.
        if (closed && pageIndex >= 0) {
            core.openPage(document, pageIndex);
            logger.log(Level.FINEST,MessageFormat.format("OpenPage for page {0} ",pageIndex + 1));
            openedPages.put(pageIndex, true);
        }
    }

    private boolean isPageClosed(int pageIndex) {
        return !openedPages.get(pageIndex);
    }

    private void measurePages() {
        logger.log(Level.FINEST,"Called openPages");
        if (document != null && core != null) {
            // Each page is opened before its size is read, and sizes are stored by index in a
            // TreeMap.
            for (int pos = 0; pos < pageCount; pos++) {
                if (core != null && document != null && pageSizes != null) {
                    openPage(pos);
                    int width = core.getPageWidth(document, pos);
                    int height = core.getPageHeight(document, pos);
                    updateMaxPageWidth(width);
                    pageSizes.put(pos, new SizeF(width, height));
                }
            }
        }
    }

    public SizeF getPageSize(int pageIndex) {
        return pageSizes != null ? (SizeF) pageSizes.get(pageIndex) : null;
    }

    public void release() {
        logger.log(Level.FINEST,"Called release");
        closeDocument();
        core = null;
        document = null;
    }

    private void layoutPage(int i, float scale) {
        // adjust with aspect of screen
        if (pageViews != null && !pageViews.isEmpty()) {
            // initialHeight holds the page width and initialWidth the height, so computeFitSize
            // receives them in width, height order.
            float initialHeight = getPageSize(i).getWidth();
            float initialWidth = getPageSize(i).getHeight();
            // adjust to screen aspect ratio
            SizeF adjusted = computeFitSize(pageSize.getWidth(), initialHeight, initialWidth);
            // Half the width left over on each side. With a 1080-wide display and a page fitted to
            // 540, offset is 270; the widest page gives 0 and takes the else branch.
            float offset = (pageSize.getWidth() - adjusted.getWidth()) / 2f;
            if (offset > 0) {
                float newOffset = adjusted.getWidth();
                ((PageInfo) pageViews.get(i)).setOffsetX(newOffset);
                ((PageInfo) pageViews.get(i)).setScale(adjusted.getHeight());
            } else {
                // With no spare width, the stored values are reduced by twice scale: a width of
                // 1080 with scale 10 gives 1060.
                float newOffset =  (adjusted.getWidth() - 2 * scale);
                ((PageInfo) pageViews.get(i)).setOffsetX(newOffset);
                ((PageInfo) pageViews.get(i)).setScale(adjusted.getHeight() - 2 * scale);
            }
            ((PageInfo) pageViews.get(i)).setOffsetY(offset);

        }
    }

     public void closeDocument() {
         logger.log(Level.FINEST,"Called closeDocument");
        if (core != null && document != null) {
            // Only core is cleared here; document keeps its reference until release.
            core.closeDocument(document);
            core = null;
        }
    }

    private void layoutPages(float scale) {
        for (int i = 0; i < pageCount; i++) {
            layoutPage(i, scale);
        }
    }

    private void updateMaxPageWidth(int width) {
        if (width > maxPageWidth) maxPageWidth = width;
    }
    private void openAndMeasure(int zoomPage, float size) {
        openPage(zoomPage);
        updateRenderSize(zoomPage, size);
    }

    public PageRenderer setZoom(int zoomPage, float size) {

        openAndMeasure(zoomPage, size);
        return this;
    }

    private SizeF computeFitSize(final float width, float imageWidth, float imageHeight) {

        // widest page relative to the available width
        float widthRatio = maxPageWidth / width;

        // Worked example: display 1080, widest page 612, page 612x792. widthRatio is 0.567 and
        // scaledWidth is 1080, so the height is 1080*792/612 = 1397.6, floored to 1397.
        float scaledWidth = imageWidth / widthRatio;
        // Dividing scaledWidth by the aspect ratio gives the height scaled by the same factor as
        // the width.
        float ratio = scaledWidth / (imageWidth / imageHeight);

        SizeF adjusted = new SizeF(scaledWidth, (float) Math.floor(ratio));

        return adjusted;
    }

    public int getRenderHeight() {
        return renderHeight;
    }

    public int getRenderWidth() {
        return renderWidth;
    }

    public PageRenderer setPageScaleLevel(int zoomPage, boolean isLowResImage) {
        float renderToScreenScale = computeScale(isLowResImage);
        openAndMeasure(zoomPage, renderToScreenScale);
        return this;
    }

    public void updateRenderSize(int i, float scale) {
        // A page without a recorded size leaves the previous render size in place.
        if (getPageSize(i) != null) {
            float initialWidth = getPageSize(i).getWidth();
            float initialHeight = getPageSize(i).getHeight();
            SizeF adjusted = computeFitSize(pageSize.getWidth(), initialWidth, initialHeight);
            // scale divides the fit size: 1080x1397 at 1.6 gives 675x873 after truncation.
            this.renderWidth = (int) (adjusted.getWidth() / scale);
            this.renderHeight = (int) (adjusted.getHeight() / scale);
        }
    }

    private float computeScale(boolean isLowResImage) {

        float originalWidth = pageSize.getWidth();

        // Zoom change ratio
        float ratio;
        if (isLowResImage) {
            ratio = 4.0f;
        } else {
            ratio = 8.0f;
        }

        float newWidth = originalWidth / ratio;

        // This equals ratio whenever the display width is nonzero, so low-resolution renders use 4
        // and others use 8.
        return originalWidth / newWidth;
    }

    public Bitmap renderPage(int index, Bitmap.Config quality) {

        logger.log(Level.FINEST,"Called renderPage");

        // The bitmap comes from GlideBitmapPool at the render size set by the last setZoom or
        // setPageScaleLevel.
        Bitmap bmp = GlideBitmapPool.getBitmap(renderWidth, renderHeight, quality);

        if (index >= 0) {
            logger.log(Level.FINEST, String.format("Begin render page image %s isRecycled %b",index + 1, bmp.isRecycled()));
        }

        // A negative index skips drawing and returns the pooled bitmap as it is.
        renderPageBitmap(bmp, index);

        if (index >= 0) {
            logger.log(Level.FINEST, String.format("End render page image %s isRecycled %b",index + 1, bmp.isRecycled()));
        }

        return bmp;
    }

    public Bitmap renderPageBitmap(Bitmap bmp, int index) {
        logger.log(Level.FINEST,"Called renderPageBitmap");

        if (index >= 0) {
            logger.log(Level.FINEST, String.format("Begin render page image %s isRecycled %b",index + 1, bmp.isRecycled()));
        }

        if (core != null && index >= 0) {
            // Draws into the supplied bitmap from its top-left corner at the stored render size.
            // Nothing is drawn once core is null after closeDocument or release.
            core.renderPageBitmap(document, bmp, index, 0, 0, renderWidth, renderHeight, true);
        }

        if (index >= 0) {
            logger.log(Level.FINEST, String.format("End render page image %s isRecycled %b",index + 1, bmp.isRecycled()));
        }

        return bmp;
    }

    public void updateDocument(byte[] bytes) {
        logger.log(Level.FINEST,"Called updatePdfDocument");
        DocumentLoader loader = new BytesDocumentLoader(bytes);
        try {
            // The new document is opened with the existing core before the old one is closed, so
            // an IOException leaves the old document in use.
            PdfDocument pdfDocument = loader.openDocument(this.core, "");
            core.closeDocument(document);
            document = pdfDocument;
            clearOpenedFlags();
            maxPageWidth = Integer.MIN_VALUE;
            // pageCount and the layout are not recomputed, so the new document is measured over
            // the old page count.
            measurePages();
        } catch (IOException e) {
            logger.log(Level.SEVERE,e.getMessage(),e);
        }
    }
}
