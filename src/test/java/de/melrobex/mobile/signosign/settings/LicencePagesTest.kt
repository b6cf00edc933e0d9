/*
 * Drives the licencing pages of PreferenceActivity against a licence server that refuses every
 * request. Without a licence, the info page must offer only activation. An activation attempt must
 * reach the server, keep the entered key and end in an error dialog, and update and release must
 * return a message. Each test starts its own server and clears the licence manager's static
 * instance by reflection before any activity opens, so licence state from an earlier test in the
 * same sandbox cannot leak in.
 */
package de.melrobex.mobile.signosign.settings

import android.view.View
import android.widget.ProgressBar
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.click
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.editTexts
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.idle
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.openSettings
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.page
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.pref
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.title
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.waitUntil
import de.melrobex.mobile.signosign.settings.fragments.LicencingActivationFragment
import de.melrobex.mobile.signosign.settings.fragments.LicencingInfoFragment
import de.melrobex.mobile.signosign.licencing.LicenceManagerExtended
import licenceserver.RefusingLicenceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The licence pages against the licence server stand-in, which refuses every request. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h2400dp")
class LicencePagesTest {

    private lateinit var server: RefusingLicenceServer

    @Before
    fun startServer() {
        server = RefusingLicenceServer.start()
        // A fresh app process: the licence manager singleton of an earlier test in this sandbox is dropped.
        LicenceManagerExtended::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopServer() {
        // As an @After method this runs even when an assertion failed, so the next test can start
        // its own server.
        server.stop()
    }

    @Test
    fun infoActivationUpdateReleaseShowTheRefusal() {
        val activity = openSettings().get()

        // info: no licence, only "activate" offered
        click(activity, "licencing")
        // Polled rather than asserted at once, because waitUntil keeps idling the main looper
        // until the info page has been put on top.
        waitUntil { page(activity) is LicencingInfoFragment }
        assertEquals(activity.getString(R.string.licencing_page_title), title(activity))
        assertEquals(activity.getString(R.string.no_licence_found), pref<Preference>(activity, "lic_desc").title)
        assertTrue(pref<Preference>(activity, "licence_create").isVisible)
        assertFalse(pref<Preference>(activity, "licence_update").isVisible)
        assertFalse(pref<Preference>(activity, "licence_release").isVisible)
        assertFalse(pref<Preference>(activity, "licence_infos").isVisible)

        // activation: the key is formatted and kept, the activation is refused
        click(activity, "licence_create")
        assertTrue(page(activity) is LicencingActivationFragment)
        // The activation page has one shown EditText, and setText goes through the field's own
        // formatting, so the line below reads back the reformatted key.
        editTexts(page(activity)!!.requireView()).single().setText("0123456789abcdef0123456789abcdef")
        val key = "01234567-89AB-CDEF-0123-456789ABCDEF"
        // The 32 plain hex characters come back upper-cased and split by hyphens into groups of 8,
        // 4, 4, 4 and 12.
        assertEquals(key, editTexts(page(activity)!!.requireView()).single().text.toString())
        // Counted just before activating, so the later comparison proves that the activation
        // itself contacted the server.
        val requests = server.requestCount
        shadowOf(activity).clickMenuItem(R.id.activate_licence_action)
        // There are two waits: first for the progress bar to hide, then for an outcome, either an
        // error dialog or a return to the info page. The asserts below then require the dialog.
        waitUntil { activity.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE }
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true || page(activity) is LicencingInfoFragment }
        // The key is stored under licence_key even though the activation was refused.
        assertEquals(key, PreferenceManager.getDefaultSharedPreferences(activity).getString("licence_key", ""))
        assertTrue(server.requestCount > requests)
        assertTrue(page(activity) is LicencingActivationFragment)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.licence_activate_error_title), shadowOf(dialog).title)
        // Only non-emptiness is checked, so any refusal text passes.
        assertFalse(SettingsTestSupport.dialogMessage(dialog).isNullOrEmpty())

        // update and release (offered on the info page once a licence exists): refused with a message
        assertTrue(activity.updateLicence().isNotEmpty())
        assertTrue(activity.releaseLicence().isNotEmpty())
    }
}
