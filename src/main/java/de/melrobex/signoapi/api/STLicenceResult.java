package de.melrobex.signoapi.api;

import licence.LicenceErrorMapper;

/**
 * The result of a licence check request.
 */
public class STLicenceResult
{
    private final STLicenceError licenceError;

    private final boolean isSuccessful;

    /**
     * Returns the licence error.
     * @return The licence error.
     */
    public STLicenceError getLicenceError()
    {
        return licenceError;
    }

    /**
     * Returns true, if the licence check was successful, otherwise false.
     * @return True, if the licence check was successful, otherwise false.
     */
    public boolean isSuccessful()
    {
        return isSuccessful;
    }

    /**
     * Create a new result object.
     * @param code The result code to wrap.
     */
    protected STLicenceResult(int code )
    {
        // Only code 0 counts as success. The error enum is mapped from the same code separately,
        // so any non-zero code gives isSuccessful false, whatever fromCode returns.
        this.isSuccessful = ( code == 0 );
        this.licenceError = LicenceErrorMapper.fromCode(code);
    }
}
