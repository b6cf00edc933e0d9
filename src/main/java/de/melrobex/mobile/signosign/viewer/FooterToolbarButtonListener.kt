/*
 * Defines the callbacks the footer toolbar sends, one per button, for the implementer to act on.
 */
package de.melrobex.mobile.signosign.viewer

interface FooterToolbarButtonListener {
    fun onArchiveButtonClicked()
    fun onShareButtonClicked()
    fun onSignButtonClicked()
    fun onDrawingButtonClicked()

    /**
     * The second group covers pencil, marker, line color, image, undo and redo.
     */
    fun onPencilButtonClicked()
    fun onMarkerButtonClicked()
    fun onLineColorButtonClicked()
    fun onImageButtonClicked()
    fun onUndoButtonClicked()
    fun onRedoButtonClicked()
}
