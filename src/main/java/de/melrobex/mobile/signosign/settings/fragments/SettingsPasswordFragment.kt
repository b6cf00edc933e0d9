/*
 * Lets the user set, change or remove one password, kept in this screen's SharedPreferences under
 * the key "password". onCreatePreferences loads the two password fields and onViewCreated adds an
 * options menu, and both use isPasswordAlreadySaved to choose their starting state. Edit unlocks
 * the first field and shows the second, Save checks both fields in savePassword and stores the
 * CommonUtils.hashPassword result, and Delete opens a SelectDialog whose onSelect callback clears
 * the key. The menu item fields are shared state: onCreateMenu sets them, and each action later
 * toggles their visibility.
 */
package de.melrobex.mobile.signosign.settings.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceFragmentCompat
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.settings.SettingsCommunicationListener
import de.melrobex.mobile.signosign.settings.preferences.STMultiLineEditTextPreference
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.viewer.SelectDialogListener
import de.melrobex.mobile.signosign.viewer.dialogs.SelectDialog

class SettingsPasswordFragment : PreferenceFragmentCompat(), SelectDialogListener {

    /**
     * Resolved on first use, after the preference manager exists; it stays null if the manager has
     * no SharedPreferences, and every read or write below then does nothing.
     */
    private val prefs: SharedPreferences? by lazy {
        preferenceManager.sharedPreferences
    }
    private var firstPasswordEditText: STMultiLineEditTextPreference? = null
    private var secondPasswordEditText: STMultiLineEditTextPreference? = null
    private var menuEditBtn: MenuItem? = null
    private var menuSaveBtn: MenuItem? = null
    private var menuDeleteBtn: MenuItem? = null

