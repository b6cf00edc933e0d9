/*
 * Stand-in for android.support.v4.util.ArrayMap from the old support library (com.android.support:support-v4,
 * not served), which pdfium-android 1.9.0's com.shockwave.pdfium.PdfDocument creates for its open pages.
 * It is androidx's ArrayMap under the old name; only the constructor is called.
 */
package android.support.v4.util;

public class ArrayMap<K, V> extends androidx.collection.ArrayMap<K, V> {

    public ArrayMap() {
        super();
    }
}
