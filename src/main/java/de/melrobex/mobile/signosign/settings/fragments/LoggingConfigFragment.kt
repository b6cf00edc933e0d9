/*
 * Builds the logging settings page from a preference XML resource and keeps it in step with two
 * stores: the fragment's SharedPreferences for the enable switch and level, and PreferenceValues
 * for the log folder URI. onCreatePreferences reads the stored switch state to show or hide the
 * options category, then wires listeners on the switch, the folder entry and the level list.
 * Opening the page with logging on, or switching it on, runs checkLogFolder, which opens the
 * system folder picker when no usable folder is stored. The picker result keeps access to the
 * folder, stores it and updates the summary, and every change calls setShouldConfigUpdate(true) on
 * the shared LogConfigurator.
 */
package de.melrobex.mobile.signosign.settings.fragments

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.documentfile.provider.DocumentFile
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen

import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.enums.FolderType
import de.melrobex.mobile.signosign.settings.PreferenceValues
import de.melrobex.mobile.signosign.settings.SettingsCommunicationListener
import de.melrobex.mobile.signosign.settings.preferences.STListPreference
import de.melrobex.mobile.signosign.settings.preferences.STSwitchPreference
import de.melrobex.mobile.signosign.util.LogConfigurator

/**
 * Works either as a full settings page, where the host must implement
 * SettingsCommunicationListener and gets a title change, or inside a dialog, where no host
 * listener is needed.
 */
class LoggingConfigFragment() : PreferenceFragmentCompat() {

    // The flag lives in the arguments, so the fragment manager can rebuild the page after a
    // recreation through the constructor without arguments.
    constructor(useInDialog: Boolean) : this() {
        arguments = Bundle().apply { putBoolean("useInDialog", useInDialog) }
    }

    /**
     * Read from the arguments on every access, so it is usable from onAttach onward;
     * requireArguments throws if no arguments were ever set.
     */
    private val useInDialog: Boolean get() = requireArguments().getBoolean("useInDialog")
    private var communicationListener: SettingsCommunicationListener? = null
    /**
     * Resolved on first use in onCreatePreferences, after the preference manager exists; it is
     * nullable, so the writes below are skipped when it is null.
     */
    private val prefs by lazy {
        preferenceManager.sharedPreferences
    }

    /**
     * The same instance is flagged with setShouldConfigUpdate(true) after each change made on this
     * page.
     */
    private val logConfigurator = LogConfigurator.getInstance()

    /**
     * Throws on first access if the XML has no "logFolder" entry, so a missing entry fails inside
     * onCreatePreferences instead of leaving the folder row without a click handler.
     */
    private val logFolderPreference by lazy {
        findPreference<Preference>("logFolder") ?: throw IllegalStateException(
            "Missing target directory preference!"
        )
    }

