package licence;

import android.content.Context;

import de.melrobex.signoapi.api.STLicenceManager;

/**
 * The licence check of the SDK's use sites (signer, capture dialog). It checks through
 * {@link STLicenceManager#checkLicence}, so the stored keys, product id and version apply.
 */
public class LicenceManager extends STLicenceManager {

    private static LicenceManager instance;

    private LicenceManager(Context context) {
        super(context);
    }

    public static synchronized LicenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new LicenceManager(context);
        }
        return instance;
    }

    public CheckResult verifyLicence(String key, LicenceManager2.ProductType productType) {
        return checkLicence(key, productType);
    }
}
