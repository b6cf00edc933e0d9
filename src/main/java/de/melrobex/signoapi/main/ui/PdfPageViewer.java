/*
 * Drives a scrolling PDF page viewer: it builds one PageView per page, renders page bitmaps
 * through a PageCacheManager on a single-thread OrderingExecutor, and posts finished bitmaps back
 * to the main looper. initialize must run before loadPageBitmaps and the other page methods,
 * because it creates the cache and the page view list they read. Layout stacks the pages by
 * carrying a running end height in the static ScaleController values, scaleStart in portrait and
 * scaleEnd in landscape, and a rotation rescales the scroll position by the ratio of the two. Undo
 * and redo stacks of stroke paths are shared with the visible page views, a shared cancellation
 * flag is checked before each loading step, and release tears everything down.
 */
package de.melrobex.signoapi.main.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.annotation.Annotation;
import app.error.ValidationException;
import app.layout.ScaleController;
import app.signing.FormFieldListener;
import app.signing.OrderingExecutor;
import app.signing.PageInfo;
import app.signing.PageList;
import app.signing.PdfDocument2;
import app.util.DeviceUtils;
import annotation.PageAnnotations;
import annotation.StrokePath;
import form.FormField;
import form.FormWidgetManager;
import pdfview.PageCacheManager;
import pdfview.PageRenderer;

