/*
 * Opens the licences page from the base settings page, then each LicenceContent entry in turn. For
 * each, it checks that the WebView loaded an app asset containing an h1 heading, then goes back
 * before opening the next. Afterwards the privacy notice page is opened and checked the same way.
 * The en-GB qualifier fixes the locale, and the asserted en_GB asset names depend on it.
 */
package de.melrobex.mobile.signosign.settings

import android.webkit.WebView
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.click
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.idle
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.openSettings
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.page
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.title
import de.melrobex.mobile.signosign.settings.fragments.LicenceContent
import de.melrobex.mobile.signosign.settings.fragments.LicenceContentFragment
import de.melrobex.mobile.signosign.settings.fragments.LicencesInfoFragment
import de.melrobex.mobile.signosign.settings.fragments.PrivacyStatementFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The licences page opens each licence text, and the privacy notice page its notice, from the app's assets. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rGB-w800dp-h2400dp")
class LicencesAndPrivacyPagesTest {

    /**
     * Every page must load from the app's assets, so every URL checked below starts with this
     * prefix.
     */
    private val prefix = "file:///android_asset/"

    private fun loadedAsset(activity: PreferenceActivity): String {
        // The WebView shadow reports the URL the page last loaded. The asset is then opened
        // separately to prove that the file exists and holds HTML with a heading.
        val url = shadowOf(page(activity)!!.requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertTrue(url, url.startsWith(prefix))
        val name = url.removePrefix(prefix)
        val text = activity.assets.open(name).bufferedReader().readText()
        assertTrue(name, text.contains("<h1>"))
        return name
    }

    @Test
    fun licencesAndPrivacyNoticeLoadTheirPages() {
        val activity = openSettings().get()
        click(activity, "licences_info")
        assertTrue(page(activity) is LicencesInfoFragment)
        assertEquals(activity.getString(R.string.licences_info_title), title(activity))
        // Each entry's value is the preference key of its row. The list collects the loaded asset
        // names in entry order.
        val loaded = LicenceContent.entries.map { entry ->
            click(activity, entry.value)
            assertTrue(page(activity) is LicenceContentFragment)
            val name = loadedAsset(activity)
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
            assertTrue(page(activity) is LicencesInfoFragment)
            name
        }
        // Twelve distinct asset names across all entries: if two entries loaded the same file, the
        // set would count fewer.
        assertEquals(12, loaded.toSet().size)
        // The first entry opens the licence agreement in the pinned locale.
        assertEquals("license-agreement-en_GB.html", loaded.first())
        assertTrue(activity.assets.open("licence_jakarta_mail.html").bufferedReader().readText().contains("Eclipse Public License 2.0"))

        // Back to the base page, which holds the privacy notice row.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        click(activity, "privacy_statement_info")
        assertTrue(page(activity) is PrivacyStatementFragment)
        assertEquals(activity.getString(R.string.privacy_statement_info_title), title(activity))
        assertEquals("privacy-notice-en_GB.html", loadedAsset(activity))
    }
}
