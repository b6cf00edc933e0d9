/*
 * Walks the base settings page and each sub-page of PreferenceActivity, changing preferences
 * through the same calls the pages' widgets make. Results are checked through their readers: a
 * ViewerConfiguration on the default shared preferences, PreferenceValues, the raw preferences and
 * LogConfigurator. Folder pickers are answered by returning a tree URI from
 * FolderDocumentsProvider as the activity result, with the folders created in a temporary folder.
 * A third test opens chosen pages by SettingsPage, recreates the activity and expects the same
 * page type back. The logger set up by the logging page is released after each test.
 */
package de.melrobex.mobile.signosign.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import androidx.preference.PreferenceManager
import de.melrobex.mobile.signosign.FolderDocumentsProvider
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.enums.FolderType
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.change
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.click
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.editTexts
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.idle
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.openSettings
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.page
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.pref
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.title
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.waitUntil
import de.melrobex.mobile.signosign.cert.CertificateManager
import de.melrobex.mobile.signosign.settings.fragments.AppInfoFragment
import de.melrobex.mobile.signosign.settings.fragments.BaseSettingsFragment
import de.melrobex.mobile.signosign.settings.fragments.CertCreateFragment
import de.melrobex.mobile.signosign.settings.fragments.CertInfoFragment
import de.melrobex.mobile.signosign.settings.fragments.EmailMessageFragment
import de.melrobex.mobile.signosign.settings.fragments.LoggingConfigFragment
import de.melrobex.mobile.signosign.settings.fragments.PrivacyStatementFragment
import de.melrobex.mobile.signosign.settings.fragments.SMTPConfigFragment
import de.melrobex.mobile.signosign.settings.fragments.SignFieldCreateFragment
import de.melrobex.mobile.signosign.settings.fragments.SignatureAdditionsFragment
import de.melrobex.mobile.signosign.settings.fragments.WorkingFoldersFragment
import de.melrobex.mobile.signosign.util.LogConfigurator
import de.melrobex.mobile.signosign.viewer.ViewerConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Every settings page opens from the base page, and what is set there is stored under the key
 * that its reader (ViewerConfiguration, DocumentManager/MainActivity, LogConfigurator) reads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h2400dp")
class SettingsPagesTest {

    /**
     * A new directory per test, removed afterwards. The documents and log folders picked below are
     * created inside it.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /** The logger set up by the logging page writes into the test's folder: closed as when the app ends. */
    @After
    fun closeLogger() {
        LogConfigurator.getInstance().releaseLogConfigurator()
    }

    /**
     * Only for sub-pages opened straight from the base page; from any deeper page the assertion
     * fails.
     */
    private fun back(activity: PreferenceActivity) {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(page(activity) is BaseSettingsFragment)
    }

    @Test
    fun basePageSettingsReachTheViewer() {
        val activity = openSettings().get()
        // Built once on the same preferences the pages write, and queried after each change. The
        // assertions rely on it returning the currently stored values.
        val viewer = ViewerConfiguration(PreferenceManager.getDefaultSharedPreferences(activity))
        assertEquals(activity.getString(R.string.settings), title(activity))
        listOf("penOnly", "startAutomaticSigning", "captureLocation", "saveBioData", "autoSave", "showToolbar")
            .forEach { change(activity, it, true) }
        assertTrue(viewer.isPenOnlyOn && viewer.isStartAutomaticSigningOn && viewer.isCaptureLocationOn
                && viewer.isSaveBioDataOn && viewer.isAutomaticallySaveOn && viewer.isShowToolbarOn)
        change(activity, "sharingConfig", PreferenceValues.ShareConfig.MANDATORY_SIGNATURES.value)
        change(activity, "lockFormFieldsConfig", PreferenceValues.LockFormFieldsConfig.ALL.value)
        change(activity, "captureImages", PreferenceValues.CaptureImages.USE_CAMERA.value)
        change(activity, "bringImages", PreferenceValues.BringImages.ADD_ON_NEW_PAGE.value)
        // List values are stored as strings, so MANDATORY_SIGNATURES is read back as "3" rather
        // than as the enum.
        assertEquals("3", viewer.shareConfig)
        assertEquals("1", viewer.lockFormFieldsConfig)
        assertEquals("1", viewer.captureImages)
        assertEquals("2", viewer.bringImages)
        // The summary shows the readable entry at index 2 of sharing_config_entries, not the
        // stored value "3".
        assertEquals(activity.resources.getStringArray(R.array.sharing_config_entries)[2],
            pref<androidx.preference.Preference>(activity, "sharingConfig").summary)

        // pen colour: a touch in the picker's field (full saturation and value, hue 0) and OK store red
        click(activity, "penColor")
        val picker = ShadowDialog.getLatestDialog()
        val field = picker.findViewById<View>(com.cysania.colorpicker.R.id.colorPickerView)
        // Touches at the field's right edge with y 0. maxOf keeps x at 1 or more when the field
        // reports a width of 0.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, maxOf(field.width, 1).toFloat(), 0f, 0))
        // The colour reaches the preferences only through the OK button; the touch alone changes
        // just the picker.
        picker.findViewById<View>(com.cysania.colorpicker.R.id.positiveButton).performClick()
        idle()
        assertEquals(Color.RED, viewer.signaturePenColor)
    }

