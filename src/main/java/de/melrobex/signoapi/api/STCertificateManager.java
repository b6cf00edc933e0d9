package de.melrobex.signoapi.api;

import app.base.BiometricDataException;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import app.signing2.PkcsSigner;

/**
 * Process-wide holder of one PkcsSigner. Every caller of getCertificateManager shares the keys and
 * certificates set through the setters below, so a later setter call affects all users.
 */
public class STCertificateManager
{
    private static STCertificateManager certificateManager;
    /**
     * Looked up once at class load, so a logger installed later through STLogger.setLogger does
     * not receive these messages.
     */
    private static final Logger LOGGER = Logger.getLogger( "global" );

    /**
     * Created once in the constructor and never replaced; all setters and helpers forward to this
     * same instance.
     */
    private final PkcsSigner signerProvider;


    /**
     * Private so that instances come only from getCertificateManager.
     */
    private STCertificateManager()
    {
        LOGGER.log( Level.FINEST, "STCertificateManager is created." );
        signerProvider = new PkcsSigner();
    }

    private PublicKey getBiometricPublicKey() throws BiometricDataException
    {
        LOGGER.log( Level.FINEST, "getBiometricPublicKey called." );
        return signerProvider.getBiometricPublicKey();
    }

    /**
     * Lazily creates the single instance. Every call takes the class lock, and the instance is
     * never cleared here.
     */
    public static STCertificateManager getCertificateManager()
    {
        // The null check sits inside the lock so two concurrent first callers cannot create two
        // signers.
        synchronized( STCertificateManager.class )
        {
            if( certificateManager == null )
            {
                certificateManager = new STCertificateManager();
            }
        }

        // Read after leaving the block; it is never set back to null, so it cannot change once
        // assigned.
        return certificateManager;
    }

    private String getIssuerNameAndSerialNumber() throws BiometricDataException
    {
        LOGGER.log( Level.FINEST, "getIssuerNameAndSerialNumber called." );

        return signerProvider.getIssuerAndSerial();
    }

    private Boolean hasNoSigningCert()
    {
        return signerProvider.isCertChainMissing();
    }

    private Boolean hasNoSigningPrivateKey()
    {
        return signerProvider.isKeyMissing();
    }

    /**
     * Passes documentHash unchanged to signHash; no hashing or length check happens here.
     */
    private byte[] signDocumentHash( byte[] documentHash ) throws BiometricDataException
    {
        LOGGER.log( Level.FINEST, "signDocumentHash called." );

        return signerProvider.signHash(documentHash);
    }

    /**
     * Sets the biometric certificate.
     *
     * @param biometricCertificate The biometric certificate.
     */
    public void setBiometricCertificate( byte[] biometricCertificate )
    {
        LOGGER.log( Level.FINEST, "setBiometricCertificate byte[] biometricCertificate called." );

        // Only the biometric certificate is passed in this call; no signing key or certificate
        // goes with it.
        signerProvider.setBioCertData( biometricCertificate );
    }

    /**
     * Sets the signing certificate as PKCS#12 data and the biometric certificate.
     *
     * @param signingCertificateAsPKCS12    The signing certificate as PKCS#12 data.
     * @param password                      The password of the signing certificate as PKCS#12 data.
     * @param biometricCertificate          The biometric certificate.
     */
    public void setCertificates( byte[] signingCertificateAsPKCS12, String password, byte[] biometricCertificate )
    {
        // The overloads differ only in input form: PKCS#12 with password, DER bytes, or JCE
        // objects. The setCertificates variants also take a biometric certificate; the
        // setSigningCertificate variants do not.
        LOGGER.log( Level.FINEST, "setCertificates byte[] signingCertificateAsPKCS12, String pkcs12Password, byte[] biometricCertificate called." );

        signerProvider.setBioCertAndPkcs12( signingCertificateAsPKCS12, password, biometricCertificate );
    }

