package de.melrobex.mobile.signosign.util

import android.graphics.Bitmap
import android.graphics.RectF
import de.melrobex.mobile.signosign.enums.ImagePosition
import de.melrobex.mobile.signosign.exceptions.ImageResizerException

/**
 * Fits images into rectangles given in PDF points.
 */
object ImageResizer {

    /**
     * The bitmap scaled to the size of the rectangle (one pixel per point).
     */
    @Throws(ImageResizerException::class)
    fun getResizedImage(bitmap: Bitmap, rect: RectF): Bitmap {
        val width = Math.round(rect.width())
        val height = Math.round(rect.height())
        if (width <= 0 || height <= 0) {
            throw ImageResizerException("The target rectangle is empty: $rect")
        }
        if (bitmap.width <= 0 || bitmap.height <= 0) {
            throw ImageResizerException("The image is empty.")
        }
        try {
            return Bitmap.createScaledBitmap(bitmap, width, height, true)
        } catch (e: Exception) {
            throw ImageResizerException("The image could not be resized: ${e.localizedMessage}")
        }
    }

    /**
     * The largest rectangle with the bitmap's aspect ratio inside the top half, the bottom half
     * or the whole of the page, centred there.
     */
    fun getImageRect(pageRect: RectF, bitmap: Bitmap, position: ImagePosition): RectF {
        val area = when (position) {
            ImagePosition.TOP -> RectF(pageRect.left, pageRect.top, pageRect.right, pageRect.centerY())
            ImagePosition.BOTTOM -> RectF(pageRect.left, pageRect.centerY(), pageRect.right, pageRect.bottom)
            ImagePosition.CENTER -> RectF(pageRect)
        }
        val scale = minOf(area.width() / bitmap.width, area.height() / bitmap.height)
        val width = bitmap.width * scale
        val height = bitmap.height * scale
        val left = area.centerX() - width / 2
        val top = area.centerY() - height / 2
        return RectF(left, top, left + width, top + height)
    }
}
