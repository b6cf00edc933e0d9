package app.error;

import app.base.BiometricDataException;

/**
 * 
 * Thrown if there is an error when writing to or reading from an {@link java.io.InputStream} or
 * {@link java.io.OutputStream}.
 * 
 */
@SuppressWarnings("serial")
public class ReadException extends BiometricDataException {

  /**
   * Creates a new {@link ReadException}.
   * 
   * @param message
   *          the detail message.
   */
  public ReadException(String message) {
    // Only a message is passed on, so any underlying cause must be described in its text.
    super(message);
  }

}
