/*
 * Shows the save-failed dialog on error, otherwise closes without a further save.
 */
package de.melrobex.mobile.signosign.viewer

fun DocumentViewer.saveDocumentAsNewFileResult(isErrorOccurred: () -> Boolean) {
    if (isErrorOccurred()) {
        showErrorDialogBySaveFailed()
    } else {
        closeWithoutSave()
    }
}
