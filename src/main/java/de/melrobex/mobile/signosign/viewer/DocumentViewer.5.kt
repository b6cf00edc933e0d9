package de.melrobex.mobile.signosign.viewer

import android.content.res.Resources
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.settings.PreferenceValues.BringImages
import de.melrobex.mobile.signosign.settings.PreferenceValues.LockFormFieldsConfig
import de.melrobex.mobile.signosign.settings.fragments.CertCreateDialogListener
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.util.LogConfigurator
import de.melrobex.mobile.signosign.viewer.DocumentHandler.DocumentOrigin.ARCHIVE
import de.melrobex.mobile.signosign.viewer.dialogs.ConfirmationDialog
import de.melrobex.mobile.signosign.viewer.dialogs.ConfirmationDialog.DialogCause
import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog
import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog.ButtonType
import de.melrobex.mobile.signosign.viewer.imagepicker.ImagePickerSettings
import de.melrobex.mobile.signosign.viewer.toolbar.FooterToolbar
import de.melrobex.mobile.signosign.viewer.viewmodels.DocumentViewerModel
import de.melrobex.signoapi.api.STEditableFieldInfoDTO
import de.melrobex.signoapi.api.STFormFieldInfoDTO
import de.melrobex.signoapi.api.STFormFieldType
import de.melrobex.signoapi.api.STSignatureCaptureConfig
import de.melrobex.signoapi.api.STSignatureFieldInfoDTO
import de.melrobex.signoapi.api.STSignoViewer
import de.melrobex.signoapi.api.STSignoViewerNotifier
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.EnumSet
import java.util.Locale
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.CancellableContinuation

