/*
 * Distinguishes camera opening failures from photo capture failures reported through
 * onCameraError.
 */
package de.melrobex.mobile.signosign

enum class CameraErrorType {
    CAMERA_OPEN_FAILED,
    PHOTO_CAPTURE_FAILED
}