    /**
     * Registered while the fragment is constructed, as the Activity Result API requires; a
     * cancelled picker returns no data URI, so nothing below runs and the old folder stays.
     */
    private var logFolderResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uri: Uri? = result.data?.data
            if (uri != null) {
                // Keeps read and write access to the chosen tree after a restart, so the stored
                // URI still resolves later in checkLogFolder.
                requireContext().applicationContext.contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                // Same key that onCreatePreferences and checkLogFolder read back.
                PreferenceValues.setPreferenceString(
                    FolderType.Log.foldername, uri.toString(), requireActivity()
                )
                // Only the part after the last "%2F" of the encoded URI is shown; for example
                // "x%2Fy%2FLogs" becomes "Logs".
                setLogFolderSummary(
                    uri.toString().substringAfterLast("%2F")
                )
                logConfigurator.setShouldConfigUpdate(true)
            }
        }

    /**
     * An empty value shows the default summary; otherwise the text after the last "%3F" is shown,
     * and a value without "%3F" is kept whole, because substringAfterLast returns the input when
     * the delimiter is missing. For example "a%3Fb" shows "b".
     */
    private fun setLogFolderSummary(value: String) {
        if (value == "") {
            logFolderPreference.summary = getString(R.string.logFolderSummary)
        } else {
            logFolderPreference.summary = value.substringAfterLast("%3F")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(resources.getColor(R.color.base_background_color, null))
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.logging_config_preferences, rootKey)
        // The title is changed only in page mode; in dialog mode communicationListener is never
        // set.
        if (!useInDialog) {
            communicationListener?.changePageTitle(context?.getString(R.string.logging))
        }

        val screen: PreferenceScreen? = findPreference("config_logging_screen")
        // If the screen or the category is missing, the visibility updates below are skipped
        // silently.
        val category: PreferenceCategory? = screen?.findPreference("loggingOptions")

        //find current boolean state of logging
        val state = prefs?.getBoolean("loggingEnable", false)
        // A null state, when prefs is null or the key is absent, counts as logging off.
        val isLoggingEnable = state == true

        //set visibility regarding state
        category?.isVisible = isLoggingEnable


        //set listener to possibility of logging
        val loggingEnablePreference: STSwitchPreference? = findPreference("loggingEnable")
        // Returning true from this listener lets the switch accept the new value.
        loggingEnablePreference?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                val isCheckboxChecked = newValue as Boolean

                setPermissionBoolean(isCheckboxChecked, "loggingEnable")

                loggingEnablePreference.changeSwitchColor(isCheckboxChecked)

                //change visibility regarding state
                category?.isVisible = isCheckboxChecked
                logConfigurator.setShouldConfigUpdate(true)
                if (isCheckboxChecked) {
                    // Switching logging on may open the folder picker at once if no usable folder
                    // is stored.
                    checkLogFolder()
                }
                true
            }

        logFolderPreference.setOnPreferenceClickListener {
            // The user picks a directory tree; the chosen URI arrives in the logFolderResult
            // callback.
            logFolderResult.launch(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
            true
        }
        val folderPath =
            PreferenceValues.getPreferenceString(
                FolderType.Log.foldername, requireActivity()
            )
        setLogFolderSummary(folderPath.substringAfterLast("%2F"))


        val loggingLevelPreference: STListPreference? = findPreference("loggingLevel")
        // Shows the display label of the stored level instead of its raw value.
        loggingLevelPreference?.summary = loggingLevelPreference?.value?.let {
            getOptionKey(
                loggingLevelPreference, it
            )
        }
        // Set the listener to watch for value changes.
        loggingLevelPreference?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                val newLoggingLevel = newValue as String
                loggingLevelPreference.summary =
                    getOptionKey(loggingLevelPreference, newLoggingLevel)
                setPermissionString(
                    newLoggingLevel, "loggingLevel"
                )
                logConfigurator.setShouldConfigUpdate(true)
                true
            }
        // Runs after all listeners are set, so opening the page with logging already on asks for a
        // folder if the stored one is unusable.
        if (isLoggingEnable) {
            checkLogFolder()
        }
    }

    /**
     * Opens the picker when no folder URI is stored, or when the stored tree no longer resolves to
     * a directory.
     */
    private fun checkLogFolder() {
        val folderPathStr =
            PreferenceValues.getPreferenceString(
                FolderType.Log.foldername, requireActivity()
            )
        if (folderPathStr.isNullOrEmpty()) {
            logFolderResult.launch(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
        } else {
            val logFolderDoc = DocumentFile.fromTreeUri(
                this@LoggingConfigFragment.requireActivity(), Uri.parse(folderPathStr)
            )
            // A null DocumentFile and a non-directory both count as unusable.
            if (logFolderDoc?.isDirectory != true) {
                logFolderResult.launch(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
            }
        }
    }

    /**
     * Maps a stored value to its visible entry; with values [a, b] and entries [A, B], "b" gives
     * index 1 and returns "A"'s neighbour "B". An unknown value gives index -1 and an empty
     * string, and missing entries give null.
     */
    private fun getOptionKey(listPreference: STListPreference, preferenceValue: String): String? {
        val index = listPreference.findIndexOfValue(preferenceValue)
        return if (index >= 0) {
            listPreference.entries?.get(index)?.toString()
        } else {
            ""
        }
    }

    /**
     * Dialog mode skips the check; page mode throws if the host does not implement
     * SettingsCommunicationListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (!useInDialog) {
            if (context is SettingsCommunicationListener) {
                communicationListener = context
            } else {
                throw RuntimeException("$context must implement CommunicationListener")
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host reference so the detached fragment no longer holds the activity.
        communicationListener = null
    }

    /**
     * Writes asynchronously through apply; nothing is written when prefs is null.
     */
    private fun setPermissionString(newValue: String, preferenceKey: String) {

        val editor = prefs?.edit()
        editor?.putString(preferenceKey, newValue)
        editor?.apply()
    }

    private fun setPermissionBoolean(newValue: Boolean, preferenceKey: String) {
        val editor = prefs?.edit()
        editor?.putBoolean(preferenceKey, newValue)
        editor?.apply()
    }
}
