package de.melrobex.mobile.signosign.viewer

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.enums.FolderType
import de.melrobex.mobile.signosign.exceptions.FileSaveException
import de.melrobex.mobile.signosign.settings.PreferenceValues
import de.melrobex.mobile.signosign.util.FileReader
import de.melrobex.mobile.signosign.util.LogConfigurator
import java.io.FileNotFoundException
import java.util.logging.Level
import java.util.logging.Logger

class DocumentHandler(
    context: Context,
    private var documentUri: Uri?,
    documentOrigin: DocumentOrigin?
) {
    var documentData: ByteArray? = null
        private set
    var documentName: String? = null
        private set
    private var documentNameWithoutExtension: String? = null
    private var originFileTreeUri: Uri? = null

    private val logger: Logger = Logger.getLogger("DocumentHandler")
    private var documentOrigin: DocumentOrigin?
    private var context: Context?
    private var defaultFileName: String?
    private var documentFolderName: String?

    val documentNameWithoutExt: String?
        get() = documentNameWithoutExtension

    fun getDocumentOrigin(): DocumentOrigin? {
        return documentOrigin
    }

    init {
        this.documentOrigin = documentOrigin
        this.context = context
        defaultFileName = context.getString(R.string.default_doc_name)
        // Taken from the URI given at construction and matched later against the configured
        // folders in checkFolderNames.
        this.documentFolderName = getDocumentFolderName(documentUri)
    }

    /**
     * Must run before any save, archive or name lookup. Until then documentName and documentData
     * are null, so findFile lookups are skipped and saves fail with "DocumentFile not found.". The
     * origin is resolved only when none was given to the constructor.
     */
    fun initializeAsync() {
        documentData = fetchDocDataFromUri(documentUri)
        documentName = fetchDocNameFromUri(documentUri)
        // Drops only the last extension: "a.b.pdf" becomes "a.b", and a name without a dot stays
        // unchanged.
        documentNameWithoutExtension = documentName?.substringBeforeLast(".")
        if (this.documentOrigin == null) {
            resolveDocumentOrigin()
        }
    }

    /**
     * Documents is checked before Templates and Archive, and the first match wins. Each check also
     * overwrites originFileTreeUri with the URI of the folder it tried.
     */
    private fun resolveDocumentOrigin() {
        if (checkFileLocation(FolderType.Documents.foldername) == true) {
            documentOrigin = DocumentOrigin.DOCUMENTS
            return
        }

        if (checkFileLocation(FolderType.Templates.foldername) == true) {
            documentOrigin = DocumentOrigin.TEMPLATES
            return
        }
        if (checkFileLocation(FolderType.Archive.foldername) == true) {
            documentOrigin = DocumentOrigin.ARCHIVE
            return
        }
        documentOrigin = DocumentOrigin.OTHER
    }

    private fun fetchDocNameFromUri(documentUri: Uri?): String? {
        documentUri?.let { documentUri ->
            FileReader.getFileNameFromUri(context, documentUri).apply {
                if (this != null) {
                    return this
                }
            }
        }
        // Used when the URI is null or no name could be read from it.
        return defaultFileName
    }

    private fun fetchDocDataFromUri(documentUri: Uri?): ByteArray? {
        return FileReader.getDocumentFromUri(context, documentUri)
    }

    private fun checkFileLocation(possibleFileOrigin: String): Boolean? {
        val originPattern = PreferenceValues.getPreferenceString(possibleFileOrigin, context)
        if (originPattern.isNotEmpty()) {
            val path = Uri.parse(originPattern)
            originFileTreeUri = path
            return checkFolderNames(path)
        }
        return false
    }

    private fun getDocumentFolderName(uri: Uri?): String? {
        return uri?.pathSegments?.lastOrNull()
    }

    /**
     * Parent match: the last decoded path segment of the opened document, up to its last "/", must
     * equal the last segment of the configured folder URI, e.g. "primary:Documents/a.pdf" lies in
     * "primary:Documents". Returns null when either name is missing, and callers treat null like
     * false.
     */
    private fun checkFolderNames(uri: Uri): Boolean? {
        val originFolderName = getDocumentFolderName(uri)
        if (originFolderName != null) {
            this.documentFolderName?.let {
                return it.substringBeforeLast("/") == originFolderName
            }
        }

        return null
    }

    fun isDocumentModified(currentDocument: ByteArray?): Boolean {
        // Null or empty input means the document could not be loaded and is reported as
        // unmodified.
        return if (currentDocument != null && currentDocument.isNotEmpty()) {
            documentData?.size != currentDocument.size
        } else {
            // error, document could't be load
            false
        }
    }

    /**
     * Attempts to save the byte array representation of a document.
     *
     * Documents from other folders overwrite the opened file. All other documents overwrite
     * the file with the same name in the Documents folder selected in the settings.
     *
     * @param documentToSave The byte array representation of the document to be saved.
     * @throws FileSaveException if an exception occurs during the saving process.
     */
    @Throws(FileSaveException::class)
    fun saveDocument(documentToSave: ByteArray) {
        // Files from unknown folders are written back to the URI they were opened from. Every
        // other origin is written by name into the configured Documents folder.
        if (documentOrigin == DocumentOrigin.OTHER) {
            val targetUri = documentUri
            val documentFile = targetUri?.let {
                context?.let { context ->
                    DocumentFile.fromSingleUri(context,
                        it
                    )
                }
            }
            performSave(documentFile, documentToSave)
        } else {
            val targetDir = FolderType.Documents.foldername
            saveFile(targetDir, documentToSave)
        }
    }


    @Throws(FileSaveException::class)
    private fun saveFile(toFolder: String, pdfData: ByteArray) {
        val documentDirectoryPath = PreferenceValues.getPreferenceString(toFolder, context)
        if (documentDirectoryPath.isNotEmpty()) {
            val folder = documentDirectoryPath.let { context?.let { it1 ->
                DocumentFile.fromTreeUri(it1,
                    Uri.parse(it)
                )
            } }
            if (folder != null) {
                // Nothing is created here. The Documents folder must already hold a file named
                // documentName, and a null name or no match makes performSave throw.
                val pdfFile = documentName?.let { folder.findFile(it) }
                performSave(pdfFile, pdfData)
            } else {
                throw FileSaveException(documentOrigin,
                    null,
                    "The directory folder could not be found."
                )
            }
        } else {
            throw FileSaveException(documentOrigin,
                null,
                "The directory path was not selected."
            )
        }
    }

    @Throws(FileSaveException::class)
    private fun performSave(documentFile: DocumentFile?, pdfData: ByteArray) {
        if (documentFile == null) {
            throw FileSaveException(documentOrigin,
                null,
                "DocumentFile not found."
            )
        }

        try {
            // Mode "wt" truncates the file and writes from its start.
            context?.contentResolver?.openOutputStream(documentFile.uri, "wt")?.use {
                it.write(pdfData)
            }
        } catch (e: FileNotFoundException) {
            throw FileSaveException(documentOrigin,
                e.localizedMessage,
                "The file could not be found."
            )
        } catch (e: Exception) {
            throw FileSaveException(documentOrigin,
                e.localizedMessage,
                "An IOException has occurred."
            )
        }
    }

    /**
     * Attempts to save the document as a new file in the folder defined in the settings.
     *
     * Duplicate file names are prevented: an incremented number is appended to the file name if necessary.
     *
     * @param toFolder The target folder name.
     * @param documentToSave The byte array representation of the document to be saved.
     * @throws FileSaveException if an exception occurs during the saving process.
     */
    @Throws(FileSaveException::class)
    fun saveDocumentAsNewFile(toFolder: String, documentToSave: ByteArray) {
        try {
            val dirTree = PreferenceValues.getPreferenceString(toFolder, context)
            if (dirTree.isNotEmpty()) {
                val newFileDirUri = Uri.parse(dirTree)
                val uri = Uri.parse(dirTree)
                // The unique name is computed before the directory check, so an invalid folder is
                // listed as empty here.
                val fileName = getUniqueFileName(uri)
                val newFileDirectory =
                    context?.let { DocumentFile.fromTreeUri(it, newFileDirUri) }
                if (newFileDirectory != null && newFileDirectory.isDirectory) {
                    val newFile = fileName?.let {
                        newFileDirectory.createFile("application/pdf", it)
                    } ?: throw FileSaveException(documentOrigin,
                        null,
                        "The new file could not be created."
                    )
                    context?.let {
                        newFile?.let { newFile ->
                            it.contentResolver?.openOutputStream(newFile.uri, "w")?.use {
                                it.write(documentToSave)
                            }
                        }
                    }
                } else {
                    throw FileSaveException(documentOrigin,
                        null,
                        "The directory folder could not be found."
                    )
                }
            } else {
                throw FileSaveException(documentOrigin,
                    null,
                    "The directory path was not selected."
                )
            }
        } catch (e: Exception) {
            throw FileSaveException(documentOrigin,
                e.localizedMessage,
                "The file could not be saved as a new file."
            )
        }
    }

    /**
     * Attempts to archive the document represented by the byte array.
     *
     * The contents of the byte array are either saved as a new file or overwrite
     * the file with the same name in the archive folder.
     *
     * @param documentToSave Document byte array.
     * @param asNewFile Indicates whether to save as a new file or overwrite the document.
     * @throws FileSaveException if an exception occurs during the archiving process.
     */
    @Throws(FileSaveException::class)
    fun archiveDocument(documentToSave: ByteArray, asNewFile: Boolean) {
        // Only documents from the Documents folder are moved. Every other origin writes a copy
        // into the archive, either under a unique name or over a file with the same name.
        if (documentOrigin == DocumentOrigin.DOCUMENTS) {
            archiveDocumentFromDocumentsFolder(documentToSave, asNewFile)
        } else if (asNewFile) {
            saveDocumentAsNewFile(FolderType.Archive.foldername, documentToSave)
        } else {
            saveFile(FolderType.Archive.foldername, documentToSave)
        }
    }

    @Throws(FileSaveException::class)
    private fun archiveDocumentFromDocumentsFolder(documentToSave: ByteArray, asNewFile: Boolean) {
        // Order matters: the in-place save must come first, so that the move copies the updated
        // bytes and not the old file.
        saveDocument(documentToSave)
        moveDocumentFromDocumentsToArchiveFolder(asNewFile)
    }

    @Throws(FileSaveException::class)
    private fun moveDocumentFromDocumentsToArchiveFolder(newFile: Boolean) {
        // Retrieve the Documents folder tree
        val sourceDirectoryTree = PreferenceValues.getPreferenceString(FolderType.Documents.foldername, context)
        if (sourceDirectoryTree.isNotEmpty()) {
            val sourceUri = Uri.parse(sourceDirectoryTree)
            val destinationTree = PreferenceValues.getPreferenceString(FolderType.Archive.foldername, context)
            // Retrieve destination folder path
            if (destinationTree.isNotEmpty()) {
                // Create source and destination DocumentFile objects
                val sourceDocumentFolder = context?.let { DocumentFile.fromTreeUri(it, sourceUri) }
                val destinationFolder = context?.let { DocumentFile.fromTreeUri(it, Uri.parse(destinationTree)) }

                // Construct the source URI for the original document
                val sourceDocument = documentName?.let { sourceDocumentFolder?.findFile(it) }
                val fromUri = sourceDocument?.uri
                // Check if destination folder exists
                if (sourceDocumentFolder != null && destinationFolder != null && destinationFolder.exists() && destinationFolder.isDirectory) {
                    // Destination file that receives the copied content
                    val destinationFile = if (newFile) {
                        // Get a unique name if we have copy
                        val newFileDirUri = Uri.parse(destinationTree)
                        // If documentName is null the name is null, no file is created, and the
                        // write check below throws.
                        val uniqueName = getUniqueFileName(newFileDirUri)
                        uniqueName?.let {
                            destinationFolder.createFile("application/pdf",
                                it
                            )
                        }
                    } else {
                        // Overwrite the file with the same name in the destination folder
                        documentName?.let { destinationFolder.findFile(it) }
                    }

                    // When overwriting, a file with the same name must already exist in the
                    // archive, because findFile never creates one.
                    if (destinationFile != null && destinationFile.exists() && destinationFile.canWrite()) {
                        try {
                            if (fromUri == null) {
                                throw FileSaveException(documentOrigin,
                                    null,
                                    "The sourceUri not found."
                                )
                            }
                            // Open input stream for source document
                            // Open output stream for destination document
                            context?.contentResolver?.openInputStream(fromUri)?.use {
                                inputStream -> context?.contentResolver?.openOutputStream(destinationFile.uri, "wt")?.use { outputStream ->
                                inputStream.copyTo(outputStream)
                            }
                            }

                            // Delete the original file from the source location
                            sourceDocument?.delete()
                        } catch (e: Exception) {
                            // This also catches the FileSaveException for a missing source URI
                            // above, so that case surfaces with this message.
                            throw FileSaveException(documentOrigin,
                                null,
                                "File move operation failed."
                            )
                        }
                    } else {
                        throw FileSaveException(documentOrigin,
                            null,
                            "Unable to create files or no write permission to destination folder."
                        )
                    }
                } else {
                    throw FileSaveException(documentOrigin,
                        null,
                        "Source file or destination folder not found or destination folder is not a folder."
                    )
                }
            } else {
                throw FileSaveException(documentOrigin,
                    null,
                    "The archive directory path was not selected."
                )
            }
        } else {
            throw FileSaveException(documentOrigin,
                null,
                "The document directory path was not selected."
            )
        }
    }

    // Function to generate unique file name
    private fun getUniqueFileName(directoryUri: Uri): String? {
        val baseFileName = documentName
        var newFileName = baseFileName
        var count = 1

        // The folder listing is read again on every pass. With "report.pdf" and "report(1).pdf"
        // present, the loop yields "report(2).pdf". Suffixed names always end in ".pdf", whatever
        // the original extension was.
        while (newFileName in getExistingFileNames(context, directoryUri)) {
            newFileName = "$documentNameWithoutExtension($count).pdf"
            count++
        }

        return newFileName
    }

    private fun getExistingFileNames(context: Context?, directoryUri: Uri): List<String> {
        val fileNames = mutableListOf<String>()
        val directory = context?.let { DocumentFile.fromTreeUri(it, directoryUri) }
        if (directory != null && directory.isDirectory) {
            directory.listFiles().forEach { file ->
                if (file.isFile) {
                    file.name?.let { fileNames.add(it) }
                }
            }
        }
        return fileNames
    }

    fun existsAFileWithSameNameIn(folder: String): Boolean {
        return existFileInPath(PreferenceValues.getPreferenceString(folder, context))
    }

    private fun existFileInPath(filePath: String): Boolean {
        // An empty folder setting logs a warning and counts as no match.
        var fileExists = false
        if (filePath.isNotEmpty()) {
            val path = filePath
            val uri = Uri.parse(path)
            // Build the DocumentFile object representing the folder in which the document exists
            val savedDocumentFile = context?.let { DocumentFile.fromTreeUri(it, uri) }
            val docInFile = documentName?.let { savedDocumentFile?.findFile(it) }
            if (docInFile != null) {
                fileExists = true
            }
        } else {
            LogConfigurator.log(logger,
                Level.WARNING,
                "The directory path was not selected."
            )
        }
        return fileExists
    }

    /**
     * True for every origin except ARCHIVE and null, including after release().
     */
    fun isDocumentArchivable(): Boolean {
        var result = false

        if (isDocumentOriginDocumentsFolder()) {
            result = true
        }

        if (isDocumentOriginTemplatesFolder()) {
            result = true
        }

        if (isDocumentOpenWithOrShared()) {
            result = true
        }

        if (isDocumentOriginOtherFolder()) {
            result = true
        }

        return result
    }

    private fun isDocumentOpenWithOrShared(): Boolean {
        return documentOrigin == DocumentOrigin.OPEN_WITH_OR_SHARED
    }

    private fun isDocumentOriginDocumentsFolder(): Boolean {
        return documentOrigin == DocumentOrigin.DOCUMENTS
    }

    private fun isDocumentOriginTemplatesFolder(): Boolean {
        return documentOrigin == DocumentOrigin.TEMPLATES
    }

    fun isDocumentOriginArchiveFolder(): Boolean {
        return documentOrigin == DocumentOrigin.ARCHIVE
    }

    private fun isDocumentOriginOtherFolder(): Boolean {
        return documentOrigin == DocumentOrigin.OTHER
    }

    fun isDocumentFromTemplatesOrSharedOrOpenWith(): Boolean {
        return isDocumentOpenWithOrShared() || isDocumentOriginTemplatesFolder()
    }

    fun isDocumentFromDocumentsOrOtherFolder(): Boolean {
        return isDocumentOriginDocumentsFolder() || isDocumentOriginOtherFolder()
    }

    /**
     * After this the handler cannot be reused: context is null, so saves write nothing, and the
     * origin checks all return false.
     */
    fun release() {
        // Clean up resources and references
        context = null
        documentNameWithoutExtension = null
        documentOrigin = null
        documentFolderName = null
        documentName = null
        defaultFileName = null
        documentUri = null
        documentData = null
    }

    enum class DocumentOrigin {
        DOCUMENTS,
        TEMPLATES,
        ARCHIVE,
        OPEN_WITH_OR_SHARED,
        OTHER
    }
}
