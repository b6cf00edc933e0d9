package de.melrobex.mobile.signosign.viewer.toolbar

import android.graphics.drawable.Drawable
import androidx.appcompat.widget.AppCompatButton
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.viewer.FooterToolbarButtonListener

/**
 * One button of the footer toolbar: it forwards its clicks to the listener method of its id,
 * and shows its icon in the enabled or disabled colour.
 */
open class FooterToolbarButton private constructor(
    private var drawable: Drawable?,
    private var toolbarButton: AppCompatButton?,
    private val disabledColor: Int,
    private val enabledColor: Int,
    private var listener: FooterToolbarButtonListener?,
    private val baseButtonId: BaseButtonId?,
    private val drawingButtonId: DrawingButtonId?
) {

    enum class BaseButtonId {
        SIGN,
        IMAGE,
        DRAWING,
        SHARE,
        ARCHIVE
    }

    enum class DrawingButtonId {
        REDO,
        UNDO,
        MARKER,
        PENCIL,
        LINE_COLOR
    }

    /**
     * The enabled state recorded by setButtonState, null until it first runs.
     */
    private var buttonState: Boolean? = null

    constructor(
        drawable: Drawable?,
        button: AppCompatButton?,
        disabledColor: Int,
        enabledColor: Int,
        listener: FooterToolbarButtonListener,
        id: BaseButtonId
    ) : this(drawable, button, disabledColor, enabledColor, listener, id, null)

    constructor(
        drawable: Drawable?,
        button: AppCompatButton?,
        disabledColor: Int,
        enabledColor: Int,
        listener: FooterToolbarButtonListener,
        id: DrawingButtonId
    ) : this(drawable, button, disabledColor, enabledColor, listener, null, id)

    init {
        toolbarButton?.setOnClickListener { performClick() }
        if (drawable != null) {
            CommonUtils.changeToolbarButtonColor(toolbarButton, drawable, enabledColor)
        }
    }

    val button: AppCompatButton
        get() = toolbarButton!!

    private fun performClick() {
        when (baseButtonId) {
            BaseButtonId.SIGN -> listener?.onSignButtonClicked()
            BaseButtonId.IMAGE -> listener?.onImageButtonClicked()
            BaseButtonId.DRAWING -> listener?.onDrawingButtonClicked()
            BaseButtonId.SHARE -> listener?.onShareButtonClicked()
            BaseButtonId.ARCHIVE -> listener?.onArchiveButtonClicked()
            null -> when (drawingButtonId) {
                DrawingButtonId.REDO -> listener?.onRedoButtonClicked()
                DrawingButtonId.UNDO -> listener?.onUndoButtonClicked()
                DrawingButtonId.MARKER -> listener?.onMarkerButtonClicked()
                DrawingButtonId.PENCIL -> listener?.onPencilButtonClicked()
                DrawingButtonId.LINE_COLOR -> listener?.onLineColorButtonClicked()
                null -> {}
            }
        }
    }

    /**
     * Enables the button and shows its icon in the enabled colour.
     */
    fun activate() {
        toolbarButton?.isEnabled = true
        showIconInColor(enabledColor)
    }

    /**
     * Disables the button and shows its icon in the disabled colour.
     */
    fun deactivate() {
        toolbarButton?.isEnabled = false
        showIconInColor(disabledColor)
    }

    protected fun showIconInColor(color: Int) {
        if (drawable != null) {
            CommonUtils.changeToolbarButtonColor(toolbarButton, drawable, color)
        }
    }

    /**
     * Records the current enabled state, so resetButtonStates can restore it later.
     */
    fun setButtonState() {
        buttonState = toolbarButton?.isEnabled
    }

    fun getButtonState(): Boolean? {
        return buttonState
    }

    /**
     * Shows the line style on a colour button; other buttons have no line style to show.
     */
    fun changeToolbarButtonColor(color: Int, opacityColor: Int, width: Float) {
        (toolbarButton as? ColorButtonView)?.setLineStyle(color, opacityColor, width)
    }

    fun release() {
        toolbarButton?.setOnClickListener(null)
        listener = null
        drawable = null
    }
}
