/*
 * Reacts to the result of a single image insertion: a read failure and an insert failure each open
 * their own error dialog, while success marks the document as updated and reloads the viewer with
 * the changed bytes.
 */
package de.melrobex.mobile.signosign.viewer

import androidx.core.view.isVisible

import de.melrobex.mobile.signosign.R

//  show result after inserting an image
internal fun DocumentViewer.showInsertImageOutcome(
    isReadImageSuccessful: Boolean, isInsertImageSuccessful: Boolean, changedDocument: ByteArray?
) {
    if (!isReadImageSuccessful) {
        val errorText = resources.getString(R.string.image_read_error_message)
        showErrorDialogByImageReading(errorText)
    } else {
        if (isInsertImageSuccessful) {
            isDocumentUpdated = true
            signoViewer?.loadDocumentFromFile(changedDocument)
        } else {
            progressBar?.isVisible = false
            val errorText = resources.getString(R.string.image_add_error_message1)
            showErrorDialogByImageInserting(errorText)
        }
    }
}
