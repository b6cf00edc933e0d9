/*
 * Builds a settings page where the user enters certificate details, collects them in a
 * CertCreateDTO and hands that DTO to a listener that creates and stores either a signing or a
 * biometric certificate. Each text or list preference gets a change listener that copies the new
 * value into the DTO and refreshes its summary, while the name and company entries also decide
 * whether the save menu item is enabled. Choosing save runs the listener's creation call on a
 * background dispatcher, then switches to the main thread to report success or to show an error
 * dialog whose dismissal reports failure. The page runs either embedded in settings, where the
 * hosting activity is the listener, or inside a dialog, where the caller passes the listener
 * through setCommunicationListener.
 */
package de.melrobex.mobile.signosign.settings.fragments

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.text.InputType
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.cert.CertCreateDTO
import de.melrobex.mobile.signosign.cert.CertificateManager
import de.melrobex.mobile.signosign.exceptions.BioCertSaveException
import de.melrobex.mobile.signosign.settings.SettingsCommunicationListener
import de.melrobex.mobile.signosign.settings.preferences.STBaseEditTextPreference
import de.melrobex.mobile.signosign.settings.preferences.STCountryCodeEditTextPreference
import de.melrobex.mobile.signosign.settings.preferences.STListPreference
import de.melrobex.mobile.signosign.settings.preferences.STPreferenceCategory
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.viewer.MessageDialogListener
import de.melrobex.mobile.signosign.viewer.dialogs.InputDialog
import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the MessageDialogListener for its own error dialogs, so dismissing one of them turns
 * into a failed-creation callback in onMessageDialogDismissed.
 */
