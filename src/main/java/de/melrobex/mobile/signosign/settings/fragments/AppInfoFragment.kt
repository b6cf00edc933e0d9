/*
 * Shows a static preferences screen with app information, sets the settings page title through the
 * host activity, and fills the software-version entry's summary with the app's version. The host
 * activity must implement SettingsCommunicationListener. onAttach stores it and onDetach clears
 * it, so the title call only works while the fragment is attached.
 */
package de.melrobex.mobile.signosign.settings.fragments

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.settings.SettingsCommunicationListener
import de.melrobex.mobile.signosign.util.CommonUtils

class AppInfoFragment : PreferenceFragmentCompat() {

    private var communicationListener: SettingsCommunicationListener? = null

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(resources.getColor(R.color.base_background_color, null))
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.app_info_preferences, rootKey)

        // onAttach runs before onCreate, and onCreate is where this callback runs, so the listener
        // is already stored here. A host without the interface has already thrown in onAttach.
        communicationListener!!.changePageTitle(context?.getString(R.string.app_info_title))

        findPreference<Preference>(
            "software_version"
        )?.run {
            summary = CommonUtils.getAppVersion(requireContext())
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.communicationListener = if (context is SettingsCommunicationListener) {
            context
        } else {
            throw RuntimeException("$context must implement CommunicationListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        this.communicationListener = null
    }
}
