/*
 * Shows a modal three-button confirmation and reports the chosen button to a
 * ConfirmationDialogListener, together with the DialogCause passed in, so one listener can tell
 * which save or archive question was answered. The dialog is fully built in init, and show only
 * displays it.
 */
package de.melrobex.mobile.signosign.viewer.dialogs

import android.content.Context

import androidx.appcompat.app.AlertDialog

import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.viewer.ConfirmationDialogListener

class ConfirmationDialog
/**
 * Creates an AlertDialog with a title, a message and positive, neutral and negative buttons
 */
(context: Context, title: String,
 message: String, positiveTitle: String,
 neutralTitle: String, negativeTitle: String,
 listener: ConfirmationDialogListener,
 dialogCause: DialogCause) {
    private val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context)
    private var listener: ConfirmationDialogListener? = null
    private val alertDialog: AlertDialog

    // Passed back unchanged in every callback so the listener knows which question was answered.
    enum class DialogCause {
        SAVE_DOCUMENT,
        SAVE_DUPLICATE,
        ARCHIVE_DUPLICATE
    }

    init {
        this.listener = listener

        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setIcon(R.mipmap.appicon)
        alertDialogBuilder.setMessage(message)
        // Back presses and outside touches cannot close the dialog, so it only ends through one of
        // the three buttons.
        alertDialogBuilder.setCancelable(false)

        alertDialogBuilder.setPositiveButton(positiveTitle) { dialogInterface, _ ->
            listener.onPositiveByConfirm(dialogCause)
            dialogInterface.dismiss()
            // Clears the field, but the callbacks use the constructor parameter captured by the
            // lambda, so this does not change which listener a later click calls.
            this@ConfirmationDialog.listener = null
        }
        alertDialogBuilder.setNeutralButton(neutralTitle) { dialogInterface, _ ->
            listener.onNeutralByConfirm(dialogCause)
            dialogInterface.dismiss()
            this@ConfirmationDialog.listener = null
        }
        // Unlike the other two buttons, this one dismisses before it notifies the listener.
        alertDialogBuilder.setNegativeButton(negativeTitle) { dialogInterface, _ ->
            dialogInterface.dismiss()
            listener.onNegativeByConfirm(dialogCause)
            this@ConfirmationDialog.listener = null
        }

        alertDialog = alertDialogBuilder.create()
        val window = alertDialog.window
        window?.setBackgroundDrawableResource(R.drawable.dialog_background)
    }

    /**
     * Shows the alert dialog
     */
    fun show() {
        alertDialog.show()
    }
}
