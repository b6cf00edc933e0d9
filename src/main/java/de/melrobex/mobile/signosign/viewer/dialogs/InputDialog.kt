/*
 * Shows a modal text-entry dialog with one EditText, built entirely in the constructor so that
 * show() only has to display it. Clicking OK reads the field, passes the string to onOkClicked and
 * dismisses the dialog. Clicking Cancel calls onCancelClicked and dismisses the dialog. Since the
 * dialog is not cancelable, these two buttons are the only way to close it.
 */
package de.melrobex.mobile.signosign.viewer.dialogs

import android.content.Context
import android.text.InputType
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import de.melrobex.mobile.signosign.R

class InputDialog(

    context: Context,
    inputType: Int,
    presetText: String?,
    shouldRequestFocus: Boolean,
    title: String,
    message: String?,
    hint: String?,
    positiveTitle: String,
    negativeTitle: String,
    onOkClicked: (value: String)->Unit,
    onCancelClicked: ()->Unit
){

    /**
     * The builder is used only inside init, and the dialog it creates is kept for show().
     */
    private val alertDialogBuilder: AlertDialog.Builder
    private var alertDialog: AlertDialog

    init{
        alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setIcon(R.mipmap.appicon)
        alertDialogBuilder.setMessage(message)
        // Back presses and outside taps are ignored, so exactly one of the two callbacks runs
        // before the dialog closes.
        alertDialogBuilder.setCancelable(false)

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL

        val text = EditText(context)
        // TYPE_TEXT_VARIATION_PASSWORD is only a variation flag, so on its own it gives no text
        // class. It is OR'ed with TYPE_CLASS_TEXT to make a masked text field, while any other
        // value is applied exactly as given.
        if(inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD)
            text.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        else
            text.inputType = inputType
        text.background =
            ContextCompat.getDrawable(context, R.drawable.custom_edittext_underline)
        if(hint != null) text.hint = hint
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
        text.setText(presetText)
        if(shouldRequestFocus) {
            text.requestFocus()
        }
        val param = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // These margins are raw pixels, not dp, so the inset looks smaller on denser screens.
        param.marginStart = 48
        param.marginEnd = 48
        text.layoutParams = param
        layout.addView(text)

        alertDialogBuilder.setView(layout)
        alertDialogBuilder.setPositiveButton(positiveTitle
        ) { dialog, _ ->
            val inputValue = text.text.toString()
            text.setTextColor(
                ResourcesCompat.getColor(
                    context.resources,
                    R.color.app_color,
                    null
                )
            )
            onOkClicked(inputValue)

            dialog.dismiss()
        }
        alertDialogBuilder.setNegativeButton(negativeTitle) { dialog, _ ->
            onCancelClicked()
            dialog.dismiss()
        }

        alertDialog = alertDialogBuilder.create()
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.dialog_background)
    }

    fun show(){
        this.alertDialog.show()
    }
}