    @Test
    fun subPagesOpenAndStoreUnderTheReadersKeys() {
        val activity = openSettings().get()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val viewer = ViewerConfiguration(prefs)

        click(activity, "signatureAdditions")
        assertTrue(page(activity) is SignatureAdditionsFragment)
        assertEquals(activity.getString(R.string.signature_additions), title(activity))
        // The time stamp colour category stays hidden until time stamps are switched on, and it
        // shows as soon as the switch changes.
        assertFalse(pref<androidx.preference.Preference>(activity, "timestamp_color_cat").isVisible)
        change(activity, "enableTimeStamp", true)
        change(activity, "insertNameToSignature", true)
        assertTrue(pref<androidx.preference.Preference>(activity, "timestamp_color_cat").isVisible)
        assertTrue(viewer.isTimeStampEnabled && viewer.isInsertNameToSignatureEnabled)
        back(activity)
        // Back on the base page, the row's summary reports the additions as on.
        assertEquals(activity.getString(R.string.status_on), pref<androidx.preference.Preference>(activity, "signatureAdditions").summary)

        click(activity, "createAutoSignFields")
        assertTrue(page(activity) is SignFieldCreateFragment)
        change(activity, "createSignField", true)
        // For an EditTextPreference the change listener runs first, and the text is kept only if
        // the listener accepts it.
        change(activity, "searchTerm", "Unterschrift")
        assertTrue(viewer.isCreateAutoSignFieldsOn)
        assertEquals("Unterschrift", viewer.searchTermForCreateAutoSignField)
        back(activity)

        click(activity, "automaticEmail")
        assertTrue(page(activity) is SMTPConfigFragment)
        change(activity, "email_use_smtp", true)
        change(activity, "email_username", "login")
        change(activity, "email_password", "pw")
        change(activity, "email_smtp_server", "smtp.example.org")
        change(activity, "email_use_ssl", true)
        change(activity, "email_port", "465")
        change(activity, "email_sender", "a@example.org")
        change(activity, "email_receiver", "b@example.org")
        change(activity, "email_subject", "Signed")
        // Each SMTP field lands under the key its ViewerConfiguration getter reads. The port
        // entered as the string "465" comes back as the Int 465.
        assertTrue(viewer.enabledEmailDispatchDuringArchive() && viewer.enabledSSLUsing())
        assertEquals("login", viewer.emailUsername)
        assertEquals("pw", viewer.emailUserPassword)
        assertEquals("smtp.example.org", viewer.emailSMTPServer)
        assertEquals(465, viewer.emailSMTPPort)
        assertEquals("a@example.org", viewer.emailSender)
        assertEquals("b@example.org", viewer.emailReceiver)
        assertEquals("Signed", viewer.emailSubject)
        // Eight asterisks for the two-character password "pw", so the summary does not reveal the
        // length.
        assertEquals("********", pref<androidx.preference.Preference>(activity, "email_password").summary)
        click(activity, "email_message")
        assertTrue(page(activity) is EmailMessageFragment)
        editTexts(page(activity)!!.requireView()).single().setText("Anbei das Dokument.")
        // Saving from the toolbar stores the message and returns to the SMTP page, which is why
        // the back call that follows lands on the base page.
        shadowOf(activity).clickMenuItem(R.id.save_email_message_action)
        idle()
        assertEquals("Anbei das Dokument.", viewer.emailMessageText)
        assertTrue(page(activity) is SMTPConfigFragment)
        back(activity)

        // working folders: the picked tree is stored under the key DocumentManager/MainActivity read
        FolderDocumentsProvider.register()
        click(activity, "workingFolders")
        assertTrue(page(activity) is WorkingFoldersFragment)
        click(activity, "documentfolder")
        val docs = FolderDocumentsProvider.treeUri(folder.newFolder("docs"))
        // The folder row starts a document-tree picker for a result, and the test answers that
        // request as a user's pick would.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(docs))
        idle()
        // Read back under the Documents folder type's name, the key the folder is looked up by.
        assertEquals(docs.toString(), PreferenceValues.getPreferenceString(FolderType.Documents.foldername, activity))
        back(activity)

        // logging: switch, folder and level under the keys LogConfigurator reads; applied on return
        click(activity, "logging")
        assertTrue(page(activity) is LoggingConfigFragment)
        change(activity, "loggingEnable", true)
        val logs = FolderDocumentsProvider.treeUri(folder.newFolder("logs"))
        // Switching logging on has started a folder picker, which is answered here with the logs
        // folder.
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(logs))
        idle()
        change(activity, "loggingLevel", "3")
        assertTrue(prefs.getBoolean("loggingEnable", false))
        assertEquals(logs.toString(), prefs.getString(PreferenceKeys.getLOGFOLDER_KEY(), ""))
        assertEquals("3", prefs.getString("loggingLevel", ""))
        // Changes on the page only flag the logger for reconfiguration. Leaving the page applies
        // them and clears the flag, as the check after back shows.
        assertTrue(LogConfigurator.getInstance().isShouldConfigUpdate())
        back(activity)
        assertFalse(LogConfigurator.getInstance().isShouldConfigUpdate())
        assertEquals(activity.getString(R.string.status_on), pref<androidx.preference.Preference>(activity, "logging").summary)

