/*
 * Shows the signature-addition settings: one switch turns timestamps on and one inserts the name
 * into the signature, and each is written straight to the shared preferences. The timestamp color
 * category is visible only while at least one of the two switches is on. A color entry opens a
 * picker that stores the chosen color under "timeStampColor" and updates the preference's preview
 * icon. The hosting context must implement SettingsCommunicationListener, which this fragment uses
 * to set the page title.
 */
package de.melrobex.mobile.signosign.settings.fragments

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.cysania.colorpicker.ColorPickerPopUp
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.settings.SettingsCommunicationListener
import de.melrobex.mobile.signosign.settings.preferences.STColorPreference
import de.melrobex.mobile.signosign.settings.preferences.STSwitchPreference
import de.melrobex.mobile.signosign.util.CommonUtils

class SignatureAdditionsFragment : PreferenceFragmentCompat() {

    /**
     * Lazy, so the preference manager is only read once it exists; it may be null, and every
     * reader then falls back to a default.
     */
    private val prefs: SharedPreferences? by lazy { preferenceManager.sharedPreferences }
    private var communicationListener: SettingsCommunicationListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(resources.getColor(R.color.base_background_color, null))
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.timestamp_config_preferences, rootKey)
        // The listener is set by onAttach, which the fragment lifecycle runs before
        // onCreatePreferences.
        communicationListener?.changePageTitle(context?.getString(R.string.signature_additions))
        val scr: PreferenceScreen? = findPreference("config_timestamp_screen")
        val pc = scr?.findPreference<PreferenceCategory>("timestamp_color_cat")

        // Sets the visibility from the stored values before any switch is changed.
        pc?.isVisible = isTimeStampColorEnabled()

        val pls: STSwitchPreference? = findPreference("enableTimeStamp")

        pls?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                val boolValue = newValue as Boolean
                // Writes the value itself before checking visibility, since the preference saves
                // newValue only after this listener returns; apply() updates the in-memory value
                // at once, so isTimeStampColorEnabled sees the new state.
                setPermissionBoolean(boolValue, "enableTimeStamp")
                pls.changeSwitchColor(boolValue)

                pc?.isVisible = isTimeStampColorEnabled()

                //Always return true to indicate success.
                true;
            }

        val timeStampSwitch: STSwitchPreference? = findPreference("insertNameToSignature")

        timeStampSwitch?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _, newValue ->
                val boolValue = newValue as Boolean
                setPermissionBoolean(boolValue, "insertNameToSignature")
                timeStampSwitch.changeSwitchColor(boolValue)

                pc?.isVisible = isTimeStampColorEnabled()

                //Always return true to indicate success.
                true;
            }

        // Falls back to black when no color is stored or prefs is null; the var is captured by the
        // picker, so each later popup opens on the last picked color.
        var chosenColor = prefs?.getInt("timeStampColor", Color.BLACK) ?: Color.BLACK
        val chosenColorPreference: STColorPreference? = findPreference("timeStampColor")
        // Read once here and reused for every ring the picker draws.
        val pencilRingColor = ContextCompat.getColor(requireContext(), R.color.color_select_ring)
        chosenColorPreference?.defaultColor = chosenColor
        chosenColorPreference?.drawableResourceId = R.drawable.circle_solid
        chosenColorPreference?.setOnPreferenceClickListener {
            val popup = ColorPickerPopUp(context)
            popup.setShowAlpha(false)
                .setDefaultColor(chosenColor)
                .setDialogTitle(getString(R.string.color_select_dialog_title))
                .setOnPickColorListener(object : ColorPickerPopUp.OnPickColorListener {
                    override fun onColorPicked(color: Int) {
                        chosenColor = color
                        setPermissionInt(chosenColor, "timeStampColor")

                        // The preview combines a solid circle in the picked color with a ring in
                        // the fixed ring color.
                        var circle = ContextCompat.getDrawable(requireContext(), R.drawable.circle_solid)
                        circle = CommonUtils.changeDrawableColor(circle!!, chosenColor)!!

                        var ring = ContextCompat.getDrawable(requireContext(), R.drawable.circle_ring)
                        ring = CommonUtils.changeDrawableColor(ring!!, pencilRingColor)!!
                        chosenColorPreference?.pencilColorImageView
                            ?.setImageDrawable(CommonUtils.mergeDrawables(requireContext(), ring, circle))
                    }

                    override fun onCancel() {
                        // Only the cancel path dismisses the popup here.
                        popup.dismissDialog()
                    }
                })
                .show()
            // Returning true marks the click as handled.
            true
        }
    }

    /**
     * True if either switch is stored as on; for example, enableTimeStamp false and
     * insertNameToSignature true gives true, and a null prefs gives false.
     */
    private fun isTimeStampColorEnabled(): Boolean {
        return prefs?.getBoolean("enableTimeStamp", false) == true || prefs?.getBoolean("insertNameToSignature", false) == true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast at attach time rather than on the first title change.
        when (context) {
            is SettingsCommunicationListener -> communicationListener = context
            else -> throw RuntimeException("$context must implement CommunicationListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the reference so the detached fragment no longer holds the host.
        communicationListener = null
    }

    /**
     * Does nothing when prefs is null; apply() writes to disk asynchronously.
     */
    private fun setPermissionBoolean(value: Boolean, key: String) {
        val editPrefs = prefs?.edit()
        editPrefs?.putBoolean(key, value)
        editPrefs?.apply()
    }

    private fun setPermissionInt(value: Int, key: String) {
        val editPrefs = prefs?.edit()
        editPrefs?.putInt(key, value)
        editPrefs?.apply()
    }
}
