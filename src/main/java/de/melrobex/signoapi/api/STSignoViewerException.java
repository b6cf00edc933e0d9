/*
 * Checked exception, carrying only a message, declared by the viewer-creation methods.
 */
package de.melrobex.signoapi.api;

public class STSignoViewerException extends Exception {
    public STSignoViewerException(String message) {
        super(message);
    }
}
