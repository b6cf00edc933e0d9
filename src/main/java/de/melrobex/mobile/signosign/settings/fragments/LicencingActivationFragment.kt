/*
 * Lets the user enter a licence key in a single-line preference and activate it from a menu
 * action. The host activity must implement SettingsCommunicationListener, which does the actual
 * activation, status lookup and page navigation. Activation reads and saves the key, calls the
 * listener on a background dispatcher, then reports the outcome on the main thread. When the
 * activation limit is reached, two SelectDialogs in a row ask for confirmation, and the second one
 * repeats activation with force set. Other errors either switch to another settings page or show a
 * MessageDialog.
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
import de.melrobex.mobile.signosign.settings.PreferenceActivity
import de.melrobex.mobile.signosign.settings.SettingsCommunicationListener
import de.melrobex.mobile.signosign.settings.preferences.STMultiLineEditTextPreference
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.viewer.SelectDialogListener
import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog
import de.melrobex.mobile.signosign.viewer.dialogs.SelectDialog
import de.melrobex.signoapi.api.STLicenceError
import de.melrobex.signoapi.api.STLicenceStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the SelectDialogListener for its own dialogs, so onSelect receives the location tag of
 * whichever dialog reported a selection.
 */
class LicencingActivationFragment : PreferenceFragmentCompat(),
    SelectDialogListener {
    /**
     * Set in onAttach and cleared in onDetach. Calls made through ?. while detached are skipped.
     */
    var communicationListener: SettingsCommunicationListener? = null

    /**
     *  [Preference] where the new key is being entered by the user.
     */
    private var licenceKey: STMultiLineEditTextPreference? = null
    private var menuActivateBtn: MenuItem? = null

    /**
     * Resolved on first access and then reused, both for the initial read in onCreatePreferences
     * and for saving in performActivateLicence.
     */
    private val prefs: SharedPreferences? by lazy {
        preferenceManager.sharedPreferences
    }
    /**
     * Holds the key from the most recent activation attempt; it is overwritten on every attempt.
     */
    var givenLicenceKey = " "
    private var delimiter = '-'
    /**
     * Passed to the key preference together with the delimiter.
     */
    private var delimiterIndices = intArrayOf(8, 13, 18, 23)

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.licecing_activation_preferences, rootKey)
        (communicationListener as SettingsCommunicationListener).changePageTitle(context?.getString(R.string.licencing_activation_page_title))
        licenceKey = findPreference("licence_key")

        licenceKey?.setHintResourceId(R.string.licence_key_placeholder)
        // Restricts the key editor to exactly one line.
        licenceKey?.setMinAndMaxLines(1, 1)

        // Setting values (summaries).
        var createdPrefs = prefs?.getString(
            "licence_key",
            ""
        )
        // Shows the key saved by the last activation attempt, or an empty value if no attempt was
        // made.
        licenceKey?.setCurrentValue(createdPrefs)
        licenceKey?.setDelimiter(delimiter)
        licenceKey?.setDelimiterIndices(delimiterIndices)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(
            resources.getColor(
                R.color.base_background_color,
                null
            )
        )
        // The provider is bound to viewLifecycleOwner at RESUMED, so the activate item appears
        // only while this view is resumed. It is removed when the view is destroyed.
        requireActivity().addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    menuInflater.inflate(R.menu.licence_settings_menu, menu)
                    menuActivateBtn = menu.findItem(R.id.activate_licence_action)
                    CommonUtils.setMenuItemTitleColorToAppColor(menuActivateBtn, requireContext())
                }

                override fun onMenuItemSelected(item: MenuItem): Boolean {
                    // Returning true consumes the activate click, while false leaves other items
                    // to other menu providers.
                    return if (item.itemId == R.id.activate_licence_action) {
                        activateLicence(force = false)
                        true
                    } else {
                        false
                    }
                }
            },
            viewLifecycleOwner, Lifecycle.State.RESUMED
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast on attach so that later listener calls can rely on the activity's type.
        communicationListener = context as? SettingsCommunicationListener
            ?: throw RuntimeException("$context must implement CommunicationListener")
    }

    /**
     *  Clear listener when the [Fragment] is detached from [Activity].
     */
    override fun onDetach() {
        super.onDetach()
        communicationListener = null
    }

    /**
     * Starts the licence activation on the main scope.
     */
    private fun activateLicence(force: Boolean) {
        // Starts on the main thread so that performActivateLicence can switch dispatchers itself.
        MainScope().launch {
            performActivateLicence(force)
        }
    }

    /**
     * Trying to activate the licence with given key.
     */
    private suspend fun performActivateLicence(force: Boolean) {
        givenLicenceKey = licenceKey?.getCurrentValue().toString()
        // The entered key is kept, so the page shows it again when it is opened the next time.
        prefs?.edit()?.putString("licence_key", givenLicenceKey)?.apply()
        // An empty key is sent to the listener as "." instead.
        if (givenLicenceKey == "") {
            givenLicenceKey = "."
        }
        var result: Pair<String?, STLicenceError>? = null
        var licenceStatus: STLicenceStatus? = null

        // Activation and status lookup run off the main thread. The status is fetched only when
        // activation reports NO_ERROR.
        withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {
            result = communicationListener?.activateLicence(givenLicenceKey, force)
            if (result?.second == STLicenceError.NO_ERROR) {
                licenceStatus = communicationListener?.getLicenceStatus()
            }
            // The block's value is unused; result and licenceStatus carry the outcome out.
            true
        }
        // Returns to the main thread for the listener callbacks and dialogs.
        withContext(MainScope().coroutineContext) {
            if (result?.second == STLicenceError.NO_ERROR) {
                communicationListener?.onSuccessLicenceActivation(licenceStatus)
            } else {
                communicationListener?.onFailureLicenceActivation(result?.first)
                // ACTIVATION_LIMIT_REACHED starts the two-step force confirmation.
                // CLIENT_HAS_NOT_YET_BEEN_ACTIVATED switches pages without a dialog. Every other
                // error shows the message from result.first.
                when (result?.second) {
                    STLicenceError.ACTIVATION_LIMIT_REACHED ->
                        showConfirmationForceLicenceDialog(
                            getString(
                                R.string
                                    .licence_max_accounts_reached_title
                            ),
                            getString(R.string.licence_max_accounts_reached_message),
                            getString(R.string.licence_max_accounts_reached_yes),
                            getString(R.string.licence_max_accounts_reached_no),
                            SelectDialog.Location.LIMIT_REACHED_OK
                        )

                    STLicenceError.CLIENT_HAS_NOT_YET_BEEN_ACTIVATED -> {
                        communicationListener?.goToSettingsPage(
                            PreferenceActivity
                                .SettingsPage.LICENCING_WITHOUT_UPDATE
                        )
                    }

                    else -> {
                        displayLicenceError(
                            getString(R.string.licence_activate_error_title),
                            result?.first!!
                        )
                    }
                }
            }
        }
    }

    /**
     *  Wrapper method to create the confirmation dialog for a forced licence activation.
     */
    fun showConfirmationForceLicenceDialog(
        errorTitle: String,
        errorText: String,
        positiveTitle: String,
        negativeTitle: String,
        location: SelectDialog.Location
    ) {
        // The location tag travels with the dialog and comes back through onSelect, which is how
        // the two confirmation steps are told apart.
        val dialog = SelectDialog(
            requireContext(),
            location,
            errorTitle,
            errorText,
            positiveTitle,
            negativeTitle,
            listener = this
        )
        dialog.show()
    }

    /**
     *  Wrapper method to create settings error status dialog.
     */
    fun displayLicenceError(errorTitle: String, errorText: String) {
        // Only a negative button is shown, and no further options are passed.
        val dialog = MessageDialog(
            requireContext(), MessageDialog.ButtonType.NEGATIVE, errorTitle, errorText,
            null, null
        )
        dialog.show()
    }

    override fun onSelect(location: SelectDialog.Location?) {
        // When the LIMIT_REACHED_OK dialog reports, a second dialog tagged LIMIT_REACHED_CONFIRM
        // is shown. When that one reports, activation runs again with force = true. Any other
        // location is ignored.
        if (location == SelectDialog.Location.LIMIT_REACHED_OK) {
            showConfirmationForceLicenceDialog(
                getString(R.string.licence_max_accounts_reached_ok_title),
                getString(R.string.licence_max_accounts_reached_ok_message),
                getString(R.string.dialog_confirm),
                getString(R.string.dialog_cancel),
                SelectDialog.Location.LIMIT_REACHED_CONFIRM
            )
        } else if (location == SelectDialog.Location.LIMIT_REACHED_CONFIRM) {
            activateLicence(force = true)
        }
    }
}
