package de.melrobex.signoapi.api;

import android.graphics.Rect;

import de.melrobex.signoapi.common.STSignatureCaptureException;

/**
 * Abstraction for the used SignatureCapture objects.
 */
public interface STSignatureCapture
{
    /**
     * Configures the SignatureCaptureDialog with the given configurations.
     *
     * @param positionAndSize       A Rectangle that contains the location and size of the Dialog.
     * @param signatureCaptureConfig    A configuration object to configure the SignatureCapture.
     */
    void configureDialog(Rect positionAndSize, STSignatureCaptureConfig signatureCaptureConfig);

    /**
     * Returns the captured sign data, or null if nothing is captured.
     *
     * @return The captured sign data, or null if nothing is captured.
     */
    byte[] getSignData();

    /**
     * Returns the image created from the captured data.
     *
     * @param zoomToCbBoxCallX  The offset used from left.
     * @param zoomToCbBoxCallY  The offset used from top.
     * @param signatureWidth    The width of the returned signature image.
     * @param signatureHeight   The height of the returned signature image.
     *
     * @return  The image created from the captured data.
     *
     * @throws STSignatureCaptureException if the image could not be created.
     */
    @Deprecated
    byte[] getSignautureImage( float zoomToCbBoxCallX, float zoomToCbBoxCallY, int signatureWidth, int signatureHeight )
            throws STSignatureCaptureException;

    /**
     * Returns the signature image with the defined parameters.
     *
     * @param signatureOriginX      Offset of the signature image (x-value) inside the pdf document.
     * @param signatureOriginY      Offset of the signature image (y-value) inside the pdf document.
     * @param signatureWidth        The width of the returned signature image.
     * @param signatureHeight       The height of the returned signature image.
     *
     * @return      The image created from the captured data.
     *
     * @throws      STSignatureCaptureException if the image could not be created.
     */
    byte[] getSignatureImage( float signatureOriginX, float signatureOriginY, int signatureWidth, int signatureHeight )
            throws STSignatureCaptureException;

    /**
     * Resizes the SignatureCapture dialog.
     */
    void resizeCaptureDialog();

    /**
     * Sets the license key needed by signoSignatureCapture.
     *
     * @param licenseKey The license key to use.
     */
    void setLicenseKey( String licenseKey );

    /**
     * Sets a SignatureCaptureNotifier that will be invoked from the SignatureCapture while working.
     *
     * @param caller The STSignatureCaptureNotifier to use during capturing.
     */
    void setSignatureCaptureNotifier( STSignatureCaptureNotifier caller );

    /**
     * Starts a signature capture process.
     *
     * @throws STSignatureCaptureException if the signature capture could not be started.
     */
    void startSignatureCapture() throws STSignatureCaptureException;
}
