package de.melrobex.mobile.signosign.viewer

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.enums.FolderType
import de.melrobex.mobile.signosign.exceptions.FileSaveException
import de.melrobex.mobile.signosign.settings.fragments.CertCreateDialogListener
import de.melrobex.mobile.signosign.util.LogConfigurator
import de.melrobex.mobile.signosign.viewer.dialogs.ConfirmationDialog
import de.melrobex.signoapi.api.STSignoViewer
import de.melrobex.signoapi.api.STSignoViewerNotifier
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

open class DocumentViewer : Fragment(), STSignoViewerNotifier, SigningOptionsDialogListener,
    FooterToolbarButtonListener, MessageDialogListener, ConfirmationDialogListener,
    ImageInsertOptionsDialogListener, SigningCertGenerationListener, CertCreateDialogListener {

    internal val logger: Logger = Logger.getLogger(DocumentViewer::class.java.name)

    private var documentHandler: DocumentHandler? = null

    internal var signoViewer: STSignoViewer? = null

    internal fun closeWithSave() {
        // Documents from the Documents or another folder are saved in place. Templates, shared and
        // opened-with documents are saved as a new file in the Documents folder instead.
        if (documentHandler?.isDocumentFromDocumentsOrOtherFolder() == true) {
            saveDocumentAsync()
        } else if (documentHandler?.isDocumentFromTemplatesOrSharedOrOpenWith() == true) {
            // Blocks the calling thread until the duplicate check on Dispatchers.Default finishes,
            // because its result decides between asking the user and saving straight away.
            if (runBlocking { existsAFileWithSameNameIn(FolderType.Documents.foldername) }) {
                showConfirmationDialog(ConfirmationDialog.DialogCause.SAVE_DUPLICATE)
            } else {
                saveAsNewFileAsync()
            }
        } else {
            LogConfigurator.log(logger, Level.SEVERE, "The location of the document is unknown.")
        }
    }

    private fun showConfirmationDialog(dialogCause: ConfirmationDialog.DialogCause) {

        val location = when (dialogCause) {
            ConfirmationDialog.DialogCause.ARCHIVE_DUPLICATE -> getString(R.string.archive_folder)
            ConfirmationDialog.DialogCause.SAVE_DUPLICATE -> getString(R.string.doc_folder)
            else -> ""
        }

        val context: Context = requireActivity()
        ConfirmationDialog(
            context,
            getString(R.string.ask_for_replace_title),
            getString(R.string.ask_for_replace_message, documentHandler?.getDocumentName(), location),
            getString(R.string.ask_for_replace_override),
            getString(R.string.ask_for_replace_keep_both),
            getString(R.string.ask_for_replace_cancel),
            this,
            dialogCause
        ).show()
    }

    /**
     * The result comes out of the launched job through a BooleanRef, and join() makes sure it is
     * written before it is read. With no documentHandler this returns false.
     */
    private suspend fun existsAFileWithSameNameIn(folder: String): Boolean = coroutineScope {
        val isDocumentExists: Ref.BooleanRef = Ref.BooleanRef()

        val checkForDuplicateFileJob: Job = launch(Dispatchers.Default) {
            isDocumentExists.element = documentHandler?.checkFileExists(folder) == true
        }
        checkForDuplicateFileJob.join()

        return@coroutineScope isDocumentExists.element
    }

    private fun saveDocumentAsync() {
        // lifecycleScope cancels the save when the fragment's lifecycle is destroyed.
        lifecycleScope.launch { saveDocument() }
    }

    private suspend fun saveDocument() {
        LogConfigurator.log(logger, Level.FINEST, "Called saveDocument")

        val isErrorOccurred: Ref.BooleanRef = Ref.BooleanRef()

        // The save runs off the main thread. Only FileSaveException is caught and turned into the
        // error flag; any other exception escapes this coroutine.
        withContext(Dispatchers.Default) {
            try {
                val documentBytes = signoViewer?.documentAsFile
                // With no documentHandler nothing is saved and no error is flagged.
                getDocumentHandler()?.saveDocument(documentBytes)
            } catch (e: FileSaveException) {
                isErrorOccurred.element = true
                LogConfigurator.log(logger, Level.SEVERE, e.buildAndGetErrorMessage(
                    FileSaveException.ErrorType.SAVE_ERROR, "Called saveDocument"))
            }
        }

        // handleSaveResult runs on the main thread, after the save block has finished and set the
        // flag.
        withContext(Dispatchers.Main) {
            handleSaveResult(isErrorOccurred, this@DocumentViewer)
        }
    }

    private fun saveAsNewFileAsync() {
        lifecycleScope.launch { saveDocumentAsNewFile() }
    }

    private suspend fun saveDocumentAsNewFile() {
        LogConfigurator.log(logger, Level.FINEST, "Called saveDocumentAsNewFile")

        val isErrorOccurred: Ref.BooleanRef = Ref.BooleanRef()

        withContext(Dispatchers.Default) {
            try {
                val documentBytes = signoViewer?.documentAsFile
                getDocumentHandler()?.saveDocumentAsNewFile(FolderType.Documents.foldername, documentBytes)
            } catch (e: FileSaveException) {
                isErrorOccurred.element = true
                LogConfigurator.log(logger, Level.SEVERE, e.buildAndGetErrorMessage(
                    FileSaveException.ErrorType.SAVE_ERROR, "Called saveDocumentAsNewFile"))
            }
        }

        withContext(Dispatchers.Main) {
            handleSaveResult(isErrorOccurred, this@DocumentViewer)
        }
    }

}
