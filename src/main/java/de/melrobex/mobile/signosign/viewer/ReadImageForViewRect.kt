/*
 * Reads an image from a URI and, on success, builds a new viewerRectDTO that shows the bitmap as a
 * transparent, aspect-preserving background with a black border at 0.9 alpha. The DTO is
 * positioned by getViewerRectPosForImage from the bitmap's pixel size, and applyViewRectForImage
 * later places it on the viewer.
 */
package de.melrobex.mobile.signosign.viewer

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Size
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.util.LogConfigurator
import de.melrobex.signoapi.api.STViewerRectDTO
import java.util.logging.Level
import kotlin.jvm.internal.Ref

internal fun DocumentViewer.readImageForViewRect(
    imageBitmap: Ref.ObjectRef<Bitmap?>,
    uri: Uri,
    path: String,
    isReadImageSuccessful: Ref.BooleanRef
) {
    try {
        // On failure the error is logged and viewerRectDTO keeps its previous value.
        imageBitmap.element = readBitmapFromUri(uri, path)
        isReadImageSuccessful.element = true
    } catch (e: Exception) {
        LogConfigurator.log(logger, Level.SEVERE, "An error occurred by getting the image: ${e.localizedMessage}")
    }

    if (isReadImageSuccessful.element) {
        //Create ViewerRect
        viewerRectDTO = STViewerRectDTO()
        viewerRectDTO?.setKeepAspectRatio(true)
        viewerRectDTO?.setBackgroundImage(imageBitmap.element)
        viewerRectDTO?.setBackgroundColor(Color.TRANSPARENT)
        viewerRectDTO?.setBorderColor(CommonUtils.getColorWithAlpha(Color.BLACK, 0.9f))

        //Set position and size
        viewerRectDTO?.setRectangle(
            getViewerRectPosForImage(
                Size(
                    imageBitmap.element!!.width,
                    imageBitmap.element!!.height
                )
            )
        )
    }
}
