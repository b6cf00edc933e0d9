/*
 * Checked exception that carries only a message describing a licence failure.
 */
package licence;

public class LicenceException extends Exception {

    public LicenceException(String message) {
        super(message);
    }
}
