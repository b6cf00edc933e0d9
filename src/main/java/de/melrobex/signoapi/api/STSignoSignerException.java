package de.melrobex.signoapi.api;

/** An exception thrown during the instantiation of a STSignoSigner object. */
public class STSignoSignerException extends Exception {

  /**
   * Carries only a message; no cause is chained.
   */
  public STSignoSignerException(String message) {
    super(message);
  }
}
