package de.melrobex.signoapi.api;

import android.graphics.Rect;

import java.util.List;

/**
 * Receives both the viewer events and those inherited from STSignoSignerNotifier. Register it with
 * setSignoViewerNotifier. willStartSigning hands over a callback whose startSigning decides
 * whether signing starts. The list returned by signingProcessStarted carries form field infos for
 * that process.
 */
public interface STSignoViewerNotifier extends STSignoSignerNotifier {
    /**
     * This method is called before a signing process is started.
     * <p>
     * The decision whether the signing process should be started can be
     * submitted via {@link STStartSigningCallback#startSigning(boolean)}.
     *
     * @param reason   in order to decide whether signing should take place.
     * @param callback a callback which receives the result of the confirmation logic in
     *                 {@link STStartSigningCallback#startSigning(boolean)} method.
     */
    void willStartSigning(String reason, STStartSigningCallback callback);

    /**
     * This method is called when a signature process was started.
     *
     * @param reason , for this signature.
     * @return a list of form field infos.
     */
    List<STFormFieldInfoDTO> signingProcessStarted(String reason);

    /**
     * This method is called when a signature process was confirmed.
     *
     * @param result The result of the confirmation logic.
     */
    void signingProcessConfirmed(String result);

    /**
     * This method is called when a signature process was cancelled.
     *
     * @param reason , the reason why the process was cancelled.
     */
    void signingProcessCancelled(String reason);

    /**
     * This method is called when a signature process was failed.
     *
     * @param code    the error code
     * @param reason  the reason of the failure
     * @param details the details of the failure
     */
    void signingProcessFailed(String code, String reason,
                              String details);

    /**
     * This method indicates the success or failure of the confirmation logic.
     */
    interface STStartSigningCallback {
        /**
         * This method must be called when the decision is made --
         * whether the signing process should start or not.
         *
         * @param signingProcess true if the signing process should start.
         */
        void startSigning(boolean signingProcess);
    }

    /**
     * Called when a viewer rect was confirmed.
     *
     * @param rect      the new viewer rect.
     * @param rectType  the new viewer rect type.
     * @param rectId    the new viewer rect id.
     * @return the result of the confirmation.
     */
    boolean viewerRectConfirmed(Rect rect, int rectType, int rectId);

    /**
     * Called when a viewer rect was cancelled.
     *
     * @param rectId the viewer rect id.
     */
    void viewerRectCancelled(int rectId);

    /** Called when the document was loaded.
     * @param numberOfPages the number of pages of the document.
     */
    void documentLoaded(int numberOfPages);

    /**
     * Called when the back button from Tool Bar is pressed.
     */
    void backButtonPressed();

    /**
     * Called when the document was saved.
     *
     * @return the result of the handling.
     */
    boolean documentSaved();

    /**
     * Called when signature info button from toolbar is pressed.
     *
     * @return the result of the handling.
     */
    boolean signatureInfoPressed();

}
