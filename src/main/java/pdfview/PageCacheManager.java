/*
 * Renders PDF pages through a PageRenderer and keeps the results in three bitmap caches: high
 * resolution, low resolution and zoom. initialize must run first because it builds the caches,
 * sizing them with CacheSizer from the page count, the memory budget and the mode. Several public
 * methods then use the caches without a null check. Pages are drawn into bitmaps from
 * GlideBitmapPool, and bitmaps taken out of the caches are handed back to that pool or recycled by
 * release. The shared cancelled flag stops the size estimation that runs inside initialize.
 */
package pdfview;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.glidebitmappool.GlideBitmapPool;

import java.text.MessageFormat;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PageCacheManager {

    private static final Logger logger = Logger.getLogger("global");

    private PageRenderer renderer;
    private CacheSizer sizer;
    private int pageCount;
    private int memoryMb;
    /**
     * Counts high-resolution puts made through renderAndCache. preloadPages renders low-resolution
     * copies for pages 0 up to this count.
     */
    private int renderedCount;
    /**
     * Bitmap of the page last found by ensurePageLoaded. It is the cached bitmap object itself,
     * redrawn in place.
     */
    private Bitmap currentBitmap;
    private int currentPage;
    private final int mode;
    private final AtomicBoolean cancelled;
    private final Bitmap.Config config;

    private BitmapLruCache highResCache;
    private BitmapLruCache lowResCache;
    private BitmapLruCache zoomCache;

    public PageCacheManager(PageRenderer renderer, int memoryMb, int mode, AtomicBoolean cancelled) {
        this.cancelled = cancelled;
        this.renderer = renderer;
        this.memoryMb = memoryMb;
        this.mode = mode;
        // Every render in this class uses RGB_565, two bytes per pixel, which is the figure
        // CacheSizer's byte estimates rely on.
        config = Bitmap.Config.RGB_565;
    }

    public void ensurePageLoaded(Integer keyToLoad) {
        // The high-resolution copy wins. The low cache is searched only when the page is absent
        // from the high cache or its redraw returned null.
        if (findCurrentPage(keyToLoad, highResCache)) return;
        findCurrentPage(keyToLoad, lowResCache);
    }

    public boolean preloadPages(boolean animated, Integer key) {
        // Runs only when a non-animated request reaches the last page index, for example key 9 of
        // 10 pages. It then renders low-resolution copies of pages 0 to renderedCount - 1 and
        // returns false at the first failed render.
        if (!animated && key == pageCount - 1) {
            for (int cur = 0; cur < renderedCount; cur++) {
                Bitmap lowRes = renderAtScale(cur, lowResCache.getScale());
                if (lowRes == null) {
                    return false;
                }
                // A bitmap that would push the low cache over its capacity is not stored.
                cacheLowResIfFits(cur, lowRes);
            }
        }
        return true;
    }

    public Set getCachedPageKeys() {
        return highResCache.getKeys();
    }

    public Bitmap getZoomPage(Integer key) {
        // A cache hit returns without rendering. A miss renders at the zoom scale and stores the
        // result with putAndEvict, which raises the zoom cache capacity rather than dropping
        // entries.
        Bitmap zoomedImage = zoomCache.getBitmap(key);
        if (zoomedImage != null) return zoomedImage;
        zoomedImage = renderAtScale(key, zoomCache.getScale());
        if (zoomedImage == null) return null;
        putZoomBitmap(key, zoomedImage);
        return zoomedImage;
    }

    private void putZoomBitmap(Integer key, Bitmap zoomedImage) {
        if (zoomCache != null) {
            zoomCache.putAndEvict(key, zoomedImage);
        }
    }

    public void initialize(int pageCount) {
        renderedCount = 0;
        // A zero budget means the 150 MB default. This must be set before CacheSizer is built,
        // because the sizer reads memoryMb.
        this.memoryMb = memoryMb == 0 ? 150 : this.memoryMb;
        this.pageCount = pageCount;
        // 3.0 is the starting zoom image scale, which CacheSizer may lower so the zoom cache fits
        // in memory.
        this.sizer = new CacheSizer(pageCount, config, 3.0f);
        // Cache capacities are in kilobytes, matching BitmapLruCache.sizeOf.
        highResCache = new BitmapLruCache(sizer.getHighCacheSize(), sizer.getHighScale());
        lowResCache = new BitmapLruCache(sizer.getLowCacheSize(), sizer.getLowScale());
        zoomCache = new BitmapLruCache(sizer.getZoomCacheSize(), sizer.getZoomScale());
    }

    public int getCurrentPage() {
        return currentPage;
    }

    private Bitmap removeHighResBitmap(Integer key) {
        return highResCache != null ? highResCache.removeBitmap(key) : null;
    }

    public boolean collectCachedBitmaps(SparseArray inSignedPages, Set pageNumbers) {
        for (Integer pageNum : (Set<Integer>) pageNumbers) {
            // The high-resolution bitmap is removed and returned to the pool before the
            // low-resolution one is checked. A false result therefore leaves earlier pages, and
            // this page's high copy, already moved.
            Bitmap cached = removeHighResBitmap(pageNum);
            if (cached == null) {
                logger.log(Level.SEVERE, MessageFormat.format("An error occurred when retrieving the image of a page from the high cache: {0}", pageNum));
                return false;
            }
            GlideBitmapPool.putBitmap(cached);
            cached = getLowResBitmap(pageNum);
            if (cached == null) {
                logger.log(Level.SEVERE, MessageFormat.format("An error occurred when retrieving the image of a page from the low cache: {0}", pageNum));
                return false;
            }
            // The low-resolution bitmap stays in its cache; the array receives the same object.
            inSignedPages.put(pageNum, cached);
        }
        return true;
    }

    public Bitmap renderAndCache(boolean isCachingHighRes, Integer initialiseKey) {
        Bitmap highRes = null;
        // Exactly one branch runs. Either the page is rendered at the high scale into the high
        // cache, which also increments renderedCount, or at the low scale into the low cache.
        // Whichever bitmap was rendered is returned.
        if (isCachingHighRes) {
            highRes = renderAtScale(initialiseKey, highResCache.getScale());
            if (highRes == null) {
                return null;
            }
            putHighResBitmap(initialiseKey, highRes);
        }
        if (!isCachingHighRes) {
            highRes = renderAtScale(initialiseKey, lowResCache.getScale());
            if (highRes == null) {
                return null;
            }
            putLowResBitmap(initialiseKey, highRes);
        }
        return highRes;
    }

    private void putLowResBitmap(Integer key, Bitmap highRes) {
        if (lowResCache != null) {
            lowResCache.putAndEvict(key, highRes);
        }
    }

    public Bitmap getCurrentBitmap() {
        return this.currentBitmap;
    }

    private void putHighResBitmap(Integer key, Bitmap highRes) {
        if (highResCache != null) {
            highResCache.putAndEvict(key, highRes);
            renderedCount++;
        }
    }

    public void releaseZoomPages(Set pageNumbers) {
        Set releasablePages = zoomCache.getKeys();
        // getKeys returns a snapshot, so removeAll trims only this copy. The pages left are those
        // not requested, and they are removed from the cache and given back to the pool.
        releasablePages.removeAll(pageNumbers);
        for (Integer releasable : (Set<Integer>) releasablePages) {
            Bitmap released = zoomCache.removeBitmap(releasable);
            GlideBitmapPool.putBitmap(released);
        }
    }

    private Bitmap getLowResBitmap(Integer key) {
        return lowResCache != null ? lowResCache.getBitmap(key) : null;
    }

    public boolean renderPages(SparseArray inSignedPages, Set pageNumbers) {
        // Stops at the first render failure and returns false. Pages rendered before it stay both
        // in the cache and in the array.
        for (Integer pageNum : (Set<Integer>) pageNumbers) {
            Bitmap renderedPage = renderAtScale(pageNum, highResCache.getScale());
            if (renderedPage != null) {
                // A plain put does not grow capacity, so the LruCache may evict least recently
                // used pages to make room.
                highResCache.putBitmap(pageNum, renderedPage);
                inSignedPages.put(pageNum, renderedPage);
            } else {
                logger.log(Level.SEVERE, MessageFormat.format("An error occurred when rendering the image of page: {0}", pageNum));
                return false;
            }
        }
        return true;
    }

    public void release() {
        if (highResCache != null) {
            highResCache.recycleAll();
        }

        if (lowResCache != null) {
            lowResCache.recycleAll();
        }

        if (zoomCache != null) {
            zoomCache.recycleAll();
        }

        if (currentBitmap != null) {
            currentBitmap.recycle();
        }

        this.highResCache = null;
        this.lowResCache = null;
        this.zoomCache = null;

        if (this.renderer != null) {
            this.renderer.release();
        }
        // After this the manager holds no renderer and cannot render again.
        this.renderer = null;
        this.sizer = null;
        this.currentBitmap = null;
    }
    
    /**
     * Checks whether the page is in the given cache and, if so, renders it into
     * the cached bitmap and makes it the current page.
     */
    private boolean findCurrentPage(Integer desiredPage, PageBitmapSource cache) {

        boolean pageFound = false;
        // Linear scan of the key snapshot. Only the first match is used, and currentPage changes
        // only when the redraw returns a bitmap.
        for (Integer pageKey : (Set<Integer>)cache.getKeys()) {
            if (desiredPage.intValue() == pageKey.intValue()) {
                // setZoom with the cache's scale restores the render size that cache was filled
                // at. The page is then drawn into the existing cached bitmap instead of a new one.
                this.currentBitmap = renderZoomPage(cache, desiredPage);
                if (this.currentBitmap != null) {
                    this.currentPage = pageKey.intValue();
                    pageFound = true;
                }
                break;
            }
        }

        return pageFound;
    }

    public Bitmap getHighResBitmap(Integer key) {
        return highResCache != null ? highResCache.getBitmap(key) : null;
    }

    private void cacheLowResIfFits(Integer pageCursor, Bitmap lowRes) {
        if (lowResCache != null) {
            lowResCache.putIfFits(pageCursor, lowRes);
        }
    }

    public Bitmap renderAtFit(Integer key, boolean isLowResImage) {
        // computeScale yields 4 for low resolution and 8 otherwise, so the bitmap is the fit size
        // divided by that factor.
        return renderer.setPageScaleLevel(key.intValue(), isLowResImage)
                .renderPage(key.intValue(),
                        Bitmap.Config.RGB_565
                );
    }

    private Bitmap renderAtScale(Integer key, float size) {
        // setZoom must run before renderPage, since renderPage allocates a bitmap of the render
        // size that setZoom sets.
        return renderer.setZoom(key.intValue(), size)
                .renderPage(key.intValue(),
                        Bitmap.Config.RGB_565
                );
    }

    private Bitmap renderZoomPage(PageBitmapSource cache, Integer desiredPage) {
        return renderer.setZoom(desiredPage.intValue(), cache.getScale())
                .renderPageBitmap(cache.getBitmap(desiredPage), desiredPage.intValue());
    }

    public void updateDocument(byte[] newDocument) {
        renderer.updateDocument(newDocument);
    }

    /**
     * Works out each cache's scale and kilobyte capacity by asking the renderer for page render
     * sizes. Scales are divisors of the fit-to-width size, so a scale of 1.6 renders at 1/1.6 of
     * that size.
     */
    private class CacheSizer {

        private final int pageCount;
        private final int maxZoomPages;
        private final int maxHighPages;
        private int highCacheSize;
        private int lowCacheSize;

        private int zoomCacheSize;
        private float zoomDivider;
        private float zoomImageScale;
        private final Bitmap.Config config;
        private float highScale;
        private float lowScale;
        private float zoomScale;

        CacheSizer(int desiredPages, Bitmap.Config config, float desiredScale) {
            // At most 3 pages are counted for the high cache and 2 for the zoom cache; the low
            // cache counts every page.
            this.maxHighPages = Math.min(desiredPages, 3);
            this.maxZoomPages = Math.min(desiredPages, 2);
            this.zoomDivider = 4.1f;
            this.highScale = 1.0f;
            this.lowScale = 8.0f;
            this.zoomScale = 1.0f;
            this.pageCount = desiredPages;
            this.config = config;
            this.zoomImageScale = desiredScale;
            // Computing in the constructor means the sizes are ready before initialize reads them.
            computeDividers();
        }

        private boolean fitsInMemory(int cacheEstimate, float desiredDivider) {
            return cacheEstimate <= maxCountForMemory(desiredDivider);
        }

        /**
         * RGB_565 and any other config count 2 bytes per pixel; ARGB_8888 counts 4.
         */
        private int estimateByteCount(float scaling) {
            int cacheSize = 0;
            if (this.config == Bitmap.Config.RGB_565) {
                cacheSize =  estimatePixelCount(scaling) * 2;
            } else if (this.config == Bitmap.Config.ARGB_8888) {
                cacheSize =  estimatePixelCount(scaling) * 4;
            } else {
                cacheSize =  estimatePixelCount(scaling) * 2;
            }

            return cacheSize;
        }

        private int estimatePixelCount(float scaling) {
            // scaling multiplies both sides, so a 600x800 render at 3.0 counts 1800x2400 =
            // 4,320,000 pixels.
            return (int) (renderer.getRenderWidth() * scaling
                    * renderer.getRenderHeight() * scaling);
        }

        private void computeDividers() {
            int cacheSize;
            applyModeScale();
            logger.log(Level.FINEST,String.format("Available memory size : %s",memoryMb));
            this.highCacheSize = sumCacheSize(this.highScale, maxHighPages, 1.0f);
            // A value of -1 means loading was cancelled, and the remaining sizes stay at zero.
            if (highCacheSize == -1) return;
            logger.log(Level.FINEST,String.format("Divider for high resolution cache: %s",(memoryMb * 1024) / highCacheSize));

            this.lowCacheSize = sumCacheSize(this.lowScale, pageCount, 1.0f);
            if (lowCacheSize == -1) return;
            logger.log(Level.FINEST,String.format("Divider for low resolution cache: %s",(memoryMb * 1024) / lowCacheSize));

            boolean canFit = false;
            while (!canFit) {
                // Zoom pages are estimated at zoomImageScale times the render size. The limit is
                // memoryMb*1024/zoomDivider KB, which is 37,463 for 150 MB and a divider of 4.1.
                // While the estimate is over it, shrinkScale steps the divider through 3.8, 3.5,
                // 3.2 and 2.9, which raises the limit, then lowers zoomImageScale by 0.1 per pass.
                cacheSize = sumCacheSize(zoomScale, maxZoomPages, zoomImageScale);
                if (cacheSize == -1) return;
                canFit = fitsInMemory(cacheSize, this.zoomDivider);
                if (!canFit) {
                    shrinkScale();
                }
                // zoomCacheSize is the memory limit for the current divider, not the estimate.
                this.zoomCacheSize = maxCountForMemory(this.zoomDivider);
            }

            logger.log(Level.FINEST,String.format("Divider for zoom image cache: %s", this.zoomDivider));
            logger.log(Level.FINEST,String.format("Image scale factor for zoom: %s", this.zoomImageScale));


            // Folds the zoom image scale into the divisor: 1.6 / 3.0 gives about 0.533. Zoom pages
            // therefore render at 1.875 times the fit size, which is the size the estimate
            // assumed.
            zoomScale = zoomScale/ zoomImageScale;
        }

        private void applyModeScale() {
            // Modes 0 and 2 raise every divisor by 1.6, giving smaller renders: high 1.6, low 12.8
            // and zoom 1.6 before the zoom adjustment.
            if (mode == 0 || mode == 2) {
                this.highScale *= 1.6f;
                this.lowScale *= 1.6f;
                this.zoomScale *= 1.6f;
            }
        }

        int getLowCacheSize() {
            return this.lowCacheSize;
        }

        float getHighScale() {
            return this.highScale;
        }

        float getZoomScale() {
            return this.zoomScale;
        }

        float getLowScale() {
            return this.lowScale;
        }

        private int sumCacheSize(float desiredScale, int maxPages, float divider) {
            // The sum starts at 1 byte. For example, three 600x800 RGB_565 pages give 2,880,001
            // bytes, returned as 2812 KB.
            int cacheSize = 1;
            for (int pageCursor = 0; pageCursor < maxPages; pageCursor++) {
                // Checked before each page, so a cancel stops the estimate and returns -1.
                if (cancelled.get()) {
                    logger.log(Level.FINE, "Viewer loading stopped before rendering of page {0}.", String.valueOf(pageCursor));
                    return -1;
                }
                // As a side effect this sets the renderer's render width and height for this page
                // and scale, which estimateByteCount then reads.
                renderer.updateRenderSize(pageCursor, desiredScale);
                cacheSize += estimateByteCount(divider);
            }

            return cacheSize / 1024;
        }

        int getZoomCacheSize() {
            return zoomCacheSize;
        }

        int getHighCacheSize() {
            return this.highCacheSize;
        }

        private int maxCountForMemory(float desiredDivider) {
            return (int) ((memoryMb * 1024) / desiredDivider);
        }

        private void shrinkScale() {
            // The divider only falls while it is in the range (3, 5]. Once it is 3 or less, the
            // zoom image scale shrinks instead.
            if (zoomDivider <= 5.0f && zoomDivider > 3.0f) {
                zoomDivider -= 0.3f;
            }
            if (zoomDivider <= 3.0f) {
                zoomImageScale -= 0.1f;
            }
        }
    }
}
