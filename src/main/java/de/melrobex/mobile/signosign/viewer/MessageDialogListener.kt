/*
 * Notifies when a message dialog closes, passing its reason, which may be null.
 */
package de.melrobex.mobile.signosign.viewer

import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog

interface MessageDialogListener {
    fun onMessageDialogDismissed(messageReason: MessageDialog.MessageReason?)
}
