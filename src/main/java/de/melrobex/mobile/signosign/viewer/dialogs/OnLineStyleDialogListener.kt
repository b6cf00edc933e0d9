/*
 * Callbacks for a line style picker, reporting color, width and opacity separately.
 */
package de.melrobex.mobile.signosign.viewer.dialogs

interface OnLineStyleDialogListener {
    fun onColorSelected(color: Int)
    fun onLineWidthChanged(lineWidth: Float)
    fun onOpacityChanged(opacity: Int)
}
