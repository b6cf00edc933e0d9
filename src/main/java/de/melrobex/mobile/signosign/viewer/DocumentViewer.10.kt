package de.melrobex.mobile.signosign.viewer

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.cysania.colorpicker.util.ColorItemShape
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.cert.CertCreateDTO
import de.melrobex.mobile.signosign.cert.CertificateManager
import de.melrobex.mobile.signosign.exceptions.ImageResizerException
import de.melrobex.mobile.signosign.settings.fragments.CertCreateDialogListener
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.util.ImageResizer
import de.melrobex.mobile.signosign.util.LogConfigurator
import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog
import de.melrobex.mobile.signosign.viewer.dialogs.OnLineStyleDialogListener
import de.melrobex.mobile.signosign.viewer.dialogs.PresetColorPickerDialog
import de.melrobex.mobile.signosign.viewer.toolbar.FooterToolbar
import de.melrobex.mobile.signosign.viewer.toolbar.FooterToolbarButton
import de.melrobex.mobile.signosign.viewer.viewmodels.DocumentViewerModel
import de.melrobex.signoapi.api.STImageDTO
import de.melrobex.signoapi.api.STLicenceError
import de.melrobex.signoapi.api.STNotesConfig
import de.melrobex.signoapi.api.STRectDTO
import de.melrobex.signoapi.api.STSignatureFieldInfoDTO
import de.melrobex.signoapi.api.STSignoViewer
import de.melrobex.signoapi.api.STSignoViewerNotifier
import de.melrobex.signoapi.api.STViewerRectDTO
import java.io.File
import java.util.logging.Level
import java.util.logging.Logger

