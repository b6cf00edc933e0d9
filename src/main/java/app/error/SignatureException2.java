package app.error;

import app.base.BiometricDataException;

/**
 * Exception thrown if there is an error signing a pdf document.
 */
@SuppressWarnings("serial")
public class SignatureException2 extends BiometricDataException {

  /**
   * Constructs a new {@link SignatureException2}.
   * 
   * @param message
   *          the detail message.
   */
  public SignatureException2(String message) {
    // Only a message is passed on; handlers for BiometricDataException also catch this one.
    super(message);
  }

}