        // certificate pages open (their jobs are tested with CertificateManager by app-shell)
        click(activity, "signatureCertificate")
        // The certificate page is put on top only after its loading completes, so it is polled
        // instead of asserted at once.
        waitUntil { page(activity) is CertInfoFragment }
        assertTrue(pref<androidx.preference.Preference>(activity, "no_cert_desc").isVisible)
        back(activity)
        click(activity, "bioCertificate")
        waitUntil { page(activity) is CertInfoFragment }
        assertEquals(activity.getString(R.string.bio_certificate), title(activity))
        // the default biometric certificate from the app's assets, offered for replacement
        assertEquals("Default biometric certificate", pref<androidx.preference.Preference>(activity, "cert_issued_for").summary)
        assertTrue(pref<androidx.preference.Preference>(activity, "cert_create").isVisible)
        back(activity)

        // app info shows the version
        click(activity, "app_info")
        assertTrue(page(activity) is AppInfoFragment)
        assertEquals(activity.getString(R.string.app_info_title), title(activity))
        assertEquals("1.0.0", pref<androidx.preference.Preference>(activity, "software_version").summary)
    }

    @Test
    fun pagesComeBackAfterTheActivityIsRecreated() {
        // Pairs each page id with the fragment class that must show again after recreation.
        val pages = listOf(
            PreferenceActivity.SettingsPage.WORKING_FOLDERS to WorkingFoldersFragment::class.java,
            PreferenceActivity.SettingsPage.LOGGING_LEVEL to LoggingConfigFragment::class.java,
            PreferenceActivity.SettingsPage.PRIVACY_STATEMENT_INFO to PrivacyStatementFragment::class.java,
            PreferenceActivity.SettingsPage.CREATE_BIO_CERT to CertCreateFragment::class.java)
        for ((settingsPage, type) in pages) {
            // A fresh activity for every page, so one page's saved state cannot carry over into
            // the next.
            val controller = openSettings()
            controller.get().goToSettingsPage(settingsPage)
            idle()
            // recreate destroys the activity and builds a new one from its saved state, so the
            // page must come back from that state alone.
            controller.recreate()
            idle()
            val restored = page(controller.get())
            // The page id in the message tells which pair failed.
            assertTrue("$settingsPage", type.isInstance(restored))
            // the certificate type comes back with the page
            if (restored is CertCreateFragment) assertEquals(CertificateManager.CertTyp.BIO_CERT, restored.getCertTyp())
        }
    }
}
