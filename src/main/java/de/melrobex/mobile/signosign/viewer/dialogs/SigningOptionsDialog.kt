/*
 * Shows a popup with two signing actions above an anchor view as soon as it is constructed, and
 * forwards button presses to a listener attached afterwards through setListener. Each button calls
 * its listener method and then dismisses the popup, and every dismissal, whether by button or
 * otherwise, reports onSigningOptionsDialogDismissed and drops the listener. A button press
 * therefore yields two callbacks in that order, and nothing reaches the listener after dismissal.
 */
package de.melrobex.mobile.signosign.viewer.dialogs

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.viewer.SigningOptionsDialogListener

/**
 * The layout is inflated with a null root because the popup window has no parent view to attach it
 * to.
 */
@SuppressLint("InflateParams")
class SigningOptionsDialog(context: Context, view: View) {
    /**
     * Null until setListener is called, so button presses made before that call reach no one.
     */
    private var listener: SigningOptionsDialogListener? = null
    private lateinit var popupWindow: PopupWindow

    init {
        initSigningOptions(context, view)
    }

    private fun initSigningOptions(context: Context, view: View) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView = inflater.inflate(R.layout.signing_options_dialog, null)
        // The final true makes the popup focusable.
        popupWindow = PopupWindow(customView, CommonUtils.getPopupWindowWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popupWindow.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.transparent)))

        val startSignatureBtn = customView.findViewById<Button>(R.id.startSignBtnId)
        val addFieldBtn = customView.findViewById<Button>(R.id.addSigFieldBtnId)
        val signatureIcon = AppCompatResources.getDrawable(context, R.drawable.pencil)
        val addFieldIcon = AppCompatResources.getDrawable(context, R.drawable.layer_plus)
        CommonUtils.changeOptionsButtonColor(startSignatureBtn, signatureIcon, ContextCompat.getColor(context, R.color.app_color))
        CommonUtils.changeOptionsButtonColor(addFieldBtn, addFieldIcon, ContextCompat.getColor(context, R.color.app_color))

        popupWindow.animationStyle = R.style.PopupAnimation
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val x = location[0]
        // Shifts the popup up from the anchor's top; for example, an anchor at screen y 1000 with
        // convertDpToPixel(130f) returning 260 gives y 740.
        val y = location[1] - CommonUtils.convertDpToPixel(130f)
        popupWindow.showAtLocation(view, Gravity.TOP or Gravity.START, x, y)

        customView.findViewById<Button>(R.id.startSignBtnId)
                .setOnClickListener {
                    listener?.onStartSignature()
                    popupWindow.dismiss()
                }
        customView.findViewById<Button>(R.id.addSigFieldBtnId)
                .setOnClickListener {
                    listener?.onAddSignatureField()
                    popupWindow.dismiss()
                }
        popupWindow.setOnDismissListener {
            listener?.onSigningOptionsDialogDismissed()
            listener = null
        }
    }

    fun setListener(listener: SigningOptionsDialogListener) {
        this.listener = listener
    }
}
