/*
 * Builds and drives the viewer's footer toolbar. It looks up each button view and wraps it in a
 * FooterToolbarButton that carries a drawable, a disabled gray, an active app color, the shared
 * listener and a button id. It sorts the wrappers into a base set (sign, image, note, share,
 * archive) and a drawing set (redo, undo, marker, pencil, line color). A drawing change writes the
 * new value to ViewerConfiguration and to the selected DrawingToolButton, then repaints the line
 * color button from the selected tool's values. Base buttons are switched through
 * changeButtonState, which also records each state so resetButtonStates can restore it after
 * deactivateButtons.
 */
package de.melrobex.mobile.signosign.viewer.toolbar

import android.content.Context
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.settings.PreferenceValues
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.viewer.FooterToolbarButtonListener
import de.melrobex.mobile.signosign.viewer.ViewerConfiguration

/**
 * The viewerConfig must be non-null, because the init block applies !! to its marker and pencil
 * getters and throws at construction otherwise. A null view leaves every button field null, and
 * those nulls are handed to the wrappers as they are.
 */
class FooterToolbar(context: Context, view: View?, viewerConfig: ViewerConfiguration?, toolbarButtonListener: FooterToolbarButtonListener) {

    /**
     * Holds the config that drawing changes are written back to and that the image button's
     * gallery mode is read from.
     */
    private var viewerConfig: ViewerConfiguration? = null
    private var signButton: AppCompatButton? = null
    /**
     * Its isGalleryActive flag is set in getImageAddingButton and decides between the gallery and
     * camera icons below.
     */
    private var imageButton: AddImageButton? = null
    private var noteButton: AppCompatButton? = null
    private var shareButton: AppCompatButton? = null
    private var archiveButton: AppCompatButton? = null
    private var redoButton: AppCompatButton? = null
    private var undoButton: AppCompatButton? = null
    private var drawingMarkerButton: AppCompatButton? = null
    private var drawingPencilButton: AppCompatButton? = null
    /**
     * Has no drawable of its own and is painted only through changeDrawingLineStyleButtonColor.
     */
    private var drawingLineColorButton: ColorButtonView? = null

    /**
     * Only this base set is looped over by deactivateButtons, setButtonStates and
     * resetButtonStates. The drawing set below is touched only by release.
     */
    private var baseToolbarButtons: ArrayList<FooterToolbarButton>? = null
    private var drawingToolbarButtons: ArrayList<FooterToolbarButton>? = null

    private var toolbarButtonListener: FooterToolbarButtonListener? = null

    private lateinit var signToolbarButton: FooterToolbarButton
    private lateinit var imageToolbarButton: FooterToolbarButton
    private lateinit var noteToolbarButton: FooterToolbarButton
    private lateinit var shareToolbarButton: FooterToolbarButton
    private lateinit var archiveToolbarButton: FooterToolbarButton
    private lateinit var redoToolbarButton: FooterToolbarButton
    private lateinit var undoToolbarButton: FooterToolbarButton
    /**
     * The marker and pencil wrappers each hold their own lineColor, lineWidth, lineOpacity and
     * isSelected. The getDrawingLine* methods read whichever one is selected.
     */
    private lateinit var drawingMarkerToolbarButton: DrawingToolButton
    private lateinit var drawingPencilToolbarButton: DrawingToolButton
    private lateinit var drawingLineColorToolbarButton: FooterToolbarButton

