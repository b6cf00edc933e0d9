package de.melrobex.mobile.signosign.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.OutputStream
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Reads documents and their names through the content resolver, and finds or creates the log
 * file in the log folder chosen in the settings.
 */
class FileReader {

    companion object {
        private val logger: Logger = Logger.getLogger("FileReader")

        /**
         * The display name of the document, or null when none can be read.
         */
        fun getFileNameFromUri(context: Context?, uri: Uri): String? {
            if (uri.scheme == ContentResolver.SCHEME_FILE) {
                return uri.path?.let { File(it).name }
            }
            try {
                context?.contentResolver?.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0 && cursor.moveToFirst()) {
                        cursor.getString(index)?.let { return it }
                    }
                }
            } catch (e: Exception) {
                LogConfigurator.log(logger, Level.WARNING, "The file name could not be read: ${e.localizedMessage}")
            }
            return uri.lastPathSegment?.substringAfterLast('/')
        }

        /**
         * The whole content of the document, or null when it cannot be read.
         */
        fun getDocumentFromUri(context: Context?, uri: Uri?): ByteArray? {
            if (context == null || uri == null) return null
            return try {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } catch (e: Exception) {
                LogConfigurator.log(logger, Level.SEVERE, "The document could not be read: ${e.localizedMessage}")
                null
            }
        }

        /**
         * The most recently changed file in the log folder whose name starts with the prefix.
         */
        fun getExistingLogFile(context: Context, logFolder: Uri, logFilePrefix: String): DocumentFile? {
            val folder = DocumentFile.fromTreeUri(context, logFolder) ?: return null
            if (!folder.isDirectory) return null
            return folder.listFiles()
                .filter { it.isFile && it.name?.startsWith(logFilePrefix) == true }
                .maxByOrNull { it.lastModified() }
        }

        /**
         * An output stream that appends to the given file.
         */
        fun getOutputStreamOfDocumentFile(context: Context, uri: Uri): OutputStream? {
            return try {
                context.contentResolver.openOutputStream(uri, "wa")
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Creates the log file in the log folder and returns an output stream to it.
         */
        fun createLogFileAndGetOutputStream(context: Context, logFolder: Uri, logFileName: String): OutputStream? {
            return try {
                val folder = DocumentFile.fromTreeUri(context, logFolder) ?: return null
                val logFile = folder.createFile("text/plain", logFileName) ?: return null
                context.contentResolver.openOutputStream(logFile.uri, "wa")
            } catch (e: Exception) {
                null
            }
        }
    }
}
