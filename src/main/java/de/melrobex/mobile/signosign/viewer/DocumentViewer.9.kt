package de.melrobex.mobile.signosign.viewer

import android.content.Context
import android.graphics.Color
import android.util.Size
import android.util.TypedValue
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.exceptions.FileSaveException
import de.melrobex.mobile.signosign.exceptions.SendEmailException
import de.melrobex.mobile.signosign.settings.fragments.CertCreateDialogListener
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.util.EmailSender
import de.melrobex.mobile.signosign.util.LogConfigurator
import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog
import de.melrobex.mobile.signosign.viewer.dialogs.SigningOptionsDialog
import de.melrobex.mobile.signosign.viewer.toolbar.FooterToolbar
import de.melrobex.mobile.signosign.viewer.viewmodels.DocumentViewerModel
import de.melrobex.signoapi.api.STFormFieldInfoDTO
import de.melrobex.signoapi.api.STSignoViewer
import de.melrobex.signoapi.api.STSignoViewerNotifier
import de.melrobex.signoapi.api.STViewerRectDTO
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class DocumentViewer : Fragment(), STSignoViewerNotifier, SigningOptionsDialogListener, FooterToolbarButtonListener, MessageDialogListener,
    ImageInsertOptionsDialogListener, SigningCertGenerationListener, CertCreateDialogListener, ConfirmationDialogListener {

    //-------------------------------------------------------------------------------------------
    // Variables and class references
    //-------------------------------------------------------------------------------------------
    private var footerToolbar: FooterToolbar? = null

    private var documentHandler: DocumentHandler? = null
    private var viewerRectDTO: STViewerRectDTO? = null

    private var signoViewer: STSignoViewer? = null
    private var documentViewerModel: DocumentViewerModel? = null
    private var viewerConfig: ViewerConfiguration? = null
    private var progressBar: ProgressBar? = null

    private val logger = Logger.getLogger(this.javaClass.name)

    //-------------------------------------------------------------------------------------------
    // Overridden methods from listener interfaces
    //-------------------------------------------------------------------------------------------
    override fun onSigningOptionsDialogDismissed() {
        if (documentViewerModel?.isARectOnViewer() == true) {
        }
    }

    /**
     * Each UNABLE_TO_* reason ends the viewer without saving once the user dismisses the error
     * dialog.
     */
    override fun onMessageDialogDismissed(messageReason: MessageDialog.MessageReason) {
        if (messageReason == MessageDialog.MessageReason.CREATE_SIGFIELD) {
            footerToolbar?.resetButtonStates()
        }
        if (messageReason == MessageDialog.MessageReason.LOCATION_REQUEST) {
            // A dismissed location request resumes the automatic signing flow.
            startAutomaticallySigningIf()
        }
        if (messageReason == MessageDialog.MessageReason.SIGINING_FAILED) {
            executePostSigningTasks()
        }
        if (messageReason == MessageDialog.MessageReason.UNABLE_TO_SAVE) {
            closeWithoutSave()
        }
        if (messageReason == MessageDialog.MessageReason.UNABLE_TO_ARCHIVE) {
            closeWithoutSave()
        }
        if (messageReason == MessageDialog.MessageReason.UNABLE_TO_EMAIL_DISPATCH) {
            closeWithoutSave()
        }
        if (messageReason == MessageDialog.MessageReason.UNABLE_DOCUMENT_LOADING) {
            closeWithoutSave()
        }
    }

    //-------------------------------------------------------------------------------------------
    // Other helper methods
    //-------------------------------------------------------------------------------------------
    private suspend fun archiveDocument(asNewFile : Boolean) {
        // Archiving blocks on file and network work, so it runs on Dispatchers.Default and only
        // the outcome handling returns to Main.
        LogConfigurator.log(logger, Level.FINEST, "Called archiveDocument with ${asNewFile}")
        progressBar?.visibility = View.VISIBLE

        var isErrorOccurredByArchive = false
        var isErrorOccurredByEmailDispatch = false
        // Read once up front so both the background step and the Main-thread outcome check use the
        // same setting.
        val shouldEmailSend = viewerConfig?.enabledEmailDispatchDuringArchive() == true

        withContext(Dispatchers.Default) {
            try {
                // The document bytes are fetched once and the same array is both archived and
                // emailed, so the mail attachment matches the archived file.
                val docAsByteArray = signoViewer?.documentAsFile
                getDocumentHandler()?.archiveDocument(docAsByteArray, asNewFile)
                // The mail goes out only after archiving returned; a FileSaveException skips the
                // send, so at most one of the two error flags is ever set.
                if(shouldEmailSend) {
                    sendDocumentViaEmail(docAsByteArray, getDocumentHandler()?.getDocumentName())
                }
            } catch (fileSaveException: FileSaveException) {
                isErrorOccurredByArchive = true
                LogConfigurator.log(logger, Level.SEVERE,
                    fileSaveException.buildAndGetErrorMessage(
                        FileSaveException.ErrorType.ARCHIVE_ERROR, "Called archiveDocument with ${asNewFile}"))
            } catch (sendEmailException: SendEmailException) {
                isErrorOccurredByEmailDispatch = true
                LogConfigurator.log(logger, Level.SEVERE,
                    "An error occurred while sending the document by e-mail: ${sendEmailException.message}")
            }
        }

        withContext(Dispatchers.Main) {
            progressBar?.visibility = View.GONE

            // An archive failure takes precedence; the mail error dialog can only appear when
            // archiving itself succeeded.
            if (isErrorOccurredByArchive) {
                showErrorDialogByArchiveFailed()
            } else if (isErrorOccurredByEmailDispatch && shouldEmailSend){
                showErrorDialogByEmailSendByArchive()
            } else{
                // Closing and notifying the listener happens only when neither step failed.
                closeAndNotifyListener()
            }
        }
    }

    @Throws(SendEmailException::class)
    private fun sendDocumentViaEmail(documentToSave: ByteArray?, documentName: String?) {
        EmailSender.sendEmail(viewerConfig?.getEmailSender(),
                              viewerConfig?.getEmailUserPassword(),
                              viewerConfig?.getEmailReceiver(),
                              viewerConfig?.getEmailSubject(),
                              viewerConfig?.getEmailMessageText(),
                              viewerConfig?.getEmailSMTPServer(),
                              viewerConfig?.getEmailSMTPPort(),
                              viewerConfig?.enabledSSLUsing(),
                              documentToSave,
                              documentName)
    }

    /**
     * Opens a dialog which warns of that the process of archiving the document has failed.
     */
    private fun showErrorDialogByArchiveFailed() {
        MessageDialog(requireActivity(),
            MessageDialog.ButtonType.NEGATIVE,
            resources.getString(R.string.doc_not_archive_title),
            resources.getString(R.string.doc_not_archive_message),
            this,
            MessageDialog.MessageReason.UNABLE_TO_ARCHIVE).show()
    }

    /**
     * Opens a dialog which warns of that the process of sending the document by e-mail has failed.
     */
    private fun showErrorDialogByEmailSendByArchive() {
        MessageDialog(requireActivity(),
            MessageDialog.ButtonType.NEGATIVE,
            resources.getString(R.string.doc_not_send_email_title),
            resources.getString(R.string.doc_not_send_email_message),
            this,
            MessageDialog.MessageReason.UNABLE_TO_EMAIL_DISPATCH).show()
    }

    /**
     * Creates a SignoViewer-rectangle (to place a signature on the document) for the selection
     * of a signature position.
     */
    private fun createViewRectForSigning() {
        footerToolbar?.deactivateButtons()

        viewerRectDTO = STViewerRectDTO().apply {
            // Aspect ratio is not locked, so the user can resize the signature area freely.
            keepAspectRatio = false
        }
        // The rectangle comes from getViewerRectPosForSignField, which works in dp, so the unit
        // here must stay DP.
        viewerRectDTO?.setRectangle(getViewerRectPosForSignField(), STViewerRectDTO.STViewerRectUnit.DP)
        viewerRectDTO?.borderColor = Color.BLACK
        viewerRectDTO?.backgroundColor = Color.argb(200, 200, 112, 200)
        val result = signoViewer?.createViewerRect(viewerRectDTO)
        // A positive result means the viewer created the rectangle; only then is the model flagged
        // so later handlers know a rect is on screen.
        if (result != null && result > 0) {
            //Rect slot has been created by the viewer
            documentViewerModel?.setRectOnViewer(true)
            footerToolbar?.deactivateButtons()
        }
    }

    /**
     * Creates a SignoViewer-rectangle considering image-sizes.
     *
     * Creates a rectangle for the signoViewer. This rectangle will be used to place the selected image onto the document.
     *
     * @param imageSize:    Image dimensions, size with to determine the size of the rectangle.
     * @return Rect: SignoViewer-rectangle, position and size.
     */
    fun getViewerRectPosForImage(imageSize: Size): android.graphics.Rect {
        val displayMetrics = requireActivity().resources.displayMetrics
        val actionBarSizeInDp: Float = (getActionBarSize(requireContext())) / displayMetrics.density
        val screenSizeDto: Size = CommonUtils.getScreenSize(requireActivity())
        val availableScreenHeight: Float = screenSizeDto.height - actionBarSizeInDp
        val viewerRectWidth: Float = CommonUtils.getScreenSize(requireActivity()).width.toFloat() / 5
        // The height keeps the image's proportions, e.g. a 400x200 image with a 216-wide rect
        // gives a height of 200 / 400 * 216 = 108.
        val viewerRectHeight = imageSize.height.toFloat() / imageSize.width.toFloat() * viewerRectWidth
        val availableScreenWidth: Float = (screenSizeDto.width / displayMetrics.density - viewerRectWidth)
        var viewerRectTop: Float = (((availableScreenHeight / displayMetrics.density - viewerRectHeight) / 2) - actionBarSizeInDp)
        // Clamped so the rectangle never starts above the top edge when the image is tall.
        if (viewerRectTop < 0) {
            viewerRectTop = 0f
        }
        val viewerRectLeft: Float = availableScreenWidth / 2
        // Right and bottom add truncated ints, so the size can be up to one unit smaller than the
        // float values.
        return android.graphics.Rect(viewerRectLeft.toInt(),
                                     viewerRectTop.toInt(),
                                     viewerRectWidth.toInt() + viewerRectLeft.toInt(),
                                     viewerRectHeight.toInt() + viewerRectTop.toInt())
    }

    /**
     * Creates a SignoViewer-rectangle in a defined size (a third of the screen width). The height is half of the width.
     *
     * @return Rect: SignoViewer-rectangle, position and size.
     */
    private fun getViewerRectPosForSignField(): android.graphics.Rect {
        val displayMetrics = requireActivity().resources.displayMetrics
        val actionBarSizeInDp: Float = (getActionBarSize(requireContext())) / displayMetrics.density
        val screenSizeDto: Size = CommonUtils.getScreenSize(requireActivity())

        val availableScreenHeight = screenSizeDto.height - actionBarSizeInDp
        // One third of the screen width in dp, e.g. 1080 px at density 2.75 is about 392.7 dp,
        // giving a width of about 130.9 dp, a height of about 65.4 dp and a left of about 130.9
        // dp.
        val viewerRectWidth: Float = screenSizeDto.width / displayMetrics.density / 3
        val viewerRectHeight = viewerRectWidth / 2
        val availableScreenWidth = (screenSizeDto.width / displayMetrics.density - viewerRectWidth)
        // The action bar height, converted to dp, is subtracted so the field is centred in the
        // area below the header.
        val viewerRectTop = ((availableScreenHeight / displayMetrics.density - viewerRectHeight) / 2) - actionBarSizeInDp
        val viewerRectLeft = availableScreenWidth / 2
        return android.graphics.Rect(viewerRectLeft.toInt(),
                                     viewerRectTop.toInt(),
                                     viewerRectWidth.toInt() + viewerRectLeft.toInt(),
                                     viewerRectHeight.toInt() + viewerRectTop.toInt())
    }

    /**
     * Returns the current size of the actionbar (header) in pixel.
     *
     * Returns the current size of the actionbar (header) in pixel. This method is used to calculate possible and neccessary space.
     *
     * @return Int:  Height of actionbar in pixel.
     */
    fun getActionBarSize(context: Context): Int {
        val typedValue = TypedValue()
        val textSizeAttr = intArrayOf(android.R.attr.actionBarSize)
        val indexOfAttrTextSize = 0
        val typedArray = context.obtainStyledAttributes(typedValue.resourceId, textSizeAttr)
        // Falls back to 0 when the attribute does not resolve to a dimension.
        val actionBarSize = typedArray.getDimensionPixelSize(indexOfAttrTextSize, 0)
        // TypedArray instances are pooled and must be recycled after reading.
        typedArray.recycle()
        return actionBarSize
    }

    /**
     * Checks if the document needs to be signed or if there is something else to do.
     *
     * If all fields are already signed, a new signature field will be created. Otherwise the
     * signing options will be shown.
     */
    private fun <T : STFormFieldInfoDTO> startSigningProcessOrShowOptions(sigFieldList: List<T>) {
        // An empty field list counts as all signed, so a document without signature fields gets a
        // new field rectangle.
        if (isAllFieldsSigned(sigFieldList)) {
            createViewRectForSigning()
        } else {
            showSigningOptionsIf()
        }
    }

    /**
     * Shows the signing options dialog at the sign button of the footer toolbar, if there is one.
     */
    private fun showSigningOptionsIf() {
        // The options dialog is anchored to the sign button, so it is only built when both the
        // toolbar and that button exist.
        val signingOptionsDialog: SigningOptionsDialog? = if (footerToolbar != null && footerToolbar?.getSignButton() != null) {
            SigningOptionsDialog(requireActivity(), footerToolbar?.getSignButton() as View)
        } else {
            null
        }
        signingOptionsDialog?.setListener(this)
    }

    /**
     * Checks if there is a unsigned signature field in the SignoViewer.
     *
     * @return Boolean, whether or not the document is already signed.
     */
    private fun <T : STFormFieldInfoDTO> isAllFieldsSigned(sigFieldList: List<T>): Boolean {
        val infoDTOList = getListAsSignatureFieldInfoDTO(sigFieldList)
        for (field in infoDTOList) {
            if (!field.isSigned) {
                return false
            }
        }
        return true
    }
    //---------------------------------------------------------------------------------------------
    // Overridden listener methods from dialog fragments
    //---------------------------------------------------------------------------------------------
    /**
     * Called from [SigningOptionsDialog] to start the signature.
     */
    override fun onStartSignature() {
        // The flag is set before startSignature so callbacks raised during signing already see
        // automatic signing as active.
        documentViewerModel?.setAutomaticallySigningActive(true)
        signoViewer?.startSignature()
    }

    override fun onAddSignatureField() {
        createViewRectForSigning()
    }
}