    /**
     * Sets the signing key and signing certificate as JCE objects.
     *
     * @param signingKey                    The signing key as JCE object.
     * @param signingCertificate            The signing certificate as JCE object.
     */
    public void setSigningCertificate( PrivateKey signingKey, Certificate signingCertificate )
    {
        LOGGER.log( Level.FINEST,"setCertificates PrivateKey signingKey, Certificate signingCertificate called." );

        signerProvider.setSigningKeyAndCert( signingKey, signingCertificate );
    }

    /**
     * Sets the signing key, signing certificate and biometric certificate as DER encoded byte arrays.
     *
     * @param signingKey                    The signing key as byte array in DER format.
     * @param signingCertificate            The signing certificate as byte array in DER format.
     * @param biometricCertificate          The biometric certificate.
     */
    public void setCertificates( byte[] signingKey, byte[] signingCertificate, byte[] biometricCertificate )
    {
        LOGGER.log( Level.FINEST,"setCertificates byte[] signingKey, byte[] signingCertificate, byte[] biometricCertificate called." );

        // Nothing here decodes the DER bytes; they are handed over as given.
        signerProvider.initFromDerKeyAndCerts(signingKey, signingCertificate, biometricCertificate);
    }

    /**
     * Sets the signing key as JCE object and the signing certificate as byte array in DER format.
     *
     * @param signingKey                    The signing key as JCE object.
     * @param signingCertificate            The signing certificate as byte array in DER format.
     */
    public void setSigningCertificate( PrivateKey signingKey, byte[] signingCertificate )
    {
        LOGGER.log( Level.FINEST,"setCertificates PrivateKey signingKey, byte[] signingCertificate called." );

        signerProvider.initFromKeyAndChain( signingKey, signingCertificate );
    }

    /**
     * Sets the signing key as JCE object, the signing certificate as byte array in DER format and the biometric certificate.
     *
     * @param signingKey                    The signing key as JCE object.
     * @param signingCertificate            The signing certificate as byte array in DER format.
     * @param biometricCertificate          The biometric certificate.
     */
    public void setCertificates( PrivateKey signingKey, byte[] signingCertificate, byte[] biometricCertificate )
    {
        LOGGER.log( Level.FINEST,"setCertificates PrivateKey signingKey, byte[] signingCertificate, byte[] biometricCertificate called." );

        signerProvider.initFromKeyAndCertBytes( signingKey, signingCertificate, biometricCertificate );
    }

    /**
     * Sets the signing key and signing certificate as byte arrays in DER format.
     *
     * @param signingKey                    The signing key as byte array in DER format.
     * @param signingCertificate            The signing certificate as byte array in DER format.
     */
    public void setSigningCertificate( byte[] signingKey, byte[] signingCertificate )
    {
        LOGGER.log( Level.FINEST,"setCertificates byte[] signingKey, byte[] signingCertificate called." );

        signerProvider.initFromDerBytes( signingKey, signingCertificate );
    }

    /**
     * Sets the signing key and signing certificate as JCE objects and the biometric certificate.
     *
     * @param signingKey                    The signing key as JCE object.
     * @param signingCertificate            The signing certificate as JCE object.
     * @param biometricCertificate          The biometric certificate.
     */
    public void setCertificates( PrivateKey signingKey, Certificate signingCertificate, byte[] biometricCertificate )
    {
        LOGGER.log( Level.FINEST, "setCertificates PrivateKey signingKey, Certificate signingCertificate, byte[] biometricCertificate called." );
        signerProvider.initFromKeyAndCert( signingKey, signingCertificate, biometricCertificate );
    }

    /**
     * Sets the signing certificate as byte array in PKCS#12 format.
     *
     * @param signingCertificateAsPKCS12      The signing certificate as byte array in PKCS#12 format.
     * @param password                        The password of the PKCS#12 data.
     */
    public void setSigningCertificate( byte[] signingCertificateAsPKCS12, String password )
    {
        LOGGER.log( Level.FINEST, "setCertificates byte[] signingCertificateAsPKCS12, String pkcs12Password called." );

        // The password is passed as given, with no null check here.
        signerProvider.initFromPkcs12( signingCertificateAsPKCS12, password);
    }
}
