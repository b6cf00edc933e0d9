package de.melrobex.mobile.signosign.licencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;

import de.melrobex.mobile.signosign.MainActivity;
import de.melrobex.signoapi.api.STLicenceError;
import de.melrobex.signoapi.api.STLicenceException;
import de.melrobex.signoapi.api.STLicenceManager;
import hoststubs.AndroidKeyStoreProvider;
import licence.CheckResult;
import licence.LicenceManager;
import licence.LicenceManager2;
import licenceserver.RefusingLicenceServer;

/**
 * The app's licence jobs: the status check at start (MainActivity), and activation, update and release
 * through LicenceManagerExtended as the settings pages call it, down to the native licensing client and
 * the licence server stand-in, which refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceJobsTest {

    private static RefusingLicenceServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = RefusingLicenceServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void grantInstallTimePermission() {
        // the host's part: the installer grants the manifest's INTERNET permission
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    private static LicenceManagerExtended manager() {
        Context context = RuntimeEnvironment.getApplication();
        // as MainActivity.getLicenceStatus and PreferenceActivity set it up
        LicenceManagerExtended manager = LicenceManagerExtended.getInstance(context);
        manager.applyProductId("SSAND");
        manager.applyVersionNumber("1.0");
        return manager;
    }

    private static String signerKey() throws Exception {
        Field key = STLicenceManager.class.getDeclaredField("licenceKeyForSigner");
        key.setAccessible(true);
        return (String) key.get(null);
    }

    @Test
    public void licenceStatusAtStartIsRefusedAndLeavesNoSignerKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("privacy_statement", true).commit();
        // a signer key left from an earlier licence
        LicenceManagerExtended.getInstance(context).activateOfflineLicence();
        int before = server.getRequestCount();

        // MainActivity.onCreate → initStartState → checkLicenceStatusAsync (on Dispatchers.Default)
        Robolectric.buildActivity(MainActivity.class).setup();
        long end = System.currentTimeMillis() + 20_000;
        while (!"".equals(signerKey()) && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // refused → the offline licence is turned off: no signer key
        assertEquals("", signerKey());
        assertEquals(before + 1, server.getRequestCount());
        assertTrue(server.getLastRequest(), server.getLastRequest().contains("productId=SSAND"));

        // the SDK's own check (licence.LicenceManager) falls back to that empty key and asks online
        // again, with the product id that the app set
        CheckResult signer = LicenceManager.getInstance(context)
                .verifyLicence(null, LicenceManager2.ProductType.SIGNO_PDF_SIGNER);
        assertEquals(STLicenceError.CLIENT_HAS_NOT_YET_BEEN_ACTIVATED, signer.getLicenceError());
        assertEquals(before + 2, server.getRequestCount());
        assertTrue(server.getLastRequest(), server.getLastRequest().contains("productId=SSAND"));
    }

    @Test
    public void activationWithTypedKeyIsRefusedWithCodeAndMessage() {
        try {
            manager().activateLicence("ABCDEFGH-1234-5678-9ABC-DEF012345678", false);
            fail("activation must be refused");
        } catch (STLicenceException e) {
            assertEquals(STLicenceError.INVALID_LICENCE_KEY, e.getLicenceError());
            assertEquals("The licence key is not valid.", e.getMessage());
        }
        assertTrue(server.getLastRequest(), server.getLastRequest().startsWith("PUT /licence/activation "));
        assertTrue(server.getLastRequest(), server.getLastRequest().contains("licenceKey=ABCDEFGH-1234"));
    }

    @Test
    public void updateIsRefused() {
        int before = server.getRequestCount();
        try {
            manager().updateLicence();
            fail("update must be refused");
        } catch (STLicenceException e) {
            assertEquals(STLicenceError.CLIENT_HAS_NOT_YET_BEEN_ACTIVATED, e.getLicenceError());
            assertEquals("The client has not yet been activated.", e.getMessage());
        }
        assertEquals(before + 1, server.getRequestCount());
    }

    @Test
    public void releaseIsRefused() {
        try {
            manager().releaseLicence();
            fail("release must be refused");
        } catch (STLicenceException e) {
            assertEquals(STLicenceError.CLIENT_HAS_NOT_YET_BEEN_ACTIVATED, e.getLicenceError());
            assertEquals("The client has not yet been activated.", e.getMessage());
        }
    }

    @Test
    public void withoutLicenceServerTheConnectionErrorReachesTheCaller() throws Exception {
        // only where the run itself names no server
        Assume.assumeTrue(System.getenv(RefusingLicenceServer.SETTING) == null);
        server.stop();
        try {
            // no server set: the app's HTTP callback reports the missing host, the client maps it
            manager().updateLicence();
            fail("update must fail");
        } catch (STLicenceException e) {
            assertEquals(STLicenceError.CONNECTION_TIMEDOUT, e.getLicenceError());
            assertEquals("The connection timed out.", e.getMessage());
        } finally {
            server = RefusingLicenceServer.start();
        }
    }
}
