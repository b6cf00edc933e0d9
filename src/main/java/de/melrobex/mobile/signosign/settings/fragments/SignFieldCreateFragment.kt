/*
 * Shows a settings screen with a switch for automatic signature-field creation and a search-term
 * text field, and saves both to shared preferences. onAttach requires the host to implement
 * SettingsCommunicationListener, which sets the page title during onCreatePreferences, and
 * onDetach clears it. The options category follows the switch, first from the stored value and
 * then on every change. The search-term summary mirrors the stored text and is updated, recolored
 * and saved on each edit.
 */
package de.melrobex.mobile.signosign.settings.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.settings.SettingsCommunicationListener
import de.melrobex.mobile.signosign.settings.preferences.STBaseEditTextPreference
import de.melrobex.mobile.signosign.settings.preferences.STSwitchPreference

class SignFieldCreateFragment : PreferenceFragmentCompat() {

    private var communicationListener: SettingsCommunicationListener? = null
    /**
     * Resolved on first use, which happens inside onCreatePreferences after the preference manager
     * exists.
     */
    private val prefs by lazy { preferenceManager.sharedPreferences }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.create_sign_field_preferences, rootKey)

        // The listener was set in onAttach, which runs before this.
        communicationListener?.changePageTitle(context?.getString(R.string.auto_signfield_title))

        val scrFields = findPreference<PreferenceScreen>("create_signfield_screen")
        val signFieldOptions = scrFields?.findPreference<PreferenceCategory>("create_sigfield_opt")
        // Falls back to false when the key is unset or prefs is null, so the options start hidden.
        val createSignField = prefs?.getBoolean("createSignField", false) ?: false
        signFieldOptions?.isVisible = createSignField

        val searchTerm = findPreference<STBaseEditTextPreference>("searchTerm")

        val createSignFld = findPreference<STSwitchPreference>("createSignField")
        // Saves the new state, recolors the switch and shows or hides the options; returning true
        // also lets the preference store the value itself.
        createSignFld?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            val createSignFieldChecked = newValue as Boolean
            setPermissionBoolean(createSignFieldChecked, "createSignField")
            createSignFld.changeSwitchColor(createSignFieldChecked)
            signFieldOptions?.isVisible = createSignFieldChecked
            true
        }

        // Shows the stored term, or an empty string if none was saved; the color is only adapted
        // after an edit.
        searchTerm?.summary = prefs?.getString("searchTerm", "")

        // Updates the summary first so adaptSummaryColor sees the new text, then saves the value.
        searchTerm?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            val searchValue = newValue as String
            searchTerm.summary = searchValue
            adaptSummaryColor(searchTerm)
            setPermissionString(searchValue, "searchTerm")
            true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view?.setBackgroundColor(resources.getColor(R.color.base_background_color, null))
    }

    /**
     * Changes the summary color of the search term preference depending on whether the summary is empty;
     * an empty summary is replaced by the title
     * @param searchTerm named search term [androidx.preference.Preference]
     */
    private fun adaptSummaryColor(searchTerm: STBaseEditTextPreference?) {
        // For example, "Signature" keeps itself as the summary with changeSummaryColor(false),
        // while "" is replaced by the title with changeSummaryColor(true).
        if((searchTerm?.summary as String).isNotEmpty()) {
            searchTerm.changeSummaryColor(false)
        } else {
            searchTerm.summary = "${searchTerm.title}"
            searchTerm.changeSummaryColor(true)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Hosts that do not implement the listener fail right away here instead of later in
        // onCreatePreferences.
        if (context is SettingsCommunicationListener) {
            this.communicationListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement CommunicationListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the reference to the host so nothing is held after detach.
        this.communicationListener = null
    }

    private fun setPermissionString(value: String?, key: String) {
        // If prefs is null, edit is null and nothing is written; apply commits asynchronously.
        val edit = prefs?.edit()
        edit?.putString(key, value)
        edit?.apply()
    }

    private fun setPermissionBoolean(value: Boolean, key: String) {
        val edit = prefs?.edit()
        edit?.putBoolean(key, value)
        edit?.apply()
    }
}
