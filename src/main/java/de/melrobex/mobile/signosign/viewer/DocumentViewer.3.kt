package de.melrobex.mobile.signosign.viewer

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.FusedLocationProviderClient
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.licencing.LicenceStatus
import de.melrobex.mobile.signosign.settings.fragments.CertCreateDialogListener
import de.melrobex.mobile.signosign.util.LogConfigurator
import de.melrobex.mobile.signosign.viewer.dialogs.ConfirmationDialog
import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog
import de.melrobex.mobile.signosign.viewer.toolbar.FooterToolbar
import de.melrobex.mobile.signosign.viewer.viewmodels.DocumentViewerModel
import de.melrobex.signoapi.api.STSignatureCaptureConfig
import de.melrobex.signoapi.api.STSignoViewer
import de.melrobex.signoapi.api.STSignoViewerNotifier
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

open class DocumentViewer : Fragment(),
    STSignoViewerNotifier, SigningOptionsDialogListener, FooterToolbarButtonListener,
    MessageDialogListener, ConfirmationDialogListener, ImageInsertOptionsDialogListener,
    SigningCertGenerationListener, CertCreateDialogListener {
    internal val logger: Logger = Logger.getLogger(DocumentViewer::class.java.name)
    internal var signoViewer: STSignoViewer? = null
    private var captureConfig: STSignatureCaptureConfig? = null
    internal var viewerConfig: ViewerConfiguration? = null
    private var confirmContinuation: CancellableContinuation<Boolean>? = null
    private var footerToolbar: FooterToolbar? = null
    private var locationProviderClient: FusedLocationProviderClient? = null
    private lateinit var requestLocationPermissionLauncher: ActivityResultLauncher<String>
    internal var documentViewerModel: DocumentViewerModel? = null
    private var documentHandler: DocumentHandler? = null

    /**
     * Requires viewerConfig to be set, because the pen colour is read with a non-null assertion.
     */
    private fun setUpCaptureConfig() {
        viewerConfig?.let {
            // Pen-only mode enables pencil input and disables touch input; otherwise the capture
            // config's existing input settings stay as they are.
            if (it.isPenOnlyOn()) {
                captureConfig?.setEnablePencilSignature(true)
                captureConfig?.setEnableTouchSignature(false)
            }
        }
        captureConfig?.setLineWidth(4)
        captureConfig?.setSignatureColor(viewerConfig?.getSignaturePenColor()!!)
        captureConfig?.setMarginBottom(65)
        captureConfig?.setEnableBiometricDataCapturing(viewerConfig?.isSaveBioDataOn() ?: false)
        signoViewer?.setSignatureCaptureConfig(captureConfig)
        // This adds the reminder text to the same captureConfig object that was just handed to the
        // viewer.
        checkActivationReminderForCaptureConfig()
    }

    /**
     * Retrieves current licence status and determines whether an activation reminder should be displayed.
     * If so, shows the number of days remaining until the licence's offline date in the signature capture dialog.
     */
    private fun checkActivationReminderForCaptureConfig() {
        val curContext = requireContext()
        val licenceStatus = LicenceStatus.getLicenceStatus(curContext)
        if (licenceStatus.licenceResult.isSuccessful && licenceStatus.isActivationReminder) {
            val licenceExpiryDate = licenceStatus.offlineDate
            // Only a future offline date gets a reminder, so the shown day count is never negative
            // but can be 0 on the last day.
            if (licenceExpiryDate.after(Date())) {
                val todayDate = Date()
                val remainingDays = daysBetween(todayDate, licenceExpiryDate)
                val licenceWarningMessage = resources.getString(R.string.Server_not_reachable, remainingDays.toString())
                val textColor = resources.getColor(R.color.app_color, null)
                val textFont = Typeface.create("Helvetica", Typeface.BOLD_ITALIC)
                // The text area is a fixed rectangle in capture-dialog coordinates: 1670 wide and
                // 80 high from (20, 20).
                val textPosition = Rect(20, 20, 1690, 100)
                captureConfig?.setDisplayText(licenceWarningMessage);
                captureConfig?.setTextColor(textColor);
                captureConfig?.setFont(textFont);
                captureConfig?.setPosition(textPosition);
            }
        }
    }

    /**
     * Calculates the number of days between two dates.
     *
     * @param startDate The starting date.
     * @param endDate   The ending date.
     * @return The number of days between startDate and endDate.
     */
    fun daysBetween(startDate: Date, endDate: Date): Long {
        val timeDifferenceMillis = endDate.time - startDate.time
        return TimeUnit.MILLISECONDS.toDays(timeDifferenceMillis)
    }

    private fun initFooterToolbar(view: View) {
        // With no viewerConfig the toolbar is created and shown; it is hidden only when a config
        // explicitly turns it off.
        if (viewerConfig != null && !viewerConfig!!.isShowToolbarOn()) {
            hideFooterToolbar(view)
        } else {
            footerToolbar = FooterToolbar(requireActivity(), view, viewerConfig, this)
        }
    }

    private fun hideFooterToolbar(view: View?) {
        val footerToolbar = view?.findViewById<Toolbar>(R.id.footerToolbarId)
        footerToolbar?.visibility = View.GONE
        val signoViewerFragmentContainer = view?.findViewById<FragmentContainerView>(R.id.signoviewer_container)
        (signoViewerFragmentContainer?.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
        // Assigning the layout params back makes the view apply the changed margin.
        signoViewerFragmentContainer!!.layoutParams = signoViewerFragmentContainer.layoutParams
    }

    private fun insertSignFieldBySearchValueAsync() {
        lifecycleScope.launch {
            insertSignFieldBySearchValue()
        }
    }

    private suspend fun insertSignFieldBySearchValue() {
        val searchTermForSignFieldInsertion = viewerConfig?.getSearchTermForCreateAutoSignField().toString()
        val viewedDocumentNumberOfPages = signoViewer?.getPageCount()
        // Searching needs a non-empty term and a document with at least one page.
        if (viewedDocumentNumberOfPages != null && searchTermForSignFieldInsertion.isNotEmpty() && viewedDocumentNumberOfPages > 0) {
            // Insert a sign field based on the search term
            val foundSignText = Ref.IntRef()
            val searchResults = ArrayList<Quad>()
            // The page search runs off the main thread; the suspend function returns only when it
            // has finished.
            withContext(Dispatchers.Default) {
                searchAndInsertSignField(viewedDocumentNumberOfPages, this@DocumentViewer, searchTermForSignFieldInsertion,
                    foundSignText, searchResults)
            }
        }
    }

    /**
     * Checks and retrieves the user's current location.
     */
    private fun checkAndGetLocation() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            getCurrentLocation()
        } else {
            // Without permission, the launcher's result callback decides whether the location is
            // fetched afterwards.
            requestLocationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /**
     * Retrieves the user's current geographical location using the Fused Location Provider Client.
     */
    private fun getCurrentLocation() {
        if (locationProviderClient == null) {
            // An empty location string marks that no location is available.
            documentViewerModel?.setUserLocation("")
            return
        }

        locationProviderClient?.lastLocation?.addOnSuccessListener { location ->
            if (location != null) {
                val longitude = location.longitude
                val latitude = location.latitude
                // The location is stored as "latitude / longitude", for example "52.52 / 13.405".
                documentViewerModel?.setUserLocation("$latitude / $longitude")
                // Automatic signing is started only after a location was found; the null and
                // failure paths clear the location instead.
                startAutomaticallySigningIf()
            } else {
                LogConfigurator.log(logger, Level.SEVERE, "Unable to find location because location is null.")
                MessageDialog(requireActivity(), MessageDialog.ButtonType.NEGATIVE, getString(R.string.unable_to_retrieve_location),
                    getString(R.string.no_sign_location_message), this,
                    MessageDialog.MessageReason.LOCATION_REQUEST).show()
                documentViewerModel?.setUserLocation("")
            }
        }?.addOnFailureListener { exception ->
            LogConfigurator.log(logger, Level.SEVERE, "Location retrieval error: " + exception.localizedMessage)
            MessageDialog(requireActivity(), MessageDialog.ButtonType.NEGATIVE, getString(R.string.location_retrieval_error),
                getString(R.string.no_sign_location_message), this,
                MessageDialog.MessageReason.LOCATION_REQUEST).show()
            documentViewerModel?.setUserLocation("")
        }
    }

    /**
     * Suspends until the close decision is known: true right away when the document is unchanged
     * or comes from the archive folder, otherwise after the save/discard/cancel dialog resumes the
     * stored continuation.
     */
    suspend fun executePostClose(): Boolean {
        return suspendCancellableCoroutine { continuation ->
            var shouldCloseImmediately = false
            // Reading the document bytes and comparing them runs on the Default dispatcher; the
            // dialog must be shown back on Main.
            lifecycleScope.launch(Dispatchers.Default) {
                val currentDocument = signoViewer?.documentAsFile
                val isDocumentUnchanged = !checkDocumentForChanges(currentDocument)
                if (isDocumentUnchanged) {
                    shouldCloseImmediately = isDocumentUnchanged
                } else {
                    shouldCloseImmediately = getDocumentHandler()?.isDocumentOriginArchiveFolder() == true
                }
                withContext(Dispatchers.Main) {
                    if (shouldCloseImmediately) {
                        continuation.resume(true) {}
                    } else {
                        showBackButtonDialogWithContinuation(continuation)
                    }
                }
            }
        }
    }

    /**
     * Either source reporting a change counts as modified; a null answer from a missing handler or
     * viewer counts as unmodified.
     */
    private fun checkDocumentForChanges(currentDocument: ByteArray?): Boolean {
        val documentHandlerModifiedDocument = documentHandler?.isDocumentModified(currentDocument)
        val viewerModifiedDocument = signoViewer?.isDocumentModified()
        return documentHandlerModifiedDocument == true || viewerModifiedDocument == true
    }

    /**
     * The continuation is kept so the dialog listener callbacks can resume it with the user's
     * choice.
     */
    internal fun showBackButtonDialogWithContinuation(continuation: CancellableContinuation<Boolean>) {
        confirmContinuation = continuation
        ConfirmationDialog(
            requireActivity(),
            getString(R.string.ask_for_save_title),
            getString(R.string.ask_for_save_message),
            getString(R.string.ask_for_discard_changes),
            getString(R.string.ask_for_save_changes),
            getString(R.string.ask_for_cancel_changes),
            this,
            ConfirmationDialog.DialogCause.SAVE_DOCUMENT
        ).show()
    }
}
