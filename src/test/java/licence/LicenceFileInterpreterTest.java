package licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.melrobex.signoapi.api.STLicenceError;
import de.melrobex.signoapi.api.STLicenceStatus;

/**
 * The rules of LicenceFileInterpreter on licence files written here (the licence server stand-in never
 * sends one): activation expiry, purchase date and maintenance agreement against the build time,
 * application id, product and feature, licence type.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceFileInterpreterTest {

    private static final String PACKAGE = "de.melrobex.mobile.signosign";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final LicenceFileInterpreter interpreter = new LicenceFileInterpreter(PACKAGE);

    private static String days(int n) {
        return String.valueOf(System.currentTimeMillis() + n * DAY);
    }

    /** A licence file; entries are name/value pairs of licenseData, feature the first feature's key. */
    private static String licence(String feature, String... entries) {
        StringBuilder xml = new StringBuilder("<license>\n  <licenseData>\n");
        for (int i = 0; i < entries.length; i += 2) {
            xml.append("    <").append(entries[i]).append('>').append(entries[i + 1])
                    .append("</").append(entries[i]).append(">\n");
        }
        xml.append("  </licenseData>\n");
        if (feature != null) {
            xml.append("  <features>\n    <entry>\n      <key>").append(feature)
                    .append("</key>\n      <value>1</value>\n    </entry>\n  </features>\n");
        }
        return xml.append("</license>\n").toString();
    }

    private LicenceState check(String xml) {
        return interpreter.checkAndGetLicenceStatus(new ClientKey().setText(xml));
    }

    @Test
    public void validLicenceWithMaintenanceAgreementPasses() {
        LicenceState state = check(licence(null, "targetId", "SSAND", "softwareMaintenanceAgreement", days(365),
                "applicationId", "de.melrobex", "timestamp", days(0)));
        assertTrue(state.getResult().isSuccessful());
        assertEquals("SSAND", state.getMessage());
    }

    @Test
    public void expiredActivationIsRefused() {
        LicenceState state = check(licence(null, "targetId", "SSAND", "softwareMaintenanceAgreement", "0",
                "activationExpiry", days(-1)));
        assertEquals(STLicenceError.ACTIVATION_EXPIRED, state.getResult().getLicenceError());
    }

    @Test
    public void purchaseMoreThanSixMonthsBeforeBuildWithoutAgreementIsRefused() {
        LicenceState old = check(licence(null, "targetId", "SSAND", "purchasedOn", days(-200)));
        assertEquals(STLicenceError.PURCHASED_DATE_EXPIRED, old.getResult().getLicenceError());

        LicenceState recent = check(licence(null, "targetId", "SSAND", "purchasedOn", days(-30)));
        assertTrue(recent.getResult().isSuccessful());
    }

    @Test
    public void maintenanceAgreementEndedBeforeBuildIsRefused() {
        LicenceState state = check(licence(null, "targetId", "SSAND", "softwareMaintenanceAgreement", days(-30)));
        assertEquals(STLicenceError.SOFTWARE_MAINTENANCE_EXPIRED, state.getResult().getLicenceError());
    }

    @Test
    public void applicationIdMustBeAPrefixOfThePackage() {
        LicenceState other = check(licence(null, "targetId", "SSAND", "softwareMaintenanceAgreement", "0",
                "applicationId", "com.example"));
        assertEquals(STLicenceError.INVALID_APPLICATION_ID, other.getResult().getLicenceError());

        LicenceState inside = check(licence(null, "targetId", "SSAND", "softwareMaintenanceAgreement", "0",
                "applicationId", "melrobex.mobile"));
        assertEquals(STLicenceError.INVALID_APPLICATION_ID, inside.getResult().getLicenceError());
    }

    @Test
    public void pdfSignatureFeatureIsActiveOnlyWithSan01() {
        LicenceState withFeature = check(licence("SAN01", "targetId", "SAAND", "softwareMaintenanceAgreement", "0"));
        assertTrue(withFeature.getResult().isSuccessful());
        assertTrue(withFeature.getActive());

        LicenceState otherFeature = check(licence("SAN02", "targetId", "SAAND", "softwareMaintenanceAgreement", "0"));
        assertTrue(otherFeature.getResult().isSuccessful());
        assertFalse(otherFeature.getActive());
    }

    @Test
    public void otherProductIsNotLicensed() {
        LicenceState state = check(licence(null, "targetId", "XXAND", "softwareMaintenanceAgreement", "0"));
        assertFalse(state.getResult().isSuccessful());
    }

    @Test
    public void statusGivesLicenceTypeFromExpiry() {
        STLicenceStatus demo = interpreter.getLicenceStatus(new ClientKey().setText(licence("SAN01",
                "targetId", "SSAND", "softwareMaintenanceAgreement", "0", "expires", days(-1), "activations", "2",
                "maxActivations", "5", "customerName", "ACME")));
        assertEquals(STLicenceStatus.LicenceType.DEMO_LICENCE, demo.getLicenceType());
        assertEquals(STLicenceStatus.AmsType.AVAILABLE, demo.getAmsType());
        assertEquals(2, demo.getActivations());
        assertEquals(5, demo.getMaxActivations());
        assertEquals("ACME", demo.getCustomerName());
        assertEquals("[SAN01]", demo.getFeatures().toString());

        STLicenceStatus limited = interpreter.getLicenceStatus(new ClientKey().setText(licence(null,
                "targetId", "SSAND", "softwareMaintenanceAgreement", days(400), "expires", days(10))));
        assertEquals(STLicenceStatus.LicenceType.LIMITED_LICENCE, limited.getLicenceType());
        assertEquals(STLicenceStatus.AmsType.LIMITED, limited.getAmsType());

        STLicenceStatus unlimited = interpreter.getLicenceStatus(new ClientKey().setText(licence(null,
                "targetId", "SSAND", "purchasedOn", days(-10))));
        assertEquals(STLicenceStatus.LicenceType.UNLIMITED_LICENCE, unlimited.getLicenceType());
        assertEquals(STLicenceStatus.AmsType.UNAVAILABLE, unlimited.getAmsType());
    }

    @Test
    public void refusedLoadGivesStatusWithTheCode() {
        STLicenceStatus status = interpreter.getLicenceStatus(new ClientKey().setNumber(11));
        assertEquals(STLicenceError.CLIENT_HAS_NOT_YET_BEEN_ACTIVATED, status.getLicenceResult().getLicenceError());
        assertEquals(STLicenceStatus.LicenceType.UNKNOWN_LICENCE, status.getLicenceType());
    }
}
