/*
 * Reacts to a multi-image insertion. On success it marks the document updated, reloads the changed
 * bytes and still reports any unreadable image names. On failure it hides the progress bar and
 * reports either those names or a document problem.
 */
package de.melrobex.mobile.signosign.viewer

import androidx.core.view.isVisible

import de.melrobex.mobile.signosign.R

// show result after inserting multiple images
internal fun DocumentViewer.showInsertImagesOutcome(
    unavailableImagesNames: StringBuilder,
    allSelectedImagesInserted: Boolean,
    changedDocument: ByteArray?
) {
    val namesAsString = unavailableImagesNames.toString()
    if (allSelectedImagesInserted) {
        isDocumentUpdated = true
        signoViewer?.loadDocumentFromFile(changedDocument)
        // error in some image names
        if (namesAsString.isNotEmpty()) {
            // dropLast(2) strips the trailing ", " separator, so "a.jpg, b.jpg, " is shown as
            // "a.jpg, b.jpg.".
            val errorText =
                resources.getString(
                    R.string.image_add_error_message2,
                    "${namesAsString.dropLast(2)}."
                )
            showErrorDialogByImageReading(errorText)
        }
    } else {
        progressBar?.isVisible = false
        if (unavailableImagesNames.isNotEmpty()) {
            val errorText =
                resources.getString(
                    R.string.image_add_error_message2,
                    "${namesAsString.dropLast(2)}."
                )
            showErrorDialogByImageReading(errorText)
        } else {
            // problem with the document
            val errorText = resources.getString(R.string.image_add_error_message3)
            showErrorDialogByImageInserting(errorText)
        }
    }

}
