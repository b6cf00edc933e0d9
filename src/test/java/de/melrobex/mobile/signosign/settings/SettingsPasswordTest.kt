/*
 * Sets a settings password on its page, then starts MainActivity. Its settings menu item must ask
 * for the password in a dialog, meet a wrong one with a toast and no started activity, and start
 * PreferenceActivity for the right one. Once the password is deleted after a confirmation, the
 * menu starts the settings without asking. A second test saves two different entries and expects a
 * mismatch toast and nothing stored. Both activities use the application's default shared
 * preferences, which carries the password from one to the other.
 */
package de.melrobex.mobile.signosign.settings

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import de.melrobex.mobile.signosign.MainActivity
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.click
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.editTexts
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.idle
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.openSettings
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.page
import de.melrobex.mobile.signosign.settings.fragments.SettingsPasswordFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Settings password: set on its page, asked for by MainActivity's settings menu, a wrong one refused, deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1600dp")
class SettingsPasswordTest {

    /**
     * Taken from the application, so it is the same store that both activities read and write.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Test
    fun setAskedWrongRefusedDeleted() {
        // set: settings → settings password → edit → the password twice → save
        val settings = openSettings().get()
        click(settings, "settingsPassword")
        assertTrue(page(settings) is SettingsPasswordFragment)
        // The two password fields show only after the edit action, and editTexts counts only shown
        // fields.
        shadowOf(settings).clickMenuItem(R.id.edit_password_action)
        idle()
        val fields = editTexts(page(settings)!!.requireView())
        assertEquals(2, fields.size)
        fields.forEach { it.setText("geheim12") }
        shadowOf(settings).clickMenuItem(R.id.save_password_action)
        idle()
        // only a salted hash is stored, never the password itself
        val stored = prefs.getString("password", "")!!
        // Only two things are checked: that something was stored, and that it does not contain the
        // typed text.
        assertTrue(stored.isNotEmpty() && !stored.contains("geheim12"))

        // asked for: MainActivity's settings menu prompts; a wrong password is refused
        prefs.edit().putBoolean("privacy_statement", true).commit()
        // Gives MainActivity the key store and INTERNET permission that openSettings set up for
        // the settings activity.
        SettingsTestSupport.deviceSetUp()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        idle()
        var prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.enter_password_message), SettingsTestSupport.dialogMessage(prompt))
        editTexts(prompt.window!!.decorView).single().setText("falsch")
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(main.getString(R.string.password_wrong_message), ShadowToast.getTextOfLatestToast())
        // No activity was started, so the wrong password left MainActivity where it was.
        assertNull(shadowOf(main).nextStartedActivity)
        // the right one opens the settings
        shadowOf(main).clickMenuItem(R.id.action_settings)
        idle()
        prompt = ShadowDialog.getLatestDialog() as AlertDialog
        editTexts(prompt.window!!.decorView).single().setText("geheim12")
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // nextStartedActivity removes the intent it returns, so the same check at the end sees
        // only the intent started after the delete.
        assertEquals(PreferenceActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // deleted: delete → confirm; the settings menu then opens the settings without asking
        shadowOf(settings).clickMenuItem(R.id.delete_password_action)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The default here is null, so the empty result shows that deleting stores an empty string
        // rather than removing the key.
        assertEquals("", prefs.getString("password", null))
        shadowOf(main).clickMenuItem(R.id.action_settings)
        idle()
        assertEquals(PreferenceActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun unequalPasswordsAreNotStored() {
        val settings = openSettings().get()
        click(settings, "settingsPassword")
        shadowOf(settings).clickMenuItem(R.id.edit_password_action)
        idle()
        val fields = editTexts(page(settings)!!.requireView())
        fields[0].setText("geheim12")
        fields[1].setText("geheim13")
        shadowOf(settings).clickMenuItem(R.id.save_password_action)
        idle()
        assertEquals(settings.getString(R.string.passwords_no_match), ShadowToast.getTextOfLatestToast())
        // The empty default matches both a missing key and an empty value, so either way no
        // password was saved.
        assertEquals("", prefs.getString("password", ""))
    }
}
