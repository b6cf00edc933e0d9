/*
 * Drives the settings PreferenceActivity under Robolectric to create, show, delete, import and
 * export signing and biometric certificates. setUp installs the key store provider and registers
 * the documents provider before starting the activity, then waits until the default biometric
 * alias is stored. Tests move through the pages by clicking preferences and poll with idleUntil
 * until the fragment on top, a summary or the key store reaches the expected state. Results are
 * read back from the AndroidKeyStore aliases "signingCertAlias" and "bioCertAlias" and from the
 * info page summaries. Private helpers wrap the preference lookups, the document picker round trip
 * and typing into form fields.
 */
package de.melrobex.mobile.signosign;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import de.melrobex.mobile.signosign.cert.CertificateManager;
import de.melrobex.mobile.signosign.settings.PreferenceActivity;
import de.melrobex.mobile.signosign.settings.fragments.CertCreateFragment;
import de.melrobex.mobile.signosign.settings.fragments.CertInfoFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import hoststubs.AndroidKeyStoreProvider;

import static app.signing2.SigningTestSupport.rsaKeyPair;
import static app.signing2.SigningTestSupport.selfSigned;
import static de.melrobex.mobile.signosign.ShellTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Certificate jobs from the settings: signing certificate create / info / delete, PKCS#12 import
 * (right and wrong password), biometric certificate create + PKCS#12 export, biometric certificate
 * import. The key store is the host's AndroidKeyStore stand-in, files come through the document
 * picker.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateJobsTest {

    /**
     * Holds the certificate files that the document picker hands to the app.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The controller is kept so the first test can pause and resume the activity.
     */
    private ActivityController<PreferenceActivity> settings;
    private PreferenceActivity activity;

    @Before
    public void setUp() {
        // Must run before the activity is built, because the activity writes the default biometric
        // certificate into the key store while it starts.
        AndroidKeyStoreProvider.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        FolderDocumentsProvider.register();
        // setup() drives the activity through create, start and resume, so its fragments exist
        // before any test step runs.
        settings = Robolectric.buildActivity(PreferenceActivity.class).setup();
        activity = settings.get();
        // PreferenceActivity builds a CertificateManager, which puts the default biometric
        // certificate (asset) into the key store in the background.
        idleUntil("default biometric certificate stored", () -> keyStoreHas("bioCertAlias"));
    }

    @Test
    public void signingCertificateIsCreatedShownAndDeleted() throws Exception {
        CertInfoFragment info = openCertInfo("signatureCertificate");
        // Without a certificate, the info page shows the no_cert_desc preference.
        assertTrue(pref(info, "no_cert_desc").isVisible());

        pref(info, "cert_create").performClick();
        idleUntil("certificate form", () -> top() instanceof CertCreateFragment);
        CertCreateFragment form = (CertCreateFragment) top();
        type(form, "cert_create_name", "Erika Muster");
        type(form, "cert_create_company", "Muster GmbH, Berlin");
        type(form, "cert_create_country", "DE");
        // Saving goes through the options menu item, not through a preference.
        shadowActivity().clickMenuItem(R.id.save_cert_action);

        // top() == info compares identity: the same info fragment must be back on top, not a new
        // one.
        idleUntil("signing key in the key store and the info page back",
                () -> keyStoreHas("signingCertAlias") && top() == info);
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) androidKeyStore().getEntry("signingCertAlias", null);
        X509Certificate cert = (X509Certificate) entry.getCertificate();
        assertTrue(cert.getSubjectX500Principal().getName().contains("CN=Erika Muster"));
        // Subject equal to issuer shows the created certificate is self-signed.
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());

        idleUntil("info page shows the certificate", () -> "Erika Muster".equals(summary(info, "cert_issued_for")));
        assertEquals("Muster GmbH, Berlin", summary(info, "cert_company"));
        assertEquals("DE", summary(info, "cert_country"));
        // The info page shows the serial number in decimal, as BigInteger.toString gives it.
        assertEquals(cert.getSerialNumber().toString(), summary(info, "cert_serial_nr"));

        pref(info, "cert_delete").performClick();
        // The delete is confirmed in a dialog with its positive button.
        clickPositive(awaitDialog(null));
        assertFalse(keyStoreHas("signingCertAlias"));
        idleUntil("info page without certificate", () -> pref(info, "no_cert_desc").isVisible());
        assertEquals(activity.getString(R.string.sign_cert_delete_success_finish), ShadowToast.getTextOfLatestToast());
        // leaving the app and coming back shows the key store's state, not the deleted certificate
        settings.pause().resume();
        // Runs the work posted by resume before the page is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pref(info, "no_cert_desc").isVisible());
    }

    @Test
    public void pkcs12IsImportedWithItsPasswordOnly() throws Exception {
        KeyPair keys = rsaKeyPair();
        X509Certificate cert = selfSigned(keys, "CN=Imported Signer,O=Example AG,C=AT");
        File p12 = pkcs12(new File(tmp.getRoot(), "certs/signer.p12"), keys, cert, "s3cret");

        CertInfoFragment info = openCertInfo("signatureCertificate");
        pickFile(info, "pkcs12_file_select", p12);
        // The import asks for the password in a dialog.
        Dialog password = awaitDialog(null);
        enterAndConfirm(password, "wrong");
        // The wrong password yields an error dialog whose message is the default import error
        // filled with the PKCS#12 placeholder text, and nothing is stored.
        Dialog error = awaitDialog(password);
        assertEquals(activity.getString(R.string.error_default_import_message,
                activity.getString(R.string.pkcs12_placeholder_in_error_message)), message(error));
        assertFalse(keyStoreHas("signingCertAlias"));
        // After the error is dismissed, the import starts over from the picker.
        click(error, Dialog.BUTTON_NEGATIVE);

        pickFile(info, "pkcs12_file_select", p12);
        enterAndConfirm(awaitDialog(error), "s3cret");
        idleUntil("imported certificate shown", () -> "Imported Signer".equals(summary(info, "cert_issued_for")));
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) androidKeyStore().getEntry("signingCertAlias", null);
        // The stored entry holds exactly the imported certificate and private key.
        assertEquals(cert, entry.getCertificate());
        assertEquals(keys.getPrivate(), entry.getPrivateKey());
    }

    @Test
    public void biometricCertificateIsCreatedAndExportedAsPkcs12() throws Exception {
        X509Certificate defaultCert = (X509Certificate) androidKeyStore().getCertificate("bioCertAlias");
        CertInfoFragment info = openCertInfo("bioCertificate");
        // For the default biometric certificate the page offers cert_create.
        idleUntil("default biometric certificate shown", () -> pref(info, "cert_create").isVisible());

        pref(info, "cert_create").performClick();
        idleUntil("certificate form", () -> top() instanceof CertCreateFragment);
        CertCreateFragment form = (CertCreateFragment) top();
        type(form, "cert_create_name", "Bio Owner");
        type(form, "cert_create_company", "Bio GmbH");
        shadowActivity().clickMenuItem(R.id.save_cert_action);
        // Creating a biometric certificate asks for an export password, and the key pair is
        // written as PKCS#12 into the app's external Documents directory.
        enterAndConfirm(awaitDialog(null), "export-pw");

        File exportDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // Polls until exactly one non-empty file named biometric_certificate_*.p12 exists.
        idleUntil("PKCS#12 export written", () -> {
            File[] files = exportDir.listFiles((d, n) -> n.startsWith("biometric_certificate_") && n.endsWith(".p12"));
            return files != null && files.length == 1 && files[0].length() > 0;
        });
        X509Certificate stored = (X509Certificate) androidKeyStore().getCertificate("bioCertAlias");
        assertNotEquals(defaultCert, stored);
        assertTrue(stored.getSubjectX500Principal().getName().contains("CN=Bio Owner"));

        // Index 0 is sound here because the wait above ensured that exactly one such file exists.
        File p12 = exportDir.listFiles((d, n) -> n.endsWith(".p12"))[0];
        KeyStore exported = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            exported.load(in, "export-pw".toCharArray());
        }
        // The export stores the certificate under the alias "alias", and its key is protected by
        // the same password.
        assertEquals(stored, exported.getCertificate("alias"));
        assertTrue(exported.getKey("alias", "export-pw".toCharArray()) instanceof PrivateKey);
        idleUntil("the page shows the new biometric certificate", () -> "Bio Owner".equals(summary(info, "cert_issued_for")));
        assertEquals(activity.getString(R.string.bio_certificate),
                ((android.widget.TextView) activity.findViewById(R.id.page_title)).getText().toString());
    }

    @Test
    public void biometricCertificateFileIsImported() throws Exception {
        // The certificate is written as raw DER bytes into a .cer file, with no private key.
        X509Certificate cert = selfSigned(rsaKeyPair(), "CN=Bio Importer,O=Example AG");
        File cer = new File(tmp.getRoot(), "certs/bio.cer");
        // FileOutputStream does not create parent directories, so certs/ is created first.
        cer.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cer)) {
            out.write(cert.getEncoded());
        }

        CertInfoFragment info = openCertInfo("bioCertificate");
        // The same pkcs12_file_select preference also accepts a plain certificate file on this
        // page.
        idleUntil("default biometric certificate shown", () -> pref(info, "pkcs12_file_select").isVisible());
        pickFile(info, "pkcs12_file_select", cer);

        idleUntil("imported biometric certificate shown", () -> "Bio Importer".equals(summary(info, "cert_issued_for")));
        assertEquals(cert, androidKeyStore().getCertificate("bioCertAlias"));
        // an imported certificate is not the default one: it can be deleted, not replaced
        assertTrue(pref(info, "cert_delete").isVisible());
        assertFalse(pref(info, "cert_create").isVisible());
    }

    /**
     * Waits for a preference page that contains key, clicks it, then waits for and returns the
     * CertInfoFragment on top.
     */
    private CertInfoFragment openCertInfo(String key) {
        idleUntil("base settings page", () -> top() instanceof PreferenceFragmentCompat
                && ((PreferenceFragmentCompat) top()).findPreference(key) != null);
        pref((PreferenceFragmentCompat) top(), key).performClick();
        idleUntil("certificate info page", () -> top() instanceof CertInfoFragment);
        return (CertInfoFragment) top();
    }

    /** Clicks the preference that opens the document picker and answers it with the file. */
    private void pickFile(PreferenceFragmentCompat page, String key, File file) {
        // The main looper is idled after the click so the started picker activity is recorded
        // before it is read.
        pref(page, key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowActivity().getNextStartedActivityForResult();
        assertNotNull("document picker started", request);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // The picker's answer is RESULT_OK with a content Uri from FolderDocumentsProvider; idling
        // afterwards lets the result handler run.
        shadowActivity().receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(FolderDocumentsProvider.documentUri(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails if key is not an EditTextPreference on the page; waits until its row is bound in the
     * list before editing.
     */
    private static void type(PreferenceFragmentCompat page, String key, String value) {
        EditTextPreference p = page.findPreference(key);
        assertNotNull(key, p);
        // the user scrolls the field into view before editing it
        page.scrollToPreference(key);
        idleUntil("field " + key + " shown", () -> page.getListView().findViewHolderForAdapterPosition(
                ((androidx.preference.PreferenceGroup.PreferencePositionCallback) page.getListView().getAdapter())
                        .getPreferenceAdapterPosition(key)) != null);
        // Mimics a confirmed edit: the text is set only when callChangeListener accepts it, which
        // it does when no listener is set.
        if (p.callChangeListener(value)) p.setText(value);
    }

    private static Preference pref(PreferenceFragmentCompat page, String key) {
        Preference p = page.findPreference(key);
        assertNotNull(key, p);
        return p;
    }

    /**
     * Returns null when the preference is hidden or has no summary, so "x".equals(summary(...))
     * inside idleUntil keeps polling instead of throwing.
     */
    private static String summary(PreferenceFragmentCompat page, String key) {
        Preference p = pref(page, key);
        return p.isVisible() && p.getSummary() != null ? p.getSummary().toString() : null;
    }

    private Fragment top() {
        // The fragment currently shown in the R.id.settings container.
        return ShellTestSupport.top(activity, R.id.settings);
    }

    private ShadowActivity shadowActivity() {
        return shadowOf(activity);
    }

    /**
     * Wraps the key store's checked exceptions so the helper can be called inside idleUntil
     * lambdas.
     */
    private static boolean keyStoreHas(String alias) {
        try {
            return androidKeyStore().containsAlias(alias);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
