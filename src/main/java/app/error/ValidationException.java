package app.error;

/**
 * Thrown if an validation error occurred when validating {@link de.melrobex.signoapi.api.STField}s
 * from JSON content.
 * 
 */
@SuppressWarnings("serial")
public class ValidationException extends Exception {

  /**
   * Creates a new {@link ValidationException} with the specified detail message.
   * 
   * @param message
   *          detail message.
   */
  public ValidationException(String message) {
    // Extends Exception directly, so handlers for BiometricDataException do not catch it.
    super(message);
  }

}
