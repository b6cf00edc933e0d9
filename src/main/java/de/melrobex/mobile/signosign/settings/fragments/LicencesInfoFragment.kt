/*
 * Lists the licence entries as preferences and opens a LicenceContentFragment for whichever entry
 * is tapped. Click handlers are wired by looping over every LicenceContent value and looking up
 * the preference with the same key. An entry without a matching key in the XML is simply skipped.
 */
package de.melrobex.mobile.signosign.settings.fragments

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.settings.SettingsCommunicationListener

class LicencesInfoFragment : PreferenceFragmentCompat() {

    private var communicationListener: SettingsCommunicationListener? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.licences_info_preferences, rootKey)

        // communicationListener was already stored by onAttach, which runs before this callback.
        communicationListener!!.changePageTitle(context?.getString(R.string.licences_info_title))

        LicenceContent.entries.forEach { licenceContent ->
            findPreference<Preference>(licenceContent.value)?.run {
                setOnPreferenceClickListener {
                    showFragment(LicenceContentFragment(licenceContent))
                    // Returning true marks the click as handled, so no further click handling
                    // happens.
                    true
                }
            }
        }
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(resources.getColor(R.color.base_background_color, null))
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

    /**
     * add instead of replace keeps this list underneath the new page. addToBackStack(null) lets
     * Back remove the licence page and return here. Only enter and exit animations are given, so
     * popping back has no animation.
     */
    private fun showFragment(fragment: Fragment) {
        requireActivity()
            .supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left
            )
            .add(R.id.settings, fragment)
            .addToBackStack(null)
            .commit()
    }
}
