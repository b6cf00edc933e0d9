package de.melrobex.licencingclient.exception;

/**
 * Carries the native licensing library's result code beside the message.
 */
public class STLicencingClientException extends Exception {

    private final int errorCode;

    public STLicencingClientException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
