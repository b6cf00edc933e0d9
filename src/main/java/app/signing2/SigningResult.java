/*
 * Turns an internal signing code into a public, mostly negative error code with a fixed message,
 * and carries the document bytes of the run. Both constructors go through mapErrorCode, and the
 * one without document bytes leaves the document null.
 */
package app.signing2;

/**
 * SigningResult wraps the result of a signing process.
 * It maps internal error codes to user-friendly messages and holds the updated document bytes.
 */
public class SigningResult {
    /**
     * The updated document bytes.
     */
    private byte[] document;

    /**
     * The mapped error code.
     */
    private int errorCode;

    /**
     * The detailed error message.
     */
    private String message;

    /**
     * constructor of this class.
     *
     * @param errorCode the internal error code from the signing process.
     * @param document  the document bytes
     */
    public SigningResult(int errorCode, byte[] document) {
        // Keeps the caller's array reference without copying it.
        this.document = document;

        mapErrorCode(errorCode);
    }

    /**
     * Translates internal integer error codes into standardized String messages and error codes.
     *
     * @param errorCode internal integer error code
     */
    private void mapErrorCode(int errorCode) {
        switch (errorCode) {
            // Success is the only case that leaves the message empty.
            case 0:
                this.errorCode = 0;
                this.message = "";
                break;
            case 3:
                this.errorCode = -121;
                this.message = "Unable to read the document.";
                break;
            case 11:
                this.errorCode = -129;
                this.message = "Error when signing the document.";
                break;
            case 13:
                this.errorCode = -139;
                this.message = "The document cannot be signed because the \"NeedAppearances\" flag is set to true.";
                break;
            case 1000:
                this.errorCode = -132;
                this.message = "The captured signature is too short.";
                break;
            case 1002:
                this.errorCode = -137;
                this.message = "An error occurred while creating the signature image.";
                break;
            case 1003:
                this.errorCode = -131;
                this.message = "Unable to read the biometric certificate.";
                break;
            case 1004:
                this.errorCode = -136;
                this.message = "The size of the digital signature is too large and could not be inserted into the document.";
                break;
            case 1005:
                this.errorCode = -127;
                this.message = "The key container does not contain a private key.";
                break;
            case 1006:
                this.errorCode = -125;
                this.message = "The key container password is invalid.";
                break;
            case 1007:
                this.errorCode = -126;
                this.message = "The format of the key container is not supported.";
                break;
            case 1008:
                this.errorCode = -124;
                this.message = "Unable to read the key container.";
                break;
            case 1009:
                this.errorCode = -135;
                this.message = "The key container does not contain a certificate.";
                break;
            case 10:
                this.errorCode = -128;
                this.message = "Error when writing the file.";
                break;
            case -118:
                this.errorCode = -118;
                this.message = "The signature process could not be started because the document does not contain this signature field.";
                break;
            case -117:
                this.errorCode = -117;
                this.message = "The signature process could not be started because the document does not contain any signature fields.";
                break;
            case 14:
                this.errorCode = -147;
                this.message = "The signing certificate could not be found in the key container.";
                break;
            case 4:
                this.errorCode = -122;
                this.message = "The PDF is password protected.";
                break;
            case 15:
                this.errorCode = -145;
                this.message = "The document could not be signed due to an xref table issue.";
                break;
            case 16:
                this.errorCode = -146;
                this.message = "The document could not be signed due to a timestamp issue.";
                break;
            case -119:
                this.errorCode = -119;
                this.message = "The signature process could not be started a previous signature process is still running.";
                break;
            case 12:
                this.errorCode = -130;
                this.message = "Invalid signature field name.";
                break;
            case 2:
                this.errorCode = -120;
                this.message = "Unable to load the document.";
                break;
            case -115:
                this.errorCode = -115;
                this.message = "The signature process could not be started because the signature field has already signed.";
                break;
            default:
                this.errorCode = -150;
                this.message = "An unknown error occurred during signing.";
                break;
        }
    }

    /**
     * Carries no document, so getDocument returns null for results built this way.
     */
    public SigningResult(int errorCode) {
        this.mapErrorCode(errorCode);
    }

    /**
     * Getter for {@code errorCode}.
     *
     * @return the errorCode
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Getter for {@code message}.
     *
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Getter for document.
     *
     * @return the document
     */
    public byte[] getDocument() {
        // Returns the stored array itself, so changes made by the caller also change this result's
        // bytes.
        return document;
    }
}
