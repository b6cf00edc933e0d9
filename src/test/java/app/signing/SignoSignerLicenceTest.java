/*
 * Runs the SDK's licence check against a local server that refuses every request. The server is
 * shared by the whole class. The test creates a signer, records its licence notifications, and
 * loads a one-page PDF. It then checks the observable effects of that load: the signer flips from
 * valid to invalid, exactly one CLIENT_HAS_NOT_YET_BEEN_ACTIVATED notification arrives, and
 * exactly one request reaches the server.
 */
package app.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.signing2.SigningTestSupport;
import de.melrobex.signoapi.api.STLicenceError;
import licenceserver.RefusingLicenceServer;
import pdf.engine.ShadowLicensedEngine;

/**
 * The SDK's licence check on document load: SignoSigner.loadDocumentFromFile → checkLicence →
 * licence.LicenceManager.verifyLicence → STLicenceManager.checkLicence → LicenceManager2 → native
 * licensing client → licence server stand-in, which refuses; no key is set, so the signer is unlicensed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicensedEngine.class)
public class SignoSignerLicenceTest {

    private static RefusingLicenceServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = RefusingLicenceServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void unlicensedLoadNotifiesAndTurnsCaptureLicenceOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Grants the network permission so the check can reach the local server instead of being
        // stopped before it sends a request.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        SignoSigner signer = (SignoSigner) SignoSigner.create(context);
        List<STLicenceError> notified = new ArrayList<>();
        signer.setSignoSignerNotifier(notified::add);
        // Before any document is loaded the signer still reports a valid licence; the check
        // happens during the load below.
        assertTrue(signer.isLicenceValid());
        // Snapshots the server's count so that only requests caused by this load are measured.
        int before = server.getRequestCount();

        // The load itself returns 0: an unlicensed result does not fail the document load, it only
        // changes the licence state and sends a notification.
        assertEquals(0, signer.loadDocumentFromFile(SigningTestSupport.pdf(1, null)));

        assertFalse(signer.isLicenceValid());
        assertEquals(1, notified.size());
        assertEquals(STLicenceError.CLIENT_HAS_NOT_YET_BEEN_ACTIVATED, notified.get(0));
        // Exactly one more request shows the load made a single online check.
        assertEquals(before + 1, server.getRequestCount());
    }
}
