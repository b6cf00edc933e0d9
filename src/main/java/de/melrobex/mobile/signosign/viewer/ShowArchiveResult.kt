/*
 * Hides the progress bar and reports the archive outcome. It shows either an archive error dialog,
 * an archive toast plus an email error dialog, or a success toast followed by closing without
 * save.
 */
package de.melrobex.mobile.signosign.viewer

import android.view.View
import android.widget.Toast
import de.melrobex.mobile.signosign.R
import kotlin.jvm.internal.Ref

internal fun DocumentViewer.showArchiveResult(
    isErrorOccurredByArchive: Ref.BooleanRef,
    isErrorOccurredByEmailDispatch: Ref.BooleanRef,
    shouldEmailSend: Boolean
) {
    progressBar?.visibility = View.GONE

    // Archive failure takes precedence over email failure, and the viewer only closes when neither
    // failed.
    if (isErrorOccurredByArchive.element) {
        showErrorDialogByArchiveFailed()
    } else if (isErrorOccurredByEmailDispatch.element) {
        Toast.makeText(
            requireContext(),
            getString(R.string.document_success_archived),
            Toast.LENGTH_LONG
        ).show()
        showErrorDialogByEmailSendByArchive()
    } else {
        // The archived-and-sent message is used only when email was requested.
        if (shouldEmailSend)
            Toast.makeText(
                requireContext(),
                getString(R.string.document_success_archived_and_send),
                Toast.LENGTH_LONG
            ).show()
        else
            Toast.makeText(
                requireContext(),
                getString(R.string.document_success_archived),
                Toast.LENGTH_LONG
            ).show()

        closeWithoutSave()
    }
}
