/*
 * Reacts to the viewer library's notes-finish callback: a failure shows a negative-button message
 * dialog whose text is looked up from the error code, and finishing returns the viewer to its base
 * view.
 */
package de.melrobex.mobile.signosign.viewer

import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog
import de.melrobex.signoapi.api.STSignoViewer

class DrawingNotesFinishCallback(private val documentViewer: DocumentViewer) : STSignoViewer.STNotesFinishCallback {

    override fun onFailure(errorCode: Int) {
        MessageDialog(
            documentViewer.requireContext(),
            MessageDialog.ButtonType.NEGATIVE,
            documentViewer.getString(R.string.error_by_saving_note_title),
            CommonUtils.getErrorMessageForCode(errorCode.toString(), documentViewer.requireActivity()),
            null,
            null
        ).show()
    }

    /**
     * The finished flag is ignored, so both true and false end in the same switch.
     */
    override fun onFinish(finished: Boolean) {
        documentViewer.switchToBaseView()
    }
}
