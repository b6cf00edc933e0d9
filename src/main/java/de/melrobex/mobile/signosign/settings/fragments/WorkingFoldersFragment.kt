/*
 * Lets the user choose three working folders (documents, archive and templates) with the system
 * folder picker and saves each chosen tree URI as a string preference. Each time the page resumes,
 * setupPreferenceSettings attaches click listeners and refreshes the summaries. A click opens the
 * picker through one of three launchers. Each launcher's callback rejects a folder already stored
 * for another type; otherwise it takes lasting read and write access, saves the URI and updates
 * the summary. Outside dialog mode, the host must implement SettingsCommunicationListener, which
 * onAttach stores before onCreatePreferences uses it for the page title.
 */
package de.melrobex.mobile.signosign.settings.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.documentfile.provider.DocumentFile
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.enums.FolderType
import de.melrobex.mobile.signosign.settings.PreferenceKeys
import de.melrobex.mobile.signosign.settings.PreferenceValues
import de.melrobex.mobile.signosign.settings.SettingsCommunicationListener
import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog

class WorkingFoldersFragment() : PreferenceFragmentCompat() {

    // The flag lives in the arguments, so the fragment manager can rebuild the page after a
    // recreation through the constructor without arguments.
    constructor(useInDialog: Boolean) : this() {
        arguments = Bundle().apply { putBoolean("useInDialog", useInDialog) }
    }

    /**
     * requireArguments throws IllegalStateException if the fragment was built with the no-argument
     * constructor and no arguments were set later, so that constructor alone is not enough.
     */
    private val useInDialog: Boolean get() = requireArguments().getBoolean("useInDialog")

    private var communicationListener: SettingsCommunicationListener? = null
    private val prefs by lazy {
        preferenceManager.sharedPreferences
    }

