/*
 * Shows the details of a signing or bio certificate as a read-only preference screen and lets the
 * user delete it, create a new one, or import one from a file. Certificate data arrives as a
 * parcelable argument; loadCertInfo passes it to the view model, whose observer stores it, writes
 * it back into the arguments, sets the page title and rebuilds the rows through setUpView. Imports
 * go through a file picker, then a password dialog for PKCS#12 files, then a background coroutine
 * that stores the file through the host activity's SettingsCommunicationListener before reloading
 * the model. Deletions are confirmed in a SelectDialog whose answer comes back through onSelect.
 * The host activity must implement SettingsCommunicationListener, because onAttach throws
 * otherwise.
 */
package de.melrobex.mobile.signosign.settings.fragments

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.cert.CertInfoDTO
import de.melrobex.mobile.signosign.cert.CertInfoFragmentModel
import de.melrobex.mobile.signosign.cert.CertificateManager
import de.melrobex.mobile.signosign.settings.PreferenceActivity
import de.melrobex.mobile.signosign.settings.SettingsCommunicationListener
import de.melrobex.mobile.signosign.settings.preferences.STMultiLineTextViewPreference
import de.melrobex.mobile.signosign.settings.preferences.STPreference
import de.melrobex.mobile.signosign.viewer.SelectDialogListener
import de.melrobex.mobile.signosign.viewer.dialogs.InputDialog
import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog
import de.melrobex.mobile.signosign.viewer.dialogs.SelectDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements SelectDialogListener so the delete confirmation dialog can report the user's choice
 * back to onSelect.
 */
class CertInfoFragment : PreferenceFragmentCompat(), SelectDialogListener {

    /**
     * The signing picker accepts only PKCS#12 files, while the bio picker also accepts single
     * certificate files that need no password.
     */
    private val signCertMimeTypes = arrayOf(PKCS12_MIME_TYPE)
    private val bioCertMimeTypes= arrayOf(PKCS12_MIME_TYPE, PKIX_CERT_MIME_TYPE, X509_CA_CERT_MIME_TYPE)

