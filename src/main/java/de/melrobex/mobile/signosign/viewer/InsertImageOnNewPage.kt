/*
 * Reads an image from a URI and appends it, centered and resized, on a new page sized like page 1
 * of the viewer's document. Results return through the refs: the read flag, the appended bytes in
 * changedDocument, and the insert flag. Both flags are only ever set to true here, so callers
 * should start them at false.
 */
package de.melrobex.mobile.signosign.viewer

import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import de.melrobex.mobile.signosign.enums.ImagePosition
import de.melrobex.mobile.signosign.util.ImageResizer
import de.melrobex.mobile.signosign.util.LogConfigurator
import de.melrobex.signoapi.api.STImageDTO
import de.melrobex.signoapi.api.STRectDTO
import de.melrobex.signoapi.api.STSignoUtils
import java.util.logging.Level
import kotlin.jvm.internal.Ref

internal fun DocumentViewer.insertImageOnNewPage(
    imageBitmap: Ref.ObjectRef<Bitmap?>,
    uri: Uri,
    path: String,
    isReadImageSuccessful: Ref.BooleanRef,
    changedDocument: Ref.ObjectRef<ByteArray?>,
    isInsertImageSuccessful: Ref.BooleanRef
) {
    try {
        // A failed read is only logged, so the read flag stays as it was and the rest is skipped.
        imageBitmap.element = readBitmapFromUri(uri, path)
        isReadImageSuccessful.element = true
    } catch (e: Exception) {
        LogConfigurator.log(logger, Level.SEVERE, "An error occurred by getting the image: ${e.localizedMessage}")
    }

    if (isReadImageSuccessful.element) {
        //Create the rect of the new page with the size of the first page in document
        val pageViewRect = STRectDTO()
        pageViewRect.setUnit(STRectDTO.Unit.UnitPoints)
        // The new page takes the dimensions returned for page 1; the !! throws when the viewer or
        // that result is null.
        val pageDimension = signoViewer?.getPageDimension(1)!!
        pageViewRect.setRectangle(
            RectF(
                0f, 0f,
                pageDimension.width.toFloat(),
                pageDimension.height.toFloat()
            )
        )

        //Define the image DTO
        val imageConfig = STImageDTO()
        val imageRect = STRectDTO()
        imageRect.setUnit(STRectDTO.Unit.UnitPoints)
        // The image rect is fitted inside the whole page rect with CENTER placement, and the
        // bitmap is then resized to exactly that rect.
        imageRect.setRectangle(
            ImageResizer.getImageRect(
                pageViewRect.getRectangle(),
                imageBitmap.element!!,
                ImagePosition.CENTER
            )
        )
        imageConfig.setImage(
            ImageResizer.getResizedImage(
                imageBitmap.element!!,
                imageRect.getRectangle()
            )
        )
        imageConfig.setRectDTO(imageRect)
        val imageList: MutableList<STImageDTO?> = ArrayList<STImageDTO?>()
        imageList.add(imageConfig)

        changedDocument.element = STSignoUtils.appendPage(
            pageViewRect, signoViewer?.documentAsFile,
            imageList
        )

        if (signoViewer != null) {
            val documentAsFile = signoViewer?.documentAsFile
            if (documentAsFile != null) {
                // A change in byte length between the old and appended document counts as success;
                // with no viewer or no document there is nothing to compare, so success is set
                // directly.
                if (documentAsFile.size != changedDocument.element!!.size) {
                    isInsertImageSuccessful.element = true
                }
            } else {
                isInsertImageSuccessful.element = true
            }
        } else {
            isInsertImageSuccessful.element = true
        }
    }
}
