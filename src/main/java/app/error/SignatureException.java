package app.error;

import app.base.BiometricDataException;

/**
 * Exception thrown if there is an error signing a pdf document.
 */
@SuppressWarnings("serial")
public class SignatureException extends BiometricDataException {

  /**
   * Constructs a new {@link SignatureException}.
   * 
   * @param message
   *          the detail message.
   */
  public SignatureException(String message) {
    // Only a message is passed on; handlers for BiometricDataException also catch this one.
    super(message);
  }

}
