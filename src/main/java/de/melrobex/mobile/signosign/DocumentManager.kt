/*
 * Shows a start screen with three folder entries: archive, documents and templates. Tapping an
 * entry reads that folder's stored location from the preferences. It then opens the system
 * document picker for PDF files, starting in that folder when one is set. A picked file's URI goes
 * to the host activity through CommunicationListener.performStartDocumentViewer. The host must
 * implement CommunicationListener, because onAttach throws otherwise, and the result launcher is
 * registered while the fragment is constructed, as AndroidX requires before the fragment is
 * created.
 */
package de.melrobex.mobile.signosign

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import de.melrobex.mobile.signosign.enums.FolderType
import de.melrobex.mobile.signosign.helperclasses.LocationSelector
import de.melrobex.mobile.signosign.settings.PreferenceValues

class DocumentManager : Fragment() {

    /**
     * Set in onAttach; while it is null, every call made through ?. silently does nothing.
     */
    private var communicationListener: CommunicationListener? = null

    companion object {
        @JvmStatic
        fun newInstance(): DocumentManager {
            return DocumentManager()
        }
    }

    private val requestFileLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A cancelled picker, or a result without a data URI, is ignored, so no viewer is
                // started.
                result.data?.data?.let { uri ->
                    handleSelectedPdfDocument(uri)
                }
            }
        }

    private fun handleSelectedPdfDocument(uri: Uri) {
        // Passes no document origin; only the URI identifies the picked file.
        communicationListener?.performStartDocumentViewer(uri, null)
    }

    /**
     * folderName is the stored folder as a URI string; an empty string means the picker opens at
     * its own default location.
     */
    private fun openSpecificFolder(folderName: String) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/pdf"
            if (folderName.isNotEmpty()) {
                // If the fragment is detached, context is null, so no initial location is set, but
                // the picker still launches.
                val file = context?.let { DocumentFile.fromTreeUri(it, Uri.parse(folderName)) }
                file?.let {
                    val uri = it.uri
                    // EXTRA_INITIAL_URI is only a hint, so the document provider may open
                    // somewhere else.
                    putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
                }
            }
        }
        requestFileLauncher.launch(intent)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast at attach time, so later listener calls can rely on the host type.
        if (context is CommunicationListener) {
            communicationListener = context
        } else {
            throw RuntimeException("$context must implement CommunicationListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.doc_manager_fragment, container, false)

        // Toolbar konfigurieren
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        val appNameTextView = view.findViewById<TextView>(R.id.app_name)
        appNameTextView.setText(R.string.app_name)
        (activity as? androidx.appcompat.app.AppCompatActivity)?.setSupportActionBar(toolbar)
        (activity as? androidx.appcompat.app.AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        (activity as? androidx.appcompat.app.AppCompatActivity)?.supportActionBar?.setDisplayShowTitleEnabled(false)

        // The page title is not used on this screen.
        view.findViewById<TextView>(R.id.page_title).visibility = View.GONE

        //Archiv-Ordner manually initialized
        val locationArchiv = view.findViewById<LocationSelector>(R.id.location_archive)
        locationArchiv.setLocationName(this.getString(R.string.archivefolder))
        locationArchiv.setLocationIcon(R.drawable.archivfolder)
        locationArchiv.setOnClickListener {
            // The preference is read on each click, not once in onCreateView, so a folder changed
            // in the settings applies without rebuilding the view; the key comes from FolderType.
            val foldername = PreferenceValues.getPreferenceString(FolderType.Archive.foldername, this.context)
            openSpecificFolder(foldername)
        }
        //Documents-Ordner manual initialisieren
        val locationDocuments = view.findViewById<LocationSelector>(R.id.location_documents)
        locationDocuments.setLocationName(this.getString(R.string.filesfolder))
        locationDocuments.setLocationIcon(R.drawable.documentfolder)
        locationDocuments.setOnClickListener {
            // Same flow as the archive entry, with the documents folder key.
            val foldername = PreferenceValues.getPreferenceString(FolderType.Documents.foldername, this.context)
            openSpecificFolder(foldername)
        }
        //Verzeichnis für Vorlagendokumente
        val locationTemplates = view.findViewById<LocationSelector>(R.id.location_templates)
        locationTemplates.setLocationName(this.getString(R.string.templatesfolder))
        locationTemplates.setLocationIcon(R.drawable.templatefolder)
        locationTemplates.setOnClickListener {
            // Same flow again, with the templates folder key.
            val foldername = PreferenceValues.getPreferenceString(FolderType.Templates.foldername, this.context)
            openSpecificFolder(foldername)
        }

        return view
    }
}
