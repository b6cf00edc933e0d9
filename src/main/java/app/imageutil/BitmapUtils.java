/*
 * Creates pooled bitmaps, adjusts their alpha and mutability, then rotates, crops, scales and
 * encodes them to byte arrays. The auto variants encode as PNG when the bitmap has an alpha
 * channel and as JPEG at quality 80 otherwise. The rotated and scaled variants transform first and
 * then reuse toPng or toJpeg. Bitmaps come from GlideBitmapPool in ARGB_8888 when alpha is wanted
 * and RGB_565 otherwise.
 */
package app.imageutil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import com.glidebitmappool.GlideBitmapPool;

import java.io.ByteArrayOutputStream;

public abstract class BitmapUtils {

    /**
     * With alpha, the pooled ARGB_8888 bitmap is faded by applyAlpha. Without alpha, the RGB_565
     * bitmap is made mutable and filled white so it starts fully painted.
     */
    public static Bitmap createBitmapWithAlpha(int width, int height, boolean useAlpha, int alpha) {
        Bitmap b;
        if (useAlpha) {
            b = GlideBitmapPool.getBitmap(width, height, Bitmap.Config.ARGB_8888);
            b = applyAlpha(b, alpha);
        } else {
            b = GlideBitmapPool.getBitmap(width, height, Bitmap.Config.RGB_565);
            b = ensureMutable(b, false);
            Canvas c = new Canvas(b);
            c.drawColor(Color.WHITE);
        }
        return b;
    }

    public static byte[] compressRotated(Bitmap bitmap, int rotation) {
        byte[] data;
        if (bitmap.hasAlpha()) {
            //save as PNG with alpha channel
            data = toPngRotated(bitmap, rotation);
        } else {
            data = toJpegRotated(bitmap, rotation);
        }
        return data;
    }


    public static byte[] compressAuto(Bitmap bitmap) {
        byte[] data;
        if (bitmap.hasAlpha()) {
            //save as PNG with alpha channel
            data = toPng(bitmap);
        } else {
            data = toJpeg(bitmap);
        }
        return data;
    }

    public static byte[] toPngRotated(Bitmap bitmap, int angle) {
        return toPng(rotate(bitmap, angle));
    }

    public static int getAlphaFlag(Bitmap bitmap)
    {
        return bitmap.hasAlpha() ? 6 : 0;
    }

    public static byte[] toPng(Bitmap bitmap)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        return outputStream.toByteArray();
    }

    private static byte[] toJpegRotated(Bitmap originalBitmap, int angle)
    {
        return BitmapUtils.toJpeg(
                BitmapUtils.rotate(originalBitmap, angle));
    }


    public static Bitmap obtainBitmap(int width, int height, boolean useAlpha) {
        if (useAlpha) {
            return GlideBitmapPool.getBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            return GlideBitmapPool.getBitmap(width, height, Bitmap.Config.RGB_565);
        }
    }

    /**
     * DST_IN keeps the existing colours and multiplies their alpha by the given alpha, so 128
     * roughly halves the opacity. Only the low 8 bits count, so 300 acts as 44. The bitmap is
     * copied first only when it is immutable.
     */
    public static Bitmap applyAlpha(Bitmap bitmap, int alpha) {
        bitmap = ensureMutable(bitmap, true);
        Bitmap newBitmap = bitmap;
        Canvas c = new Canvas(newBitmap);
        c.drawColor((alpha & 0xFF) << 24, PorterDuff.Mode.DST_IN);
        return newBitmap;
    }


    /**
     * A mutable bitmap comes back as the same instance whatever its config. Only an immutable one
     * is copied, into ARGB_8888 or RGB_565 according to the flag.
     */
    public static Bitmap ensureMutable(Bitmap bitmap, boolean useAlphaChannel) {
        if (useAlphaChannel) {
            return  !bitmap.isMutable() ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : bitmap;
        } else {
            return  !bitmap.isMutable() ? bitmap.copy(Bitmap.Config.RGB_565, true) : bitmap;
        }
    }



    public static boolean hasMemoryFor(int xRes, int yRes) {
        //estimated size in KB, doubled for headroom
        long estimate = 2 * ((long) xRes * yRes * 4l / 1024l);
        long maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024l);
        return estimate <= maxMemory;
    }

    public static Bitmap crop(Bitmap bitmap, Rect boundingBox) {
        return Bitmap.createBitmap(bitmap, boundingBox.left,
                boundingBox.top, boundingBox.width(), boundingBox.height());
    }



    public static byte[] toJpeg(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        return outputStream.toByteArray();
    }



    /**
     * An angle of zero returns the same instance, not a copy. The angle is negated because a
     * positive Matrix rotation turns clockwise on Android's y-down screen, and filtering smooths
     * the resampled pixels.
     */
    public static Bitmap rotate(Bitmap bitmap, float angle) { //rotates counter-clockwise by angle degrees
        if (angle == 0) {
            return bitmap;
        }
        Matrix mat = new Matrix();
        mat.postRotate(-angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
    }

    /**
     * The output width is mapScale.width() / 72 * 255, rounded, and the height is worked out the
     * same way; a rect 144 wide gives 510 px. The source's own size does not affect the result.
     */
    public static Bitmap scale(Bitmap alphaMap, RectF mapScale) {
        float xRep = mapScale.width() / 72.0F;
        float yRep = mapScale.height() / 72.0F;
        Bitmap temp = Bitmap.createScaledBitmap(alphaMap, Math.round(xRep  * 255), Math.round(yRep * 255), true);
        return temp;
    }

    /**
     * Always produces PNG, whether or not the bitmap has alpha, after first rotating and then
     * scaling.
     */
    public static byte[] compressRotatedScaled(Bitmap originalBitmap, int angle, RectF mapScale) {
        return toPng( scale( rotate(originalBitmap, angle), mapScale) );
    }
}