    companion object {
        private val PKCS12_MIME_TYPE by lazy { "application/x-pkcs12" }
        private val PKIX_CERT_MIME_TYPE by lazy { "application/pkix-cert" }
        private val X509_CA_CERT_MIME_TYPE by lazy { "application/x-x509-ca-cert" }
        // Argument key for the CertInfoDTO; loadCertInfo reads it, and both the model observer and
        // the back stack listener rewrite it.
        private const val CERT_INFO_OBJECT = "cert_info_object"
        // A null DTO is allowed and makes setUpView show the empty state with the
        // signing-certificate create and import actions.
        fun newInstance(certInfoDTO: CertInfoDTO?): CertInfoFragment {
            val fragment = CertInfoFragment()
            val args = Bundle()
            args.putParcelable(CERT_INFO_OBJECT, certInfoDTO)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Last certificate delivered by the view model; setUpView and showConfirmationDeleteDialog
     * read it, and null means no certificate is shown.
     */
    private var certInfoDTO: CertInfoDTO? = null
    /**
     * Assigned in loadCertInfo, which first runs from onCreatePreferences; reading it before then
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var certInfoFragmentModel: CertInfoFragmentModel
    /**
     * Set in onAttach and cleared in onDetach; every call through it is null-safe, so after detach
     * a store or delete call does nothing and yields null.
     */
    private var communicationListener: SettingsCommunicationListener? = null
    /**
     * Fragment found in R.id.settings at the last back stack change that left two entries; the
     * first such change only records it, and later ones reload.
     */
    private var previousFragment: Fragment? = null
    /**
     * Kept so onDestroy can remove the same listener instance that onCreatePreferences added.
     */
    private var backStackChangedListener: FragmentManager.OnBackStackChangedListener? = null

    /**
     * Registered as a property initializer, so registration happens while the fragment is being
     * constructed, as the Activity Result API requires; a null uri (picker cancelled) does
     * nothing.
     */
    private val signCertSelectLauncher: ActivityResultLauncher<Array<String>> =
            registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                uri?.let {
                    // A file chosen for signing is always treated as PKCS#12 and needs a password;
                    // cancelling the dialog does nothing.
                    val dialog = InputDialog(
                        context = requireContext(),
                        inputType = 128,
                        presetText = "",
                        shouldRequestFocus = false,
                        title = getString(R.string.certificate_import),
                        message = getString(R.string.cert_import_message),
                        hint = getString(R.string.password_dialog_hint),
                        positiveTitle = getString(R.string.dialog_ok),
                        negativeTitle = getString(R.string.dialog_cancel),
                        onOkClicked = { password ->
                            handleSelectedPKCS12FileAsync(it, password, CertificateManager.CertTyp.SIGN_CERT)
                        },
                        onCancelClicked = { }
                    )
                    dialog.show()
                }
            }

    private val bioCertSelectLauncher: ActivityResultLauncher<Array<String>> =
            registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                uri?.let {
                    // MIME type reported by the content resolver; it is null when the fragment has
                    // no context or the provider reports no type.
                    val fileExtension = context?.contentResolver?.getType(it)
                    // Only an exact PKCS#12 type asks for a password; a null or any other type
                    // goes to the plain certificate import.
                    if (fileExtension == PKCS12_MIME_TYPE) {
                        val dialog = InputDialog(
                            context = requireContext(),
                            inputType = 128,
                            presetText = "",
                            shouldRequestFocus = false,
                            title = getString(R.string.certificate_import),
                            message = getString(R.string.cert_import_message),
                            hint = getString(R.string.password_dialog_hint),
                            positiveTitle = getString(R.string.dialog_ok),
                            negativeTitle = getString(R.string.dialog_cancel),
                            onOkClicked = { password ->
                                handleSelectedPKCS12FileAsync(it, password, CertificateManager.CertTyp.BIO_CERT)
                            },
                            onCancelClicked = { }
                        )
                        dialog.show()
                    } else {
                        handleSelectedBioCertFileAsync(it)
                    }
                }
            }


    private fun openFilePickerToSelectSignCert() {
        signCertSelectLauncher.launch(signCertMimeTypes)
    }

    private fun openFilePickerToSelectBioCert() {
        bioCertSelectLauncher.launch(bioCertMimeTypes)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(
            resources.getColor(R.color.base_background_color, null)
        )
    }

    /**
     * The preference XML must be inflated first so the findPreference lookups in setUpView find
     * their rows.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.sign_cert_info_preferences, rootKey)

        loadCertInfo()

        // Bound to this fragment's lifecycle and created enabled, so while it is active it takes
        // each back press, and only pops when exactly two entries are on the stack; with any other
        // count the press does nothing.
        requireActivity().onBackPressedDispatcher.addCallback(this, object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (requireActivity().supportFragmentManager.backStackEntryCount == 2) {
                    requireActivity().supportFragmentManager.popBackStack()
                }
            }
        })

        // Runs on every back stack change of the activity's manager. With two entries the first
        // change only records the fragment; a later change to two entries reloads the certificate
        // before recording again.
        val listener = FragmentManager.OnBackStackChangedListener {
            try {
                if (requireActivity().supportFragmentManager != null
                    && requireActivity().supportFragmentManager.backStackEntryCount == 2) {
                    val leftFragment = requireActivity().supportFragmentManager
                        .findFragmentById(R.id.settings)
                    //reload current fragment if redirection was sign cert but user leaves sign cert page
                    if (previousFragment != null) {
                        // The reload reads the certificate of the type shown before (no certificate
                        // is the signing page). Replacing the arguments makes later calls to
                        // loadCertInfo use it too.
                        certInfoDTO = if (certInfoDTO?.certTyp == CertificateManager.CertTyp.BIO_CERT)
                            // A shown bio certificate is reloaded as a bio certificate, while
                            // anything else, including a null DTO, is reloaded as the signing
                            // certificate.
                            CertificateManager(requireContext()).getBioCertInfoDTO(requireContext(), true)
                        else CertificateManager(requireContext()).getSigningCertInfoDTO()
                        CertInfoFragment()
                        val bundle = Bundle()
                        bundle.putParcelable(CERT_INFO_OBJECT, certInfoDTO)
                        arguments = bundle
                        loadCertInfo()
                    }
                    previousFragment = leftFragment
                }
            } catch (e: Exception) {
                // errors while reloading are ignored
            }

        }
        backStackChangedListener = listener
        requireActivity().supportFragmentManager.addOnBackStackChangedListener(listener)
    }

    /**
     * Removed here to pair with the add in onCreatePreferences; the activity is read null-safely
     * because it may already be gone.
     */
    override fun onDestroy() {
        backStackChangedListener?.let { activity?.supportFragmentManager?.removeOnBackStackChangedListener(it) }
        backStackChangedListener = null
        super.onDestroy()
    }