    /**
     * These lookups are lazy, so the first access must come after setPreferencesFromResource has
     * inflated the page; otherwise findPreference yields null and the lookup throws.
     */
    private val documentFolderPreference by lazy {
        findPreference<Preference>(PreferenceKeys.getDOCUMENTFOLDER_KEY()) ?: throw IllegalStateException("Missing target directory preference!")
    }
    private val archiveFolderPreference by lazy {
        findPreference<Preference>(PreferenceKeys.getARCHIVFOLDER_KEY()) ?: throw IllegalStateException("Missing target directory preference!")
    }
    private val templateFolderPreference by lazy {
        findPreference<Preference>(PreferenceKeys.getTEMPLATESFOLDER_KEY()) ?: throw IllegalStateException("Missing target directory preference!")
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.workingfolders_preferences, rootKey)
        if (!useInDialog)
            // The non-null assertion relies on onAttach having stored the listener, which the
            // fragment lifecycle runs before onCreate and so before this method.
            communicationListener!!.changePageTitle(context?.getString(R.string.Workingfolders))
    }

    /**
     * Launchers must be registered as fields, before the fragment is created. If the picker is
     * cancelled, uri is null; the check then compares the text "null" against the stored values,
     * and uri?.let skips saving.
     */
    private val documentFolderResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        it.data?.data.also { uri ->
            if (isFolderUnused(uri, FolderType.Documents)) {
                // The persistable grant keeps access to the tree after the app restarts, which the
                // stored URI string depends on.
                uri?.let { uri ->
                    requireContext().applicationContext
                        .contentResolver
                        .takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    PreferenceValues.setPreferenceString(FolderType.Documents.foldername, uri.toString(), requireActivity())
                    setFolderSummary(documentFolderPreference, uri.toString())
                }
            }
        }
    }

    private val archiveFolderResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        it.data?.data.also { uri ->
            if (isFolderUnused(uri, FolderType.Archive)) {
                uri?.let { uri ->
                    requireContext().applicationContext
                        .contentResolver
                        .takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    PreferenceValues.setPreferenceString(FolderType.Archive.foldername, uri.toString(), requireActivity())
                    setFolderSummary(archiveFolderPreference, uri.toString())
                }
            }
        }
    }

    private val templateFolderResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        it.data?.data.also { uri ->
            if (isFolderUnused(uri, FolderType.Templates)) {
                uri?.let { uri ->
                    requireContext().applicationContext
                        .contentResolver
                        .takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    PreferenceValues.setPreferenceString(FolderType.Templates.foldername, uri.toString(), requireActivity())
                    setFolderSummary(templateFolderPreference, uri.toString())
                }
            }
        }
    }

    /**
     * Checks the other two folder types in a fixed order: templates, documents, archive. The first
     * match shows a dialog naming that folder and returns false. For example, choosing the stored
     * documents URI for Archive fails the templates test, matches the second branch and reports
     * the files folder. Choosing the URI already stored for the same type passes.
     */
    private fun isFolderUnused(uri : Uri?, folderType: FolderType) : Boolean {
        if (folderType != FolderType.Templates
            && uri.toString() == PreferenceValues.getPreferenceString(FolderType.Templates.foldername, context)) {
                MessageDialog(requireContext(), MessageDialog.ButtonType.POSITIVE
                    , getString(R.string.Folder_is_in_use_Title)
                    , String.format(getString(R.string.Folder_is_in_use), getString(R.string.templatesfolder)), null, null).show()
            return false
        } else if (folderType != FolderType.Documents
            && (uri.toString() == PreferenceValues.getPreferenceString(FolderType.Documents.foldername, context))) {
            MessageDialog(requireContext(), MessageDialog.ButtonType.POSITIVE
                , getString(R.string.Folder_is_in_use_Title)
                , String.format(getString(R.string.Folder_is_in_use), getString(R.string.filesfolder)), null, null).show()
            return false
        } else if (folderType != FolderType.Archive
            && (uri.toString() == PreferenceValues.getPreferenceString(FolderType.Archive.foldername, context))) {
            MessageDialog(requireContext(), MessageDialog.ButtonType.POSITIVE
                , getString(R.string.Folder_is_in_use_Title)
                , String.format(getString(R.string.Folder_is_in_use), getString(R.string.archivefolder)), null, null).show()
            return false
        }
        return true
    }

    /**
     * This runs on every resume, so the summaries follow the stored values. Calling it again just
     * replaces the listeners.
     */
    fun setupPreferenceSettings() {

        documentFolderPreference.setOnPreferenceClickListener {

            // Passes the current stored value so the picker can open at the folder already chosen.
            documentFolderResult.launch(startFolderSelectIntent(PreferenceValues.getPreferenceString(FolderType.Documents.foldername, context)))
            true
        }
        setFolderSummary(documentFolderPreference, PreferenceValues
                .getPreferenceString(FolderType.Documents.foldername, requireActivity()))

        // Set preferences for Default Archiv Folder/URI
        archiveFolderPreference.setOnPreferenceClickListener {

            archiveFolderResult.launch(startFolderSelectIntent(PreferenceValues.getPreferenceString(FolderType.Archive.foldername, context)))
            true
        }
        setFolderSummary(archiveFolderPreference, PreferenceValues
                .getPreferenceString(FolderType.Archive.foldername, requireActivity()))

        templateFolderPreference.setOnPreferenceClickListener {

            templateFolderResult.launch(startFolderSelectIntent(PreferenceValues.getPreferenceString(FolderType.Templates.foldername, context)))
            true
        }
        setFolderSummary(templateFolderPreference, PreferenceValues
                .getPreferenceString(FolderType.Templates.foldername, requireActivity()))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets an opaque background so the page does not show what is behind it.
        view.setBackgroundColor(resources.getColor(R.color.base_background_color, null))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // In dialog mode no listener is needed, because onCreatePreferences skips the title
        // change.
        if ((useInDialog))
            return
        communicationListener = if (context is SettingsCommunicationListener) {
            context
        } else {
            throw RuntimeException("$context must implement CommunicationListener")
        }
    }

    override fun onResume() {
        super.onResume()
        setupPreferenceSettings()
    }

    override fun onDetach() {
        super.onDetach()
        // Clears the reference so the fragment does not keep the detached host.
        communicationListener = null
    }

    /**
     * A null or empty name gives a plain picker intent. Otherwise the name is parsed as a tree
     * URI, and if DocumentFile yields a file, its URI becomes the picker's starting location.
     */
    private fun startFolderSelectIntent(folderName: String?): Intent {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        if(folderName != null && folderName.isNotEmpty()) {
            val file = context?.let { DocumentFile.fromTreeUri(it, Uri.parse(folderName)) }
            if (file != null)
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, file.uri)
        }
        return intent
    }

    private fun setFolderSummary(pref : Preference, value : String) {
        // With nothing stored, the default text is chosen by which preference object this is. Any
        // preference other than documents or templates gets the archive text.
        if (value == "") {
            if (pref == documentFolderPreference)
                pref.summary = getString(R.string.documentFolderSummary)
            else if (pref == templateFolderPreference)
                pref.summary = getString(R.string.templateFolderSummary)
            else
                pref.summary = getString(R.string.archiveFolderSummary)
        } else
            // Show only the last path segment of the encoded tree URI
            pref.summary = value.substringAfterLast("%2F")
    }
}
