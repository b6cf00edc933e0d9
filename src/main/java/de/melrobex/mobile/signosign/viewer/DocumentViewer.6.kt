package de.melrobex.mobile.signosign.viewer

import android.Manifest
import android.graphics.Rect
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import com.esafirm.imagepicker.features.ImagePickerLauncher
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.cert.CertificateManager
import de.melrobex.mobile.signosign.settings.PreferenceValues
import de.melrobex.mobile.signosign.settings.fragments.CertCreateDialogListener
import de.melrobex.mobile.signosign.settings.fragments.CertCreateFragment
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.viewer.dialogs.ImageInsertOptionsDialog
import de.melrobex.mobile.signosign.viewer.dialogs.InputDialog
import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog
import de.melrobex.mobile.signosign.viewer.imagepicker.ImagePickerSettings
import de.melrobex.mobile.signosign.viewer.toolbar.FooterToolbar
import de.melrobex.mobile.signosign.viewer.viewmodels.DocumentViewerModel
import de.melrobex.signoapi.api.STCertificateManager
import de.melrobex.signoapi.api.STFormFieldType
import de.melrobex.signoapi.api.STSignoViewer
import de.melrobex.signoapi.api.STSignoViewerNotifier
import de.melrobex.signoapi.api.STViewerRectDTO
import java.text.SimpleDateFormat
import java.util.EnumSet

