/*
 * Wraps the licence manager as a single shared instance that exposes its product ID, version
 * number and signer licence key setters. The first getInstance call fixes the context; later
 * context arguments are ignored.
 */
package de.melrobex.mobile.signosign.licencing;

import android.content.Context;

import de.melrobex.signoapi.api.STLicenceManager;

/**
 * Extends the {@link STLicenceManager} with internal items.
 *
 */
public class LicenceManagerExtended extends STLicenceManager {

    /**
     * Created lazily by getInstance and then returned to every later caller.
     */
    private static LicenceManagerExtended instance;

    private LicenceManagerExtended(Context applicationContext) {
        super(applicationContext);
    }

    public static LicenceManagerExtended getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new LicenceManagerExtended(applicationContext);
        }
        return instance;
    }

    public void applyProductId(String productId) {
        setProductId(productId);
    }

    public void applyVersionNumber(String versionNumber) {
        setVersionNumber(versionNumber);
    }

    /**
     * Sets a fixed key string as the signer licence key. deactivateOfflineLicence replaces it with
     * an empty string.
     */
    public void activateOfflineLicence() {
        setLicenceKeyForSigner("YOUR_OFFLINE_LICENCE_KEY");
    }

    public void deactivateOfflineLicence() {
        setLicenceKeyForSigner("");
    }

}
