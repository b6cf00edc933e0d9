package de.melrobex.signoapi.api;

import licence.CheckResult;
import licence.LicenceManager2;

import android.content.Context;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the licence.
 */
public class STLicenceManager
{
    /**
     * Looked up once, so STLogger.setLogger does not redirect these messages.
     */
    private static final Logger LOGGER = Logger.getLogger( "global" );

    /**
     * The implementation instance of the licence manager interface.
     */
    private static STLicenceManager licenceManager;

    /**
     * The licence key used for capture checks when no key is given.
     */
    private static String licenceKeyForCapture;

    /**
     * The licence key used for signer checks when no key is given.
     */
    private static String licenceKeyForSigner;

    /**
     * The product id to check the licence for.
     */
    private static String productId;

    /**
     * The version number to check the licence for.
     */
    private static String versionNumber;

    /**
     * The internal licence manager to check the licences against.
     */
    private LicenceManager2 licenseValidator;

    /**
     * Sets the static productId and versionNumber to their defaults only while they are unset, so
     * values set through setProductId or setVersionNumber stay for every later instance.
     */
    protected STLicenceManager( Context context )
    {
        if( productId == null )
            productId = "SAAND";
        if( versionNumber == null )
            versionNumber = "4.15.2";

        licenseValidator = new LicenceManager2( context );
    }

    /**
     * Gets an implementation instance of the licence manager interface.
     *
     * @param context   The application context.
     * @return          The implementation instance of the licence manager interface, or the current instance
     *                  (possibly null) if the context is null.
     */
    public static STLicenceManager getLicenceManager( Context context )
    {
        // A null context never creates an instance. It returns the current one, which is null
        // before first creation or after release, and it is read without the lock.
        if( context == null )
        {
            return licenceManager;

        }

        synchronized( STLicenceManager.class )
        {
            // Checked inside the lock so concurrent first calls create only one instance and one
            // LicenceManager2.
            if( licenceManager == null )
            {
                licenceManager = new STLicenceManager( context );
            }
        }

        return licenceManager;
    }

    /**
     * Releases the used licence manager.
     */
    public static void releaseLicenceManager()
    {
        if ( licenceManager != null )
        {
            if ( licenceManager.licenseValidator != null )
                licenceManager.licenseValidator.dispose();

            // Cleared after dispose; instances obtained earlier must not be used for licence calls
            // afterwards.
            licenceManager.licenseValidator = null;

        }

        // The static keys, product id and version stay set. The next getLicenceManager call with a
        // context builds a fresh instance, which keeps them.
        licenceManager = null;
    }

    /**
     * Sets the licence key that is used for signoSignatureCapture checks when no key is given.
     *
     * @param licenceKey    The licence key to use for capture checks.
     */
    protected static void setLicenceKeyForCapture( String licenceKey )
    {
        LOGGER.log( Level.FINEST, "Called setLicenceKeyForCapture." );
        // Static, so the key survives releaseLicenceManager and is shared by every instance.
        licenceKeyForCapture = licenceKey;
    }

    /**
     * Sets the licence key that is used for signoPdfSigner checks when no key is given.
     *
     * @param licenceKey    The licence key to use for signer checks.
     */
    protected static void setLicenceKeyForSigner( String licenceKey )
    {
        LOGGER.log( Level.FINEST, "Called setLicenceKeyForSigner." );
        licenceKeyForSigner = licenceKey;
    }

    /**
     * Sets the product id that is used to check the licence.
     * 
     * @param productId		The product id of the licence to check.
     */
    protected static void setProductId(String productId)
    {
    	STLicenceManager.productId = productId;
    }
    
    /**
     * Sets the version number that is used to check the licence.
     *
     * @param versionNumber		The version number of the licence to check.
     */
    protected static void setVersionNumber(String versionNumber)
    {
    	STLicenceManager.versionNumber = versionNumber;
    }

    /**
     * Activates the licence for the software.
     *
     * @param licenceKey    The new licence key.
     * @param onlineValid   true, a network connection is allowed to be opened, otherwise false.
     *
     * @throws STLicenceException   If the activation failed.
     */
    public void activateLicence( String licenceKey, boolean onlineValid ) throws STLicenceException
    {
        // Product id and version come from the statics set at construction or by the setters,
        // never from the key.
        CheckResult checkResult = licenseValidator.activate( licenceKey, productId, versionNumber, onlineValid );

        // An error occurred
        if( !checkResult.isSuccessful() )
        {
            // The message text comes from the validator's lookup of the numeric code; the enum
            // comes from the result itself.
            throw new STLicenceException(licenseValidator.getErrorMessage( checkResult.getCode() )
                    , checkResult.getLicenceError() );
        }
    }

    protected CheckResult checkLicence( String key, LicenceManager2.ProductType productType )
    {
        if ( productType == LicenceManager2.ProductType.SIGNO_PDF_SIGNER )
        {	
            // A null or empty key falls back to the stored signer key. That key is null until
            // setLicenceKeyForSigner is called, and it is passed on unchecked.
            if( key == null || key.isEmpty() )
            {
            	LOGGER.log( Level.FINEST, "Check licence for signoPdfSigner - internal use" );
            	
                key = licenceKeyForSigner;
            }
            else
            {
            	LOGGER.log( Level.FINEST, "Check licence for signoPdfSigner - standard use" );
            }

            LOGGER.log( Level.FINEST, "Check licence for signoPdfSigner" );
        }
        else
        {
            // Every product type other than SIGNO_PDF_SIGNER uses the capture key as its fallback.
            if( key == null || key.isEmpty() )
            {
            	LOGGER.log( Level.FINEST, "Check licence for signoSignatureCapture for - internal use" );
                key = licenceKeyForCapture;
            }
            else
            {
            	LOGGER.log( Level.FINEST, "Check licence for signoSignatureCapture - standard use" );
            }
        }

        return licenseValidator.checkLicence( key, productType, productId, versionNumber );
    }

    /**
     * Gets the complete status of the licence of the used SDK.
     * 
     * @return the complete status of the licence of the used SDK.
     */
    public STLicenceStatus getLicenceStatus()
    {
        return licenseValidator.getLicenceStatus( productId, versionNumber );
    }

    /**
     * Releases the licence.
     *
     * @throws STLicenceException   If releasing the licence failed.
     */
    public void releaseLicence() throws STLicenceException
    {
        CheckResult checkResult = this.licenseValidator.releaseLicence();

        // An error occurred
        if( !checkResult.isSuccessful() )
        {
            throw new STLicenceException(licenseValidator.getErrorMessage( checkResult.getCode() )
                    , checkResult.getLicenceError() );
        }
    }

    /**
     * Updates the used licence.
     *
     * @throws STLicenceException   If updating the licence failed.
     */
    public void updateLicence()
            throws STLicenceException
    {
        CheckResult checkResult = licenseValidator.updateLicence( productId, versionNumber );

        // An error occurred
        if( !checkResult.isSuccessful() )
        {
            throw new STLicenceException(licenseValidator.getErrorMessage( checkResult.getCode() )
                    , checkResult.getLicenceError() );
        }
    }
}
