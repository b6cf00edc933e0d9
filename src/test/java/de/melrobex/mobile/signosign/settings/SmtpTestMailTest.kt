/*
 * Checks the SMTP settings page's test mail against a GreenMail SMTP server running in the test
 * process on the loopback address, once with the password the server accepts and once with a wrong
 * one. @Before starts the server and registers its one user before any test runs. Each test then
 * writes the SMTP settings into the default shared preferences, opens settings and the SMTP page,
 * and clicks the verification entry. storeSettings reads the port the server actually bound, so it
 * only works after the server has started. @After stops the server.
 */
package de.melrobex.mobile.signosign.settings

import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.click
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.openSettings
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.page
import de.melrobex.mobile.signosign.settings.SettingsTestSupport.waitUntil
import de.melrobex.mobile.signosign.settings.fragments.SMTPConfigFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

/** The SMTP page's test mail, sent to a local SMTP server (GreenMail) with the stored settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h2400dp")
class SmtpTestMailTest {

    /**
     * Port 0 leaves the choice of a free port to the system; the bound port is read back later
     * through mail.smtp.port.
     */
    private val mail = GreenMail(ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))

    @Before
    fun startServer() {
        mail.start()
        // The sender address is also the server's only user; only the login and password stored by
        // the first test match it.
        mail.setUser("sender@example.org", "login", "secret")
    }

    @After
    fun stopServer() {
        mail.stop()
    }

    /**
     * commit writes synchronously, so the settings are stored before the settings activity opens;
     * SSL stays off because the server speaks plain SMTP.
     */
    private fun storeSettings(password: String) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("email_username", "login")
            .putString("email_password", password)
            .putString("email_smtp_server", "127.0.0.1")
            .putString("email_port", mail.smtp.port.toString())
            .putBoolean("email_use_ssl", false)
            .putString("email_sender", "sender@example.org")
            .commit()
    }

    @Test
    fun testMailReachesTheServer() {
        storeSettings("secret")
        val activity = openSettings().get()
        click(activity, "automaticEmail")
        assertTrue(page(activity) is SMTPConfigFragment)

        click(activity, "email_verification")
        // The mail is sent off the calling thread, so the test waits for it to arrive; single()
        // then also fails if more than one mail arrived.
        waitUntil { mail.receivedMessages.isNotEmpty() }
        val message = mail.receivedMessages.single()
        assertEquals("Test", message.subject)
        // The test mail goes to the sender's own address.
        assertEquals("sender@example.org", message.allRecipients.single().toString())
        // The toast follows the send, so it is waited for separately and not assumed from the
        // received mail.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.email_send_message, "sender@example.org"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedLoginShowsTheErrorDialog() {
        storeSettings("wrong")
        val activity = openSettings().get()
        click(activity, "automaticEmail")
        click(activity, "email_verification")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.not_send_test_email_title), shadowOf(ShadowDialog.getLatestDialog()).title)
        // A refused login leaves the server without any message.
        assertTrue(mail.receivedMessages.isEmpty())
    }
}
