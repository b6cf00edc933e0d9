package app.error;

import app.base.BiometricDataException;

/**
 * 
 * Exception thrown if the maximum number of characters in a text field is exceeded.
 * 
 */
@SuppressWarnings("serial")
public class TextFieldException extends BiometricDataException {

  /**
   * Creates a new {@link TextFieldException}.
   * 
   * @param message
   *          the detail message.
   */
  public TextFieldException(String message) {
    // Only a message is passed on; handlers for BiometricDataException also catch this one.
    super(message);
  }

}