    init {

        // This must be assigned before getImageAddingButton runs on the next lines, since that
        // method reads viewerConfig.captureImages.
        this.viewerConfig = viewerConfig

        signButton = view?.findViewById(R.id.signBttn)
        imageButton = getImageAddingButton(view)
        noteButton = view?.findViewById(R.id.noteBttn)
        shareButton = view?.findViewById(R.id.shareBttn)
        archiveButton = view?.findViewById(R.id.archiveBttn)

        redoButton = view?.findViewById(R.id.redoDrawingBttn)
        undoButton = view?.findViewById(R.id.undoDrawingBttn)
        drawingMarkerButton = view?.findViewById(R.id.drawingMarkerBttn)
        drawingPencilButton = view?.findViewById(R.id.drawingLineBttn)
        drawingLineColorButton = view?.findViewById(R.id.drawingLineColorId)

        // The lists are nullable only so that release can drop them; until then they are always
        // non-null.
        baseToolbarButtons = ArrayList<FooterToolbarButton>()
        drawingToolbarButtons = ArrayList<FooterToolbarButton>()

        //load drawables
        val signButtonDrawable = AppCompatResources.getDrawable(context, R.drawable.pencil)
        val shareButtonDrawable = AppCompatResources.getDrawable(context, R.drawable.share_square)
        val noteButtonDrawable = AppCompatResources.getDrawable(context, R.drawable.brush)
        val archiveButtonDrawable = AppCompatResources.getDrawable(context, R.drawable.archive)
        // Shows the polaroid icon when the config selects the gallery for capturing images and the
        // camera icon in every other case, including a missing image button.
        val imageButtonDrawable = if (imageButton?.isGalleryActive == true)
            AppCompatResources.getDrawable(context, R.drawable.image_polaroid) else
            AppCompatResources.getDrawable(context, R.drawable.camera)
        val redoButtonDrawable = AppCompatResources.getDrawable(context, R.drawable.redo)
        val undoButtonDrawable = AppCompatResources.getDrawable(context, R.drawable.undo)
        val markerButtonDrawable = AppCompatResources.getDrawable(context, R.drawable.insertnote)
        val pencilButtonDrawable = AppCompatResources.getDrawable(context, R.drawable.brush)

        this.toolbarButtonListener = toolbarButtonListener

        signToolbarButton = FooterToolbarButton(
                signButtonDrawable,
                signButton,
                ContextCompat.getColor(context, R.color.gray_disabled),
                ContextCompat.getColor(context, R.color.app_color),
                toolbarButtonListener,
                FooterToolbarButton.BaseButtonId.SIGN)
        imageToolbarButton = FooterToolbarButton(
                imageButtonDrawable,
                imageButton,
                ContextCompat.getColor(context, R.color.gray_disabled),
                ContextCompat.getColor(context, R.color.app_color),
                toolbarButtonListener,
                FooterToolbarButton.BaseButtonId.IMAGE)
        // The note button reports itself to the listener with BaseButtonId.DRAWING.
        noteToolbarButton = FooterToolbarButton(
                noteButtonDrawable,
                noteButton,
                ContextCompat.getColor(context, R.color.gray_disabled),
                ContextCompat.getColor(context, R.color.app_color),
                toolbarButtonListener,
                FooterToolbarButton.BaseButtonId.DRAWING)
        shareToolbarButton = FooterToolbarButton(
                shareButtonDrawable,
                shareButton,
                ContextCompat.getColor(context, R.color.gray_disabled),
                ContextCompat.getColor(context, R.color.app_color),
                toolbarButtonListener,
                FooterToolbarButton.BaseButtonId.SHARE)
        archiveToolbarButton = FooterToolbarButton(
                archiveButtonDrawable,
                archiveButton,
                ContextCompat.getColor(context, R.color.gray_disabled),
                ContextCompat.getColor(context, R.color.app_color),
                toolbarButtonListener,
                FooterToolbarButton.BaseButtonId.ARCHIVE)
        // Redo and undo use DrawingButtonId values, unlike the base buttons above.
        redoToolbarButton = FooterToolbarButton(
                redoButtonDrawable,
                redoButton,
                ContextCompat.getColor(context, R.color.gray_disabled),
                ContextCompat.getColor(context, R.color.app_color),
                toolbarButtonListener,
                FooterToolbarButton.DrawingButtonId.REDO)
        undoToolbarButton = FooterToolbarButton(
                undoButtonDrawable,
                undoButton,
                ContextCompat.getColor(context, R.color.gray_disabled),
                ContextCompat.getColor(context, R.color.app_color),
                toolbarButtonListener,
                FooterToolbarButton.DrawingButtonId.UNDO)
        // The marker's starting color, width and opacity come from the config, and each !! throws
        // if the config or that value is null.
        drawingMarkerToolbarButton = DrawingToolButton(
                markerButtonDrawable,
                drawingMarkerButton,
                ContextCompat.getColor(context, R.color.gray_disabled),
                ContextCompat.getColor(context, R.color.app_color),
                toolbarButtonListener,
                FooterToolbarButton.DrawingButtonId.MARKER,
                this.viewerConfig?.getDrawingMarkerColor()!!,
                this.viewerConfig?.getDrawingMarkerWidth()!!,
                this.viewerConfig?.getDrawingMarkerOpacity()!!
        )
        drawingPencilToolbarButton = DrawingToolButton(
                pencilButtonDrawable,
                drawingPencilButton,
                ContextCompat.getColor(context, R.color.gray_disabled),
                ContextCompat.getColor(context, R.color.app_color),
                toolbarButtonListener,
                FooterToolbarButton.DrawingButtonId.PENCIL,
                this.viewerConfig?.getDrawingPencilColor()!!,
                this.viewerConfig?.getDrawingPencilWidth()!!,
                this.viewerConfig?.getDrawingPencilOpacity()!!
        )
        // No drawable is passed here because this button shows a color swatch, repainted by
        // changeToolbarButtonColor.
        drawingLineColorToolbarButton = FooterToolbarButton(
                null,
                drawingLineColorButton,
                ContextCompat.getColor(context, R.color.gray_disabled),
                ContextCompat.getColor(context, R.color.app_color),
                toolbarButtonListener,
                FooterToolbarButton.DrawingButtonId.LINE_COLOR)

        // The insertion order sets the order in which the bulk state methods visit the base
        // buttons.
        baseToolbarButtons?.add(signToolbarButton)
        baseToolbarButtons?.add(imageToolbarButton)
        baseToolbarButtons?.add(noteToolbarButton)
        baseToolbarButtons?.add(shareToolbarButton)
        baseToolbarButtons?.add(archiveToolbarButton)

        drawingToolbarButtons?.add(redoToolbarButton)
        drawingToolbarButtons?.add(undoToolbarButton)
        drawingToolbarButtons?.add(drawingMarkerToolbarButton)
        drawingToolbarButtons?.add(drawingPencilToolbarButton)
        drawingToolbarButtons?.add(drawingLineColorToolbarButton)
    }

