package app.error;

import app.base.BiometricDataException;

/**
 * Thrown if there is an error when writing to an {@link java.io.OutputStream}.
 * 
 */
@SuppressWarnings("serial")
public class WriteException extends BiometricDataException {

  /**
   * Create new {@link WriteException}
   * 
   * @param message
   *          the detail message.
   */
  public WriteException(String message) {
    // Caught by any handler for BiometricDataException; only the message is passed on.
    super(message);
  }

}
