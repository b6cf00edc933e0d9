package de.melrobex.mobile.signosign.viewer

import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.esafirm.imagepicker.model.Image
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.enums.FolderType
import de.melrobex.mobile.signosign.settings.fragments.CertCreateDialogListener
import de.melrobex.mobile.signosign.util.LogConfigurator
import de.melrobex.mobile.signosign.viewer.dialogs.ConfirmationDialog
import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog
import de.melrobex.mobile.signosign.viewer.viewmodels.DocumentViewerModel
import de.melrobex.signoapi.api.STSignoViewer
import de.melrobex.signoapi.api.STSignoViewerNotifier
import java.io.File
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

// Fragment that shows a document and handles image insertion, sharing and archiving.
open class DocumentViewer : Fragment(), STSignoViewerNotifier, SigningOptionsDialogListener,
        FooterToolbarButtonListener, MessageDialogListener, ConfirmationDialogListener,
        ImageInsertOptionsDialogListener, SigningCertGenerationListener, CertCreateDialogListener {

    private val logger = Logger.getLogger(this::class.java.name)
    private var signoViewer: STSignoViewer? = null
    private var progressBar: ProgressBar? = null
    private var documentHandler: DocumentHandler? = null

    private var documentViewerModel: DocumentViewerModel? = null

    internal fun showErrorDialogByImageInserting(message: String) {
        documentViewerModel?.setRectOnViewer(false)
        MessageDialog(
                requireActivity(),
                MessageDialog.ButtonType.NEGATIVE,
                resources.getString(R.string.image_add_error_title),
                message,
                this,
                MessageDialog.MessageReason.INSERTING_IMAGE_FAILED
        ).show()
    }

    /**
     * Reading failures use the same INSERTING_IMAGE_FAILED reason, so the listener handles them
     * like insertion failures.
     */
    internal fun showErrorDialogByImageReading(message: String) {
        documentViewerModel?.setRectOnViewer(false)
        MessageDialog(
                requireActivity(),
                MessageDialog.ButtonType.NEGATIVE,
                resources.getString(R.string.image_read_error_title),
                message,
                this,
                MessageDialog.MessageReason.INSERTING_IMAGE_FAILED
        ).show()
    }

    fun showErrorDialogByImageCapturing() {
        documentViewerModel?.setRectOnViewer(false)
        MessageDialog(
                requireActivity(),
                MessageDialog.ButtonType.NEGATIVE,
                resources.getString(R.string.image_capture_error_title),
                resources.getString(R.string.image_capture_error_message),
                this,
                MessageDialog.MessageReason.INSERTING_IMAGE_FAILED
        ).show()
    }

    private suspend fun insertImagesOnNewPage(imageList: MutableList<Image>) {
        progressBar?.visibility = View.VISIBLE
        // Ref holders let the background helper report the inserted page and the error flag back,
        // so the main-thread step can read them after the first withContext returns.
        val insertedPage = Ref.ObjectRef<Any>()
        val isErrorOccurred = Ref.BooleanRef()
        val messages = StringBuilder()
        // Image insertion runs off the main thread, and the result dialog is shown on Main only
        // after it completes.
        withContext(Dispatchers.Default) {
            insertImagesInBackground(
                    imageList,
                    this@DocumentViewer,
                    insertedPage,
                    isErrorOccurred,
                    messages)
        }
        withContext(Dispatchers.Main) {
            showInsertedImagesResult(
                    messages,
                    isErrorOccurred,
                    this@DocumentViewer,
                    insertedPage)
        }
    }

    override fun onShareButtonClicked() {
        // lifecycleScope cancels the share when the fragment's lifecycle is destroyed.
        lifecycleScope.launch {
            shareDocument()
        }
    }

    private suspend fun shareDocument() {
        // Assigned on the background dispatcher and read on Main; it stays null when any step
        // above fails.
        var uri: Uri? = null
        val isErrorOccurred = Ref.BooleanRef()

        LogConfigurator.log(logger, Level.FINEST, "Called shareDocument")
        withContext(Dispatchers.Default) {
            try {
                // A null handler or document name throws here, and the catch below turns that into
                // the sharing error result.
                val fileName = File(requireActivity().cacheDir, getDocumentHandler()?.getDocumentName()!!)
                signoViewer?.getDocumentAsFile()?.let { fileName.writeBytes(it) }
                // The exported copy in the cache dir is exposed through FileProvider under the
                // authority from getFileProviderName().
                uri = FileProvider.getUriForFile(requireActivity(), getFileProviderName(), fileName)
            } catch (e: Exception) {
                isErrorOccurred.element = true
                LogConfigurator.log(logger, Level.SEVERE, "An error occurred by sharing the document: " + e.localizedMessage)
            }

        }
        withContext(Dispatchers.Main) {
            showShareResult(isErrorOccurred, this@DocumentViewer, uri)
        }
    }

    internal fun showErrorDialogBySharingFailed() {
        // No MessageReason is passed, unlike the image error dialogs.
        MessageDialog(
                requireActivity(),
                MessageDialog.ButtonType.NEGATIVE,
                resources.getString(R.string.doc_not_shared_title),
                resources.getString(R.string.doc_not_shared_message),
                this,
                null
        ).show()
    }

    override fun onArchiveButtonClicked() {
        // With no handler or a non-archivable document, the click does nothing.
        if (documentHandler?.isDocumentArchivable() == true) {
            // runBlocking holds the calling thread until the duplicate-name check in the archive
            // folder finishes.
            if (runBlocking { existsAFileWithSameNameIn(FolderType.Archive.foldername) })
                // A same-named archive file asks the user first instead of archiving right away.
                showConfirmationDialog(ConfirmationDialog.DialogCause.ARCHIVE_DUPLICATE)
            else
                archiveDocumentAsync(true)
        }
    }

    private fun archiveDocumentAsync(asNewFile: Boolean) {
        lifecycleScope.launch {
            archiveDocument(asNewFile)
        }
    }
}
