/*
 * Finishes a share request: on error it shows the sharing-failed dialog, otherwise it offers the
 * PDF to other apps through a chooser.
 */
package de.melrobex.mobile.signosign.viewer

import android.content.Intent
import android.net.Uri

import de.melrobex.mobile.signosign.R

fun DocumentViewer.shareDocumentResult(isErrorOccurred: () -> Boolean, uri: () -> Uri?) {
    if (isErrorOccurred()) {
        showErrorDialogBySharingFailed()
    } else {
        /**
         * Share finished document by intent to other
         */
        val intentSend = Intent(Intent.ACTION_SEND)
        intentSend.type = "application/pdf"
        // The uri supplier is only called on this success path.
        intentSend.putExtra(Intent.EXTRA_STREAM, uri())
        // Without this read grant, the receiving app could not open the content URI.
        intentSend.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // With no context attached to the fragment, the chooser is not shown.
        context?.startActivity(Intent.createChooser(intentSend, getString(R.string.share_intent_chooser_title)))
    }
}
