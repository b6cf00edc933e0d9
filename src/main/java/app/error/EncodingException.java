package app.error;

/**
 * Thrown if an error occurred during base64 encoding and decoding.
 * 
 */
@SuppressWarnings("serial")
public class EncodingException extends Exception {

  /**
   * Creates a new {@link EncodingException}.
   * 
   * @param message
   *          the detail message.
   */
  public EncodingException(String message) {
    // Extends Exception directly; only a message is kept, no cause.
    super(message);
  }

}
