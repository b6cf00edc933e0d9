package app.error;

/**
 * Exception of the engine, which does not extend BiometricDataException.
 */
public class PdfException extends Exception {

    /**
     * @param detailMessage
     *          the detail message.
     */
    public PdfException(String detailMessage) {
        // Handlers for BiometricDataException do not catch this; it must be caught on its own.
        super(detailMessage);
    }
}
