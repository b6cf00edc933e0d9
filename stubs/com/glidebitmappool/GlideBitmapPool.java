/*
 * Stand-in for com.glidebitmappool.GlideBitmapPool (the "Glide Bitmap Pool" library, not served by any
 * reachable registry). Only the members the project calls: initialize, getBitmap, putBitmap, shutDown.
 * It really pools bitmaps: released bitmaps are kept (least recently used first out) up to the byte
 * size given to initialize and handed out again for the same width, height and config.
 */
package com.glidebitmappool;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GlideBitmapPool {

    private static final int DEFAULT_MAX_SIZE = 8 * 1024 * 1024;

    private static final Map<String, ArrayDeque<Bitmap>> POOL = new LinkedHashMap<>(16, 0.75f, true);
    /** The byte size each pooled bitmap had when it was put in (it may be recycled by its former owner since). */
    private static final Map<Bitmap, Long> SIZES = new IdentityHashMap<>();
    private static long maxSize = DEFAULT_MAX_SIZE;
    private static long currentSize;

    private GlideBitmapPool() {
    }

    /** Sets the pool's capacity in bytes and empties it. */
    public static synchronized void initialize(int maxSizeInBytes) {
        clear();
        maxSize = maxSizeInBytes;
    }

    /** A bitmap of the given size and config, erased to transparent: a pooled one if there is one, else a new one. */
    public static synchronized Bitmap getBitmap(int width, int height, Bitmap.Config config) {
        ArrayDeque<Bitmap> bucket = POOL.get(key(width, height, config));
        Bitmap bitmap = null;
        while (bucket != null && !bucket.isEmpty() && bitmap == null) {
            Bitmap candidate = bucket.pollLast();
            currentSize -= SIZES.remove(candidate);
            if (!candidate.isRecycled()) {
                bitmap = candidate;
            }
        }
        if (bitmap == null) {
            return Bitmap.createBitmap(width, height, config);
        }
        bitmap.eraseColor(Color.TRANSPARENT);
        return bitmap;
    }

    /** Gives a bitmap back to the pool; one that cannot be reused or does not fit is recycled. */
    public static synchronized void putBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        long bytes = size(bitmap);
        if (!bitmap.isMutable() || bytes > maxSize) {
            bitmap.recycle();
            return;
        }
        String key = key(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        ArrayDeque<Bitmap> bucket = POOL.computeIfAbsent(key, k -> new ArrayDeque<>());
        if (SIZES.containsKey(bitmap)) {
            return;
        }
        bucket.addLast(bitmap);
        SIZES.put(bitmap, bytes);
        currentSize += bytes;
        trimTo(maxSize);
    }

    /** Empties the pool, recycling what it held. */
    public static synchronized void shutDown() {
        clear();
    }

    private static void clear() {
        trimTo(0);
        POOL.clear();
        SIZES.clear();
        currentSize = 0;
    }

    private static void trimTo(long limit) {
        Iterator<Map.Entry<String, ArrayDeque<Bitmap>>> it = POOL.entrySet().iterator();
        while (currentSize > limit && it.hasNext()) {
            ArrayDeque<Bitmap> bucket = it.next().getValue();
            while (currentSize > limit && !bucket.isEmpty()) {
                Bitmap evicted = bucket.pollFirst();
                currentSize -= SIZES.remove(evicted);
                evicted.recycle();
            }
            if (bucket.isEmpty()) {
                it.remove();
            }
        }
    }

    private static long size(Bitmap bitmap) {
        return (long) bitmap.getRowBytes() * bitmap.getHeight();
    }

    private static String key(int width, int height, Bitmap.Config config) {
        return width + "x" + height + ":" + config;
    }
}
