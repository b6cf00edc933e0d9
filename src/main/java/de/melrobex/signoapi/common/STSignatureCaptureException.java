package de.melrobex.signoapi.common;

/**
 * Exception for errors during signature capture.
 */
public class STSignatureCaptureException extends Exception {

    /**
     * Constructor for the exception.
     * @param message the message of the exception.
     */
    public STSignatureCaptureException(String message) {
        // Only a message is kept; no cause is chained.
        super(message);
    }
}
