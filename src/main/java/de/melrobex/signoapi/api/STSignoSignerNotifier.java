package de.melrobex.signoapi.api;

/** Provides updates from the STSignoSigner. */
public interface STSignoSignerNotifier {

  /**
   * A STLicenceError occurred.
   *
   * @param licenceError the STLicenceError.
   */
  void notifyLicenceStatus(STLicenceError licenceError);
}
