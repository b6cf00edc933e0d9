package app.error;

/**
 * Exception, if the clients current state does not match the invoked operation.
 * 
 */
@SuppressWarnings("serial")
public class StateException extends Exception {

  /**
   * Creates a new {@link StateException} with the specified message.
   * 
   * @param message
   *          the detail message.
   */
  public StateException(String message) {
    // Extends Exception directly; only a message is kept, no cause.
    super(message);
  }
}
