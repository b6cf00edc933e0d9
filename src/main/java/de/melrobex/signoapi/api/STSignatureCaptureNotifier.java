package de.melrobex.signoapi.api;

/** A notifier for the informing about the function status of the SignatureCaptureUI. */
public interface STSignatureCaptureNotifier {

  /**
   * Is called when signature capturing is cancelled, e.g. with a click on the cancel button in the
   * signature capture dialog.
   */
  void capturingCancelled();

  /**
   * Is called when signature capturing is confirmed, e.g. with a click on the ok button in the
   * signature capture dialog.
   */
  void capturingConfirmed(int returnValue);

  /**
   * Is called when a licence error condition has occurred in the application. See the
   * documentation {@link STLicenceError} for details on the error value.
   *
   * @param licenceError Identifies the error condition. See the documentation {@link
   *     STLicenceError} for details on the error value.
   */
  void notifyLicenceStatus(STLicenceError licenceError);
}
