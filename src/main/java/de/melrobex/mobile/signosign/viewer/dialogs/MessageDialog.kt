/*
 * Builds a non-cancelable platform AlertDialog that has exactly one button, chosen by ButtonType.
 * Clicking that button dismisses the dialog and hands the MessageReason to the listener.
 */
package de.melrobex.mobile.signosign.viewer.dialogs

import android.app.AlertDialog
import android.content.Context
import androidx.core.content.ContextCompat
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.viewer.MessageDialogListener

class MessageDialog(
    context: Context,
    buttonType: ButtonType,
    title: String,
    message: String,
    listener: MessageDialogListener?,
    messageReason: MessageReason?
) {

    /**
     * The listener is cleared after the first click, so it hears about a dismissal at most once.
     */
    private var listener: MessageDialogListener? = null
    private var alertDialog: AlertDialog = AlertDialog.Builder(context).create()


    init {
        this.listener = listener

        alertDialog.setTitle(title)
        alertDialog.setIcon(R.mipmap.appicon)
        alertDialog.setMessage(message)
        alertDialog.setCancelable(false)
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.dialog_background)

        // Only one button is added. Its label comes from string resources rather than from the
        // caller.
        if(buttonType == ButtonType.NEGATIVE) {
            alertDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.dialog_cancel)
            ) {
                    _, _ ->  performByClick(messageReason)
            }
        }else if(buttonType == ButtonType.POSITIVE)
        {
            alertDialog.setButton(
                AlertDialog.BUTTON_POSITIVE, context.getString(R.string.dialog_ok)
            ) {
                    _, _ ->  performByClick(messageReason)
            }
        }
    }

    /**
     * The dialog is dismissed before the listener runs, so the listener can safely open another
     * dialog. A null cause is passed through unchanged.
     */
    private fun performByClick(cause: MessageReason?) {
        alertDialog.dismiss()
        listener?.onMessageDialogDismissed(cause)
        listener = null
    }

    fun show(){
        alertDialog.show()
    }

    /**
     * This value is returned to the listener so that one callback can tell which situation the
     * message was about.
     */
    enum class MessageReason {
        LOCATION_REQUEST,
        CREATE_SIGFIELD,
        SIGINING_FAILED,
        UNABLE_TO_SAVE,
        UNABLE_TO_ARCHIVE,
        INSERTING_IMAGE_FAILED,
        SIGN_GENERATE,
        BIO_GENERATE,
        UNABLE_TO_EMAIL_DISPATCH,
        WORK_FOLDER_MISSING,
        LOG_FOLDER_MISSING,
        UNABLE_DOCUMENT_LOADING,
        NO_REASON
    }

    enum class ButtonType {
        POSITIVE,
        NEGATIVE
    }
}
