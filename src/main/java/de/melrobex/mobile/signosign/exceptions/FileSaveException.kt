/*
 * Exception for failed saves or archives that joins the document origin, an optional underlying
 * message and its own message into one error text.
 */
package de.melrobex.mobile.signosign.exceptions

import de.melrobex.mobile.signosign.viewer.DocumentHandler

class FileSaveException(
    private val documentOrigin: DocumentHandler.DocumentOrigin?,
    private val exceptionMessage: String?,
    message: String
) : Exception(message) {

    /**
     * Joins the base text, the fixed sentence for errorType and then optionalMessage, with no
     * separator before optionalMessage; e.g. SAVE_ERROR with "x" ends in "Message: m An error
     * occurred when saving the document.x".
     */
    fun buildAndGetErrorMessage(errorType: ErrorType, optionalMessage: String): String {
        var result = ""

        val basisMessage = buildBaseMessage()

        when (errorType) {
            ErrorType.SAVE_ERROR -> {
                result += SAVE_ERROR_MESSAGE
            }
            ErrorType.ARCHIVE_ERROR -> {
                result += ARCHIVE_ERROR_MESSAGE
            }
        }

        result = basisMessage + result

        result += optionalMessage

        return result
    }

    private fun buildBaseMessage():String {
        var message = ""

        // A null origin prints as "FileOrigin:null" through the string template, while the
        // ExceptionMessage part is left out entirely when exceptionMessage is null.
        message += "FileOrigin:${documentOrigin?.name} "
        exceptionMessage?.let {
            message += "ExceptionMessage: $exceptionMessage "
        }
        message += "Message: ${this.message} "

        return message
    }

    companion object {
        const val SAVE_ERROR_MESSAGE = "An error occurred when saving the document."
        const val ARCHIVE_ERROR_MESSAGE = "An error occurred when archiving the document."

    }

    enum class ErrorType {
        SAVE_ERROR,
        ARCHIVE_ERROR
    }
}
