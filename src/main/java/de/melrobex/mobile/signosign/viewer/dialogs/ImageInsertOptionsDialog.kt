/*
 * Shows a popup of image-insert choices next to an anchor view and forwards the tapped choice to
 * an ImageInsertOptionsDialogListener. The DialogType picks the layout, how far the popup is
 * lifted above the anchor, and which buttons are wired. Constructing the object already shows the
 * popup, so setListener is called afterwards and every handler checks the listener for null. Each
 * button calls its callback and then dismisses the popup, and the dismiss listener then reports
 * the dismissal and drops the listener. So a chosen option produces two callbacks, while closing
 * without a choice produces one.
 */
package de.melrobex.mobile.signosign.viewer.dialogs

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
import de.melrobex.mobile.signosign.viewer.ImageInsertOptionsDialogListener

class ImageInsertOptionsDialog(context: Context, view: View,
                               private var dialogType: ImageInsertOptionsDialog.DialogType) {
    private lateinit var popupWindow: PopupWindow
    private var listener: ImageInsertOptionsDialogListener? = null

    enum class DialogType {
        BOTH_DIALOGS,
        CAPTURE_DIALOG,
        BRING_IN_DIALOG
    }

    init {
        val popupView = initPopupView(context)

        // initPopupWindow must run before the setup call because it assigns the lateinit
        // popupWindow that the button handlers and the dismiss listener use. The four-button
        // layout is lifted 245 dp and the two-button layouts 130 dp.
        when (dialogType) {
            ImageInsertOptionsDialog.DialogType.BOTH_DIALOGS -> {
                initPopupWindow(view, popupView, context, 245f)
                setUpBothDialogs(context, popupView)
            }
            ImageInsertOptionsDialog.DialogType.CAPTURE_DIALOG -> {
                initPopupWindow(view, popupView, context, 130f)
                setUpCaptureDialog(context, popupView)
            }
            ImageInsertOptionsDialog.DialogType.BRING_IN_DIALOG -> {
                initPopupWindow(view, popupView, context, 130f)
                setUpBringInDialog(context, popupView)
            }
        }

        // Fires on every dismissal, whether from a button or from the user closing the popup, and
        // then clears the listener so the object holds no reference to it afterwards.
        popupWindow.setOnDismissListener {
            if (listener != null) {
                listener!!.onImageInsertOptionsDialogDismissed()
            }
            listener = null
        }
    }

    private fun initPopupView(context: Context): View {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Each layout is inflated without a parent, so the root layout params in the layout file
        // are not applied. The popup's own width and WRAP_CONTENT height are used instead.
        return when (dialogType) {
            DialogType.BOTH_DIALOGS -> {
                layoutInflater.inflate(R.layout.addimage_options_dialog1, null)
            }
            DialogType.CAPTURE_DIALOG -> {
                layoutInflater.inflate(R.layout.addimage_options_dialog2, null)
            }
            DialogType.BRING_IN_DIALOG -> {
                layoutInflater.inflate(R.layout.addimage_options_dialog3, null)
            }
        }
    }

    private fun initPopupWindow(view: View,
                                popupView: View,
                                context: Context,
                                bottomMargin: Float) {
        // The last argument makes the window focusable, so it takes input focus while open. The
        // width comes from CommonUtils and the height follows the content.
        popupWindow = PopupWindow(popupView, CommonUtils.getPopupWindowWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT,
                true)

        // A transparent background leaves only the inflated layout visible.
        val customColor = ContextCompat.getColor(context, R.color.transparent)
        val colorDrawable = ColorDrawable(customColor)
        popupWindow.setBackgroundDrawable(colorDrawable)

        popupWindow.animationStyle = R.style.PopupAnimation

        val location = IntArray(2)
        view.getLocationOnScreen(location)

        // Offsets start from the anchor's top-left screen position and move left by 40 dp and up
        // by bottomMargin dp. For example, if 40 dp converts to 80 px, an anchor at x 500 gives
        // xOffset 420.
        val xOffset = location[0] - CommonUtils.convertDpToPixel(40f)
        val yOffset = location[1] - CommonUtils.convertDpToPixel(bottomMargin)

        popupWindow.showAtLocation(view, Gravity.TOP or Gravity.START, xOffset, yOffset)
    }

    private fun setUpBothDialogs(context: Context, popupView: View) {
        val openCameraFreeSelectButton = popupView.findViewById<Button>(R.id.openCameraFreeSelect)
        val openCameraNewPageButton = popupView.findViewById<Button>(R.id.openCameraNewPage)
        val openPhotoGalleryFreeSelectButton = popupView.findViewById<Button>(R.id.openPhotoGalleryFreeSelect)
        val openPhotoGalleryNewPageButton = popupView.findViewById<Button>(R.id.openPhotoGalleryNewPage)

        setUpButtonTintColor(openCameraFreeSelectButton, context, R.drawable.camera)
        setUpButtonTintColor(openCameraNewPageButton, context, R.drawable.addimagetonewpage)
        setUpButtonTintColor(openPhotoGalleryFreeSelectButton, context, R.drawable.image_polaroid)
        setUpButtonTintColor(openPhotoGalleryNewPageButton, context, R.drawable.addgalerytonewpage)

        // Every handler notifies first and dismisses second, so the option callback always comes
        // before onImageInsertOptionsDialogDismissed.
        openCameraFreeSelectButton.setOnClickListener {
            if (listener != null) {
                listener!!.onOpenCamaraFreelyPlace()
            }
            popupWindow.dismiss()
        }

        openCameraNewPageButton.setOnClickListener {
            if (listener != null) {
                listener!!.onOpenCameraNewPage()
            }
            popupWindow.dismiss()
        }

        openPhotoGalleryFreeSelectButton.setOnClickListener {
            if (listener != null) {
                listener!!.onOpenPhotoGalleryFreelyPlace()
            }
            popupWindow.dismiss()
        }

        openPhotoGalleryNewPageButton.setOnClickListener {
            if (listener != null) {
                listener!!.onOpenPhotoGalleryNewPage()
            }
            popupWindow.dismiss()
        }
    }

    private fun setUpCaptureDialog(context: Context, popupView: View) {
        val openCameraButton = popupView.findViewById<Button>(R.id.openCamera)
        val openPhotoGalleryButton = popupView.findViewById<Button>(R.id.openPhotoGallery)

        setUpButtonTintColor(openCameraButton, context, R.drawable.camera)
        setUpButtonTintColor(openPhotoGalleryButton, context, R.drawable.image_polaroid)

        openCameraButton.setOnClickListener {
            if (listener != null) {
                listener!!.onOpenCamara()
            }
            popupWindow.dismiss()
        }

        openPhotoGalleryButton.setOnClickListener {
            if (listener != null) {
                listener!!.onOpenPhotoGallery()
            }
            popupWindow.dismiss()
        }
    }

    private fun setUpBringInDialog(context: Context, popupView: View) {
        val placeFreelyButton = popupView.findViewById<Button>(R.id.placeFreely)
        val insertOnNewPageButton = popupView.findViewById<Button>(R.id.insertOnNewPage)

        setUpButtonTintColor(placeFreelyButton, context, R.drawable.freeplacement)
        setUpButtonTintColor(insertOnNewPageButton, context, R.drawable.insertonnewpage)

        placeFreelyButton.setOnClickListener {
            if (listener != null) {
                listener!!.onPlaceFreely()
            }
            popupWindow.dismiss()
        }

        insertOnNewPageButton.setOnClickListener {
            if (listener != null) {
                listener!!.onInsertOnNewPage()
            }
            popupWindow.dismiss()
        }
    }

    private fun setUpButtonTintColor(button: Button, context: Context, resourceId: Int) {
        val drawable = AppCompatResources.getDrawable(context, resourceId)
        CommonUtils.changeOptionsButtonColor(button, drawable,
                ContextCompat.getColor(context, R.color.app_color))
    }

    /**
     * Replaces any earlier listener. Until it is called, taps still dismiss the popup but report
     * nothing.
     */
    fun setListener(listener: ImageInsertOptionsDialogListener) {
        this.listener = listener
    }

}
