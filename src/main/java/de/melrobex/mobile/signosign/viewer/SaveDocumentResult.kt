/*
 * Ends a save: on error it shows the save-failed dialog, otherwise it shows a long success toast
 * and then closes without saving again.
 */
package de.melrobex.mobile.signosign.viewer

import android.widget.Toast

import de.melrobex.mobile.signosign.R

fun DocumentViewer.saveDocumentResult(isErrorOccurred: () -> Boolean) {
    if (isErrorOccurred()) {
        showErrorDialogBySaveFailed()
    } else {
        Toast.makeText(requireContext(), getString(R.string.document_success_saved), Toast.LENGTH_LONG).show()
        closeWithoutSave()
    }
}
