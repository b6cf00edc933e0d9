/*
 * Places the prepared viewerRectDTO on the viewer after a successful image read, or shows the
 * image read error dialog otherwise.
 */
package de.melrobex.mobile.signosign.viewer

import de.melrobex.mobile.signosign.R
import kotlin.jvm.internal.Ref

internal fun DocumentViewer.applyViewRectForImage(
    isReadImageSuccessful: Ref.BooleanRef
) {
    if (isReadImageSuccessful.element) {
        //Show
        val addingPosition = signoViewer?.createViewerRect(viewerRectDTO)
        if (addingPosition != null) {
            // Only a positive position flags the model; null or zero leaves it unchanged.
            if (addingPosition > 0) {
                documentViewerModel?.setRectOnViewer(true)
            }
        }
    } else {
        showErrorDialogByImageReading(resources.getString(R.string.image_read_error_message))
    }
}
