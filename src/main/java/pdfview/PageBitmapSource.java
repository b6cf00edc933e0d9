/*
 * Exposes a page bitmap cache's render scale, its bitmaps by page key, and its key set.
 */
package pdfview;

import android.graphics.Bitmap;

import java.util.Set;

interface PageBitmapSource {

    float getScale();

    Bitmap getBitmap(Integer key);
    Set getKeys();
}
