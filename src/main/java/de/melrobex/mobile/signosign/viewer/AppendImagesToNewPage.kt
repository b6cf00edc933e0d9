/*
 * Reads each picked image into an orientation-corrected bitmap, records the names of unreadable
 * ones, and lays the bitmaps out two per page on new pages sized like page 1 of the open document.
 * Each bitmap gets a rectangle and a resized copy from ImageResizer, wrapped in an STImageDTO tied
 * to its target page. STSignoUtils.appendPages then gets the current document bytes, the page
 * count and the DTO list. The result pairs the new bytes (null when the viewer gives no page
 * count) with a flag telling whether insertion succeeded.
 */
package de.melrobex.mobile.signosign.viewer

import android.graphics.Bitmap
import android.graphics.RectF

import com.esafirm.imagepicker.model.Image

import de.melrobex.mobile.signosign.enums.ImagePosition
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.util.ImageResizer
import de.melrobex.signoapi.api.STImageDTO
import de.melrobex.signoapi.api.STRectDTO
import de.melrobex.signoapi.api.STSignoUtils

// append images converted to bitmaps to a new pages at the end  of the document
internal fun DocumentViewer.appendImagesToNewPage(
    imageList: List<Image>,
    unavailableImagesNames: StringBuilder
): Pair<ByteArray?, Boolean> {
    val bitmapList = mutableListOf<Bitmap>()
    var allSelectedImagesInserted = false
    val changedDocument: ByteArray?
    for (image in imageList) {
        val imagePath = image.uri
        // read image as Bitmap
        val bitmap = CommonUtils.getBitmapFromUri(imagePath, requireActivity().contentResolver)
        val name = image.name
        if (bitmap != null) {
            val correctedBitmap = CommonUtils.adjustBitmapOrientationIfNeeded(bitmap, image.path)
            bitmapList.add(correctedBitmap)
        } else {
            // Each name is followed by ", ", so callers strip the last two characters when showing
            // the list.
            unavailableImagesNames.append(name).append(", ")
        }
    }
    // define page dimensions
    val pageSize = STRectDTO()
    pageSize.setUnit(STRectDTO.Unit.UnitPoints)
    // Every new page takes the size of page 1, in points.
    val pageDimension = signoViewer?.getPageDimension(1)!!
    pageSize.setRectangle(RectF(0f, 0f, pageDimension.width.toFloat(), pageDimension.height.toFloat()))
    val numberOfImages = bitmapList.size
    var imagePosition = ImagePosition.TOP
    val listOfDtoImages = mutableListOf<STImageDTO>()
    // set page index and image position on new pages
    val pageCount = signoViewer?.getPageCount()
    if (pageCount != null && pageCount != -1) {
        // start page index
        var pageIndex = pageCount + 1
        for (index in 1..numberOfImages) {
            // STRectDTO for the image
            val imageSize = STRectDTO()
            imageSize.setUnit(STRectDTO.Unit.UnitPoints)
            val imageRect = ImageResizer.getImageRect(
                pageSize.getRectangle(),
                bitmapList[index - 1],
                imagePosition
            )
            imageSize.setRectangle(imageRect)
            // STImageDTO to set an image and its page destination
            val stImageDTO = STImageDTO()
            stImageDTO.setPage(pageIndex)
            val newImageDimensions = ImageResizer.getResizedImage(
                bitmapList[index - 1],
                imageSize.getRectangle()
            )
            stImageDTO.setImage(newImageDimensions)
            stImageDTO.setRectDTO(imageSize)
            listOfDtoImages.add(stImageDTO)
            // Positions alternate per image: an odd index puts the next image at the bottom, and
            // an even index resets to top and advances the page. With 3 images on a 5-page
            // document, image 1 goes to the top of page 6, image 2 to the bottom of page 6 and
            // image 3 to the top of page 7.
            if (index % 2 == 0) {
                imagePosition = ImagePosition.TOP
                pageIndex += 1
            } else {
                imagePosition = ImagePosition.BOTTOM
            }
        }
        // insert image
        val documentAsFile = signoViewer?.getDocumentAsFile()
        // Halves the image count rounding up, so 3 images need 2 pages and 4 images need 2.
        val numberOfNewPages = when (numberOfImages % 2) {
            0 -> numberOfImages / 2
            else -> numberOfImages / 2 + 1
        }
        changedDocument = STSignoUtils.appendPages(pageSize, documentAsFile, numberOfNewPages, listOfDtoImages)
        // Insertion counts as done when the returned bytes differ in length from the input, or
        // when there were no input bytes.
        if (documentAsFile != null) {
            if (documentAsFile.size != changedDocument!!.size) {
                allSelectedImagesInserted = true
            }
        } else {
            allSelectedImagesInserted = true
        }
    } else {
        changedDocument = null
    }
    return Pair(changedDocument, allSelectedImagesInserted)
}
