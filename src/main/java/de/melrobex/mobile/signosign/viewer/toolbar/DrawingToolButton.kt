package de.melrobex.mobile.signosign.viewer.toolbar

import android.graphics.drawable.Drawable
import androidx.appcompat.widget.AppCompatButton
import de.melrobex.mobile.signosign.viewer.FooterToolbarButtonListener

/**
 * A drawing tool (pencil or marker) with its own line colour, width and opacity. The selected
 * tool shows its icon in the enabled colour, the other one in the disabled colour.
 */
class DrawingToolButton(
    drawable: Drawable?,
    button: AppCompatButton?,
    private val disabledColor: Int,
    private val enabledColor: Int,
    listener: FooterToolbarButtonListener,
    id: DrawingButtonId,
    var lineColor: Int,
    var lineWidth: Float,
    var lineOpacity: Int
) : FooterToolbarButton(drawable, button, disabledColor, enabledColor, listener, id) {

    var isSelected: Boolean = false
        set(value) {
            field = value
            button.isSelected = value
            showIconInColor(if (value) enabledColor else disabledColor)
        }

    init {
        showIconInColor(disabledColor)
    }
}
