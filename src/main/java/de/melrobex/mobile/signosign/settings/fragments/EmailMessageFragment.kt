/*
 * Edits a multi-line email message text kept in the fragment's shared preferences under the key
 * email_message_text. onCreatePreferences loads the stored text into the custom preference. A save
 * action added to the activity's menu writes the preference's current value back and pops the back
 * stack. The menu provider is tied to the view lifecycle, and the host must implement
 * SettingsCommunicationListener so the page title can be set.
 */
package de.melrobex.mobile.signosign.settings.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceFragmentCompat

import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.settings.SettingsCommunicationListener
import de.melrobex.mobile.signosign.settings.preferences.STMultiLineEditTextPreference
import de.melrobex.mobile.signosign.util.CommonUtils

class EmailMessageFragment : PreferenceFragmentCompat() {

    private var communicationListener: SettingsCommunicationListener? = null

    /**
     * Resolved on first use, which is in onCreatePreferences after the preference manager exists.
     * It is nullable, so every use goes through a safe call.
     */
    private val prefs by lazy { preferenceManager.sharedPreferences }

    private var emailMessageTextPreference: STMultiLineEditTextPreference? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.email_message_preferences, rootKey)

        communicationListener!!.changePageTitle(context?.getString(R.string.emailMessageTitle))

        emailMessageTextPreference =
            findPreference<STMultiLineEditTextPreference>("email_message_text")
        emailMessageTextPreference?.setHintResourceId(R.string.email_message_text_placeholder)
        emailMessageTextPreference?.setMinAndMaxLines(10, 20)

        // An absent key yields an empty string rather than null.
        val messageText = prefs?.getString("email_message_text", "")
        emailMessageTextPreference?.setCurrentValue(messageText)
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(resources.getColor(R.color.base_background_color, null))

        // Registered with viewLifecycleOwner and RESUMED, so the save item is shown only while
        // this view is resumed. It is removed automatically when the view goes away, so a
        // recreated view does not add a second save item.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.email_message_settings_menu, menu)

                val saveAction = menu.findItem(R.id.save_email_message_action)
                CommonUtils.setMenuItemTitleColorToAppColor(saveAction, requireContext())
            }

            override fun onMenuItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.save_email_message_action -> {
                        saveMessageText()
                        return true
                    }

                    else -> return false
                }
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun saveMessageText() {
        // A null current value skips the write, but the screen still closes, so the stored text
        // stays as it was.
        emailMessageTextPreference?.getCurrentValue()?.let {
            setPermissionString(it, "email_message_text")
        }
        requireActivity().supportFragmentManager.popBackStack()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        communicationListener = if (context is SettingsCommunicationListener) {
            context
        } else {
            throw RuntimeException("$context must implement CommunicationListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        communicationListener = null
    }

    private fun setPermissionString(value: String?, key: String?) {
        val editor: SharedPreferences.Editor? = prefs?.edit()
        editor?.putString(key, value)
        // apply writes to disk asynchronously, so the popBackStack that follows does not wait for
        // the write.
        editor?.apply()
    }
}