class DocumentViewer : Fragment(),
    STSignoViewerNotifier, SigningOptionsDialogListener,
    FooterToolbarButtonListener,
    MessageDialogListener, ConfirmationDialogListener,
    ImageInsertOptionsDialogListener, SigningCertGenerationListener, CertCreateDialogListener {

    internal val logger = Logger.getLogger(DocumentViewer::class.java.name)
    private lateinit var certificateManager: CertificateManager
    internal var signoViewer: STSignoViewer? = null
    private var documentHandler: DocumentHandler? = null
    internal var documentViewerModel: DocumentViewerModel? = null

    internal var viewerRectDTO: STViewerRectDTO? = null
    private var toolbarTitleView: TextView? = null
    private var footerToolbar: FooterToolbar? = null
    private var notesConfig: STNotesConfig? = null
    internal var progressBar: ProgressBar? = null



    /**
     * Adds image to signoViewer
     *
     * @param rectInPdf PDFRect in Pdf size
     * @param page the page number, where the image should appear
     *
     * @return false if the viewer reported an error while inserting the image, otherwise true
     */
    private fun addImage(rectInPdf: Rect, page: Int): Boolean {

        val rectDTO = STRectDTO()
        // rectInPdf is already in PDF points, so the unit is set to match and no conversion from
        // view pixels happens here.
        rectDTO.unit = STRectDTO.Unit.UnitPoints
        rectDTO.rectangle = RectF(rectInPdf)

        val imageDTO = STImageDTO()

        var resultCode: Int? = null

        val resizedImage: Bitmap?

        try {

            // A missing background image is raised as ImageResizerException so it takes the same
            // log-and-dialog path as a failed resize.
            if (viewerRectDTO?.backgroundImage == null) {
                throw ImageResizerException("No background image found.")
            }

            // The background image is scaled to the target rectangle, e.g. a 100 x 50 point
            // rectangle gets a bitmap sized for 100 x 50 points.
            resizedImage = ImageResizer.getResizedImage(viewerRectDTO?.backgroundImage!!, rectDTO.rectangle)

        } catch (exception: ImageResizerException) {
            LogConfigurator.log(logger, Level.SEVERE, "An error occurred by resizing the image: ${exception.localizedMessage}")
            val errorMessage = resources.getString(R.string.image_add_error_message1)
            showErrorDialogByImageInserting(errorMessage)
            return true
        }

        imageDTO.image = resizedImage
        imageDTO.rectDTO = rectDTO
        imageDTO.page = page

        val imageDTOs : MutableList<STImageDTO> = ArrayList()
        imageDTOs.add(imageDTO)


        // addImages takes a list; here it always holds exactly one image. The result is null when
        // signoViewer is null.
        resultCode = signoViewer?.addImages(imageDTOs)


        // Only 0 counts as success, and only then are the toolbar buttons reset.
        if (resultCode != null && resultCode == 0) {

            footerToolbar?.resetButtonStates()
            return true

        } else if(resultCode != null && resultCode < 0 ) {
            LogConfigurator.log(logger, Level.SEVERE, "An error occurred by inserting the image: $resultCode")
            val errorMessage = CommonUtils.getErrorMessageForCode(resultCode.toString(), requireActivity())
            showErrorDialogByImageInserting(errorMessage)
            return false
        }

        return true
    }


    /**
     * Adds empty signature field to signoViewer
     *
     * @param rectInPdf PDFRect in Pdf size
     * @param page the page number, where the signature field should appear
     * @param viewerRectId the ID of the viewer rect
     *
     * @return true if the signature field creation was successful, otherwise false
     */
    private fun addSignatureField(rectInPdf: Rect, page: Int, viewerRectId: Int): Boolean {

        val signatureFieldInfoDTO = STSignatureFieldInfoDTO()
        signatureFieldInfoDTO.page = page
        signatureFieldInfoDTO.rectangle = rectInPdf

        // The field name is chosen inside the helper, so the DTO only needs page and rectangle
        // here.
        val resultCode: Int = createSignatureFieldWithAValidName(signatureFieldInfoDTO)

        if ( resultCode == 0) {
            footerToolbar?.resetButtonStates()
            return true
        } else {
            showErrorDialog(resultCode)
        }

        return false
    }


    /**
     * Creates a new signature field with an unique name
     *
     * @param signatureFieldInfoDTO the SignatureFieldInfoDTO of the field to be created
     *
     * @return 0 if the creation was successful, otherwise the error code
     */
    private fun createSignatureFieldWithAValidName(signatureFieldInfoDTO: STSignatureFieldInfoDTO): Int {

        var resultCode: Int

        do {

            // The suffix is incremented before every attempt, so a suffix of 0 yields "Signature1"
            // on the first try, and each name collision moves to the next number.
            documentViewerModel?.incrementSigFieldNameSuffix()
            signatureFieldInfoDTO.name = "Signature" + documentViewerModel?.sigFieldNameSuffix
            // Throws NullPointerException when signoViewer is null. Any result other than -113,
            // including other errors, ends the loop and is returned unchanged.
            resultCode = signoViewer?.createNewSignatureField(signatureFieldInfoDTO)!!

        // -113: the name is already taken, retry with the next suffix
        } while (resultCode == -113)

        return resultCode
    }


    private fun showDocumentLoadingErrorDialog() {

        MessageDialog(
            context = requireActivity(),
            buttonType = MessageDialog.ButtonType.NEGATIVE,
            titleString = resources.getString(R.string.document_not_loaded_title),
            messageString = resources.getString(R.string.document_not_loaded_message),
            dialogListener = this,
            messageReason = MessageDialog.MessageReason.UNABLE_DOCUMENT_LOADING
        ).show()
    }


    // informs the user, that the signature field cant be generated.
    private fun showErrorDialog(errorCode: Int) {

        MessageDialog(
            context = requireActivity(),
            buttonType = MessageDialog.ButtonType.NEGATIVE,
            titleString = resources.getString(R.string.sign_field_not_generate),
            messageString = CommonUtils.getErrorMessageForCode(errorCode.toString(), requireActivity()),
            dialogListener = this,
            messageReason = MessageDialog.MessageReason.CREATE_SIGFIELD
        ).show()
    }


    fun setFileNameAsToolbarTitle(fileName: String?) {
        // A null file name shows an empty title rather than the text "null".
        val documentFileName = fileName ?: ""
        toolbarTitleView?.text = documentFileName
    }


    override fun onDrawingButtonClicked() {

        footerToolbar?.setDefaultDrawingTool()

        // The config is built only once. Later tool, color, width and opacity changes modify this
        // same object in performChangeNoteConfig.
        if (notesConfig == null) {

            notesConfig = STNotesConfig()
                .withStrokeWidth(footerToolbar?.drawingLineWidth!!)
                .withStrokeColor(getTransparentColor(footerToolbar?.drawingLineColor!!, footerToolbar?.drawingLineOpacity!!))
        }

        // The toolbar switches to drawing mode only after the viewer confirms that notes mode
        // started. On failure the base toolbar stays visible and only a message is shown.
        signoViewer?.startNotesMode(notesConfig,
            object: STSignoViewer.STNotesStartCallback {

                override fun onNotesModeStarted() {
                    switchToolbar(true)
                    showDrawingMenu()
                }

                override fun onNotesModeFailedToStart(errorCode: Int) {
                    MessageDialog(
                        context = requireContext(),
                        buttonType = MessageDialog.ButtonType.NEGATIVE,
                        titleString = getString(R.string.warn_by_starting_note_mode),
                        messageString = CommonUtils.getErrorMessageForCode(errorCode.toString(), requireActivity()),
                        dialogListener = null,
                        messageReason = null
                    ).show()
                }
            }
        )
    }


    private fun switchToolbar(showDrawing: Boolean) {

        // This local footerToolbar is the Toolbar view found in the layout and shadows the
        // FooterToolbar field of the same name.
        val footerToolbar: Toolbar? = view?.findViewById<Toolbar?>(R.id.footerToolbarId)
        val baseToolbarLayout: View? = footerToolbar?.findViewById(R.id.baseToolbarId)
        val markerToolbarLayout: View? = footerToolbar?.findViewById(R.id.drawingToolbarId)

        if (showDrawing) {
            baseToolbarLayout?.visibility = View.GONE
            markerToolbarLayout?.visibility = View.VISIBLE
        } else {
            baseToolbarLayout?.visibility = View.VISIBLE
            markerToolbarLayout?.visibility = View.GONE
        }
    }


    override fun onRedoButtonClicked() {
        signoViewer?.redoNote()
    }


    override fun onUndoButtonClicked() {
        signoViewer?.undoNote()
    }


    override fun onPencilButtonClicked() {
        footerToolbar?.changeDrawingToolTo(FooterToolbarButton.DrawingButtonId.PENCIL)
        performChangeNoteConfig()
    }


    override fun onMarkerButtonClicked() {
        footerToolbar?.changeDrawingToolTo(FooterToolbarButton.DrawingButtonId.MARKER)
        performChangeNoteConfig()
    }


    override fun onLineColorButtonClicked() {

        // Throws if the fragment's view has not been created yet. The picker is anchored to this
        // view.
        val footerToolbarView: View = view?.findViewById<View>(R.id.footerToolbarId)!!

        PresetColorPickerDialog(context, footerToolbarView)
            .setPopupWidth(CommonUtils.getPopupWindowWidth(requireActivity()))
            .setColumns(6)
            .setColorItemDimenInDp(25)
            .setColors()
            .setOpacityProgressMax(footerToolbar?.drawingOpacityProgressMax!!)
            .setLineWidthProgressMax(footerToolbar?.drawingLineWidthProgressMax!!)
            .setLineOpacity(footerToolbar?.drawingLineOpacity!!)
            .setLineWidth(footerToolbar?.drawingLineProgress!!)
            .setDefaultSelectedColor(footerToolbar?.drawingLineColor!!)
            .setColorItemShape(ColorItemShape.CIRCLE)
            .setOnLineStyleDialogListener(object : OnLineStyleDialogListener {

                override fun onColorSelected(color: Int) {
                    performOnColorSelected(color)
                }

                override fun onLineWidthChanged(lineWidth: Float) {
                    performOnLineWidthChanged(lineWidth)
                }

                override fun onOpacityChanged(newOpacity: Int) {
                    performOnOpacityChanged(newOpacity)
                }

            })
            .show()
    }

    /**
     * The opacity is divided by 10 to get the factor, e.g. an opacity of 7 applies a factor of 0.7
     * to the color.
     */
    private fun getTransparentColor(color: Int, opacity: Int): Int {
        return CommonUtils.applyOpacityToColor(color, opacity / 10.0f)
    }

    /**
     * The toolbar must be updated first, because performChangeNoteConfig reads width, color and
     * opacity back from the toolbar.
     */
    private fun performOnColorSelected(color: Int) {
        footerToolbar?.updateToolbarUIByOnLineColorChanged(color)
        performChangeNoteConfig()
    }

    private fun performOnLineWidthChanged(lineWidth: Float) {
        footerToolbar?.updateToolbarUIByOnLineWidthChanged(lineWidth)
        performChangeNoteConfig()
    }

    private fun performOnOpacityChanged(newOpacity: Int) {
        footerToolbar?.updateToolbarUIByOnOpacityChanged(newOpacity)
        performChangeNoteConfig()
    }

    /**
     * Creates the config if drawing was never started, refreshes it from the current toolbar state
     * and pushes it to the viewer. It runs after every tool, color, width or opacity change.
     */
    private fun performChangeNoteConfig() {

        if (notesConfig == null) {
            notesConfig = STNotesConfig()
        }

        // Each toolbar value is read with !!, so this throws if footerToolbar is null.
        notesConfig?.setStrokeWidth(footerToolbar?.drawingLineWidth!!)

        notesConfig?.setStrokeColor(getTransparentColor(
            footerToolbar?.drawingLineColor!!, footerToolbar?.drawingLineOpacity!!))

        signoViewer?.changeNotesConfig(notesConfig)
    }



    override fun backButtonPressed() {
        //not implemented
    }

    override fun notifyLicenceStatus(licenceError: STLicenceError) {
        //not implemented
    }

    override fun createStoreSignCertToKeyStore(certCreateDTO: CertCreateDTO) {
        certificateManager.createStoreSignCertToKeyStore(certCreateDTO)
    }

    /**
     * On failure nothing happens here, and the progress bar keeps its current visibility.
     */
    override fun onSignCertCreationComplete(success: Boolean) {

       if (success) {

           progressBar?.visibility = View.GONE

           if (success) {
               Toast.makeText(requireContext(), getString(R.string.cert_create_success_finish), Toast.LENGTH_LONG).show()
           }
           // Pops the top entry of the activity's back stack before the title and toolbar are
           // restored.
           requireActivity().supportFragmentManager.popBackStack()

           // The title is set again from the document name without its extension, and the toolbar
           // buttons are reset.
           setFileNameAsToolbarTitle(documentHandler?.documentNameWithoutExt)
           footerToolbar?.resetButtonStates()
       }
    }

    override fun showProgressBar(show: Boolean) {
        progressBar?.visibility = View.VISIBLE
    }

    override fun signatureInfoPressed(): Boolean {
        return false
    }

    override fun documentSaved(): Boolean {
        return false
    }

    override fun createBioCertStoreToKeyStore(
        certCreateDTO: CertCreateDTO,
        password: String,
        bioPkcs12File: File
    ) {

    }

    override fun onBioCertCreationComplete(success: Boolean) {

    }

    override fun onImageInsertOptionsDialogDismissed() {

    }
}