    private var communicationListener: SettingsCommunicationListener? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_password_preferences, rootKey)
        (communicationListener as SettingsCommunicationListener).changePageTitle(this.context?.getString(R.string.password_title))
        // The keys must match those in settings_password_preferences; a missing key leaves the
        // field null and its setup is skipped.
        firstPasswordEditText = findPreference("password") as STMultiLineEditTextPreference?
        secondPasswordEditText = findPreference("password_twice") as STMultiLineEditTextPreference?
        if (isPasswordAlreadySaved() == true) {
            setUpViewIfPasswordExists()
        } else {
            setUpBaseView(true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(resources.getColor(R.color.base_background_color, null))
        // The provider is tied to viewLifecycleOwner, so the items are added only while the view
        // is at least RESUMED and removed once it drops below that state.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.password_settings_menu, menu)
                menuEditBtn = menu.findItem(R.id.edit_password_action)
                menuSaveBtn = menu.findItem(R.id.save_password_action)
                menuDeleteBtn = menu.findItem(R.id.delete_password_action)

                if (isPasswordAlreadySaved() == true) {
                    setMenuStateIfPasswordExists()
                } else {
                    setInitialMenuState()
                }
                changeMenuItemsColor()
            }

            // Returning true marks the item as handled; any other id returns false so the item can
            // be handled elsewhere.
            override fun onMenuItemSelected(menuItem: MenuItem) = when (menuItem.itemId) {
                R.id.edit_password_action -> {
                    performEditPassword()
                    true
                }
                R.id.save_password_action -> {
                    performSavePassword()
                    true
                }
                R.id.delete_password_action -> {
                    showDeleteConfirmationDialog()
                    true
                }
                else -> false
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun changeMenuItemsColor() {
        CommonUtils.setMenuItemTitleColorToAppColor(menuEditBtn, requireContext())
        CommonUtils.setMenuItemTitleColorToAppColor(menuSaveBtn, requireContext())
        CommonUtils.setMenuItemTitleColorToAppColor(menuDeleteBtn, requireContext())
    }

    private fun performEditPassword() {
        editPassword()
        // A visible Delete item means the password-exists state, so it is hidden while editing;
        // otherwise only Edit and Save swap.
        if (menuDeleteBtn?.isVisible == true) {
            menuEditBtn?.isVisible = false
            menuSaveBtn?.isVisible = true
            menuDeleteBtn?.isVisible = false
        } else {
            menuSaveBtn?.isVisible = true
            menuEditBtn?.isVisible = false
        }
    }

    private fun performSavePassword() {
        // A failed check leaves Save visible so the user can correct the fields and try again.
        if (savePassword()) {
            setMenuStateIfPasswordExists()
        }
    }

    private fun setMenuStateIfPasswordExists() {
        menuEditBtn?.isVisible = true
        menuSaveBtn?.isVisible = false
        menuDeleteBtn?.isVisible = true
    }

    /**
     * No password is saved, so only Edit is offered; Delete has nothing to remove.
     */
    private fun setInitialMenuState() {
        menuEditBtn?.isVisible = true
        menuSaveBtn?.isVisible = false
        menuDeleteBtn?.isVisible = false
    }

    private fun setUpViewIfPasswordExists() {
        firstPasswordEditText?.let { passwordField ->
            passwordField.setCurrentValue(prefs?.getString("password", ""))
            setUpCommonConfig(passwordField)
        }
        setUpSecondPasswordField()
    }

    private fun setUpBaseView(firstStart: Boolean) {
        firstPasswordEditText?.let { it ->
            if (firstStart) {
                it.setHintResourceId(R.string.no_password_set)
                it.setCurrentValue("")
            } else {
                it.resetEditText()
            }
            setUpCommonConfig(it)
        }
        setUpSecondPasswordField()
    }

    private fun setUpCommonConfig(passwordField: STMultiLineEditTextPreference) {
        with(passwordField) {
            setAsPasswordField(true)
            setMinAndMaxLines(1, 2)
            // The field starts read-only and only editPassword makes it editable.
            enableEditText(false)
        }
    }

    private fun setUpSecondPasswordField() {
        secondPasswordEditText?.let {
            with(it) {
                setAsPasswordField(true)
                setMinAndMaxLines(1, 2)
                // The confirmation field stays hidden until Edit is chosen.
                isVisible = false
            }
        }
    }

    /**
     * Returns null when prefs is null; callers compare with true, so null counts as no password
     * saved.
     */
    fun isPasswordAlreadySaved(): Boolean? {
        return prefs?.getString("password", "")?.isNotEmpty()
    }

    private fun showDeleteConfirmationDialog() {
        SelectDialog(
                requireContext(),
                SelectDialog.Location.SETTINGS_PASSWORD,
                getString(R.string.confirm_delete_title),
                getString(R.string.confirm_delete_password),
                getString(R.string.dialog_confirm),
                getString(R.string.dialog_cancel),
                this
        ).show()
    }

    private fun editPassword() {
        firstPasswordEditText?.let {
            // Editing always starts from an empty field, so the stored value is never edited in
            // place.
            it.setCurrentValue("")
            it.setHintResourceId(R.string.password_hint)
            it.enableEditText(true)
        }
        secondPasswordEditText?.let {
            it.setHintResourceId(R.string.password_again_hint)
            it.isVisible = true
        }
    }

    private fun savePassword(): Boolean {
        val firstIsntEmpty = firstPasswordEditText?.getCurrentValue().isNullOrEmpty().not()
        val secondIsntEmpty = secondPasswordEditText?.getCurrentValue().isNullOrEmpty().not()
        // Compares case-sensitively, since ignoreCase is false; two null values also count as
        // equal.
        val passwordsAreEquals = firstPasswordEditText?.getCurrentValue().equals(secondPasswordEditText?.getCurrentValue(), false)
        val firstPassLength = firstPasswordEditText?.getCurrentValue()?.length
        val secondPassLength = secondPasswordEditText?.getCurrentValue()?.length
        // For example "abc" has length 3, below the minimum of 6, so it fails this check and ends
        // in the else branch.
        val firstPassIsValidLength = firstPassLength != null && firstPassLength >= MIN_PASSWORD_LENGTH
        val secondPassIsValidLength = secondPassLength != null && secondPassLength >= MIN_PASSWORD_LENGTH

        return when {
            // The password is accepted only if both fields are non-empty, both reach the minimum
            // length and both match. The first field is then locked and the second hidden, and the
            // result is true.
            firstIsntEmpty && secondIsntEmpty && passwordsAreEquals && firstPassIsValidLength && secondPassIsValidLength -> {
                this.firstPasswordEditText?.enableEditText(false)
                this.secondPasswordEditText?.isVisible = false
                this.firstPasswordEditText?.setCurrentValue(this.firstPasswordEditText?.getCurrentValue())

                firstPasswordEditText?.getCurrentValue()?.let {
                    // Writes the value returned by CommonUtils.hashPassword, not the typed text,
                    // under the "password" key.
                    setPermissionString(CommonUtils.hashPassword(it), "password")
                }
                true
            }
            // Both fields pass the empty and length checks here, so the only way to reach this
            // branch is a mismatch; for example "secret1" against "secret2" shows the no-match
            // toast.
            firstIsntEmpty
                    && secondIsntEmpty
                    && firstPassIsValidLength
                    && secondPassIsValidLength -> {
                if (!passwordsAreEquals) {
                    Toast.makeText(requireContext(), getString(R.string.passwords_no_match), Toast.LENGTH_LONG).show()
                }
                false
            }
            else -> {
                // Any empty or too-short field ends here, for example a blank confirmation field.
                Toast.makeText(requireContext(), getString(R.string.password_invalid), Toast.LENGTH_LONG).show()
                false
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement the listener; any other host makes the attach fail at
        // once with an exception.
        if (context is SettingsCommunicationListener) {
            communicationListener = context
        } else {
            throw RuntimeException("$context must implement CommunicationListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropped on detach so the fragment keeps no reference to the old activity.
        communicationListener = null
    }

    private fun setPermissionString(permissionsString: String, permissionValue: String) {
        val editor: SharedPreferences.Editor? = prefs?.edit()
        editor?.putString(permissionValue, permissionsString)
        // apply writes asynchronously; the value in memory changes right away, so a following
        // isPasswordAlreadySaved already sees it.
        editor?.apply()
    }

    override fun onSelect(location: SelectDialog.Location?) {
        // The location argument is not used. Storing an empty string makes isPasswordAlreadySaved
        // return false, which brings back the first-start view and menu.
        setPermissionString("", "password")
        setUpBaseView(false)
        setInitialMenuState()
    }

    companion object {
        /**
         * Both fields must reach this length before a save is accepted.
         */
        private const val MIN_PASSWORD_LENGTH = 6
    }
}
