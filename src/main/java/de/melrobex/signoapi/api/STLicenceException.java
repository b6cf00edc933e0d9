/*
 * Checked exception that carries a licence error code next to its message, telling why a licence
 * operation failed.
 */
package de.melrobex.signoapi.api;

public class STLicenceException extends Exception
{
    private final STLicenceError licenceError;

    public STLicenceException(String message, STLicenceError licenceError)
    {
        super( message );
        this.licenceError = licenceError;
    }

    public STLicenceError getLicenceError()
    {
        return licenceError;
    }
}
