package app.error;

/**
 * Thrown if a document cannot be opened by the PDF engine or the page renderer.
 */
@SuppressWarnings("serial")
public class InternalSignException extends Exception {

  /**
   * Creates a new {@link InternalSignException}.
   *
   * @param message
   *          the detail message.
   */
  public InternalSignException(String message) {
    super(message);
  }

}
