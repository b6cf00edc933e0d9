/*
 * Wraps a certificate manager instance from the signing library so that the app can use operations
 * the library does not make public. setCertificates is the only direct call. The other methods
 * each look up a non-public method of the manager's class by name, make it accessible and invoke
 * it on the held instance, then cast the result. Reflection failures, and exceptions thrown inside
 * the invoked method, are rethrown as BiometricDataException carrying a message for that
 * operation. The method names match those of PkcsSigner, so callers can use either class the same
 * way.
 */
package app.signing2;

import de.melrobex.signoapi.api.STCertificateManager;

import app.base.BiometricDataException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PublicKey;

public class CertificateManagerBridge {

    // The non-public members of STCertificateManager are called via reflection.
    private final STCertificateManager certManager;

    public CertificateManagerBridge() {
        // The instance returned by the static getter is kept for the bridge's lifetime, and every
        // reflective call below is invoked on it.
        certManager = STCertificateManager.getCertificateManager();
    }

    public void setCertificates(byte[] signingCertAndChain, String signingKeyPassword, byte[] biometricCert) {
        // Public API, so no reflection is needed here; the manager itself handles the arguments.
        certManager.setCertificates(signingCertAndChain, signingKeyPassword, biometricCert);
    }

    public String getIssuerAndSerial() throws BiometricDataException {

        try {
            Class<?> osCertManagerClass = Class.forName(STCertificateManager.class.getName());
            // getDeclaredMethod finds only methods declared directly on that class, not inherited
            // ones, so a renamed or re-signatured target fails here with NoSuchMethodException.
            Method osMethod = osCertManagerClass.getDeclaredMethod("getIssuerNameAndSerialNumber");
            // The target is not public; without this, invoke throws IllegalAccessException.
            osMethod.setAccessible(true);
            // A result of another type raises ClassCastException, which is not in the catch list
            // and propagates unwrapped.
            return (String) osMethod.invoke(certManager);
        } catch (IllegalAccessException | InvocationTargetException | ClassNotFoundException | NoSuchMethodException e) {
            // Only the localized message of the caught exception is carried over; its stack trace
            // and cause are not attached.
            throw new BiometricDataException("An error occurred while getting issuer and snr from bio cert - " + e.getLocalizedMessage());
        }
    }

    public Boolean isSigningCertMissing() throws BiometricDataException {

        try {
            Class<?> osCertManagerClass = Class.forName(STCertificateManager.class.getName());
            Method osMethod = osCertManagerClass.getDeclaredMethod("hasNoSigningCert");
            osMethod.setAccessible(true);
            return (Boolean) osMethod.invoke(certManager);
        } catch (IllegalAccessException | InvocationTargetException | ClassNotFoundException | NoSuchMethodException e) {
            throw new BiometricDataException("An error occurred while checking the signing cert - " + e.getLocalizedMessage());
        }
    }

    public Boolean isSigningKeyMissing() throws BiometricDataException {

        try {
            Class<?> osCertManagerClass = Class.forName(STCertificateManager.class.getName());
            Method osMethod = osCertManagerClass.getDeclaredMethod("hasNoSigningPrivateKey");
            osMethod.setAccessible(true);
            return (Boolean) osMethod.invoke(certManager);
        } catch (IllegalAccessException | InvocationTargetException | ClassNotFoundException | NoSuchMethodException e) {
            throw new BiometricDataException("An error occurred while checking the signing private key - " + e.getLocalizedMessage());
        }
    }

    public byte[] signDocumentHash(byte[] digest) throws BiometricDataException {

        try {
            Class<?> osCertManagerClass = Class.forName(STCertificateManager.class.getName());
            // The parameter type must be exactly byte[] for the lookup to match.
            Method osMethod = osCertManagerClass.getDeclaredMethod("signDocumentHash", byte[].class);
            osMethod.setAccessible(true);
            // The digest is passed through unchanged as the single argument.
            return (byte[]) osMethod.invoke(certManager, digest);
        } catch (IllegalAccessException | InvocationTargetException | ClassNotFoundException | NoSuchMethodException e) {
            throw new BiometricDataException("An error occurred while signing the document hash - " + e.getLocalizedMessage());
        }
    }

    public PublicKey getBiometricPublicKey() throws BiometricDataException {

        try {
            Class<?> osCertManagerClass = Class.forName(STCertificateManager.class.getName());
            Method osMethod = osCertManagerClass.getDeclaredMethod("getBiometricPublicKey");
            osMethod.setAccessible(true);
            return (PublicKey) osMethod.invoke(certManager);
        } catch (IllegalAccessException | InvocationTargetException | ClassNotFoundException | NoSuchMethodException e) {
            throw new BiometricDataException("An error occurred while getting the public key from bio cert - " + e.getLocalizedMessage());
        }
    }

}
