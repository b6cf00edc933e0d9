/*
 * Builds a non-cancelable confirmation AlertDialog once, at construction, and reports only a
 * positive-button press to a SelectDialogListener, passing along the Location given to the
 * constructor; show() must be called to display it.
 */
package de.melrobex.mobile.signosign.viewer.dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.viewer.SelectDialogListener

class SelectDialog(
        context: Context,
        location: Location?,
        title: String,
        message: String,
        positiveTitle: String,
        negativeTitle: String,
        listener: SelectDialogListener
) {
    private val alertDialogBuilder = AlertDialog.Builder(context)
    private var listener: SelectDialogListener? = listener
    private val alertDialog: AlertDialog

    init {
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setIcon(R.mipmap.appicon)
        alertDialogBuilder.setMessage(message)
        // Back presses and outside taps do not close the dialog, so pressing one of the two
        // buttons is the only way to leave it.
        alertDialogBuilder.setCancelable(false)
        // The positive button hands the constructor's location, which may be null, to onSelect
        // unchanged, then dismisses the dialog and clears the listener field.
        alertDialogBuilder.setPositiveButton(positiveTitle) { dialog, _ ->
            listener.onSelect(location)
            dialog.dismiss()
            this@SelectDialog.listener = null
        }
        // The negative button only dismisses; the listener is never told that the prompt was
        // refused.
        alertDialogBuilder.setNegativeButton(negativeTitle) { dialog, _ ->
            dialog.dismiss()
            this@SelectDialog.listener = null
        }
        alertDialog = alertDialogBuilder.create()
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.dialog_background)
    }

    fun show() {
        alertDialog.show()
    }

    enum class Location {
        LIMIT_REACHED_OK,
        LIMIT_REACHED_CONFIRM,
        SELECT_SIGN_CERT,
        SELECT_BIO_CERT,
        SETTINGS_PASSWORD;
    }
}
