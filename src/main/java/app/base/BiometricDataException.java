package app.base;

/**
 * Checked base exception of the signing SDK: errors with biometric data, certificates, keys and
 * streams, and of the signing itself. Only a message is kept.
 */
@SuppressWarnings("serial")
public class BiometricDataException extends Exception {

  /**
   * Creates a new {@link BiometricDataException}.
   *
   * @param message
   *          the detail message.
   */
  public BiometricDataException(String message) {
    super(message);
  }

}