    /**
     * Matches the stored tool name exactly against "MARKER" or "PENCIL". With any other value
     * neither tool is selected, and the getters then fall back to the pencil's values when the
     * swatch is painted.
     */
    fun setDefaultDrawingTool(){
        if(viewerConfig?.getSelectedDrawingTool() == "MARKER") {
            drawingMarkerToolbarButton.isSelected = true
        } else if(viewerConfig?.getSelectedDrawingTool() == "PENCIL") {
            drawingPencilToolbarButton.isSelected = true
        }

        changeDrawingLineStyleButtonColor(getDrawingLineColor(), getDrawingLineOpacity(), getDrawingLineWidth())
    }

    /**
     * Writes the tool name to the config and selects only the chosen tool. The getters run after
     * the selection flip, so the values written back to the chosen tool are its own line values.
     * Any other id, such as REDO, changes nothing but still repaints the swatch.
     */
    fun changeDrawingToolTo(buttonId: FooterToolbarButton.DrawingButtonId){
        if(buttonId == FooterToolbarButton.DrawingButtonId.MARKER){
            viewerConfig?.setSelectedDrawingTool("MARKER")
            drawingMarkerToolbarButton.isSelected = true
            drawingPencilToolbarButton.isSelected = false

            drawingMarkerToolbarButton.lineColor = getDrawingLineColor()
            drawingMarkerToolbarButton.lineWidth = getDrawingLineWidth()
            drawingMarkerToolbarButton.lineOpacity = getDrawingLineOpacity()
        }else if(buttonId == FooterToolbarButton.DrawingButtonId.PENCIL){
            viewerConfig?.setSelectedDrawingTool("PENCIL")
            drawingPencilToolbarButton.isSelected = true
            drawingMarkerToolbarButton.isSelected = false

            drawingPencilToolbarButton.lineColor = getDrawingLineColor()
            drawingPencilToolbarButton.lineWidth = getDrawingLineWidth()
            drawingPencilToolbarButton.lineOpacity = getDrawingLineOpacity()
        }

        changeDrawingLineStyleButtonColor(getDrawingLineColor(), getDrawingLineOpacity(), getDrawingLineWidth())
    }

    fun getDrawingLineColor() : Int {
        // The marker wins whenever it is selected. In every other case the pencil's value is
        // returned, even if the pencil is not selected either.
        return if(drawingMarkerToolbarButton.isSelected) drawingMarkerToolbarButton.lineColor else drawingPencilToolbarButton.lineColor
    }

    fun getDrawingLineWidth() : Float {
        return if(drawingMarkerToolbarButton.isSelected) drawingMarkerToolbarButton.lineWidth else drawingPencilToolbarButton.lineWidth
    }