    /**
     * Called from onCreatePreferences, onResume and the back stack listener.
     * ViewModelProvider(this) returns the same model for this fragment on each call, so only its
     * input and observer change.
     */
    private fun loadCertInfo() {
        certInfoFragmentModel = ViewModelProvider(this).get(CertInfoFragmentModel::class.java)
        // From API 33 the typed getParcelable overload is used; older versions need the untyped,
        // deprecated one.
        val certInfoDTO = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable(CERT_INFO_OBJECT, CertInfoDTO::class.java)
        } else {
            @Suppress("DEPRECATION") arguments?.getParcelable(CERT_INFO_OBJECT)
        }
        // The model's input is set before loadData runs, and the observer is attached before
        // loadData so whatever the model publishes on data reaches setUpView.
        certInfoFragmentModel.certInfoDTO = certInfoDTO
        certInfoFragmentModel.data.observe(this) {
            this.certInfoDTO = it
            // The arguments follow the shown certificate, so onResume reloads it after a delete
            // or an import.
            arguments?.putParcelable(CERT_INFO_OBJECT, it)
            // Here certInfoDTO is the local value read from the arguments at the start of this
            // method, not the property set above, so the title follows the type that was passed
            // in; a null argument leaves the title unchanged.
            if (certInfoDTO?.certTyp == CertificateManager.CertTyp.SIGN_CERT) {
                communicationListener?.changePageTitle(context?.getString(R.string.signing_certificate))
            } else if (certInfoDTO?.certTyp == CertificateManager.CertTyp.BIO_CERT) {
                communicationListener?.changePageTitle(context?.getString(R.string.bio_certificate))
            }
            // setUpView reads the property, which now holds the value just delivered.
            setUpView()
        }
        certInfoFragmentModel.loadData()
    }

    /**
     * Re-reads the arguments on each resume, including the first one, so the certificate is loaded
     * once in onCreatePreferences and again here on first display.
     */
    override fun onResume() {
        super.onResume()
        loadCertInfo()
    }


    /**
     * Chooses one of four layouts: no certificate (signing create and import), signing certificate
     * (details plus delete), default bio certificate (details plus bio create and import), other
     * bio certificate (details plus delete). A key missing from the XML gives null, and that row
     * is skipped.
     */
    private fun setUpView() {
        val noCert = findPreference<STMultiLineTextViewPreference>("no_cert_desc")
        val certIssuedFor = findPreference<STPreference>("cert_issued_for")
        val certCompany = findPreference<STPreference>("cert_company")
        val certEmail = findPreference<STPreference>("cert_email")
        val certLocation = findPreference<STPreference>("cert_locality")
        val certCity = findPreference<STPreference>("cert_city")
        val certCountry = findPreference<STPreference>("cert_country")
        val certIssuedBy = findPreference<STPreference>("cert_issuer")
        val certSerialNr = findPreference<STPreference>("cert_serial_nr")
        val certKeyLength = findPreference<STPreference>("cert_key_length")
        val certValidityFrom = findPreference<STPreference>("cert_validity_from")
        val certValidityUntil = findPreference<STPreference>("cert_validity_until")
        val deleteCertificate = findPreference<Preference>("cert_delete")
        val createFromFile = findPreference<Preference>("pkcs12_file_select")
        val createCertificate = findPreference<Preference>("cert_create")

        // A null DTO carries no type, so the empty state always offers the signing-certificate
        // actions.
        if (certInfoDTO == null) {
            noCert?.isVisible = true
            // Disabled rows are shown but cannot be clicked.
            noCert?.isEnabled = false

            certIssuedFor?.isVisible = false
            certCompany?.isVisible = false
            certEmail?.isVisible = false
            certLocation?.isVisible = false
            certCity?.isVisible = false
            certCountry?.isVisible = false
            certIssuedBy?.isVisible = false
            certSerialNr?.isVisible = false
            certKeyLength?.isVisible = false
            certValidityFrom?.isVisible = false
            certValidityUntil?.isVisible = false
            deleteCertificate?.isVisible = false
            createCertificate?.isVisible = true
            // setOnPreferenceClickListener keeps one listener per row, so each call replaces the
            // action set by an earlier layout.
            createCertificate?.setOnPreferenceClickListener {
                communicationListener?.goToSettingsPage(PreferenceActivity.SettingsPage.CREATE_SIGN_CERT)
                true
            }
            createFromFile?.isVisible = true
            createFromFile?.setOnPreferenceClickListener {
                openFilePickerToSelectSignCert()
                true
            }
        } else {
            noCert?.isVisible = false

            // Issuer, subject, serial, key length and validity rows are always shown; the email,
            // location, city and country rows are hidden when their value is null or empty.
            certIssuedFor?.summary = certInfoDTO?.issuedTo
            certIssuedFor?.isVisible = true
            certIssuedFor?.isEnabled = false

            certCompany?.summary = certInfoDTO?.company
            certCompany?.isVisible = true
            certCompany?.isEnabled = false

            if (!certInfoDTO?.email.isNullOrEmpty()) {
                certEmail?.summary = certInfoDTO?.email
                certEmail?.isVisible = true
                certEmail?.isEnabled = false
            } else {
                certEmail?.isVisible = false
            }

            if (!certInfoDTO?.location.isNullOrEmpty()) {
                certLocation?.summary = certInfoDTO?.location
                certLocation?.isVisible = true
                certLocation?.isEnabled = false
            } else {
                certLocation?.isVisible = false
            }

            if (!certInfoDTO?.city.isNullOrEmpty()) {
                certCity?.summary = certInfoDTO?.city
                certCity?.isVisible = true
                certCity?.isEnabled = false
            } else {
                certCity?.isVisible = false
            }

            if (!certInfoDTO?.countryCode.isNullOrEmpty()) {
                certCountry?.summary = certInfoDTO?.countryCode
                certCountry?.isVisible = true
                certCountry?.isEnabled = false
            } else {
                certCountry?.isVisible = false
            }

            certIssuedBy?.summary = certInfoDTO?.issuedBy
            certIssuedBy?.isVisible = true
            certIssuedBy?.isEnabled = false

            certSerialNr?.summary = certInfoDTO?.serialNumber
            certSerialNr?.isVisible = true
            certSerialNr?.isEnabled = false

            certKeyLength?.summary = certInfoDTO?.keyLength
            certKeyLength?.isVisible = true
            certKeyLength?.isEnabled = false

            certValidityFrom?.summary = certInfoDTO?.validFrom
            certValidityFrom?.isVisible = true
            certValidityFrom?.isEnabled = false

            certValidityUntil?.summary = certInfoDTO?.validUntil
            certValidityUntil?.isVisible = true
            certValidityUntil?.isEnabled = false

            if (certInfoDTO?.certTyp == CertificateManager.CertTyp.SIGN_CERT) {
                createCertificate?.isVisible = false
                createFromFile?.isVisible = false
                deleteCertificate?.isVisible = true
                deleteCertificate?.setOnPreferenceClickListener {
                    showConfirmationDeleteDialog()
                    true
                }
            } else if (certInfoDTO?.certTyp == CertificateManager.CertTyp.BIO_CERT) {
                // A default bio certificate offers no delete, only replacement by creating or
                // importing one; a null flag counts as not default.
                if (certInfoDTO?.isDefaultBioCert == true) {
                    deleteCertificate?.isVisible = false
                    createCertificate?.isVisible = true
                    createCertificate?.setOnPreferenceClickListener {
                        communicationListener?.goToSettingsPage(PreferenceActivity.SettingsPage.CREATE_BIO_CERT)
                        true
                    }
                    createFromFile?.isVisible = true
                    createFromFile?.setOnPreferenceClickListener {
                        openFilePickerToSelectBioCert()
                        true
                    }
                } else {
                    createCertificate?.isVisible = false
                    createFromFile?.isVisible = false
                    deleteCertificate?.isVisible = true
                    deleteCertificate?.setOnPreferenceClickListener {
                        showConfirmationDeleteDialog()
                        true
                    }
                }
            }
        }
    }

    /**
     * MainScope is not tied to the fragment's lifecycle, which is why the result handling checks
     * isAdded before touching the UI.
     */
    private fun handleSelectedBioCertFileAsync(uri: Uri){
        MainScope().launch { handleSelectedBioCertFile(uri) }
    }

    private suspend fun handleSelectedBioCertFile(uri: Uri) {
        var exception: Exception? = null
        // The store runs on Dispatchers.Default, off the main thread; any exception is kept in
        // exception and handled on the main thread below instead of being thrown.
        withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {
            try {
                // requireContext throws if the fragment has been detached by now, and that failure
                // is reported the same way as a failed store.
                val inputStream = requireContext().contentResolver.openInputStream(uri)
                certInfoFragmentModel.certInfoDTO = communicationListener?.storeBioCertFileToStoreAndGetCertInfo(inputStream)
            } catch (e: Exception) {
                exception = e
            }
        }
        // Back on the main thread for UI work; if the fragment is no longer added it returns
        // without reloading, showing a toast or showing a dialog.
        withContext(MainScope().coroutineContext) {
            if (!isAdded) return@withContext
            if (exception == null) {
                certInfoFragmentModel.loadData()
                Toast.makeText(requireContext(), getString(R.string.cert_import_success_finish), Toast.LENGTH_LONG).show()
            } else {
                // The let runs even when getType returns null, so a null type falls to else. For
                // example "application/pkix-cert" gives the certificate text, while
                // "application/x-pkcs12" or null gives the PKCS#12 text.
                val importErrorMessage = context?.contentResolver?.getType(uri).let {
                    when (it) {
                        PKIX_CERT_MIME_TYPE, X509_CA_CERT_MIME_TYPE -> getString(R.string.cert_placeholder_in_error_message)
                        PKCS12_MIME_TYPE -> getString(R.string.pkcs12_placeholder_in_error_message)
                        else -> getString(R.string.pkcs12_placeholder_in_error_message)
                    }
                }
                // The chosen file-kind text fills the placeholder in the generic import error
                // message.
                displayImportErrorDialog(getString(R.string.error_default_import_message, importErrorMessage))
            }
        }
    }

    /**
     * Launched from the password dialogs' OK callbacks with the picked uri, the typed password and
     * the certificate type of the picker that was used.
     */
    internal fun handleSelectedPKCS12FileAsync(uri: Uri, password: String, certTyp: CertificateManager.CertTyp) {
        MainScope().launch { handleSelectedPKCS12File(uri, password, certTyp) }
    }

    private suspend fun handleSelectedPKCS12File(uri: Uri, password: String, certTyp: CertificateManager.CertTyp) {
        var exception: Exception? = null
        withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {
            try {
                val inputStream = requireContext().contentResolver.openInputStream(uri)
                // The certificate type decides which store the file goes to; the signing store
                // takes only the stream and password, while the bio store also needs a context.
                if (certTyp == CertificateManager.CertTyp.SIGN_CERT) {
                    certInfoFragmentModel.certInfoDTO = communicationListener?.storeSigningPKCS12ToKeyStoreAndGetCertInfo(inputStream, password)
                } else if (certTyp == CertificateManager.CertTyp.BIO_CERT) {
                    certInfoFragmentModel.certInfoDTO = communicationListener?.storeBioPKCS12ToKeyStoreAndGetCertInfo(inputStream, password, requireContext())
                }

            } catch (e: Exception) {
                exception = e
            }
        }
        withContext(MainScope().coroutineContext) {
            if (!isAdded) return@withContext
            if (exception == null) {
                certInfoFragmentModel.loadData()
                Toast.makeText(requireContext(), getString(R.string.cert_import_success_finish), Toast.LENGTH_LONG).show()
            } else {
                // This path only handles PKCS#12 files, so the error always uses the PKCS#12 text.
                val importErrorMessage = getString(R.string.pkcs12_placeholder_in_error_message)
                displayImportErrorDialog(getString(R.string.error_default_import_message, importErrorMessage))
            }
        }
    }

    /**
     * Throws if the host is not a SettingsCommunicationListener, so the listener is non-null from
     * onAttach until onDetach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is SettingsCommunicationListener) {
            throw RuntimeException("$context must implement CommunicationListener")
        } else {
            communicationListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        communicationListener = null
    }

    /**
     * The location tells onSelect which delete to run; any value other than a signing certificate,
     * a null DTO included, maps to the bio branch.
     */
    private fun showConfirmationDeleteDialog() {
        SelectDialog(
            requireContext(),
            if (certInfoDTO?.certTyp == CertificateManager.CertTyp.SIGN_CERT) SelectDialog.Location.SELECT_SIGN_CERT else SelectDialog.Location.SELECT_BIO_CERT,
            getString(R.string.confirm_delete_title),
            getString(R.string.confirm_delete_message),
            getString(R.string.dialog_confirm),
            getString(R.string.dialog_cancel),
            this
        ).show()
    }

    private fun displayCertDeleteErrorDialog() {
        MessageDialog(
            requireContext(),
            MessageDialog.ButtonType.NEGATIVE,
            getString(R.string.error_by_cert_delete_title),
            getString(R.string.error_by_cert_delete_message),
            null,
            null
        ).show()
    }
    /**
     * Shows errorMessage under the import error title with a single negative button and no
     * callbacks.
     */
    internal fun displayImportErrorDialog(errorMessage: String){
        MessageDialog(
            requireContext(),
            MessageDialog.ButtonType.NEGATIVE,
            getString(R.string.error_import_title),
            errorMessage,
            null,
            null
        ).show()
    }

    /**
     * Runs after the user confirms the delete. Deleting the signing certificate sets the model to
     * null, so the empty state appears; deleting a bio certificate puts in its place the
     * certificate returned by the listener. Any exception, including one from requireContext or
     * getString, skips the reload and toast and shows the delete error dialog.
     */
    override fun onSelect(location: SelectDialog.Location?) {
        try {
            val confirmationMessage = when (location) {
                SelectDialog.Location.SELECT_SIGN_CERT -> {
                    communicationListener?.deleteSigningCertificate()
                    certInfoFragmentModel.certInfoDTO = null
                    getString(R.string.sign_cert_delete_success_finish)
                }
                SelectDialog.Location.SELECT_BIO_CERT -> {
                   certInfoFragmentModel.certInfoDTO = communicationListener?.deleteBioCertAndGetDefaultBioCert(requireContext())
                    getString(R.string.bio_cert_delete_success_finish)
                }
                else -> ""
            }
            // Publishes the new model value so the observer updates the arguments and rebuilds the
            // rows; an unknown location leaves the model unchanged and shows an empty toast.
            certInfoFragmentModel.loadData()
            Toast.makeText(requireContext(), confirmationMessage, Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
            displayCertDeleteErrorDialog()
        }
    }

}
