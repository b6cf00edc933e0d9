/*
 * Builds the main settings page from the preferences XML resource, fills the summaries of list and
 * status entries from SharedPreferences, and writes changed switch, list and pen color values back
 * to those SharedPreferences. Moving to sub-pages and changing the title both go through the host
 * activity, which must implement SettingsCommunicationListener; that reference exists only between
 * onAttach and onDetach. setupPreferenceSettings is called only from the back-press callback and a
 * back-stack listener, at set back-stack counts, and it binds all click and change listeners anew
 * on each call. Listener lambdas capture local state such as selectedColor, so a later pick starts
 * from the last chosen color.
 */
package de.melrobex.mobile.signosign.settings.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.cysania.colorpicker.ColorPickerPopUp
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.settings.PreferenceActivity
import de.melrobex.mobile.signosign.settings.PreferenceKeys
import de.melrobex.mobile.signosign.settings.SettingsCommunicationListener
import de.melrobex.mobile.signosign.settings.preferences.STColorPreference
import de.melrobex.mobile.signosign.settings.preferences.STListPreference
import de.melrobex.mobile.signosign.settings.preferences.STPreference
import de.melrobex.mobile.signosign.settings.preferences.STSwitchPreference
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.util.LogConfigurator

class BaseSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Resolved on first use, once the preference manager exists; the result is nullable, so every
     * read falls back to a default and every write is skipped when it is null.
     */
    private val prefs by lazy {
        preferenceManager.sharedPreferences
    }

    /**
     * Set in onAttach and cleared in onDetach; all calls go through ?. so navigation requests made
     * while detached do nothing.
     */
    private var communicationListener: SettingsCommunicationListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(resources.getColor(R.color.base_background_color, null))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host must implement the listener interface; any other host makes attachment fail at
        // once with a RuntimeException rather than failing later on navigation.
        if (context is SettingsCommunicationListener) {
            communicationListener = context
        } else {
            throw RuntimeException("$context must implement CommunicationListener")
        }
    }

    override fun onDetach() {
        super.onDetach()

        // Dropping the reference keeps the detached activity from being held and turns later
        // listener calls into no-ops.
        communicationListener = null
    }

    private fun startFolderSelectIntent(folderName: String?): Intent {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        if (folderName != null && !folderName.isNullOrEmpty()) {
            val directory = context?.let { DocumentFile.fromTreeUri(it, Uri.parse(folderName)) }
            if (directory != null) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, directory.getUri())
            }
        }
        return intent
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

        // Inflates the preference hierarchy from R.xml.preferences, rooted at rootKey when one is
        // given.
        setPreferencesFromResource(R.xml.preferences, rootKey)

        val fragment = this
        requireActivity().supportFragmentManager.addOnBackStackChangedListener {
            val currentFragment = fragment.requireActivity()
                .supportFragmentManager.findFragmentById(
                    R.id.fragment_container)
        }

        // Registered with this fragment as lifecycle owner, so the callback goes away with the
        // fragment. popBackStack only enqueues the pop, so the counts read on the next lines are
        // still the old ones: with 2 entries it pops, still reads 2 and rebuilds this page; with 1
        // entry it does not pop and finishes the activity.
        requireActivity().onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (requireActivity().supportFragmentManager.backStackEntryCount > 1) {
                        requireActivity().supportFragmentManager.popBackStack()
                    }
                    if (requireActivity().supportFragmentManager.backStackEntryCount == 2) {
                        setupPreferenceSettings()
                    }
                    if (requireActivity().supportFragmentManager.backStackEntryCount == 1) {
                        requireActivity().finish()
                    }
                }
            })

        // Runs after every back-stack change; once the stack has settled at one entry the main
        // page is rebuilt, so summaries changed on a sub-page are read again.
        requireActivity().supportFragmentManager.addOnBackStackChangedListener {
            if (fragment.requireActivity().supportFragmentManager.backStackEntryCount == 1) {
                fragment.setupPreferenceSettings()
            }
        }
    }

    private fun setupPreferenceSettings() {

        // Resets the title, because sub-pages and the privacy statement entry set their own.
        communicationListener?.changePageTitle(
            context?.getString(R.string.settings)
        )

        findPreference<Preference>("workingFolders")?.setOnPreferenceClickListener {
            communicationListener?.goToSettingsPage(PreferenceActivity.SettingsPage.WORKING_FOLDERS)
            true
        }

        //Behaviour
        (findPreference<STSwitchPreference>("penOnly"))?.run {
            // For a switch preference newValue is a Boolean; it is stored under the same key the
            // preference uses and also passed to changeSwitchColor. Returning true lets the switch
            // accept the new state. The five switch blocks below follow the same pattern with
            // their own keys.
            setOnPreferenceChangeListener { _, newValue ->
                val isDark = newValue as Boolean
                setPermissionBoolean(isDark, "penOnly")
                changeSwitchColor(isDark)
                true
            }
        }
        (findPreference<STSwitchPreference>("startAutomaticSigning"))?.run {
            setOnPreferenceChangeListener { _, newValue ->
                val isDark = newValue as Boolean
                setPermissionBoolean(isDark, "startAutomaticSigning")
                changeSwitchColor(isDark)
                true
            }
        }

        (findPreference<STSwitchPreference>("captureLocation"))?.run {
            setOnPreferenceChangeListener { _, newValue ->
                val isDark = newValue as Boolean
                setPermissionBoolean(isDark, "captureLocation")
                changeSwitchColor(isDark)
                true
            }
        }

        (findPreference<STSwitchPreference>("saveBioData"))?.run {
            setOnPreferenceChangeListener { _, newValue ->
                val isDark = newValue as Boolean
                setPermissionBoolean(isDark, "saveBioData")
                changeSwitchColor(isDark)
                true
            }
        }
                    
        (findPreference<STSwitchPreference>("autoSave"))?.run {
            setOnPreferenceChangeListener { _, newValue ->
                val isDark = newValue as Boolean
                setPermissionBoolean(isDark, "autoSave")
                changeSwitchColor(isDark)
                true
            }
        }

        (findPreference<STSwitchPreference>("showToolbar"))?.run {
            setOnPreferenceChangeListener { _, newValue ->
                val isDark = newValue as Boolean
                setPermissionBoolean(isDark, "showToolbar")
                changeSwitchColor(isDark)
                true
            }
        }

        //Permissions

        val sharingConfig = (findPreference<STListPreference>("sharingConfig"))?.also {
            // Shows the label of the stored value as the summary; when no value is stored the
            // summary stays null.
            it.summary = it.value?.let { value -> getOptionKey(it, value) }
        }
        sharingConfig?.run {
            // The summary is updated to the label of the new value before it is saved, so the page
            // shows the choice at once. The three list blocks below repeat this for their own
            // keys.
            setOnPreferenceChangeListener { _, newValue ->
                val preferenceValue = newValue as String
                summary = getOptionKey(this, preferenceValue)
                setPermissionString(preferenceValue, "sharingConfig")
                true
            }
        }
                    
        val lockFormFieldsConfig = (findPreference<STListPreference>("lockFormFieldsConfig"))?.also {
            it.summary = it.value?.let { value -> getOptionKey(it, value) }
        }
        lockFormFieldsConfig?.run {
            setOnPreferenceChangeListener { _, newValue ->
                val preferenceValue = newValue as String
                summary = getOptionKey(this, preferenceValue)
                setPermissionString(preferenceValue, "lockFormFieldsConfig")
                true
            }
        }
        
        val captureImages = (findPreference<STListPreference>("captureImages"))?.also {
            it.summary = it.value?.let { value -> getOptionKey(it, value) }
        }
        captureImages?.run {
            setOnPreferenceChangeListener { _, newValue ->
                val preferenceValue = newValue as String
                summary = getOptionKey(this, preferenceValue)
                setPermissionString(preferenceValue, "captureImages")
                true
            }
        }
                    
        val bringImages = (findPreference<STListPreference>("bringImages"))?.also {
            it.summary = it.value?.let { value -> getOptionKey(it, value) }
        }
        bringImages?.run {
            setOnPreferenceChangeListener { _, newValue ->
                val preferenceValue = newValue as String
                summary = getOptionKey(this, preferenceValue)
                setPermissionString(preferenceValue, "bringImages")
                true
            }
        }

        //Signature
        var selectedColor = prefs?.getInt("penColor", Color.BLACK) ?: Color.BLACK
        findPreference<STColorPreference>("penColor")?.apply {

            // The preference is given the stored color and the solid circle drawable to draw its
            // preview with.
            defaultColor = selectedColor
            drawableResourceId = R.drawable.circle_solid
        }

        // Read once per page setup and used to tint the ring around every new preview.
        var ringColor = ContextCompat.getColor(
            requireContext(), R.color.color_select_ring
        )

        (findPreference<STColorPreference>("penColor"))?.run {
            setOnPreferenceClickListener {
                // A new popup is built on each click, without an alpha control, starting from the
                // current selectedColor.
                var colorPickerPopUp = ColorPickerPopUp(this@BaseSettingsFragment.context)
                colorPickerPopUp.setShowAlpha(false)
                    .setDefaultColor(selectedColor)
                    .setDialogTitle(getString(R.string.color_select_dialog_title))
                    .setOnPickColorListener(object : ColorPickerPopUp.OnPickColorListener {
                        override fun onColorPicked(color: Int) {
                            // The color is saved first, then kept in selectedColor. The preview is
                            // rebuilt from two fresh drawables, a solid circle tinted with the
                            // picked color and a ring tinted with ringColor, merged with the ring
                            // passed first. When pencilColorImageView is null the preview is not
                            // redrawn.
                            setPermissionInt(color, "penColor")
                            selectedColor = color
                            // Get the drawable first
                            val pencilColorDrawable = ContextCompat.getDrawable(
                                requireContext(), R.drawable.circle_solid
                            )!!

                            // Use that drawable to modify it with the new color
                            val modifiedPencilDrawable = CommonUtils.changeDrawableColor(
                                pencilColorDrawable, selectedColor
                            )!!

                            // Get the ring drawable too
                            val ringDrawable = ContextCompat.getDrawable(
                                requireContext(), R.drawable.circle_ring
                            )!!
                            val modifiedRingDrawable = CommonUtils.changeDrawableColor(
                                ringDrawable, ringColor
                            )!!

                            // Now, merge together these 2 drawables
                            pencilColorImageView?.setImageDrawable(
                                CommonUtils.mergeDrawables(
                                    requireContext(),
                                    modifiedRingDrawable,
                                    modifiedPencilDrawable
                                )
                            )
                        }

                        // Cancelling only closes the popup; nothing is saved and selectedColor
                        // keeps its value.
                        override fun onCancel() {
                            colorPickerPopUp.dismissDialog()
                        }
                    })
                    .show()
                // Returning true marks the click as handled.
                true
            }
        }

        (findPreference<Preference>("signatureAdditions"))?.run {

            // The summary reads on when either the time stamp or the name flag is set; a missing
            // key counts as off.
            val isTimeStampEnabled = prefs?.getBoolean("enableTimeStamp", false) ?: false == true
            val isNameEnabled = prefs?.getBoolean("insertNameToSignature", false) ?: false == true

            summary = when (isTimeStampEnabled || isNameEnabled) {
                true -> this@BaseSettingsFragment.context?.getString(R.string.status_on)
                false -> this@BaseSettingsFragment.context?.getString(R.string.status_off)
            }

            setOnPreferenceClickListener {
                communicationListener?.goToSettingsPage(
                    PreferenceActivity.SettingsPage.SIGNATURE_ADDITIONS
                )
                true
            }
        }

        (findPreference<Preference>("createAutoSignFields"))?.run {
            // The status comes from the createSignField flag, with a missing key counted as off.
            val isAutoSignFieldEnabled = prefs?.getBoolean("createSignField", false) ?: false == true
            summary = when (isAutoSignFieldEnabled) {
                true -> this@BaseSettingsFragment.context?.getString(R.string.status_on)
                false -> this@BaseSettingsFragment.context?.getString(R.string.status_off)
            }
            setOnPreferenceClickListener {
                communicationListener?.goToSettingsPage(
                    PreferenceActivity.SettingsPage.CREATE_SIGN_FIELDS
                )
                true
            }
        }

        //Licence
        (findPreference<Preference>("signatureCertificate"))?.run {
            setOnPreferenceClickListener {
                communicationListener?.goToSettingsPage(
                    PreferenceActivity.SettingsPage.SIGN_CERT_INFO
                )
                true
            }
        }

        (findPreference<Preference>("bioCertificate"))?.run {
            setOnPreferenceClickListener {
                communicationListener?.goToSettingsPage(
                    PreferenceActivity.SettingsPage.BIO_CERT_INFO
                )
                true
            }
        }

        //Automatic send email
        (findPreference<Preference>("automaticEmail"))?.run {
            // The status comes from email_use_smtp, with a missing key counted as off.
            val isSendEmailEnabled = prefs?.getBoolean("email_use_smtp", false) ?: false == true
            summary = when (isSendEmailEnabled) {
                true -> this@BaseSettingsFragment.context?.getString(R.string.status_on)
                false -> this@BaseSettingsFragment.context?.getString(R.string.status_off)
            }
            setOnPreferenceClickListener {
                communicationListener?.goToSettingsPage(
                    PreferenceActivity.SettingsPage.ENABLE_AUTOMATIC_EMAIL
                )
                true
            }
        }

        //Password
        (findPreference<Preference>("settingsPassword"))?.run {
            // Any non-empty stored password makes the status on; a missing key reads as an empty
            // string and gives off.
            val content = prefs?.getString("password","")
            if (content != null && content.isNotEmpty()){
                summary = this@BaseSettingsFragment.context?.getString(R.string.status_on)
            }
            else {
                summary = this@BaseSettingsFragment.context?.getString(R.string.status_off)
            }
            setOnPreferenceClickListener {
                communicationListener?.goToSettingsPage(
                    PreferenceActivity.SettingsPage.ACTIVATE_PASSWORD_SETTINGS
                )
                true
            }
        }

        //Licencing
        (findPreference<Preference>("licencing"))?.run {
            setOnPreferenceClickListener {
                communicationListener?.goToSettingsPage(
                    PreferenceActivity.SettingsPage.LICENCING_WITH_UPDATE
                )
                true
            }
        }

        //logging
        var logConfigurator = LogConfigurator.getInstance()
        val logging = findPreference<STPreference>("logging")
        logging?.run {
            // Null, when prefs is missing, is treated like false and shows off.
            val enabled = prefs?.getBoolean("loggingEnable", false)
            if (enabled != null && enabled == true) {
                summary = this@BaseSettingsFragment.context?.getString(R.string.status_on)
            } else {
                summary = this@BaseSettingsFragment.context?.getString(R.string.status_off)
            }
        }

        // The logger is set up again with the log folder key only when a change has been flagged,
        // and the flag is then cleared so later rebuilds of this page skip the work.
        if (logConfigurator.isShouldConfigUpdate()) {
            logConfigurator.configLogger(requireActivity(), PreferenceKeys.getLOGFOLDER_KEY())
            logConfigurator.setShouldConfigUpdate(false)
        }

        logging?.run {
            setOnPreferenceClickListener {
                communicationListener?.goToSettingsPage(
                    PreferenceActivity.SettingsPage.LOGGING_LEVEL
                )
                true
            }
        }
        (findPreference<Preference>("app_info"))?.setOnPreferenceClickListener {
            communicationListener?.goToSettingsPage(PreferenceActivity.SettingsPage.APP_INFO)
            true
        }
        (findPreference<Preference>("licences_info"))?.setOnPreferenceClickListener {
            communicationListener?.goToSettingsPage(PreferenceActivity.SettingsPage.LICENCES_INFO)
            true
        }
        (findPreference<Preference>("privacy_statement_info"))?.setOnPreferenceClickListener {
            // This entry sets its own page title before navigating; the title returns to the
            // settings title the next time the page is set up.
            communicationListener?.changePageTitle(
                context?.getString(R.string.privacy_statement_info_title)
            )
            communicationListener?.goToSettingsPage(PreferenceActivity.SettingsPage.PRIVACY_STATEMENT_INFO)
            true
        }

    }

    /**
     * findIndexOfValue gives -1 when the value is not among the entry values, so the range check
     * sends every negative index to an empty string. For example, with entry values x and y and
     * labels A and B, y gives index 1 and label B, while z gives -1 and an empty summary. A null
     * entries array gives null.
     */
    private fun getOptionKey(listPreference: STListPreference, preferenceValue: String): String? {
        return when (val index = listPreference.findIndexOfValue(preferenceValue)) {
            in 0..Int.MAX_VALUE -> {
                listPreference.entries?.get(index)?.toString()
            }
            else -> {
                ""
            }
        }
    }

    /**
     * apply writes in the background and reports no result; with null prefs nothing is stored.
     */
    private fun setPermissionString(value: String, key: String) {
        val editor = prefs?.edit()
        editor?.putString(key, value)
        editor?.apply()
    }

    /**
     * Stores the switch state under the key it is given; with null prefs nothing is stored.
     */
    private fun setPermissionBoolean(value: Boolean, key: String) {
        val editor = prefs?.edit()
        editor?.putBoolean(key, value)
        editor?.apply()
    }

    /**
     * Unlike the other two writers this one is public; within this class it is called only by the
     * pen color picker.
     */
    fun setPermissionInt(value: Int, key: String) {
        val editor = prefs?.edit()
        editor?.putInt(key, value)
        editor?.apply()
    }
}
