package de.melrobex.mobile.signosign

import android.net.Uri
import de.melrobex.mobile.signosign.viewer.DocumentHandler

/**
 * The host activity must implement this, or DocumentManager throws in onAttach.
 */
interface CommunicationListener {
    fun performCloseDocumentViewer()
    fun performStartDocumentViewer(documentUri: Uri?, documentOrigin: DocumentHandler.DocumentOrigin?)
    fun onCameraError(errorType: CameraErrorType)

    // Methode zur Übergabe des Foto-Pfads
    fun passCapturedPhotoToViewer(photoPath: String)

    // Methode zum Aufrufen der Kamera-Funktion
    fun openCamera()

    // Methode zum Schließen der Kamera-Funktion
    fun closeCamera()
}