import de.melrobex.signoapi.R;
import de.melrobex.signoapi.api.STNotesConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PdfPageViewer {
    private static final Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

    /**
     * Supplies PageInfo by 0-based index and receives the orientation in resizeLayout.
     */
    private final PageList pageInfoProvider;
    private final FormWidgetManager pageLoader;
    /**
     * Shared with the caller and passed on to the cache, widget loading and image loading; the
     * methods here return early at their next check once it is set.
     */
    private final AtomicBoolean loadCancelled;
    private final boolean twoPage;
    /**
     * Passed to each PageView and subtracted from the edges in toPdfRect.
     */
    private final float pageSpacing;
    private Context context;
    /**
     * Page views in ascending page order, indexed from 0, so index i holds page i + 1; stays null
     * until createPageViews completes and is nulled again by release.
     */
    private List pageViews;
    /**
     * Page views keyed by 1-based page number; a TreeMap, so its values come out sorted when
     * pageViews is built from them.
     */
    private Map pageViewsByNumber;
    /**
     * Stroke-path lists for redo; each list's page is read from its first StrokePath. Created
     * lazily in setNotesConfig.
     */
    private Stack redoStack;
    /**
     * Stroke-path lists for undo, drained by undo and groupStatesByPage and cleared by
     * clearStates.
     */
    private Stack stateStack;
    private Handler scrollHandler;
    private STSignoScrollView scrollView;
    private RelativeLayout rootLayout;
    private LinearLayout pageViewsContainer;
    private final int pageCount;
    /**
     * Main-looper handler of the latest setDocument or renderForScale call, kept so
     * releaseHandlers can drop its pending posts.
     */
    private Handler uiHandler;
    private PageRenderer pageRenderer;
    private OrderingExecutor backgroundQueue; //for renderandcaching pages
    private PageCacheManager pageCache;
    private ExecutorService renderExecutor;
    private ExecutorService loadExecutor;
    private FormFieldListener renderConfig;
    private PdfDocument2 layoutHelper;
    /**
     * Runs the layout-after-rotation runnables; releasePageViews removes each view's layout
     * runnable from it before destroying the view.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stores the collaborators and creates three single-thread executors; no work starts until
     * initialize and loadPageBitmaps are called. The container is looked up inside the given root
     * layout, so that layout must hold the pageViewsContainer id.
     */
    public PdfPageViewer(Context c, PageList pageInfoProvider, FormWidgetManager loader, PageRenderer renderer, RelativeLayout pdfPageViewer, STSignoScrollView scrollView, PdfDocument2 helper, float pageSpacing, int pageCount, boolean twoPage, AtomicBoolean loadCancel, FormFieldListener renderConfig) {
        this.loadCancelled = loadCancel;
        this.context = c;
        this.twoPage = twoPage;
        this.renderConfig = renderConfig;
        this.pageInfoProvider = pageInfoProvider;
        this.renderExecutor = Executors.newSingleThreadExecutor();
        // Page loading, scrolling and zoom rendering are queued on this one thread; the
        // executeSerially calls here pass an extra ordering value, 2 for initial loading and 1 for
        // scrolling.
        this.backgroundQueue = new OrderingExecutor(Executors.newSingleThreadExecutor());
        this.loadExecutor = Executors.newSingleThreadExecutor();
        this.pageCount = pageCount;
        this.pageLoader = loader;
        this.pageSpacing = pageSpacing;
        this.scrollView = scrollView;
        this.pageRenderer = renderer;
        this.rootLayout = pdfPageViewer;
        this.pageViewsContainer = rootLayout.findViewById(R.id.pageViewsContainer);
        this.pageViewsByNumber = new TreeMap<>();
        this.layoutHelper = helper;
    }

    /**
     * sets the cached bitmap of the current page on its page view
     */
    private void updateCurrentPage() {
        ((PageView) pageViews.get(pageCache.getCurrentPage())).setPageBitmap(pageCache.getCurrentBitmap());
    }

    /**
     * @param userGesture -10000 for the visible pages, else a scroll position
     * @return the indices of the visible pages or of the pages near the given position
     */
    private Set getPagesForPosition(int userGesture) {
        // Any value other than the -10000 sentinel, negatives included, is treated as a scroll
        // position.
        return userGesture == -10000 ? getVisiblePageNumbers() : getPagesNear(userGesture);
    }

    /**
     * Creates a PageView for pages 1 to pageCount, each with the PageInfo at index pageNumber - 1.
     * If the flag is set partway, it returns before pageViews is assigned, so pageViews stays
     * null; with a null pageInfoProvider no views are made and pageViews becomes an empty list.
     */
    private void createPageViews() throws ValidationException {
        for (int pageNumber = 1; pageNumber <= pageCount; pageNumber++) {
            if (loadCancelled.get()) {
                LOGGER.log(Level.FINE, "Viewer loading stopped before creating views for pages.");
                return;
            }
            if (pageInfoProvider != null) {
                PageInfo pageInfo = pageInfoProvider.getPageInfo(pageNumber - 1);
                PageView pageView = new PageView(context, renderConfig, pageInfoProvider, twoPage, pageSpacing, pageInfo, pageCount);
                pageViewsByNumber.put(pageNumber, pageView);
            }
        }
        // Copying the TreeMap values keeps page order, which lets pageViews.get(pageNr - 1) find a
        // page.
        pageViews = new ArrayList<>(pageViewsByNumber.values());
    }

    /**
     * @return all with the screen visible pageViews
     */
    private Set getVisiblePageViews() {
        // Uses isImageViewVisible, while getVisiblePageNumbers uses isPageVisible, so the two sets
        // can differ; returns an empty set before initialization.
        Set pageViewSet = new HashSet();
        if (pageViews != null) {
            for (PageView pageView : (List<PageView>) pageViews) {
                if (pageView.isImageViewVisible()) {
                    pageViewSet.add(pageView);
                }
            }
        }
        return pageViewSet;
    }

    /**
     * @return all with the screen visible pageNumbers
     */
    private Set getVisiblePageNumbers() {
        Set pageNrSet = new HashSet();
        if (pageViews != null) {
            for (PageView pageView : (List<PageView>) pageViews) {
                if (pageView.isPageVisible()) {
                    // Stored as a 0-based index so it can index pageViews and the cache directly;
                    // page 3 becomes 2.
                    pageNrSet.add(pageView.getPageNr() - 1);
                }
            }
        }
        return pageNrSet;
    }

    /**
     * @return screen visible pagenumbers
     */
    private Set getCurrentPageNumbers() {
        return getVisiblePageNumbers();
    }

    private void releaseLayoutHelper() {
        layoutHelper = null;
    }

    private void shutdownLoadExecutor() {
        if (loadExecutor != null) {
            loadExecutor.shutdown();
            loadExecutor = null;
        }
    }

    private void shutdownRenderExecutor() {
        if (renderExecutor != null) {
            renderExecutor.shutdown();
        }
        renderExecutor = null;
    }

    private void removePageViews() {
        if (pageViewsContainer != null) {
            // removeAllViews also requests a new layout, which removeAllViewsInLayout does not.
            pageViewsContainer.removeAllViewsInLayout();
            pageViewsContainer.removeAllViews();
            pageViewsContainer = null;
        }
    }

    private void releaseTaskQueue() {
        backgroundQueue.shutdown();
        backgroundQueue = null;
    }

    private void releaseCache() {
        if (pageCache != null) {
            pageCache.release();
        }
        pageCache = null;
    }

    private void releasePageViews() {

        if (pageViewsByNumber != null) {
            for (Map.Entry entry : (Set<Map.Entry>) pageViewsByNumber.entrySet()) {
                PageView view = (PageView) entry.getValue();
                if (view != null) {
                    // Each view's pending layout runnable is removed from the main handler first
                    // so it does not run after destroy.
                    if (mainHandler != null) {
                        mainHandler.removeCallbacks(view.getLayoutRunnable());
                    }
                    view.destroy();
                }
            }
            pageViewsByNumber.clear();
        }
        pageViewsByNumber = null;

        // The list is walked as well, then cleared and dropped, so later null checks on pageViews
        // see the viewer as released.
        if (pageViews != null) {
            for (PageView view : (List<PageView>) pageViews) {
                if (mainHandler != null) {
                    mainHandler.removeCallbacks(view.getLayoutRunnable());
                }
                view.destroy();
            }
            pageViews.clear();
        }
        pageViews = null;
    }

    private void releaseRenderer() {
        if (pageRenderer != null) {
            pageRenderer.release();
        }
        pageRenderer = null;
    }

    private void releaseScrollView() {
        if (scrollView != null) {
            scrollView.release();
        }
        scrollView = null;
    }

    private void releaseHandlers() {
        // removeCallbacksAndMessages(null) drops every pending post made through that Handler
        // object only, not posts from other handlers on the same main looper.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        uiHandler = null;

        if (scrollHandler != null) {
            scrollHandler.removeCallbacksAndMessages(null);
        }
        scrollHandler = null;

        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        mainHandler = null;
    }

    /**
     * passes the current document data to the page cache
     */
    public void scrollToCurrentPage() {
        pageCache.updateDocument(layoutHelper.getBytes());
    }

    /**
     * Pops the newest saved stroke list and gives it to setPageNotes of the page named by its
     * first StrokePath, used as a 1-based pageViewsByNumber key. A null or empty stack makes this
     * a no-op; each pushed list must hold at least one StrokePath.
     */
    public void redo() {
        if (redoStack != null) {
            if (!redoStack.isEmpty()) {
                List redoItem = (List) redoStack.pop();
                getPageView(((StrokePath) redoItem.get(0)).getPage()).setPageNotes(redoItem);
            }
        }
    }

    public int getOrientation() {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.orientation;
    }

    /**
     * Drains stateStack completely, so a later undo finds nothing, and merges each page's stroke
     * lists into one PageAnnotations per page number, newest list first since they are popped.
     * Each page's annotations are rendered on its view before the list is returned; the list
     * follows HashMap order, not page order. A null or empty stack returns an empty list and
     * renders nothing.
     */
    public List groupStatesByPage() {
        Map pagesStateMap = new HashMap();
        if (stateStack == null || stateStack.isEmpty()) {
            return new ArrayList(1);
        }
        while (!stateStack.isEmpty()) {
            List state = (List) stateStack.pop();
            int pageNr = ((StrokePath) state.get(0)).getPage();
            if (!pagesStateMap.containsKey(pageNr)) {
                pagesStateMap.put(pageNr, new PageAnnotations(pageNr));
            }

            PageAnnotations pageAnnotations = (PageAnnotations) pagesStateMap.get(pageNr);
            if (pageAnnotations != null) {
                pageAnnotations.addPaths(state);
            }
        }

        for (PageAnnotations values : (Collection<PageAnnotations>) pagesStateMap.values()) {
            PageView pageView = getPageView(values.getPage());
            pageView.renderAnnotations(values);
        }
        return new ArrayList(pagesStateMap.values());
    }

    /**
     * Walks the page views in order on the calling thread; for each it updates the running layout
     * height, queues a render task with ordering value 2 and creates the page's form widgets.
     * pageViews is iterated without a null check, so initialize must have completed first.
     */
    public void loadPageBitmaps() {
        // Captured by every queued task; the first task to reach the cache initializes it for
        // pageCount pages and sets this to false, so later tasks skip the setup.
        AtomicBoolean pageCacheNotInitalized = new AtomicBoolean(true);

        for (PageView eachPageView : (List<PageView>) pageViews) {
            if (loadCancelled.get()) {
                if (eachPageView != null) {
                    LOGGER.log(Level.FINE, String.format("Viewer loading stopped before loading of page %s.", eachPageView.getPageNr()));
                }
                return;
            }
            // Runs before queuing so ScaleController carries the running height from one page to
            // the next.
            updateScrollForPage(eachPageView);
            if (backgroundQueue != null) {
                backgroundQueue.executeSerially(() -> {
                    if (loadCancelled.get()) {
                        if (eachPageView != null) {
                            LOGGER.log(Level.FINE, String.format("Viewer loading stopped before starting of background task for loading on page %s.", eachPageView.getPageNr()));
                        }
                        return;
                    }
                    if (pageCache != null) {
                        if (pageCacheNotInitalized.get()) {
                            if (loadCancelled.get()) {
                                if (eachPageView != null) {
                                    LOGGER.log(Level.FINE, String.format("Viewer loading stopped before setup of page caches on page %s.", eachPageView.getPageNr()));
                                }
                                return;
                            }
                            pageCache.initialize(pageCount);
                            pageCacheNotInitalized.set(false);
                        }
                        // render highres bitmap
                        if (eachPageView != null) {
                            if (loadCancelled.get()) {
                                LOGGER.log(Level.FINE, String.format("Viewer loading stopped before rendering of page %s.", eachPageView.getPageNr()));
                                return;
                            }

                            // The visibility flag and the 0-based index pageNr - 1 are passed to
                            // both renderAndCache and preloadPages.
                            boolean visible = eachPageView.isInVisibleRange();
                            if (pageCache != null) {
                                Bitmap bitmap = pageCache.renderAndCache(visible, eachPageView.getPageNr() - 1);
                                eachPageView.loadImageAsync(bitmap, pageCache.preloadPages(visible, eachPageView.getPageNr() - 1), pageViewsContainer, loadCancelled);
                            }
                        }
                    }
                }, 2);

                // Widget creation is only reached while the task queue exists, so after release no
                // widgets are created.
                if (pageLoader != null) {
                    pageLoader.createPageWidgets(context, eachPageView.getPageNr(), pageViewsByNumber, pageInfoProvider, renderConfig, loadCancelled);
                }
            }
        }

        // Both running heights are reset to 0 once every page has been placed, before each view
        // schedules its pre-draw step.
        ScaleController.scaleStart.setValue(0);
        ScaleController.scaleEnd.setValue(0);

        if (pageViews != null) {
            for (PageView eachPageView : (List<PageView>) pageViews) {
                if (loadCancelled.get()) {
                    if (eachPageView != null) {
                        LOGGER.log(Level.FINE, String.format("Update of positions of pageView %s stopped.", eachPageView.getPageNr()));
                    }
                    return;
                }

                eachPageView.scheduleOnPreDraw();
            }
        }
    }

    /**
     * Mirror of redo on stateStack: pops the newest entry and passes it to addNotes of the page
     * named by its first StrokePath.
     */
    public void undo() {
        if (stateStack != null) {
            if (!stateStack.isEmpty()) {
                List undoItem = (List) stateStack.pop();
                getPageView(((StrokePath) undoItem.get(0)).getPage()).addNotes(undoItem);
            }
        }
    }

    /**
     * recycle and invalidate every pageView in pageViews
     */
    public void invalidateAllPages() {
        if (pageViews != null) {
            for (int i = 0; i < pageViews.size(); i++) {
                ((PageView) pageViews.get(i)).recycle();
                ((PageView) pageViews.get(i)).invalidate();
            }
        }
    }

    /**
     * releases all resources when the reader is unloaded
     */
    public void release() {
        // Page views are destroyed and their layout callbacks removed before the handlers are
        // cleared; the renderer and cache are released before the executors and the task queue are
        // shut down.
        LOGGER.log(Level.FINEST, "Called releaseByUnload");
        // ScaleController values are static, so resetting them lets a new viewer start its layout
        // from 0.
        ScaleController.scaleStart.setValue(0);
        ScaleController.scaleEnd.setValue(0);
        this.releasePageViews();
        this.releaseHandlers();
        this.removePageViews();
        this.releaseScrollView();
        this.context = null;
        this.renderConfig = null;
        this.rootLayout = null;
        this.invalidateAllPages();
        this.releaseRenderer();
        this.releaseCache();
        this.releaseLayoutHelper();
        this.shutdownRenderExecutor();
        this.shutdownLoadExecutor();
        this.releaseTaskQueue();
    }

    /**
     * remove all placeholderviews from pageviews
     */
    public void stopPageViews() {
        // Iterates pageViews without a null check, so it must follow initialize and precede
        // release.
        for (PageView eachPageView : (List<PageView>) pageViews) {
            eachPageView.removePlaceholderViews();
        }
    }

    /**
     * creates and sets all needed fields
     */
    public void initialize() throws ValidationException {
        // Checked before creating the cache, so a cancelled load allocates neither the cache nor
        // the views.
        if (loadCancelled.get()) {
            LOGGER.log(Level.FINE, "Viewer loading stopped before rendering and before loading page images.");
            return;
        }

        // Cache sizing takes the device memory class and the orientation at creation time.
        pageCache = new PageCacheManager(pageRenderer, DeviceUtils.getMemoryClass(context), getOrientation(), loadCancelled);

        createPageViews();
    }

    /**
     * Changed pages arrive as 1-based numbers; each nonzero number becomes a cache index, so page
     * 3 calls ensurePageLoaded(2), and 0 is skipped.
     */
    private void releaseBitmaps(Set changedPages) {
        for (Object page : changedPages) {
            int pageNr = (int) page;
            if (pageNr != 0) {
                pageCache.ensurePageLoaded(pageNr - 1);
            }
        }
    }

    /**
     * if device is zoomed, render every current page to the layout resolution
     * otherwise render every page to fit
     *
     * @param scale user scale
     */
    public void renderForScale(float scale) {
        // Stored as uiHandler so release can drop bitmaps still waiting to be posted.
        Handler resultHandler = new Handler(Looper.getMainLooper());
        uiHandler = resultHandler;
        // These are 0-based indices, used directly with pageViews.get and the cache.
        Set pages = getCurrentPageNumbers();
        pageCache.releaseZoomPages(pages);
        for (Object pos : pages) {
            int pageNr = (int) pos;
            PageView pageView = (PageView) pageViews.get(pageNr);
            // For scale 1.5 on a page not yet shown zoomed, a zoom bitmap is fetched; if the page
            // is already shown zoomed, getBitmapForPage returns null and nothing is posted; at
            // scale 1.0 the high-resolution bitmap is used.
            boolean zoomed = scale > 1.0f;
            boolean renderToZoomRes = zoomed && !pageView.isAlreadyShownInZoomMode();
            PageImageUpdater updater = new PageImageUpdater(renderToZoomRes, zoomed);
            // Uses execute rather than executeSerially, so no ordering value is attached; the
            // updater is filled on the queue thread and run on the main thread.
            backgroundQueue.execute(() -> {
                Bitmap newBitmap = getBitmapForPage(pageNr, zoomed, renderToZoomRes);
                if (newBitmap != null) {
                    updater.setBitmap(newBitmap);
                    updater.setPageView(pageView);
                    resultHandler.post(updater);
                }
            });
        }
    }

    /**
     * loads the bitmaps of the pages near the given position
     *
     * @param userGesture -10000 for the visible pages, else a scroll position
     * @param callback    run after execution
     */
    public void scrollToPage(int userGesture, PdfPageViewer.Callback2 callback) {
        Handler resultHandler = new Handler(Looper.getMainLooper());
        backgroundQueue.executeSerially(new Runnable() {
            @Override
            public void run() {
                SparseArray existingPages = new SparseArray();
                SparseArray newPages = new SparseArray();

                // Rendering runs before collecting. existingPageCount receives the rendered count
                // and newPageCount the collected count, and each gates the array it was computed
                // with. Example: near pages {2,3,4} with cache keys {1,2} render {3,4} into
                // newPages and collect {1} into existingPages.
                Integer existingPageCount = renderNewPages(newPages, userGesture);
                Integer newPageCount = collectNewPages(existingPages, userGesture);

                // Bitmaps are set on the main thread. The pageViews check covers a release that
                // ran while the background task was working; the callback's views are gone then too.
                resultHandler.post(() -> {
                    if (pageViews != null) {
                        applyBitmapsIfNeeded(newPages, existingPageCount);
                        applyBitmapsIfNeeded(existingPages, newPageCount);
                        if (callback != null) {
                            callback.onFinished();
                        }
                    }
                    resultHandler.removeCallbacksAndMessages(null);
                });
            }

            /**
             * @param existingBitmaps cached bitmaps get out of cache where still inside
             * @return the number of cached pages that are not near the position
             */
            private Integer collectNewPages(SparseArray existingBitmaps, int userGesture) {
                Set newPages = newPagesIn(getPagesForPosition(userGesture), pageCache.getCachedPageKeys());
                int existingCount = newPages.size();
                boolean collected = pageCache.collectCachedBitmaps(existingBitmaps, newPages);
                // A failed collection is only logged; the count is still returned, so whatever the
                // array holds may still be applied.
                if (!collected) {
                    LOGGER.log(Level.SEVERE, "An error has occurred while scrolling.");
                }
                return existingCount;
            }

            /**
             * @param newBitmaps will be rendered once
             * @return the number of rendered pages
             */
            private Integer renderNewPages(SparseArray newBitmaps, int userGesture) {
                Set newPages = pagesOnlyIn(getPagesForPosition(userGesture), pageCache.getCachedPageKeys());
                int newCount = newPages.size();
                boolean rendered = pageCache.renderPages(newBitmaps, newPages);
                if (!rendered) {
                    LOGGER.log(Level.SEVERE, "An error has occurred while scrolling.");
                }
                return newCount;
            }

            /**
             * collect values of alreadySet that are not in pages
             */
            private Set newPagesIn(Set pages, Set alreadySet) {
                HashSet newPages = new HashSet(pages);
                Set doCacheCopy = new HashSet(alreadySet);
                doCacheCopy.removeAll(newPages);
                return doCacheCopy;
            }

            /**
             * collect new values that are not in already set
             */
            private Set pagesOnlyIn(Set pages, Set alreadySet) {
                Set newPages = new HashSet(pages);
                Set doCache = new HashSet(alreadySet);
                newPages.removeAll(doCache);
                return newPages;
            }
        }, 1);
    }

    /**
     * set settings, undo/redoStack for view and pageViews
     */
    public void setNotesConfig(STNotesConfig settings) {
        // Both stacks are created once and reused, so every visible page view gets the same pair
        // and undo and redo work across pages. Only views visible at call time receive the
        // settings and stacks.
        if (redoStack == null) {
            redoStack = new Stack();
        }
        if (stateStack == null) {
            stateStack = new Stack();
        }

        Set visiblePageViews = getVisiblePageViews();
        for (Object o : visiblePageViews) {
            PageView pageView = (PageView) o;
            pageView.renderNotes(settings, redoStack, stateStack);
        }
    }

    public int getPageStartHeight(int page) {
        return (int) getPageView(page).getPageViewStartHeight();
    }

    public void clearStates() {
        // Empties both histories and wipes the note canvas of visible views only; views not
        // visible are not cleared here.
        if (stateStack != null) {
            stateStack.clear();
        }
        if (redoStack != null) {
            redoStack.clear();
        }

        Set visiblePageViews = getVisiblePageViews();
        for (Object visiblePageView : visiblePageViews) {
            PageView pageView = (PageView) visiblePageView;
            pageView.clearNoteCanvas();
        }
    }

    /**
     * new layout after rotating the device
     */
    public void resizeLayout(int xPos, int yPos) {
        LOGGER.log(Level.FINEST, "Called resizePdfViewLayout");
        // The background is switched back to the main background only in the callback of
        // scrollToPosition, after the last page is laid out and scrolled.
        rootLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.signoapi_white));

        int viewportOrientation = getOrientation();
        // Only the running height of the new orientation is reset; the other keeps its total from
        // the previous orientation, which getScaleFactor compares against.
        if (viewportOrientation == Configuration.ORIENTATION_PORTRAIT) {
            pageInfoProvider.setRotationChanged(Configuration.ORIENTATION_PORTRAIT);
            ScaleController.scaleStart.setValue(0);
        } else if (viewportOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            pageInfoProvider.setRotationChanged(Configuration.ORIENTATION_LANDSCAPE);
            ScaleController.scaleEnd.setValue(0);
        }

        // Runnables are posted in page order to the main looper, so each page's layout reads the
        // end height left by the one before it; only the last page, which runs after all others,
        // triggers the scroll. pageViews must not be null here.
        for (int pageNr = 0; pageNr < pageViews.size(); pageNr++) {
            boolean scroll = (pageNr == pageViews.size() - 1);
            layoutPageAfterRotation(scroll, (PageView) pageViews.get(pageNr), xPos, yPos);
        }
    }

    /**
     * Ratio of the page's offset X to its width from the PageInfo at the given index; toPageRect
     * and toPdfRect divide by it.
     */
    private double getPageScale(int pageNr) {
        PageInfo pageInfo = pageInfoProvider.getPageInfoAt(pageNr);
        return pageInfo.getOffsetX() / pageInfo.getWidth();
    }

    /**
     * removes the overlays of the given pages and updates the current page
     */
    public void refreshPages(Set changedPages) {
        recyclePageViews(changedPages);
        updateCurrentPage();
    }

    /**
     * @param xPos x value to scroll
     * @param yPos y value to scroll
     */
    private void scrollToPosition(int xPos, int yPos) {
        // Example: a landscape total height of 4000 and a new portrait total of 6000 give a factor
        // of 1.5, so yPos 800 becomes 1200.
        float scaleFactor = getScaleFactor();

        //apply scale difference to getOrientation value
        int yPosAfterOrientation = (int) (yPos * scaleFactor);
        int xPosAfterOrientation = (int) (xPos * scaleFactor);

        // The scaled y is passed as a scroll position, not the -10000 sentinel, so pages near it
        // are loaded before restoreAfterRotation runs.
        scrollToPage(yPosAfterOrientation,
                () -> scrollView.restoreAfterRotation(yPosAfterOrientation, xPosAfterOrientation,
                        () -> rootLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.signoapi_main_background))));
    }

    /**
     * @return float scale factor when rotating open docs
     */
    private float getScaleFactor() {
        // Stays 0 when the orientation is neither portrait nor landscape, which sends the scroll
        // to position 0.
        float scaleFactor = 0;

        int viewportOrientation = getOrientation();
        if (viewportOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait divides the newly summed portrait height by the last landscape total;
            // landscape does the inverse.
            scaleFactor = ScaleController.scaleStart.getValue() / (float) ScaleController.scaleEnd.getValue();
        } else if (viewportOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            scaleFactor = ScaleController.scaleEnd.getValue() / (float) ScaleController.scaleStart.getValue();
        }
        LOGGER.log(Level.FINEST, String.format("scaleFactor %s", scaleFactor));

        return scaleFactor;
    }

    public PageView getPageView(int pageNumber) {
        // Takes a 1-based page number and returns null for numbers with no view.
        return (PageView) pageViewsByNumber.get(pageNumber);
    }

    public PageView getPageViewAt(float pdfPosition) {
        // Returns the first view whose offset range contains the position, or null when none does.
        PageView thePageView = null;

        List<PageView> currentPageViews = this.pageViews;
        for (PageView eachPageView : currentPageViews) {
            if (eachPageView.isOffsetInRange(pdfPosition)) {
                thePageView = eachPageView;
                break;
            }
        }

        return thePageView;
    }

    /**
     * sets the given bitmaps on the page views at their keys
     */
    private void applyBitmaps(SparseArray pagesToLoad) {
        for (int shownPosition = 0; shownPosition < pagesToLoad.size(); shownPosition++) {
            // Keys are 0-based indices into pageViews, as produced by getPagesForPosition.
            int pageNumber = pagesToLoad.keyAt(shownPosition);
            PageView eachPageView = (PageView) pageViews.get(pageNumber);
            eachPageView.setPageBitmap((Bitmap) pagesToLoad.get(pageNumber));
        }
    }

    /**
     * @return bitmap rendered for zoom or fit from userGesture
     */
    private Bitmap getBitmapForPage(int userGesture, boolean zoomed, boolean renderToZoomRes) {
        // The first argument receives a 0-based page index from renderForScale. Not zoomed returns
        // the high-resolution bitmap; zoomed returns the zoom page only when renderToZoomRes is
        // set, otherwise null.
        Bitmap pageZoom = null;
        if (renderToZoomRes) {
            pageZoom = pageCache.getZoomPage(userGesture);
        }
        return !zoomed ? pageCache.getHighResBitmap(userGesture) : pageZoom;
    }

    private void applyBitmapsIfNeeded(SparseArray bitmaps, int pageCount) {
        // Counts of 0 or below skip the apply, leaving the page views unchanged.
        if (pageCount > 0) {
            applyBitmaps(bitmaps);
        }
    }

    /**
     * collects the indices of the pages at the given position and of their neighbours
     */
    private Set getPagesNear(int position) {
        // Indices are 0-based while pageNr is 1-based, so pageNr - 1 is the page itself. With
        // pageCount 10, a hit on page 5 adds {4, 5, 3}, on page 1 {0, 1, 2}, on page 10 {9, 8, 7}.
        Set near = new HashSet();
        if (pageViews != null) {
            for (PageView pageView : (List<PageView>) pageViews) {
                if (pageView.isPositionInRange(position)) {
                    near.add(pageView.getPageNr() - 1);
                    if (pageView.getPageNr() == 1) {
                        //don't prefetch before page 1
                        near.add(pageView.getPageNr());
                        //fetch one more after
                        near.add(pageView.getPageNr() + 1);
                    } else if (pageView.getPageNr() == pageCount) {
                        //don't prefetch after last page
                        near.add(pageView.getPageNr() - 2);
                        //fetch one more before
                        near.add(pageView.getPageNr() - 3);
                    } else {
                        //fetch one more before and after
                        near.add(pageView.getPageNr());
                        near.add(pageView.getPageNr() - 2);
                    }
                }
            }
        }
        // Drops indices outside 0 to pageCount - 1, such as 2 when page 1 of a 2-page document is
        // hit; neighbours of several views in range are merged into one set.
        near.removeIf(pageNo -> (Integer) pageNo >= pageCount || (Integer) pageNo < 0);
        return near;
    }

    /**
     * update notes config for all visible pageviews
     */
    public void applyNotes(STNotesConfig settings) {
        // Uses image-view visibility, the same set that setNotesConfig and clearStates use.
        Set visiblePageViews = getVisiblePageViews();
        for (Object visiblePageView : visiblePageViews) {
            PageView usedPageView = (PageView) visiblePageView;
            usedPageView.setNotesConfig(settings);
        }
    }

    /**
     * removes the image overlay views for every given pagenr except 0
     */
    private void recyclePageViews(Set changedPages) {
        for (Object each : changedPages) {
            int eachPageNumber = (int) each;
            // Numbers are 1-based keys; 0 is skipped, and every other number must have a page view
            // or getPageView returns null.
            if (eachPageNumber != 0) {
                PageView pageView = getPageView(eachPageNumber);
                pageView.removeImageOverlayViews();
            }
        }
    }

    /**
     * updates the document, refreshes its changed pages and then calls the callback
     */
    public void setDocument(FormWidgetManager data, boolean scrollToCurrentPage, Callback2 callback) {
        Handler resultHandler = new Handler(Looper.getMainLooper());
        uiHandler = resultHandler;
        // The document update and cache work run on loadExecutor; only the view refresh and the
        // callback are posted to the main looper.
        loadExecutor.execute(() -> {
            // true only hands the current bytes to the cache; false first applies data to the
            // layout helper, which then does the same.
            if (scrollToCurrentPage) {
                scrollToCurrentPage();
            } else {
                setDocument(data);
            }

            // data is read here and again on the main thread in both branches, so it must not be
            // null even when scrollToCurrentPage is true.
            releaseBitmaps(data.getChangedPages());
            resultHandler.post(() -> {
                refreshPages(data.getChangedPages());
                // uiHandler may have been replaced by a later setDocument or renderForScale call,
                // or nulled by release; the callback still runs and must not be null.
                if (uiHandler != null) {
                    uiHandler.removeCallbacksAndMessages(null);
                }
                callback.onFinished();
                uiHandler = null;
            });
        });
    }

    /**
     * @return the requested page rendered at fit for that rotation
     */
    public Bitmap getBitmap(int pageNumber, boolean rotated) {
        // Runs on the caller's thread, not on the task queue.
        return pageCache.renderAtFit(pageNumber, rotated);
    }

    private void updateScrollForPage(PageView pageView) {
        int viewportOrientation = getOrientation();
        if (viewportOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // Each page is handed the current running height, which is then replaced with its own
            // end height, so pages stack: if page 1 ends at 1500, page 2 is handed 1500.
            pageView.updatePageState(ScaleController.scaleStart, scrollView.getStartScrollPosition());
            ScaleController.scaleStart.setValue(pageView.getPageViewEndHeight());
        } else if (viewportOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            pageView.updatePageState(ScaleController.scaleEnd, scrollView.getStartScrollPosition());
            ScaleController.scaleEnd.setValue(pageView.getPageViewEndHeight());
        }
    }

    /**
     * @param scrollToPage if scroll after rotation
     * @param pageView     to update layout and scroll
     * @param xPos         x value to scroll
     * @param yPos         y value to scroll
     */
    private void layoutPageAfterRotation(boolean scrollToPage, PageView pageView, int xPos, int yPos) {
        pageView.setLayoutByRotationRunnable(() -> {
            // Orientation is read when the runnable runs on the main looper, not when it is
            // posted.
            int viewportOrientation = getOrientation();
            if (viewportOrientation == Configuration.ORIENTATION_PORTRAIT) {
                pageView.updateLayout(ScaleController.scaleStart);
                ScaleController.scaleStart.setValue(pageView.getPageViewEndHeight());
            } else if (viewportOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                pageView.updateLayout(ScaleController.scaleEnd);
                ScaleController.scaleEnd.setValue(pageView.getPageViewEndHeight());
            }
            pageView.relayoutChildViews();
            // Only the last page's runnable scrolls, once the running height covers all pages.
            if (scrollToPage) {
                scrollToPosition(xPos, yPos);
            }
        });
        mainHandler.post(pageView.getLayoutByRotationRunnable());
    }

    /**
     * @return the pagenumber at the given position
     */
    public int getPageNumberAt(float pdfPosition) {
        // The position must fall inside a page view, since getPageViewAt returns null otherwise.
        return getPageViewAt(pdfPosition).getPageNr();
    }

    /**
     * @return scroll position of the given annotation page
     */
    public int getScrollOffsetFor(Annotation annotation) {
        // annotation.getIndex() is used as the 1-based page key.
        PageView page = getPageView(annotation.getIndex());
        float annotationVPos = annotation.getBounds().top;
        float annotationHeight = annotation.getBounds().height();
        // Example: page start 2000, top 500 and height 100 give 2370; page start 0, top 50 and
        // height 100 give -80, clamped to 0.
        int maxY = (int) (page.getPageViewStartHeight() + annotationVPos - annotationHeight - 30);
        return Math.max(maxY, 0);
    }

    /**
     * add a bitmap to the pdf
     */
    public void addBitmapOverlay(Bitmap bitmap, int page, RectF dimension, boolean debug) {
        View imageView;
        // The debug flag picks ImageOverlayView and is also passed on as the remove flag of
        // addViewAtRect.
        if (debug) {
            imageView = new ImageOverlayView(context);
        } else {
            imageView = new AppCompatImageView(context);
        }
        ((ImageView) imageView).setImageBitmap(bitmap);
        ((ImageView) imageView).setScaleType(ImageView.ScaleType.FIT_XY);
        addOverlayView(imageView, page, dimension, debug);
    }

    /**
     * adds a colored rectangle view onto a pdf page
     */
    public void addRectOverlay(Rect dimension, int page, int color) {
        // The rect is in PDF page units and converted with toViewRect; rect overlays are always
        // added with remove false.
        RectF viewRect = toViewRect(page, dimension);
        PlaceholderView placeholderView = new PlaceholderView(context);
        placeholderView.setBackgroundColor(color);
        addOverlayView(placeholderView, page, viewRect, false);
    }

    /**
     * renders the given view into the pdf
     */
    private void addOverlayView(View view, int page, RectF dimension, boolean remove) {
        getPageView(page).addViewAtRect(view, dimension, remove);
    }

    /**
     * Converts a rect which represents a snippit of the whole document
     * into a rect which represents a part of the pdf page.
     */
    public Rect toPageRect(RectF rect, int pageNumber) {
        // pageNumber goes straight to getPageInfoAt. Example: scale 2 maps a left edge of 301 to
        // 150.5, rounded to 151.
        double scale = getPageScale(pageNumber);
        double left = (rect.left) / scale;
        double top = (rect.top) / scale;
        double right = rect.right / scale;
        double bottom = rect.bottom / scale;
        return new Rect((int) Math.round(left), (int) Math.round(top), (int) Math.round(right), (int) Math.round(bottom));
    }

    /**
     * Converts a crop rect at the given position of the document into a rect on the pdf page.
     */
    public RectF toPdfRect(RectF cropRect, float pageStart) {
        PageView affectedPageView = getPageViewAt(pageStart);
        // Example: pageStart 1250 on a view starting at 1000 gives 250; with pageSpacing 10 and
        // page scale 2, top becomes (250 - 10) / 2 = 120.
        float startRelativeToPage = pageStart - affectedPageView.getPageViewStartHeight();
        int affectedPageNr = affectedPageView.getPageIndex();

        PageInfo pageInfoAt = pageInfoProvider.getPageInfoAt(affectedPageNr);
        double offsetX = pageInfoAt.getOffsetY();
        double pageScale = getPageScale(affectedPageNr);
        double left = cropRect.left - offsetX;
        double right = cropRect.right - offsetX - pageSpacing;
        double top = startRelativeToPage - pageSpacing;
        double bottom = cropRect.height() + startRelativeToPage - pageSpacing;
        // Left has pageSpacing subtracted here on top of offsetX, as right had above.
        return new RectF(Math.round((left - pageSpacing) / pageScale), Math.round(top / pageScale), Math.round(right / pageScale), Math.round(bottom / pageScale));
    }

    /**
     * converts a pdf rect to the according android view rect
     */
    private RectF toViewRect(int pageNumber, Rect rect) {
        // pageNumber is 1-based: it is the view key and, minus 1, the PageInfo index.
        double screenWidth = getPageView(pageNumber).getPageImageViewWidth();
        double offsetX = pageInfoProvider.getPageInfoAt(pageNumber - 1).getOffsetY();
        // Scale is the on-screen image width over the media box width; width 1080 over media box
        // 540 gives 2, so left 100 maps to 200 plus the offset, while vertical edges get no
        // offset.
        double scale = screenWidth / pageInfoProvider.getPageInfoAt(pageNumber - 1).getMediaBox().width();
        return new RectF((float) (rect.left * scale + offsetX), (float) (rect.top * scale), (float) (rect.right * scale + offsetX), (float) (rect.bottom * scale));
    }

    public void updatePage(FormField element) {
        // The element's alignment value is used as the page key.
        this.getPageView(element.getAlignment()).addElement(element);
    }

    /**
     * Run on the main looper by scrollToPage and setDocument once their bitmap work is applied.
     */
    public interface Callback2 {
        void onFinished();
    }

    public void setDocument(FormWidgetManager data) {
        // Applies the change to the layout helper before its bytes are passed to the cache, so the
        // cache receives the changed document.
        layoutHelper.applyChange(data);
        scrollToCurrentPage();
    }
}
