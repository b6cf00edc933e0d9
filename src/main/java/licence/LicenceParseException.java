/*
 * Checked exception carrying a message for licence text that cannot be parsed.
 */
package licence;

public class LicenceParseException extends Exception {

    public LicenceParseException(String message) {
        super(message);
    }
}
