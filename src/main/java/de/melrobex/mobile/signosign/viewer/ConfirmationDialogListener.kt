package de.melrobex.mobile.signosign.viewer

import de.melrobex.mobile.signosign.viewer.dialogs.ConfirmationDialog

/**
 * Protocol how to consume user actions from the ConfirmationDialog.
 */
interface ConfirmationDialogListener {
    /**
     * Each callback gets the cause, so one listener can tell dialogs apart.
     */
    fun onPositiveByConfirm(dialogCause: ConfirmationDialog.DialogCause)
    fun onNegativeByConfirm(dialogCause: ConfirmationDialog.DialogCause)
    fun onNeutralByConfirm(dialogCause: ConfirmationDialog.DialogCause)
}
