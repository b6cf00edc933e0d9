/*
 * Keeps page bitmaps keyed by page index in a least-recently-used cache, and records the render
 * scale those bitmaps were drawn at. The cache is sized in kilobytes of pixel data rather than in
 * entries. Callers can add a bitmap in three ways: a plain put; a put that is skipped when the
 * bitmap would not fit; or a put that first raises the capacity until it fits. recycleAll empties
 * the cache and frees each bitmap it held.
 */
package pdfview;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import java.text.MessageFormat;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BitmapLruCache extends LruCache implements PageBitmapSource {

    private static final Logger logger = Logger.getLogger("global");

    private final float scale;

    BitmapLruCache(int maxSize, float scale) {

        super(maxSize);

        this.scale = scale;
    }

    public void putBitmap(Integer pageIndex, Bitmap bitmap) {
        this.put(pageIndex, bitmap);
    }

    public Bitmap removeBitmap(Integer pageIndex) {
        return (Bitmap) this.remove(pageIndex);
    }

    public void recycleAll() {

        // Iterates a snapshot of the keys so entries can be removed from the live cache during the
        // loop.
        for (Integer key : (Set<Integer>) this.snapshot().keySet()) {
            Bitmap bitmap = removeBitmap(key);
            // Recycle bitmap
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        try {
            super.evictAll();
        } catch (Exception e) {
            logger.log(Level.SEVERE,MessageFormat.format("L-LruCache evictAll failed: {0}", e.getLocalizedMessage()));
        }
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        // Forwards to the typed overload below, which Java picks as the more specific match for
        // these casts.
        return this.sizeOf((Integer) key, (Bitmap) value);
    }

    @Override
    public Bitmap getBitmap(Integer key) {
        return (Bitmap) this.get(key);
    }

    @Override
    public Set getKeys() {
        return this.snapshot().keySet();
    }

    protected int sizeOf(Integer key, Bitmap value) {
        int size = 1;
        if (!value.isRecycled()) {
            // The weight is kilobytes with a minimum of 1: a 1000x800 RGB_565 bitmap has 1,600,000
            // bytes and weighs 1562.
            size = Math.max(1, value.getByteCount() / 1024);
        } else {
            logger.log(Level.WARNING, MessageFormat.format("Recycled bitmap detected in sizeOf Key {0}", String.valueOf(key)));
        }
        return size;
    }

    @Override
    public float getScale() {
        return scale;
    }

    public void putIfFits(Integer pageCursor, Bitmap lowRes) {
        if (!wouldExceedCapacity(lowRes)) {
            putBitmap(pageCursor, lowRes);
        }
    }

    private boolean wouldExceedCapacity(Bitmap lowRes) {
        // Uses the same kilobyte units that sizeOf reports, so the sum is comparable with maxSize.
        return (lowRes.getByteCount()/1024 + size()) > maxSize();
    }

    private void evictForBitmap(Bitmap lowRes) {
        boolean shouldEvict = wouldExceedCapacity(lowRes);
        // Grows capacity by 10% per pass instead of evicting entries. The check is taken before
        // each resize, so one more growth happens after the bitmap first fits.
        while (shouldEvict) {
            shouldEvict = wouldExceedCapacity(lowRes);
            resize((int) (maxSize() * 1.1f));
        }
    }

    public void putAndEvict(Integer key, Bitmap highRes) {
        evictForBitmap(highRes);
        putBitmap(key, highRes);
    }
}
