/*
 * Runs the SMTP e-mail settings screen and lets the user send a test mail with the entered values.
 * onCreatePreferences loads each stored value from shared preferences into a preference summary
 * and into smtpConfigDTO. Change listeners then keep the summaries and the DTO in step as the user
 * edits. checkConnection reads only the DTO to send the test mail on a background dispatcher, then
 * shows a Toast or an error dialog on the main thread. communicationListener is set in onAttach
 * and cleared in onDetach, and uiScope is cancelled in onDestroy.
 */
package de.melrobex.mobile.signosign.settings.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.cert.SMTPConfigDTO
import de.melrobex.mobile.signosign.exceptions.SendEmailException
import de.melrobex.mobile.signosign.settings.PreferenceActivity
import de.melrobex.mobile.signosign.settings.SettingsCommunicationListener
import de.melrobex.mobile.signosign.settings.preferences.STBaseEditTextPreference
import de.melrobex.mobile.signosign.settings.preferences.STNumberEditTextPreference
import de.melrobex.mobile.signosign.settings.preferences.STPasswordEditTextPreference
import de.melrobex.mobile.signosign.settings.preferences.STSwitchPreference
import de.melrobex.mobile.signosign.util.EmailSender
import de.melrobex.mobile.signosign.util.LogConfigurator
import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SMTPConfigFragment : PreferenceFragmentCompat() {

    private val logger = Logger.getLogger("global")
    /**
     * Resolved on first access, which happens in onCreatePreferences after the preference XML is
     * loaded, and then cached. Being nullable, every read goes through ?., so a null here turns
     * each load and write into a no-op that yields null.
     */
    private val prefs: SharedPreferences? by lazy {
        preferenceManager.sharedPreferences
    }
    /**
     * Working copy of the connection settings that checkConnection sends with. It is seeded from
     * stored values during onCreatePreferences and overwritten by each field's change listener.
     * Receiver and subject are never copied into it.
     */
    var smtpConfigDTO = SMTPConfigDTO()

    private var communicationListener: SettingsCommunicationListener? = null

    /**
     * A main-dispatcher scope owned by this fragment. It is cancelled in onDestroy, so a test send
     * still pending at that point does not go on to show its Toast or dialog.
     */
    private val uiScope = MainScope()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Passing null as the theme resolves the colour from resources alone.
        view.setBackgroundColor(resources.getColor(R.color.base_background_color, null))
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.smtp_config_preferences, rootKey)

        // onAttach has already run by the time preferences are created, so the host listener is
        // available here when it implements the interface.
        communicationListener?.changePageTitle(getContext()?.getString(R.string.emailTitle))

        val useSMTPEnabled: STSwitchPreference? = findPreference("email_use_smtp")

        useSMTPEnabled?.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue: Any? ->
                    val isEnabled = newValue as Boolean
                    // Writes the boolean straight to shared preferences. Returning true also lets
                    // the switch accept the new value.
                    setPermissionBoolean(isEnabled, "email_use_smtp")
                    useSMTPEnabled.changeSwitchColor(isEnabled)
                    return@OnPreferenceChangeListener true
                }

        val emailUsernamePref: STBaseEditTextPreference? = findPreference("email_username")
        val emailUsernameValue = prefs?.getString("email_username", "")

        setUpPreferenceView(
                emailUsernamePref,
                emailUsernameValue,
                resources.getString(R.string.emailUsernamePlaceholder)
        )
        // The raw stored string goes into the DTO, while the view only shows the summary or the
        // placeholder.
        smtpConfigDTO.emailUsername = emailUsernameValue

        emailUsernamePref?.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    val emailUsername = newValue as String
                    // The summary must be set before changePreferenceView, because that method
                    // decides from it. For example, an empty entry makes the summary "", so the
                    // placeholder is swapped in with the hint shown.
                    emailUsernamePref.summary = emailUsername
                    smtpConfigDTO.emailUsername = emailUsername
                    changePreferenceView(
                            emailUsernamePref,
                            resources.getString(R.string.emailUsernamePlaceholder)
                    )
                    return@OnPreferenceChangeListener true
                }

        val emailPasswordPref: STPasswordEditTextPreference? = findPreference("email_password")
        val passwordValue = prefs?.getString("email_password","")
        // The real password is kept only in the DTO, and the summary shows a fixed mask instead. A
        // stored "" passes "" to setUpPreferenceView, which then shows the placeholder.
        smtpConfigDTO.emailPassword = passwordValue
        setUpPreferenceView(
                emailPasswordPref,
                if (passwordValue == "") "" else "********",
                resources.getString(R.string.emailPasswordPlaceholder))

        emailPasswordPref?.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    val emailPassword = newValue as String
                    smtpConfigDTO.emailPassword = emailPassword
                    // The mask never reveals the length. An empty entry leaves the summary empty
                    // so changePreferenceView can put the placeholder in its place.
                    if (emailPassword == "")
                        emailPasswordPref.summary = ""
                    else
                        emailPasswordPref.summary = "********"
                    changePreferenceView(emailPasswordPref,
                            resources.getString(R.string.emailPasswordPlaceholder))
                    return@OnPreferenceChangeListener true
                }

        val emailSMTPServer: STBaseEditTextPreference? = findPreference("email_smtp_server")
        val emailSMTPServerValue = prefs?.getString("email_smtp_server", "")
        setUpPreferenceView(
                emailSMTPServer,
                emailSMTPServerValue,
                resources.getString(R.string.emailSMTPServerPlaceholder))
        smtpConfigDTO.emailSmtpServer = emailSMTPServerValue


        emailSMTPServer?.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    val emailSMTPServerValue = newValue as String
                    smtpConfigDTO.emailSmtpServer = emailSMTPServerValue
                    emailSMTPServer.summary = emailSMTPServerValue
                    changePreferenceView(emailSMTPServer,
                            resources.getString(R.string.emailSMTPServerPlaceholder))
                    return@OnPreferenceChangeListener true
                }

        val emailSSL: STSwitchPreference? = findPreference("email_use_ssl")
        // A missing key defaults to false, meaning no SSL. Switches get no placeholder setup.
        val emailSSLValue = prefs?.getBoolean("email_use_ssl", false)
        smtpConfigDTO.enableSSLUsing = emailSSLValue

        emailSSL?.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue: Any? ->
                    val isChecked = newValue as Boolean
                    smtpConfigDTO.enableSSLUsing = isChecked
                    setPermissionBoolean(isChecked, "email_use_ssl")
                    emailSSL.changeSwitchColor(isChecked)
                    return@OnPreferenceChangeListener true
                }

        val emailPort: STNumberEditTextPreference? = findPreference("email_port")
        // The port is stored and edited as a string and is only parsed to an Int when the test
        // mail is sent.
        val emailPortValue = prefs?.getString("email_port", "")
        setUpPreferenceView(
            emailPort,
            emailPortValue,
            resources.getString(R.string.emailSMTPPortPlaceholder))
        smtpConfigDTO.emailPort = emailPortValue

        emailPort?.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    val smtpPortValue = newValue as String
                    smtpConfigDTO.emailPort = smtpPortValue
                    emailPort.summary = smtpPortValue
                    changePreferenceView(emailPort,
                            resources.getString(R.string.emailSMTPPortPlaceholder))
                    return@OnPreferenceChangeListener true
                }

        val emailSender: STBaseEditTextPreference? = findPreference("email_sender")
        val emailSenderValue = prefs?.getString("email_sender", "")
        setUpPreferenceView(
                emailSender,
                emailSenderValue,
                resources.getString(R.string.emailSenderPlaceholder))
        smtpConfigDTO.emailSender = emailSenderValue

        emailSender?.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    val emailSenderValue = newValue as String
                    smtpConfigDTO.emailSender = emailSenderValue
                    emailSender.summary = emailSenderValue
                    changePreferenceView(emailSender,
                            resources.getString(R.string.emailSenderPlaceholder)
                    )
                    return@OnPreferenceChangeListener true
                }

        val emailReceiver: STBaseEditTextPreference? = findPreference("email_receiver")
        val emailReceiverValue = prefs?.getString("email_receiver", "")
        setUpPreferenceView(
                emailReceiver,
                emailReceiverValue,
                resources.getString(R.string.emailReceiverPlaceholder))

        // Receiver edits only refresh the summary; the test mail does not use this value.
        emailReceiver?.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    emailReceiver.summary = newValue as String
                    changePreferenceView(emailReceiver,
                            resources.getString(R.string.emailReceiverPlaceholder))
                    return@OnPreferenceChangeListener true
                }

        val emailSubject: STBaseEditTextPreference? = findPreference("email_subject")
        val emailSubjectValue = prefs?.getString("email_subject", "")
        setUpPreferenceView(emailSubject, emailSubjectValue, resources.getString(R.string.emailSubjectPlaceholder))

        emailSubject?.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    emailSubject.summary = newValue as String
                    changePreferenceView(emailSubject, resources.getString(R.string.emailSubjectPlaceholder))
                    return@OnPreferenceChangeListener true
                }

        findPreference<Preference>("email_message")?.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    // Opens the separate message-text page through the host rather than editing it
                    // here.
                    communicationListener?.goToSettingsPage(PreferenceActivity.SettingsPage.EMAIL_MESSAGE)
                    true
                }

        findPreference<Preference>("email_verification")?.setOnPreferenceClickListener{
            // Each click launches on the fragment's main-thread scope. checkConnection does its own
            // thread switching, so this launch only needs a coroutine context.
            uiScope.launch {
                checkConnection()
            }
            true
        }
    }

    /**
     * Runs the blocking send on Dispatchers.Default and records failure in a flag that the
     * main-thread block reads afterwards. Only SendEmailException is caught and turned into the
     * error dialog.
     */
    suspend fun checkConnection() {
        var errorOccurred = false

        withContext(Dispatchers.Default) {
            try {
                // The port string is parsed leniently. "587" becomes 587, while "" or "abc" gives
                // null from toIntOrNull and falls back to 0. Subject and body are fixed test
                // texts, and the mail goes out with no signature.
                EmailSender.sendEmail(
                    username = smtpConfigDTO.emailUsername,
                    password = smtpConfigDTO.emailPassword,
                    senderMail = smtpConfigDTO.emailSender,
                    subject = "Test",
                    message = "Testmail",
                    smtpServer = smtpConfigDTO.emailSmtpServer,
                    smtpPort = smtpConfigDTO.emailPort?.toIntOrNull() ?: 0,
                    enableSSL = smtpConfigDTO.enableSSLUsing,
                    signature = null,
                    ""
                )
            } catch (e: SendEmailException) {
                // Logs the exception message only at SEVERE level before flagging the failure.
                LogConfigurator.log(logger, Level.SEVERE, "An error occurred while sending the test e-mail: " + e.message)
                errorOccurred = true
            }
            true
        }

        // Toast and dialog must be created on the main thread. The success text is formatted with
        // the sender address from the DTO.
        withContext(Dispatchers.Main) {
            if (errorOccurred) {
                showErrorMessage()
            } else {
                Toast.makeText(requireContext()
                , getString(R.string.email_send_message, smtpConfigDTO.emailSender),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Shows a single negative-button dialog with no listener, so dismissing it does nothing more.
     */
    private fun showErrorMessage() {
        MessageDialog(
            context = requireContext(),
            buttonType = MessageDialog.ButtonType.NEGATIVE,
            title = resources.getString(R.string.not_send_test_email_title),
            message = resources.getString(R.string.not_send_test_email_message),
            messageReason = MessageDialog.MessageReason.UNABLE_TO_EMAIL_DISPATCH,
            listener = null
        ).show()
    }

    /**
     * Used for the first display only. A null or empty value shows the placeholder with the hint
     * enabled, otherwise the value itself. A null preference makes every call a no-op.
     */
    private fun setUpPreferenceView(
        editTextPreference: STBaseEditTextPreference?,
        currentVal:String?,
        placeHolder:String
    ) {
        if(currentVal != null && currentVal.isNotEmpty()){
            editTextPreference?.summary =  currentVal
            editTextPreference?.setShowHint(false)
        }else{
            editTextPreference?.summary =  placeHolder
            editTextPreference?.setShowHint(true)
        }
    }

    /**
     * Used after edits, and unlike the setup method it also switches the summary colour. The
     * caller must have set the summary to a non-null String first, because the cast depends on it.
     */
    private fun changePreferenceView(
            editTextPreference: STBaseEditTextPreference,
            placeHolder: String
    ) {
        if((editTextPreference.summary as String).isNotEmpty()){
            editTextPreference.setShowHint(false)
            editTextPreference.changeSummaryColor(false)
        }else{
            editTextPreference.summary =  placeHolder
            editTextPreference.setShowHint(true)
            editTextPreference.changeSummaryColor(true)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement SettingsCommunicationListener, otherwise attaching
        // fails at once with a RuntimeException.
        when (context) {
            is SettingsCommunicationListener -> communicationListener = context
            else -> throw RuntimeException("$context must implement CommunicationListener")
        }
    }

    override fun onDestroy() {
        // Cancels the scope before the superclass teardown, so no coroutine started here outlives
        // the fragment.
        uiScope.cancel()
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the listener keeps no reference to the detached host activity.
        communicationListener = null
    }

    private fun setPermissionBoolean(value: Boolean, key: String) {
        // apply() writes asynchronously. With null prefs, every step is skipped and nothing is
        // stored.
        val edit = prefs?.edit()
        edit?.putBoolean(key, value)
        edit?.apply()
    }
}