    // the marker's width progress is offset by 3 from its line width
    fun getDrawingLineProgress() : Float {
        // For example, a marker width of 5.0 gives a progress of 2.0, and
        // updateToolbarUIByOnLineWidthChanged adds the 3 back when the slider reports 2.0.
        return if(drawingMarkerToolbarButton.isSelected) drawingMarkerToolbarButton.lineWidth - 3.0f else drawingPencilToolbarButton.lineWidth
    }

    /**
     * The marker's maximum of 10 maps to a width of 13.0 through the offset of 3. The pencil's
     * maximum of 16 is the width itself.
     */
    fun getDrawingLineWidthProgressMax() : Int {
        return if(drawingMarkerToolbarButton.isSelected) 10 else 16
    }

    /**
     * The opacity is divided by 10 when the swatch is painted, so the marker tops out at a factor
     * of 0.7 and the pencil at 1.0.
     */
    fun getDrawingOpacityProgressMax() : Int {
        return if(drawingMarkerToolbarButton.isSelected) 7 else 10
    }

    fun getDrawingLineOpacity() : Int {
        return if(drawingMarkerToolbarButton.isSelected) drawingMarkerToolbarButton.lineOpacity else drawingPencilToolbarButton.lineOpacity
    }

    /**
     * Only the selected tool's config entry and wrapper take the new color. If neither tool is
     * selected, nothing is stored, yet the swatch still shows newColor.
     */
    fun updateToolbarUIByOnLineColorChanged(newColor: Int){
        if(drawingMarkerToolbarButton.isSelected) {
            viewerConfig?.setDrawingMarkerColor(newColor)
            drawingMarkerToolbarButton.lineColor = newColor
        } else if (drawingPencilToolbarButton.isSelected) {
            viewerConfig?.setDrawingPencilColor(newColor)
            drawingPencilToolbarButton.lineColor = newColor
        }

        changeDrawingLineStyleButtonColor(newColor,
                                          getDrawingLineOpacity(),
                                          getDrawingLineWidth())
    }

    /**
     * newWidth is slider progress. For the marker it is stored as newWidth + 3.0 in both the
     * config and the wrapper, so a progress of 4.0 becomes a width of 7.0. The pencil stores it
     * unchanged.
     */
    fun updateToolbarUIByOnLineWidthChanged(newWidth: Float){
        if(drawingMarkerToolbarButton.isSelected) {
            viewerConfig?.setDrawingMarkerWidth(newWidth + 3.0f)
            drawingMarkerToolbarButton.lineWidth = newWidth + 3.0f
        } else if (drawingPencilToolbarButton.isSelected) {
            viewerConfig?.setDrawingPencilWidth(newWidth)
            drawingPencilToolbarButton.lineWidth = newWidth
        }

        changeDrawingLineStyleButtonColor(getDrawingLineColor(),
            getDrawingLineOpacity(),
            getDrawingLineWidth())
    }

    /**
     * The swatch is painted with newOpacity directly, so it changes even when no tool is selected
     * and nothing was stored.
     */
    fun updateToolbarUIByOnOpacityChanged(newOpacity: Int){
        if(drawingMarkerToolbarButton.isSelected) {
            viewerConfig?.setDrawingMarkerOpacity(newOpacity)
            drawingMarkerToolbarButton.lineOpacity = newOpacity
        } else if (drawingPencilToolbarButton.isSelected) {
            viewerConfig?.setDrawingPencilOpacity(newOpacity)
            drawingPencilToolbarButton.lineOpacity = newOpacity
        }

        changeDrawingLineStyleButtonColor(getDrawingLineColor(),
            newOpacity,
            getDrawingLineWidth())
    }

    /**
     * Each enable method goes through changeButtonState, so the new state is also recorded for
     * resetButtonStates.
     */
    fun enableSignButton(isButtonEnabled: Boolean) {
        changeButtonState(isButtonEnabled, signToolbarButton)
    }

    fun enableAddImageButton(isButtonEnabled: Boolean) {
        changeButtonState(isButtonEnabled, imageToolbarButton)
    }

    fun enableArchiveButton(isButtonEnabled: Boolean) {
        changeButtonState(isButtonEnabled, archiveToolbarButton)
    }

