package app.error;

import app.base.BiometricDataException;

/**
 * Exception thrown in case of an error loading a certificate.
 */
@SuppressWarnings("serial")
public class CertificateException2 extends BiometricDataException {

  /**
   * Constructs a new {@link CertificateException2}.
   * 
   * @param message
   *          the detail message.
   */
  public CertificateException2(String message) {
    // Only a message is passed on; handlers for BiometricDataException also catch this one.
    super(message);
  }

}