class CertCreateFragment() :
    PreferenceFragmentCompat(), MessageDialogListener {

    // Type and flag live in the arguments, so the fragment manager can rebuild the page after a
    // recreation through the constructor without arguments.
    constructor(certTyp: CertificateManager.CertTyp, useInDialog: Boolean) : this() {
        // Both values are required later: onAttach reads "certTyp" with a non-null assertion and
        // useInDialog reads "useInDialog", so a fragment built without these arguments fails in
        // requireArguments.
        arguments = Bundle().apply {
            putString("certTyp", certTyp.name)
            putBoolean("useInDialog", useInDialog)
        }
    }

    /**
     * Read from the arguments on every access instead of being cached, so it stays correct after
     * the fragment is recreated.
     */
    private val useInDialog: Boolean get() = requireArguments().getBoolean("useInDialog")
    /**
     * In embedded mode onAttach fills this from the host context; in dialog mode only
     * setCommunicationListener does. It is cleared in onDetach, which is why every later use goes
     * through a safe call.
     */
    private var communicationListener: CertCreateDialogListener? = null
    /**
     * Held so that enableSaveButton can switch the item on and off after the menu has been
     * inflated; it stays null until onCreateMenu runs.
     */
    private var menuSaveBtn: MenuItem? = null
    /**
     * Collects the form input across all change listeners and is the single object passed to the
     * certificate creation calls; its type is set in onAttach.
     */
    private var certCreateDTO: CertCreateDTO = CertCreateDTO()
    /**
     * Start of the exported file name, which performCreateAndSaveBioCert follows with a timestamp
     * and the ".p12" extension.
     */
    private val BIO_CERT_NAME_PREFIX = "biometric_certificate"

    /**
     * Needed in dialog mode, because onAttach does not set the listener there; call it before the
     * page is created so the progress and completion callbacks reach the caller.
     */
    fun setCommunicationListener(communicationListener: CertCreateDialogListener) {
        this.communicationListener = communicationListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(resources.getColor(R.color.base_background_color, null))

        // Bound to viewLifecycleOwner with state RESUMED, so the menu appears only while the page
        // is resumed and is removed when the view is destroyed, avoiding duplicate menus after the
        // page is recreated.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.cert_create_settings_menu, menu)
                menuSaveBtn = menu.findItem(R.id.save_cert_action)
                // Save starts disabled because name and company are still empty; only
                // enableSaveButton turns it on.
                menuSaveBtn?.isEnabled = false
                // Color adjustment for custom dialogue
                if (useInDialog) {
                    CommonUtils.adjustMenuItemTitleColorForDarkMode(menuSaveBtn)
                }
            }

            override fun onMenuItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.save_cert_action -> {
                        // The save click is the only path into certificate creation; any other
                        // item returns false so other menu providers can handle it.
                        createAndSaveCertificate()
                        return true
                    }
                }
                return false
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    /**
     * The fragment library calls this during onCreate, after onAttach, so in embedded mode the
     * listener and the certificate type are already set when it runs.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.cert_create_preferences, rootKey)
        // Embedded mode casts the listener to SettingsCommunicationListener to set the activity
        // title, while dialog mode retitles the details category instead.
        if (!useInDialog) {
            (communicationListener as SettingsCommunicationListener).changePageTitle(
                context?.getString(
                    R.string.cert_create
                )
            )
        } else {
            val cert_create_details =
                findPreference<STPreferenceCategory>("cert_create_details")
            if (cert_create_details != null) {
                cert_create_details.title = getString(R.string.cert_parameters)
            }
        }
        // Each text field starts with its title plus a required or optional marker as a
        // placeholder summary, with the hint styling switched on.
        val certName = findPreference<STBaseEditTextPreference>("cert_create_name")
        certName?.apply {
            this.summary = certName.title.toString() + " " +
                    resources.getString(R.string.cert_placeholder_required)
        }
        certName?.setShowHint(true)
        // The new value is written to the summary first, because changePreferenceView decides what
        // to show by testing whether that summary is empty.
        certName?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            val nName = newValue as String
            certName?.summary = nName
            certCreateDTO.name = nName
            changePreferenceView(
                certName, certName.title.toString() + " " +
                        resources.getString(R.string.cert_placeholder_required)
            )
            // Name is one of the two required fields, so each change rechecks whether saving is
            // allowed.
            enableSaveButton()
            true
        }

        // City, country, location and email are optional, so their listeners update the DTO and
        // summary but never call enableSaveButton.
        val city = findPreference<STBaseEditTextPreference>("cert_create_city")
        city?.apply {
            this.summary = city.title.toString() + " " +
                    resources.getString(R.string.cert_placeholder_optional)
        }
        city?.setShowHint(true)
        city?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                val nCity = newValue as String
                city?.summary = nCity
                certCreateDTO.city = nCity
                changePreferenceView(
                    city,
                    city.title.toString() + " " +
                            resources.getString(R.string.cert_placeholder_optional)
                )
                true
            }
        val company = findPreference<STBaseEditTextPreference>("cert_create_company")
        company?.apply {
            this.summary = company.title.toString() + " " +
                    resources.getString(R.string.cert_placeholder_required)
        }
        company?.setShowHint(true)
        company?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                val nCompany = newValue as String
                company?.summary = nCompany
                certCreateDTO.company = nCompany
                changePreferenceView(
                    company,
                    company.title.toString() + " " +
                            resources.getString(R.string.cert_placeholder_required)
                )
                // Company is the second required field checked by enableSaveButton.
                enableSaveButton()
                true
            }
        val country = findPreference<STCountryCodeEditTextPreference>("cert_create_country")
        country?.apply {
            this.summary = country.title.toString() + " " +
                    resources.getString(R.string.cert_placeholder_optional)
        }
        country?.setShowHint(true)
        country?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                val nCountry = newValue as String
                country?.summary = nCountry
                certCreateDTO.countryCode = nCountry
                changePreferenceView(
                    country,
                    country.title.toString() + " " +
                            resources.getString(R.string.cert_placeholder_optional)
                )
                true
            }
        val department = findPreference<STBaseEditTextPreference>("cert_create_location")
        department?.apply {
            this.summary = department.title.toString() + " " +
                    resources.getString(R.string.cert_placeholder_optional)
        }
        department?.setShowHint(true)
        department?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                val nDepartment = newValue as String
                department?.summary = nDepartment
                certCreateDTO.location = nDepartment
                changePreferenceView(
                    department,
                    department.title.toString() + " " +
                            resources.getString(R.string.cert_placeholder_optional)
                )
                true
            }
        val email = findPreference<STBaseEditTextPreference>("cert_create_email")
        email?.apply {
            this.summary = email.title.toString() + " " +
                    resources.getString(R.string.cert_placeholder_optional)
        }
        email?.setShowHint(true)
        // Combines the text class with the email variation so the keyboard offers an email layout
        // for this one field.
        email?.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT)
        email?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                val nEmail = newValue as String
                email?.summary = nEmail
                certCreateDTO.email = nEmail
                changePreferenceView(
                    email,
                    email.title.toString() + " " +
                            resources.getString(R.string.cert_placeholder_optional)
                )
                true
            }
        // List preferences start on their first entry: the summary shows the first label, the
        // value and the DTO take the first entry value, so the DTO holds a valid choice before the
        // user touches the list.
        val validityPeriod = findPreference<STListPreference>("cert_create_validity_period")
        validityPeriod?.summary = getDefaultKey(validityPeriod)
        validityPeriod?.value = getDefaultValue(validityPeriod)
        certCreateDTO.validityPeriod = getDefaultValue(validityPeriod)
        validityPeriod?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                val preferenceValue = newValue as String
                // The summary shows the human-readable label for the chosen value, found through
                // getOptionKey.
                validityPeriod.summary = getOptionKey(validityPeriod, preferenceValue)
                certCreateDTO.validityPeriod = preferenceValue
                true
            }
        // Uses the same first-entry defaulting as the validity period, so a key length is always
        // in the DTO before saving.
        val keyLength = findPreference<STListPreference>("cert_create_key_length")
        keyLength?.summary = getDefaultKey(keyLength)
        keyLength?.value = getDefaultValue(keyLength)
        certCreateDTO.keyLength = getDefaultValue(keyLength)
        keyLength?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                val preferenceValue = newValue as String
                keyLength.summary = getOptionKey(keyLength, preferenceValue)
                certCreateDTO.keyLength = preferenceValue
                true
            }
        // Registered with this fragment as lifecycle owner, so the callback is active only while
        // the fragment is started and is removed when it is destroyed; back removes the top entry
        // of the activity's fragment back stack.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    requireActivity().supportFragmentManager.popBackStack()
                }
            })
    }

    /**
     * Restores the placeholder when a field was cleared. For example, clearing the name leaves an
     * empty summary, so it becomes the title, a space and the required marker, shown with hint
     * styling; any non-empty value switches the hint and the placeholder color off.
     */
    private fun changePreferenceView(
        preference: STBaseEditTextPreference,
        placeHolder: String,
    ) {
        // The cast requires the summary to be a String, which holds because every caller has just
        // assigned a String value to it.
        if ((preference.summary as String).isNotEmpty()) {
            preference.setShowHint(false)
            preference.changeSummaryColor(false)
        } else {
            preference.summary = placeHolder
            preference.setShowHint(true)
            preference.changeSummaryColor(true)
        }
    }

    /**
     * Saving needs both required fields. Name "A" with an empty company keeps save disabled; once
     * the company is also non-empty the item is enabled and recolored to the app color.
     */
    private fun enableSaveButton() {
        if (certCreateDTO.name.isNotEmpty() && certCreateDTO.company.isNotEmpty()) {
            menuSaveBtn?.isEnabled = true
            CommonUtils.setMenuItemTitleColorToAppColor(menuSaveBtn, requireContext())
        } else {
            menuSaveBtn?.isEnabled = false
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Restores the certificate type from the arguments at every attach, so getCertTyp and
        // createAndSaveCertificate see the right type after recreation.
        certCreateDTO.certTyp = CertificateManager.CertTyp.valueOf(requireArguments().getString("certTyp")!!)
        if (!useInDialog) {
            // Embedded mode requires the host activity to provide the callbacks and fails fast
            // otherwise; dialog mode skips this check and relies on setCommunicationListener.
            if ((context is SettingsCommunicationListener)) {
                communicationListener = context as CertCreateDialogListener
            } else {
                throw RuntimeException("$context must implement CommunicationListener")
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        communicationListener = null
    }

    /**
     * A signing certificate is created at once; a biometric certificate first asks for a password
     * through InputDialog and starts creation only from the dialog's confirm action. Any other
     * type does nothing.
     */
    fun createAndSaveCertificate() {
        if (certCreateDTO.certTyp == CertificateManager.CertTyp.SIGN_CERT) {
            MainScope().launch {
                performCreateAndSaveSignCert()
            }
        } else if (certCreateDTO.certTyp == CertificateManager.CertTyp.BIO_CERT) {
            val displayDialog = InputDialog(
                requireActivity(),
                InputType.TYPE_TEXT_VARIATION_PASSWORD,
                "",
                false,
                getString(R.string.certificate_export),
                getString(R.string.cert_export_message),
                getString(R.string.password_dialog_hint),
                getString(R.string.dialog_ok),
                getString(R.string.dialog_cancel),
                {
                    // The progress bar is shown only once the password is confirmed, and the
                    // password from the dialog is passed on as the export password.
                    MainScope().launch {
                        communicationListener?.showProgressBar(true)
                        performCreateAndSaveBioCert(it)
                    }
                },
                {

                })
            // Hides any progress indicator before the password dialog opens, since nothing is
            // being created yet.
            communicationListener?.showProgressBar(false)
            displayDialog.show()
        }
    }

    private suspend fun performCreateAndSaveSignCert() {
        var success = false
        // The keystore work runs on Dispatchers.Default, and success is set only if the listener
        // call returns without throwing, so any exception leads to the error dialog.
        withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {
            try {
                communicationListener?.createStoreSignCertToKeyStore(certCreateDTO)
                success = true
            } catch (e: Exception) {
            }
        }
        withContext(MainScope().coroutineContext) {
            // If the fragment has been detached while the work ran, no UI is touched and no
            // callback is sent.
            if (context == null) return@withContext
            if (success) {
                // Failure is not reported directly: the error dialog's dismissal triggers
                // onMessageDialogDismissed, which sends the false completion.
                communicationListener?.onSignCertCreationComplete(true)
            } else displayCertificateGenerationErrorDialog()
        }
    }

    /**
     * Writes the certificate into the app-specific documents folder under a timestamped name, so
     * each export gets its own file name down to the second.
     */
    internal suspend fun performCreateAndSaveBioCert(password: String) {
        var success = false
        var isSavingErrorOccurred = false
        withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {
            try {
                val downloadDirectory =
                    context?.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                // Locale.US keeps the timestamp digits in a fixed format whatever the device
                // locale is.
                val date = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                val currentDate = date.format(Date())
                val filePath = File(
                    downloadDirectory,
                    "${BIO_CERT_NAME_PREFIX}_$currentDate" + ".p12"
                )
                communicationListener?.createBioCertStoreToKeyStore(
                    certCreateDTO,
                    password,
                    filePath
                )
                success = true
            } catch (e: Exception) {
                // A BioCertSaveException marks a failure while writing the file, which gets its
                // own PKCS12 error dialog; every other exception counts as a generation error.
                if (e is BioCertSaveException) isSavingErrorOccurred = true
            }
        }
        // Back on the main thread, a detached fragment skips all reporting, like the signing path
        // does.
        withContext(MainScope().coroutineContext) {
            if (context == null) return@withContext
            if (success) {
                communicationListener?.onBioCertCreationComplete(true)
                Toast.makeText(
                    requireContext(),
                    getString(R.string.cert_export_toast_message), Toast.LENGTH_LONG
                ).show()
            } else {
                // On failure the progress bar is hidden before the error dialog appears; the
                // dialog's dismissal later sends the false completion.
                communicationListener?.showProgressBar(false)
                if (isSavingErrorOccurred) displayPKCS12GenerationErrorDialog()
                else displayCertificateGenerationErrorDialog()
            }
        }
    }

    /**
     * Tagged SIGN_GENERATE, so dismissing it reports a failed signing certificate. The biometric
     * path also uses it for non-saving errors, and those dismissals are still reported through the
     * signing callback.
     */
    internal fun displayCertificateGenerationErrorDialog() {
        MessageDialog(
            requireContext(),
            MessageDialog.ButtonType.NEGATIVE,
            getString(R.string.error_by_cert_generate_title),
            getString(R.string.error_by_cert_generate_message),
            this@CertCreateFragment,
            MessageDialog.MessageReason.SIGN_GENERATE
        ).show()
    }

    /**
     * Tagged BIO_GENERATE, so dismissing it reports a failed biometric certificate through
     * onBioCertCreationComplete(false).
     */
    internal fun displayPKCS12GenerationErrorDialog() {
        MessageDialog(
            requireContext(),
            MessageDialog.ButtonType.NEGATIVE,
            getString(R.string.error_by_bio_pkcs12_export_title),
            getString(R.string.error_by_bio_pkcs12_export_message),
            this@CertCreateFragment,
            MessageDialog.MessageReason.BIO_GENERATE
        ).show()
    }

    /**
     * Returns the label of the first entry and requires at least one entry; for a missing
     * preference the nullable toString gives the text "null".
     */
    private fun getDefaultKey(listPreference: STListPreference?): String {
        var defaultKey = listPreference?.entries?.get(0).toString()

        return defaultKey
    }

    /**
     * Same as getDefaultKey but for the stored value of the first entry, which is what the DTO
     * keeps.
     */
    private fun getDefaultValue(listPreference: STListPreference?): String {
        var defaultValue = listPreference?.entryValues?.get(0).toString()

        return defaultValue
    }

    /**
     * Maps a stored value to its label. With entry values ["a","b"], the value "b" finds index 1
     * and returns the second label; an unknown value gives index -1 and returns an empty string,
     * as does a missing preference.
     */
    private fun getOptionKey(
        listPreference: STListPreference?,
        preferenceValue: String,
    ): String? {
        val valueIndex = listPreference?.findIndexOfValue(preferenceValue)

        return valueIndex?.let {
            if (it >= 0) {
                listPreference?.entries?.get(it)?.toString()
            } else ""
        } ?: ""
    }

    /**
     * Valid only after onAttach, which sets the type from the arguments; before that it returns
     * the DTO's initial value.
     */
    fun getCertTyp(): CertificateManager.CertTyp {
        return certCreateDTO.certTyp
    }

    /**
     * Turns the dismissal of either error dialog into the matching failed-completion callback; any
     * other reason, or null, is ignored.
     */
    override fun onMessageDialogDismissed(messageReason: MessageDialog.MessageReason?) {
        if (messageReason == MessageDialog.MessageReason.SIGN_GENERATE)
            communicationListener?.onSignCertCreationComplete(false)
        else if (messageReason == MessageDialog.MessageReason.BIO_GENERATE)
            communicationListener?.onBioCertCreationComplete(false)
    }
}