    /**
     * This is private, so the share button is switched only by changeShareButtonState.
     */
    private fun enableShareButton(isButtonEnabled: Boolean) {
        changeButtonState(isButtonEnabled, shareToolbarButton)
    }

    fun enableNoteButton(isButtonEnabled: Boolean) {
        changeButtonState(isButtonEnabled, noteToolbarButton)
    }


    /**
     * The opacity is a step count scaled by 1/10: a value of 7 becomes 0.7f before
     * applyOpacityToColor blends it into the color. The button receives the raw color, the blended
     * color and the width.
     */
    private fun changeDrawingLineStyleButtonColor(colorValue: Int, opacityValue: Int, widthValue: Float) {
        val adjustedOpacityColorValue = CommonUtils.applyOpacityToColor(colorValue, opacityValue / 10f)
        drawingLineColorToolbarButton.changeToolbarButtonColor(colorValue, adjustedOpacityColorValue, widthValue)
    }

    /**
     * This reads the viewerConfig passed in, not the stored field. If shareConfig matches none of
     * the three values, or the config is null, the share button is left as it was.
     */
    fun changeShareButtonState(viewerConfig: ViewerConfiguration?,
                               isAllSignatureFieldsSigned: Boolean,
                               isAllMandatorySigFieldsSigned: Boolean) {
        if (viewerConfig?.shareConfig == PreferenceValues.ShareConfig.ALWAYS_AVAILABLE.value) {
            enableShareButton(true)
        } else if (viewerConfig?.shareConfig == PreferenceValues.ShareConfig.ALL_SIGNATURES.value) {
            if (isAllSignatureFieldsSigned) {
                enableShareButton(true)
            } else {
                enableShareButton(false)
            }
        } else if (viewerConfig?.shareConfig == PreferenceValues.ShareConfig.MANDATORY_SIGNATURES.value) {
            if (isAllMandatorySigFieldsSigned) {
                enableShareButton(true)
            } else {
                enableShareButton(false)
            }
        }
    }

    /**
     * This reads the viewerConfig field, so it depends on the assignment made at the top of init.
     * The flag is true only when captureImages equals the USE_GALLERY value.
     */
    private fun getImageAddingButton(view: View?): AddImageButton? {
        val imageButton: AddImageButton? = view?.findViewById(R.id.imgBttn)
        imageButton?.isGalleryActive = viewerConfig?.captureImages == PreferenceValues.CaptureImages.USE_GALLERY.value
        return imageButton
    }

    /**
     * This returns the view held by the sign wrapper rather than the signButton field.
     */
    fun getSignButton(): AppCompatButton {
        return signToolbarButton.button
    }

    fun getAddImageButton(): AppCompatButton {
        return imageToolbarButton.button
    }

    /**
     * This changes only the visible state and records nothing, so resetButtonStates afterwards
     * brings back the last recorded states.
     */
    fun deactivateButtons() {
        baseToolbarButtons?.forEach { it.deactivate() }
    }

    /**
     * Records each base button's current state as the one resetButtonStates will restore.
     */
    fun setButtonStates() {
        baseToolbarButtons?.forEach { it.setButtonState() }
    }

    fun resetButtonStates() {
        // A recorded state of exactly true reactivates the button, and anything else deactivates
        // it.
        baseToolbarButtons?.forEach { if (it.getButtonState() == true) it.activate() else it.deactivate() }
    }

    /**
     * Despite the parameter's name, this serves every base button. Recording the state after
     * applying it keeps the recorded and visible states equal until the next deactivateButtons.
     */
    private fun changeButtonState(isSignatureFormSigned: Boolean, button: FooterToolbarButton) {
        if (isSignatureFormSigned) {
            button.activate()
        } else {
            button.deactivate()
        }
        button.setButtonState()
    }

    /**
     * Releases every wrapper in both sets before dropping the lists and the listener. After this,
     * the list-based methods find null lists and do nothing.
     */
    fun release() {
        releaseButtons(baseToolbarButtons)
        releaseButtons(drawingToolbarButtons)
        baseToolbarButtons = null
        drawingToolbarButtons = null
        toolbarButtonListener = null
    }

    /**
     * A null list is a no-op. The wrappers are released before the list is cleared so that each
     * one is reached.
     */
    private fun releaseButtons(buttons: ArrayList<FooterToolbarButton>?) {
        buttons?.forEach { it.release() }
        buttons?.clear()
    }

}
