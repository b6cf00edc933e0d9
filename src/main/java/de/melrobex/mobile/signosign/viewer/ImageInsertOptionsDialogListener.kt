/*
 * Callbacks from the image insert options dialog: gallery or camera as the source, placed freely
 * or on a new page, plus dismissal.
 */
package de.melrobex.mobile.signosign.viewer

interface ImageInsertOptionsDialogListener {
    fun onOpenPhotoGallery()
    fun onOpenPhotoGalleryFreelyPlace()
    fun onOpenPhotoGalleryNewPage()
    fun onOpenCamara()
    fun onOpenCamaraFreelyPlace()
    fun onOpenCameraNewPage()
    fun onInsertOnNewPage()
    fun onPlaceFreely()
    fun onImageInsertOptionsDialogDismissed()
}
