/*
 * Shows the device's licence details on a settings preference screen and lets the user update or
 * release the licence. The status passed in as a Parcelable argument is handed to a
 * LicenceInfoFragmentModel. Each value the model's LiveData publishes is stored in a field and
 * drawn by setUpView, which shows either the read-only licence rows with update and release
 * actions, or a single entry for creating a licence. Update and release run the listener's calls
 * on Dispatchers.Default, with the progress bar switched on and off on the main thread around
 * them. They then put a new status into the model and reload it, so the observer redraws the
 * screen. The host activity must implement SettingsCommunicationListener, because onAttach throws
 * for any other host.
 */
package de.melrobex.mobile.signosign.settings.fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.licencing.LicenceInfoFragmentModel
import de.melrobex.mobile.signosign.licencing.LicenceManagerExtended
import de.melrobex.mobile.signosign.licencing.LicenceStatus
import de.melrobex.mobile.signosign.licencing.LicenceStatusDTO
import de.melrobex.mobile.signosign.settings.PreferenceActivity
import de.melrobex.mobile.signosign.settings.SettingsCommunicationListener
import de.melrobex.mobile.signosign.settings.preferences.STMultiLineTextViewPreference
import de.melrobex.mobile.signosign.settings.preferences.STPreference
import de.melrobex.mobile.signosign.viewer.SelectDialogListener
import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog
import de.melrobex.mobile.signosign.viewer.dialogs.SelectDialog
import de.melrobex.signoapi.api.STLicenceStatus
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LicencingInfoFragment: PreferenceFragmentCompat(), SelectDialogListener {

    private var licencingManager: LicenceManagerExtended? = null
    /**
     * Last status delivered by the model's data observer. Null is drawn by setUpView as the
     * no-licence layout.
     */
    private var licenceStatusDTO: LicenceStatusDTO? = null
    /**
     * Set in onAttach and cleared in onDetach, so the safe calls on it do nothing while the
     * fragment is detached.
     */
    private var communicationListener: SettingsCommunicationListener? = null
    private lateinit var licenceInfoFragmentModel: LicenceInfoFragmentModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(resources.getColor(R.color.base_background_color, null))
    }

    companion object {
        private const val LICENCE_STATUS_DTO_OBJECT = "licence_status_dto_object"

        /**
         * A null status is stored as is. loadLicenceInfo reads it back as null, and the screen
         * then shows the create-licence entry.
         */
        fun newInstance(licenceStatusDTO: LicenceStatusDTO?): LicencingInfoFragment {
            val fragment = LicencingInfoFragment()
            val args = Bundle()
            args.putParcelable(LICENCE_STATUS_DTO_OBJECT, licenceStatusDTO)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The XML must define every key that setUpView looks up with findPreference; a missing key
        // leaves that row null and skipped.
        setPreferencesFromResource(R.xml.licencing_info_preferences, rootKey)
        (communicationListener as SettingsCommunicationListener).changePageTitle(context?.getString(R.string.licencing_page_title))
        // ViewModelProvider gives back the same model instance for this owner, so
        // loadLicenceInfo's second lookup does not create a new one.
        licenceInfoFragmentModel = ViewModelProvider(this).get(LicenceInfoFragmentModel::class.java)
        loadLicenceInfo()
        // The callback is bound to this fragment's lifecycle and is always enabled. It pops only
        // when the back stack holds exactly two entries; at any other count it still takes the
        // back press and nothing happens.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (requireActivity().supportFragmentManager.backStackEntryCount == 2) {
                        requireActivity().supportFragmentManager.popBackStack()
                    }
                }
            })


        requireActivity().supportFragmentManager.addOnBackStackChangedListener {
            // Exceptions are swallowed, for example the IllegalStateException that requireActivity
            // throws once the fragment is no longer attached to an activity.
            try {
                // Reload the licence info when this page is back on top of the back stack
                if (requireActivity().supportFragmentManager != null && requireActivity().supportFragmentManager.backStackEntryCount == 2) {
                    loadLicenceInfo()
                }
            } catch (e: Exception) {
            }
        }

    }


    /**
     * Redraws the whole screen from the licenceStatusDTO field. It is called from the data
     * observer every time the model publishes.
     */
    private fun setUpView() {
        val licenceDescriptionPref = findPreference<STMultiLineTextViewPreference>("lic_desc")
        val createLicencePref = findPreference<Preference>("licence_create")
        val updateLicencePref = findPreference<Preference>("licence_update")
        val releaseLicencePref = findPreference<Preference>("licence_release")
        val licenceInfoCategory = findPreference<PreferenceCategory>("licence_infos")

        // All three checks must pass to show licence details. For example, a status with
        // isLicenceStatusOK true but isProductIdValid false still gets the no-licence layout.
        if (licenceStatusDTO == null || !licenceStatusDTO!!.isLicenceStatusOK || !licenceStatusDTO!!.isProductIdValid) {
            licenceDescriptionPref?.isVisible = true
            licenceDescriptionPref?.isEnabled = false
            licenceDescriptionPref?.title = getString(R.string.no_licence_found)
            licenceInfoCategory?.isVisible = false
            updateLicencePref?.isVisible = false
            releaseLicencePref?.isVisible = false
            createLicencePref?.isVisible = true
            createLicencePref?.setOnPreferenceClickListener {
                communicationListener?.goToSettingsPage(PreferenceActivity.SettingsPage.ACTIVATE_LICENCE)
                true
            }
        }

        else {
            licenceDescriptionPref?.isVisible = true
            licenceDescriptionPref?.title = getString(R.string.licence_found)
            licenceDescriptionPref?.isEnabled = false
            licenceInfoCategory?.isVisible = true

            // Each info row is disabled so it shows as read-only text, and its summary is filled
            // straight from the DTO.
            val companyNamePref = findPreference<Preference>("lic_company_name")
            companyNamePref?.summary = licenceStatusDTO?.companyName
            companyNamePref?.isEnabled = false

            val customerNrPref = findPreference<Preference>("lic_customer_nr")
            customerNrPref?.summary = licenceStatusDTO?.customerNumber
            customerNrPref?.isEnabled = false

            val resellerPref = findPreference<Preference>("lic_reseller")
            resellerPref?.summary = licenceStatusDTO?.reseller
            resellerPref?.isEnabled = false

            val licenceTypePref = findPreference<Preference>("lic_type")
            licenceTypePref?.summary = licenceStatusDTO?.licenceTypeInfo
            licenceTypePref?.isEnabled = false

            val purchasedOnDatePref = findPreference<Preference>("lic_purchased_on_date")
            purchasedOnDatePref?.summary = licenceStatusDTO?.purchasedOnDateInfo
            purchasedOnDatePref?.isEnabled = false

            val maintenanceContractPref = findPreference<Preference>("lic_maintenance_contract")
            maintenanceContractPref?.summary = licenceStatusDTO?.maintenanceContractInfo
            maintenanceContractPref?.isEnabled = false


            val lastUpdateDatePref = findPreference<Preference>("lic_last_update_date")
            lastUpdateDatePref?.summary = licenceStatusDTO?.timeStampDateInfo
            lastUpdateDatePref?.isEnabled = false

            // STPreference is used here because, unlike the plain rows, this one needs a custom
            // summary text colour.
            val offlineUsageDatePref = findPreference<STPreference>("lic_offline_usage")
            offlineUsageDatePref?.summary = licenceStatusDTO?.offlineDateInfo
            offlineUsageDatePref?.setSummaryTextColor(setOfflineDateTextColor())
            offlineUsageDatePref?.isEnabled = false

            val activationsPref =  findPreference<Preference>("lic_activation_nr")
            activationsPref?.summary = licenceStatusDTO?.activationsInfo
            activationsPref?.isEnabled = false


            updateLicencePref?.isVisible = true
            // setOnPreferenceClickListener replaces the earlier listener, so redrawing the screen
            // many times does not stack click handlers.
            updateLicencePref?.setOnPreferenceClickListener {
                updateLicenceAsync()
                true
            }
            releaseLicencePref?.isVisible = true
            releaseLicencePref?.setOnPreferenceClickListener {
                showConfirmationReleaseDialog()
                true
            }
            createLicencePref?.isVisible = false
        }
    }

    /**
     * Returns a colour resource id, not a resolved colour. The highlight colour is used only when
     * the stored licence result is successful, an activation reminder is due, and the offline date
     * is before the start of today.
     */
    private fun setOfflineDateTextColor(): Int {
        val offlineDate = licenceStatusDTO?.offlineDateInfo
        val licenceStatus = LicenceStatus.getLicenceStatus(requireContext())
        if (licenceStatus.licenceResult.isSuccessful && licenceStatus.isActivationReminder) {
            val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            // Strict parsing rejects impossible dates such as day 31 of February. A failed parse,
            // or a null offline date, leaves date null and falls through to app_color.
            sdf.isLenient = false
            var date: Date? = null
            try {
                date = sdf.parse(offlineDate)
            } catch (e: Exception) {
            }


            // Midnight today is the cut-off. An offline date equal to today parses to that same
            // midnight, so after() is false and app_color is returned.
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            if (date != null && calendar.time.after(date)) {
                return com.cysania.colorpicker.R.color.color5
            }
        }
        return R.color.app_color
    }

    private fun updateLicenceAsync(){
        // MainScope() builds a new scope on each call. It is not tied to the fragment's lifecycle,
        // so the work keeps running if the fragment goes away.
        MainScope().launch {
            performUpdateLicence()
        }
    }

    /**
     * Runs in three steps: show the progress bar on main, call updateLicence off the main thread,
     * then hide the bar and report the result on main.
     */
    private suspend fun performUpdateLicence() {
        var result: String? = null
        withContext(MainScope().coroutineContext)
        {
            communicationListener?.showProgressBar(true)
        }
        withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {
            result = communicationListener?.updateLicence()
            // An empty string from updateLicence means success. Any other text is shown to the
            // user as the error message.
            if (result != null && result?.isEmpty()!!) {
                // On success the new status is fetched and converted on the background thread,
                // before the main-thread step reloads the model.
                licenceInfoFragmentModel.licenceStatusDTO =
                    LicenceStatusDTO.CREATOR.initLicenceStatusDTO(
                        communicationListener?.getLicenceStatus(),
                        requireContext()
                    )
            }
            true
        }
        withContext(MainScope().coroutineContext)
        {
            communicationListener?.showProgressBar(false)
            if (result != null && result?.isEmpty()!!) {
                // loadData makes the model publish, which triggers the observer set up in
                // loadLicenceInfo to store the DTO and call setUpView.
                licenceInfoFragmentModel.loadData()
                Toast.makeText(
                    requireContext(),
                    getString(R.string.licence_update_success),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                displayLicenceError(
                    getString(R.string.licence_update_error_title),
                    result!!
                )
            }
        }
    }

    private fun releaseLicenceAsync() {
        MainScope().launch {
            performReleaseLicence()
        }
    }

    /**
     * Same three-step flow as performUpdateLicence, except that here the raw STLicenceStatus is
     * fetched in the background and only converted to a DTO on the main thread.
     */
    private suspend fun performReleaseLicence() {
        var result: String? = null
        var licenceStatus: STLicenceStatus? = null
        withContext(MainScope().coroutineContext)
        {
            communicationListener?.showProgressBar(true)
        }
        withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {
            result = communicationListener?.releaseLicence()
            if (result != null && result?.isEmpty()!!) {
                licenceStatus = communicationListener?.getLicenceStatus()
            }
            true
        }
        withContext(MainScope().coroutineContext)
        {
            communicationListener?.showProgressBar(false)
            if (result != null && result?.isEmpty()!!) {
                licenceInfoFragmentModel.licenceStatusDTO =
                    LicenceStatusDTO.CREATOR.initLicenceStatusDTO(licenceStatus, requireContext())
                licenceInfoFragmentModel.loadData()
                Toast.makeText(
                    requireContext(),
                    getString(R.string.licence_release_success),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                displayLicenceError(
                    getString(R.string.licence_release_error_title),
                    result!!
                )
            }
        }

    }

    /**
     * Called from onCreatePreferences, onResume and the back-stack listener. Each call puts the
     * argument's status back into the model, so the reload starts from the status given at
     * creation, not from one set later by an update or release.
     */
    private fun loadLicenceInfo()
    {
        licenceInfoFragmentModel = ViewModelProvider(this).get(LicenceInfoFragmentModel::class.java)
        // The class-typed getParcelable overload exists only from API 33 (TIRAMISU); older
        // versions use the untyped, deprecated one.
        val licenceStatusDTO: LicenceStatusDTO? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable(LICENCE_STATUS_DTO_OBJECT, LicenceStatusDTO::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments?.getParcelable(LICENCE_STATUS_DTO_OBJECT)
        }
        licenceInfoFragmentModel.licenceStatusDTO = licenceStatusDTO
        // The observer is tied to the fragment's lifecycle, so it stops receiving values once the
        // fragment is destroyed.
        licenceInfoFragmentModel.data.observe(this) { licenceStatusDTO ->
            this.licenceStatusDTO = licenceStatusDTO
            setUpView()
        }
        licenceInfoFragmentModel.loadData()
    }

    /**
     * Any host that does not implement SettingsCommunicationListener makes attaching fail straight
     * away, since onCreatePreferences and the async operations depend on it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is SettingsCommunicationListener) {
            communicationListener = context as SettingsCommunicationListener
        } else {
            throw RuntimeException(
                context.toString() + " must implement CommunicationListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        communicationListener = null
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the screen when the user comes back from another
        // page, such as licence activation.
        loadLicenceInfo()
    }

    private fun showConfirmationReleaseDialog(){
        // The fragment passes itself as the SelectDialogListener, so the dialog's result comes
        // back through onSelect.
        SelectDialog(
            requireContext(),
            null,
            getString(R.string.confirm_release_licence_title),
            getString(R.string.confirm_release_licence_message),
            getString(R.string.dialog_confirm),
            getString(R.string.dialog_cancel),
            this
        ).show()
    }

    /**
     * The location argument is ignored; any call to onSelect starts the release.
     */
    override fun onSelect(location: SelectDialog.Location?) {
        releaseLicenceAsync()
    }

    /**
     * Shows a dialog with only a negative button, used for both update and release failures.
     */
    internal fun displayLicenceError(errorTitle: String, errorText : String)
    {
        MessageDialog(
            requireContext(),
            MessageDialog.ButtonType.NEGATIVE,
            errorTitle,
            errorText,
            null,
            null
        ).show()
    }
}