open class DocumentViewer : Fragment(), STSignoViewerNotifier,
        SigningOptionsDialogListener, FooterToolbarButtonListener, MessageDialogListener,
        ConfirmationDialogListener, ImageInsertOptionsDialogListener,
        SigningCertGenerationListener, CertCreateDialogListener {

	//=============================================================
	// variables
	//=============================================================
	private var documentHandler: DocumentHandler? = null
	internal var viewerConfig: ViewerConfiguration? = null
	private var footerToolbar: FooterToolbar? = null
	internal var documentViewerModel: DocumentViewerModel? = null
	internal var signoViewer: STSignoViewer? = null
	internal val logger: Logger = Logger.getLogger(DocumentViewer::class.java.name)

	private var captureConfig: STSignatureCaptureConfig? = null
	private var orientationBeforeSignature = -1

	//=============================================================
	// image related variables
	//=============================================================
	private var bringImagesType: String? = null
	private var imagePickerSettings: ImagePickerSettings? = null

	//=============================================================
	// dialog calls and resultHandling variables
	//=============================================================
	private var confirmContinuation: CancellableContinuation<Boolean>? = null

	/**
	 * Declining a duplicate save leaves the viewer without saving, then lets the waiting caller
	 * continue.
	 */
	override fun onNegativeByConfirm(dialogCause: ConfirmationDialog.DialogCause) {
		when (dialogCause) {
			DialogCause.SAVE_DUPLICATE -> {
				executeOnExitViewer()
				// Resumes with true whichever button was chosen, so the caller learns only that
				// the dialog closed. Causes not listed here do not resume it.
				confirmContinuation?.resume(true) { }
			}
			else -> {
			}
		}
	}

	/**
	 * The neutral button saves under a new file name for SAVE_DUPLICATE, and archives with true
	 * for ARCHIVE_DUPLICATE.
	 */
	override fun onNeutralByConfirm(dialogCause: ConfirmationDialog.DialogCause) {
		when (dialogCause) {
			DialogCause.SAVE_DOCUMENT -> {
				closeWithSave()
				confirmContinuation?.resume(true) { }
			}
			DialogCause.SAVE_DUPLICATE -> {
				saveAsNewFileAsync()
				confirmContinuation?.resume(true) { }
			}
			DialogCause.ARCHIVE_DUPLICATE -> {
				archiveDocumentAsync(true)
				confirmContinuation?.resume(true) { }
			}
			else -> {
			}
		}
	}

	/**
	 * The positive button closes without saving for SAVE_DOCUMENT, and overwrites for
	 * SAVE_DUPLICATE.
	 */
	override fun onPositiveByConfirm(dialogCause: ConfirmationDialog.DialogCause) {
		when (dialogCause) {
			DialogCause.SAVE_DOCUMENT -> {
				closeWithoutSave()
				confirmContinuation?.resume(true) { }
			}
			DialogCause.SAVE_DUPLICATE -> {
				saveDocumentAsync()
				confirmContinuation?.resume(true) { }
			}
			DialogCause.ARCHIVE_DUPLICATE -> {
				archiveDocumentAsync(false)
				confirmContinuation?.resume(true) { }
			}
			else -> {
			}
		}
	}

	internal fun showErrorDialogBySaveFailed() {
		val dialog = MessageDialog(
			requireActivity(),
			ButtonType.NEGATIVE,
			resources.getString(R.string.doc_not_saved_title),
			resources.getString(R.string.doc_not_saved_message),
			this,
			MessageDialog.MessageReason.UNABLE_TO_SAVE
		)
		dialog.show()
	}

	internal fun closeWithoutSave() {
		executeOnExitViewer()
	}

	fun executeOnExitViewer() {
		footerToolbar?.release()
	}

	fun processCapturedPhoto(photoPath: String) {
		try {
			val photoFile = File(photoPath)
			// FileProvider throws IllegalArgumentException for a file outside its configured
			// roots. The catch below turns that into the image read error dialog.
			val photoUri = FileProvider.getUriForFile(
				requireActivity(), getFileProviderName(), photoFile
			)
			// This is an exact, case-sensitive match. A null or unknown bringImagesType matches
			// neither branch, so the photo is silently not inserted.
			if (bringImagesType.equals(
					BringImages.ADD_ON_NEW_PAGE.value, ignoreCase = false
				)
			) {
				insertImageOnNewPageAsync(uri = photoUri!!, path = photoPath)
			} else if (bringImagesType.equals(
					BringImages.FREELY_PLACE.value, ignoreCase = false
				)
			) {
				createViewRectForImageInsertAsync(uri = photoUri!!, path = photoPath)
			}

		} catch (ex: Exception) {
			val localizedMessage = ex.localizedMessage
			// A null message skips logging, but the error dialog is still shown.
			if (localizedMessage != null) {
				LogConfigurator.log(logger, Level.SEVERE, localizedMessage)
			}
			val errorMessage = resources.getString(R.string.image_read_error_message)
			showErrorDialogByImageReading(errorMessage)
		}
	}

	internal fun performPostDocumentLoadingTasks() {
		setTimeStamp()
		setupFooterToolbarState()
		// When location capture is on, automatic signing is not started from here.
		if (viewerConfig != null && viewerConfig!!.isCaptureLocationOn) {
			checkAndGetLocation()
		} else {
			startAutomaticallySigningIf()
		}
	}

	private fun setTimeStamp() {
		if (viewerConfig != null && viewerConfig!!.isTimeStampEnabled) {
			val color = viewerConfig?.timestampColor
			signoViewer?.setSignatureTimeStampFormat(getTimeStampFormat())
		}
	}

	/**
	 * Medium date style with short time, formatted for the device's default locale.
	 */
	private fun getTimeStampFormat(): DateFormat {
		val locale = Locale.getDefault()
		return SimpleDateFormat.getDateTimeInstance(
			DateFormat.MEDIUM, DateFormat.SHORT, locale
		)
	}

	private fun setupFooterToolbarState() {
		val formFields: MutableList<STFormFieldInfoDTO>? =
			signoViewer?.getFormFields(EnumSet.of(STFormFieldType.SIGNATURE))
		// Throws if signoViewer is null. The cast relies on the list holding only SIGNATURE
		// fields.
		val signatureFields = getListAsSignatureFieldInfoDTO(formFields!!)
		val enableSign = true
		val enableNotes = true
		// Images can be added only while no signature field is signed. A later signature would
		// cover a changed page.
		var enableImages = !isDocumentSigned(signatureFields)
		val enableArchive = true
		val enableDuplicate = isAllFieldsSigned(signatureFields)
		val enableShareDirect = isAllMandatoryFieldsSigned(signatureFields)

		footerToolbar?.enableSignButton(enableSign)
		footerToolbar?.enableNoteButton(enableNotes)
		footerToolbar?.enableAddImageButton(enableImages)
		footerToolbar?.enableArchiveButton(enableArchive)

		// archived documents can neither be signed nor edited
		if (documentHandler?.documentOrigin == ARCHIVE) {
			enableImages = false
			footerToolbar?.enableSignButton(enableImages)
			footerToolbar?.enableAddImageButton(enableImages)
			footerToolbar?.enableArchiveButton(enableImages)
			footerToolbar?.enableNoteButton(enableImages)

			lockAllFormFields()
		}
		// The picker settings are created only when adding images stays enabled, so never for
		// archived or already signed documents.
		if (footerToolbar?.addImageButton != null && footerToolbar?.addImageButton!!.isEnabled) {
			imagePickerSettings = ImagePickerSettings()
		}

		footerToolbar?.
			changeShareButtonState(viewerConfig, enableDuplicate, enableShareDirect)

		// Called after every enable call so the toolbar applies the final combined state.
		footerToolbar?.setButtonStates()
	}

	private fun <T : STFormFieldInfoDTO> getListAsSignatureFieldInfoDTO(sigFieldList: MutableList<T>)
		: MutableList<STSignatureFieldInfoDTO> {
		// The cast is unchecked at runtime. It holds only because callers pass lists fetched with
		// the SIGNATURE filter.
		return sigFieldList as MutableList<STSignatureFieldInfoDTO>
	}

	private fun <T : STFormFieldInfoDTO> getListAsFormFieldInfoDTO(formFields: MutableList<T>)
		: MutableList<STFormFieldInfoDTO> {
		return formFields as MutableList<STFormFieldInfoDTO>
	}

	private fun startAutomaticallySigningIf() {
		if (viewerConfig != null && viewerConfig!!.isStartAutomaticSigningOn) {
			val formFields: MutableList<STFormFieldInfoDTO>? = signoViewer
				?.getFormFields(EnumSet.of(STFormFieldType.SIGNATURE))
			if (formFields!!.isNotEmpty()) {
				onStartSignature()
			}
		}
	}

	override fun signingProcessStarted(sigFieldName: String?): MutableList<STFormFieldInfoDTO> {
		// Phones capture in full screen and landscape. The orientation is read before rotating, so
		// it records the user's own orientation.
		if (!CommonUtils.isTablet(requireActivity())) {
			captureConfig?.setEnableFullScreenCapture(true)
			orientationBeforeSignature = Resources.getSystem().configuration.orientation
			CommonUtils.rotateScreenToLandscape(requireActivity())
			scrollToSignatureFieldPage(sigFieldName)
		}

		// locks form fields in according to configurations
		return lockFormFields()
	}

	private fun scrollToSignatureFieldPage(sigFieldName: String?) {
		val formFields: MutableList<STSignatureFieldInfoDTO>? =
			signoViewer?.getFormFields(EnumSet.of(STFormFieldType.SIGNATURE))
		if (formFields != null) {
			for (formField in formFields) {
				// A null sigFieldName matches no named field, so no scrolling happens.
				if (formField.name == sigFieldName) {
					signoViewer?.scrollToPage(formField.page, true)
				}
			}
		}
	}

	// sets all form fields except SIGNATURE type to read-only
	private fun lockAllFormFields() {
		val formFields: MutableList<STEditableFieldInfoDTO> =
			signoViewer?.getFormFields(EnumSet.of(STFormFieldType.BUTTON, STFormFieldType.TEXT, STFormFieldType.CHOICE))!!
		var holder: STEditableFieldInfoDTO
		for (formField in formFields) {
			holder = formField
			holder.setReadOnly(true)
		}
		signoViewer?.setFormFieldsInfo(getListAsFormFieldInfoDTO(formFields))
	}

	/**
	 * The returned list is what signingProcessStarted hands back to the viewer. A null or
	 * unrecognised mode yields an empty list.
	 */
	private fun lockFormFields(): MutableList<STFormFieldInfoDTO> {
		val mode = viewerConfig?.lockFormFieldsConfig
		var editableFormFields: MutableList<STEditableFieldInfoDTO> = ArrayList()
		val formFields: MutableList<STEditableFieldInfoDTO>? =
			signoViewer?.getFormFields(EnumSet.of(STFormFieldType.BUTTON, STFormFieldType.TEXT, STFormFieldType.CHOICE))
		if (mode == LockFormFieldsConfig.ALL.value) {
			editableFormFields = formFields!!
		} else if (mode == LockFormFieldsConfig.COMPLETED_AND_DEFINED.value) {
			editableFormFields = blockCompletedAndDefinedFormFields(formFields!!)
		}
		return getListAsFormFieldInfoDTO(editableFormFields)
	}

	private fun blockCompletedAndDefinedFormFields(
		formFields: MutableList<STEditableFieldInfoDTO>
	)
		: MutableList<STEditableFieldInfoDTO> {
		val formFieldList: MutableList<STEditableFieldInfoDTO> = ArrayList()
		for (formField in formFields) {
			// collects filled TEXT and CHOICE fields and BUTTON fields whose value is not "Off"
			if (formField.value == null) {
				continue
			}
			if (hasFormFieldNoValue(formField.value)) {
				continue
			}
			if (formField.formFieldType == STFormFieldType.TEXT ||
				formField.formFieldType == STFormFieldType.CHOICE) {
					formFieldList.add(formField)
			}
			// "Off" is the PDF off state for checkboxes and radio buttons. The comparison is
			// case-sensitive.
			if (formField.formFieldType == STFormFieldType.BUTTON && formField.value != "Off") {
				formFieldList.add(formField)
			}
		}
		return formFieldList
	}

	private fun hasFormFieldNoValue(formFieldValue: String): Boolean {
		return formFieldValue.trim() == ""
	}

	override fun signingProcessCancelled(sigFieldName: String?) {
		// Clearing the flag keeps a cancelled automatic signing from being treated as still
		// active.
		documentViewerModel?.setAutomaticallySigningActive(false)
		executePostSigningTasks()
	}

	override fun signingProcessConfirmed(sigFieldName: String?) {
		val formFields: MutableList<STFormFieldInfoDTO>? =signoViewer?.getFormFields(EnumSet.of(STFormFieldType.SIGNATURE))
		val signatureFields =getListAsSignatureFieldInfoDTO(formFields!!)
		val enableSign = true
		val enableNotes = true
		// Recomputed because the field just signed can change every flag, e.g. image insertion
		// turns off after the first signature.
		val enableImages = !isDocumentSigned(signatureFields)
		val enableDuplicate = isAllFieldsSigned(signatureFields)
		val enableShareDirect = isAllMandatoryFieldsSigned(signatureFields)

		footerToolbar?.enableSignButton(enableSign)
		footerToolbar?.enableNoteButton(enableNotes)
		footerToolbar?.enableAddImageButton(enableImages)
		footerToolbar?.changeShareButtonState(viewerConfig, enableDuplicate, enableShareDirect)
		executePostSigningTasks()
	}

	/**
	 * An empty list counts as unsigned.
	 */
	private fun isDocumentSigned(sigFields: MutableList<STSignatureFieldInfoDTO>): Boolean {
		for (sigField in sigFields) {
			if (sigField.isSigned) {
				return true
			}
		}
		return false
	}

	/**
	 * An empty list, or one with no required fields, returns true.
	 */
	private fun isAllMandatoryFieldsSigned(sigFields: MutableList<STSignatureFieldInfoDTO>): Boolean {
		for (sigField in sigFields) {
			if (sigField.isRequired && !sigField.isSigned) {
				return false
			}
		}
		return true
	}

	override fun signingProcessFailed(sigFieldName: String?, errorText: String?, errorCode: String?) {
		LogConfigurator.log(
			logger, Level.SEVERE,
			"The signing process has failed for: $sigFieldName. " +
				"ErrorText: $errorText, ErrorCode: $errorCode.")
		// Clears the flag as on cancel. Post-signing tasks are not run here.
		documentViewerModel?.setAutomaticallySigningActive(false)
		showSigningProcessFailedError(errorCode)
	}

}
