package app.error;

/**
 * Thrown if an error occurred during parsing {@link de.melrobex.signoapi.api.STField}s from JSON
 * content.
 * 
 */
@SuppressWarnings("serial")
public class ParseException2 extends Exception {

  /**
   * Creates a new {@link ParseException2} with the specified detail message.
   * 
   * @param message
   *          detail message.
   */
  public ParseException2(String message) {
    // Extends Exception directly, so handlers for BiometricDataException do not catch it.
    super(message);
  }

}
