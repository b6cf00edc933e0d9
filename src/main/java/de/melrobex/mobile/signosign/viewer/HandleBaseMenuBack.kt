/*
 * Handles back in the base menu by popping one entry and restoring the toolbar when the stack is
 * deep, or by leaving the viewer otherwise.
 */
package de.melrobex.mobile.signosign.viewer

suspend fun DocumentViewer.handleBaseMenuBack() {
    if (requireActivity().supportFragmentManager.backStackEntryCount >= 4) {
        requireActivity().supportFragmentManager.popBackStack()
        setFileNameAsToolbarTitle(documentHandler?.documentNameWithoutExt)
        footerToolbar?.resetButtonStates()
    } else if (executePostClose()) {
        backToDocumentManager = true
        requireActivity().supportFragmentManager.popBackStack()
    }
}