class DocumentViewer : Fragment(), STSignoViewerNotifier, SigningOptionsDialogListener, FooterToolbarButtonListener,
    MessageDialogListener, ConfirmationDialogListener, ImageInsertOptionsDialogListener, SigningCertGenerationListener,
    CertCreateDialogListener {
    private lateinit var certificateManager: CertificateManager
    private var certManager: STCertificateManager? = null

    private var currentSignatureFieldName: String? = null

    private var documentHandler: DocumentHandler? = null
    var documentViewerModel: DocumentViewerModel? = null
    var signoViewer: STSignoViewer? = null

    private var footerToolbar: FooterToolbar? = null
    private var toolbarTitleView: TextView? = null

    private var bringImagesType: String? = null

    var viewerConfig: ViewerConfiguration? = null

    private var lastSignerName: String = ""

    private var imagePickerSettings: ImagePickerSettings? = null
    private var imagePickerLauncher: ImagePickerLauncher? = null

    private fun showSigningProcessFailedError(errorCode: String) {
        MessageDialog(requireActivity(), MessageDialog.ButtonType.NEGATIVE, resources.getString(R.string.signing_failed),
            CommonUtils.getErrorMessageForCode(errorCode, requireActivity()), this, MessageDialog.MessageReason.SIGINING_FAILED).show()
    }

    override fun willStartSigning(sigFieldName: String?, startSigningCallback: STSignoViewerNotifier.STStartSigningCallback?) {
        currentSignatureFieldName = sigFieldName
        // Without a signing certificate the creation dialog opens instead, and the callback is
        // never called here. Signing resumes from notifyOnFinish through startSignature on the
        // stored field name.
        if (certificateManager.hasNotSignCertificate()) {
            showCertCreationDialog()
        } else {
            footerToolbar?.deactivateButtons()
            if (documentHandler?.documentOrigin == DocumentHandler.DocumentOrigin.ARCHIVE) {
                // Archive documents always get startSigning(false), before any capture setup.
                startSigningCallback?.startSigning(false)
            } else if (viewerConfig?.isInsertNameToSignatureEnabled == true) {
                showGetSignerNameDialog(startSigningCallback)
            } else {
                setUpCaptureConfig()
                setLocationToSignatureField(sigFieldName)
                startSigningCallback?.startSigning(true)
            }
        }
    }

    private fun showGetSignerNameDialog(startSigningCallback: STSignoViewerNotifier.STStartSigningCallback?) {
        InputDialog(
            requireActivity(),
                1,
                lastSignerName,
            lastSignerName.isEmpty(),
            getString(R.string.signer_name_title),
            getString(R.string.signer_name_message),
            getString(R.string.signer_name_hint),
            getString(R.string.dialog_ok),
            getString(R.string.dialog_cancel),
            {input: String ->
                if(input.length > 2) {
                    lastSignerName=input
                    setUpCaptureConfig()
                    // The !! throws if viewerConfig is null by the time the name is confirmed.
                    signoViewer?.timeStampColor = viewerConfig?.timestampColor!!
                    signoViewer?.signatureTimeStampFormat = formatDateWithName( lastSignerName)
                    startSigningCallback?.startSigning(true)
                } else
                    MessageDialog(
                        requireActivity(),
                        MessageDialog.ButtonType.NEGATIVE,
                        resources.getString(R.string.signer_name_short_title),
                        resources.getString(R.string.signer_name_short_message),
                        this,
                        MessageDialog.MessageReason.NO_REASON).show()
            },
            // Cancelling the name prompt aborts the signing
            { startSigningCallback?.startSigning(false) }).show()
    }

    private fun formatDateWithName(lastSignerName: String): SimpleDateFormat {
        // The cast throws ClassCastException unless getTimeStampFormat returns a SimpleDateFormat.
        // applyPattern below changes that same instance.
        val format = getTimeStampFormat() as SimpleDateFormat
        val dateFormat = if (viewerConfig?.isTimeStampEnabled == true) format.toPattern() else ""
        // The name is quoted as literal text; single quotes inside it are doubled to stay literal
        val quotedName = lastSignerName.replace("'", "''")
        // The name goes in as quoted literal text ahead of the date pattern. With the timestamp
        // off only the name is left: "Ann" gives the pattern "' Ann ' ", which prints " Ann  "
        // with no date.
        format.applyPattern("' $quotedName ' $dateFormat")

        return format
    }

    override fun notifyOnFinish(success: Boolean) {
        if (success) {
            // The key and certificate must be set before startSignature. With no pair, signing is
            // not restarted, but the biometric certificate is still set.
            certificateManager.signingKeyAndCert?.let {
                certManager?.setSigningCertificate(it.first, it.second)
                signoViewer?.startSignature(currentSignatureFieldName)
            }
            certManager?.biometricCertificate = certificateManager.bioCertificateAsByteArray
        }
    }

    private fun executePostSigningTasks() {
        documentViewerModel?.apply {
            // During automatic signing the orientation is left as it is.
            if (!isAutomaticallySigningActive) {
                CommonUtils.rotateScreenToPortrait(requireActivity(), orientationBeforeSignature)
            }
        }
        footerToolbar?.resetButtonStates()
    }

    private fun setLocationToSignatureField(signatureFieldName: String?) {
        documentViewerModel?.let { viewerModel ->
            viewerModel.userLocation?.let { location ->
                if (location.isNotEmpty()) {
                    // The !! throws if signoViewer is null. Only the field whose name matches gets
                    // the location; for a null name, only a field with a null name would match.
                    getListAsSignatureFieldInfoDTO(signoViewer?.getFormFields(EnumSet.of(STFormFieldType.SIGNATURE))!!).forEach {
                        if (it.name == signatureFieldName) {
                            it.location = viewerModel.userLocation
                            signoViewer?.signatureFieldInfo = it
                        }
                    }
                }
            }
        }
    }

    private var orientationBeforeSignature = 0

    var viewerRectDTO: STViewerRectDTO? = null

    override fun viewerRectConfirmed(rectInPdf: Rect, page: Int, viewerRectId: Int): Boolean {
        // A rectangle that keeps its aspect ratio is for placing an image. Any other rectangle
        // becomes a new signature field. The callback gets the result of either one.
        return if (viewerRectDTO?.isKeepAspectRatio == true) {
            addImage(rectInPdf, page)
        } else {
            addSignatureField(rectInPdf, page, viewerRectId)
        }
    }

    override fun viewerRectCancelled(viewerRectId: Int) {
        documentViewerModel?.rectOnViewer = false
    }

    override fun onSignButtonClicked() {
        val formFields = signoViewer?.getFormFields(EnumSet.of(STFormFieldType.SIGNATURE))!!
        // With no signature field in the document, the user draws a rectangle for one first.
        if (formFields.isEmpty()) {
            createViewRectForSigning()
        } else {
            startSigningProcessOrShowOptions(formFields)
        }
    }

    private fun showCertCreationDialog() {
        footerToolbar?.deactivateButtons()
        CertCreateFragment(CertificateManager.CertTyp.SIGN_CERT, true).apply {
            communicationListener = this@DocumentViewer
            toolbarTitleView?.text = this@DocumentViewer.context?.getString(R.string.signing_certificate)

            // The dialog is added on top of the viewer and put on the back stack, so Back returns
            // to the viewer.
            this@DocumentViewer.requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .add(R.id.signoviewer_container, this, "certCreationDialog")
                .addToBackStack(null).commit()
        }
    }

    override fun onImageButtonClicked() {
        // Order matters. The first three branches handle every case with SELECT_DIALOG. The last
        // two run only when bringImages is not SELECT_DIALOG. Any other captureImages value does
        // nothing.
        if ((viewerConfig?.bringImages == PreferenceValues.BringImages.SELECT_DIALOG.value) &&
            (viewerConfig?.captureImages == PreferenceValues.CaptureImages.SELECT_DIALOG.value)) {
            showImageInsertOptions(ImageInsertOptionsDialog.DialogType.BOTH_DIALOGS)
        } else if ((viewerConfig?.bringImages == PreferenceValues.BringImages.SELECT_DIALOG.value) &&
            (viewerConfig?.captureImages != PreferenceValues.CaptureImages.SELECT_DIALOG.value)) {
            showImageInsertOptions(ImageInsertOptionsDialog.DialogType.BRING_IN_DIALOG)
        } else if ((viewerConfig?.bringImages != PreferenceValues.BringImages.SELECT_DIALOG.value) &&
            (viewerConfig?.captureImages == PreferenceValues.CaptureImages.SELECT_DIALOG.value)) {
            showImageInsertOptions(ImageInsertOptionsDialog.DialogType.CAPTURE_DIALOG)
        } else if ((viewerConfig?.captureImages == PreferenceValues.CaptureImages.USE_CAMERA.value) &&
            (viewerConfig?.bringImages != PreferenceValues.BringImages.SELECT_DIALOG.value)) {
            // The type is stored so the camera or gallery result can choose the placement mode
            // later.
            setBringImagesType(viewerConfig?.bringImages!!)
            checkAndOpenCamera()
        } else if ((viewerConfig?.captureImages == PreferenceValues.CaptureImages.USE_GALLERY.value) &&
            (viewerConfig?.bringImages != PreferenceValues.BringImages.SELECT_DIALOG.value)) {
            setBringImagesType(viewerConfig?.bringImages!!)
            openGallery()
        }
    }

    private fun setBringImagesType(bringImagesType: String) {
        this.bringImagesType = bringImagesType
    }

    private fun showImageInsertOptions(dialogType: ImageInsertOptionsDialog.DialogType) {
        // If there is no add-image button, no dialog is created.
        footerToolbar?.addImageButton?.let { ImageInsertOptionsDialog(requireActivity(), it, dialogType) }?.apply {
            listener = this@DocumentViewer
        }
    }

    private var requestPermissionsLauncher: ActivityResultLauncher<Array<String>>? = null

    private fun openGallery() {
        // Any other bringImages value launches nothing. The boolean separates free placement from
        // adding on a new page.
        when(bringImagesType){
            PreferenceValues.BringImages.FREELY_PLACE.value ->{
                imagePickerSettings?.createConfig(requireActivity(), true)?.let { imagePickerLauncher?.launch(it) }
            }
            PreferenceValues.BringImages.ADD_ON_NEW_PAGE.value ->{
                imagePickerSettings?.createConfig(requireActivity(), false)?.let { imagePickerLauncher?.launch(it) }
            }
        }
    }

    private fun checkAndOpenCamera() {
        // The camera opens only from this launcher's permission result. If the launcher is null,
        // nothing happens.
        requestPermissionsLauncher?.launch(arrayOf(Manifest.permission.CAMERA))
    }
}
