/*
 * Sets the toolbar title, loads the document data into the viewer and shows the viewer fragment
 * only when asked.
 */
package de.melrobex.mobile.signosign.viewer

fun DocumentViewer.showDocumentContent(shouldViewerStarted: Boolean) {
    setFileNameAsToolbarTitle(documentHandler?.documentNameWithoutExt)
    signoViewer?.loadDocumentFromFile(documentHandler?.documentData)
    if (shouldViewerStarted) {
        showSignoViewerFragment()
    }
}
