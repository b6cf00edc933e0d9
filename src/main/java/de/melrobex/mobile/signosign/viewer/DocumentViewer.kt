/*
 * Shows a document in the signing SDK's viewer inside a fragment and drives signing, notes, image
 * insertion, saving, sharing and archiving around it. onCreateView reads the settings into
 * viewerConfig, registers the launchers and observes mainViewModel; each emission binds
 * signoViewer, imports the document through a new DocumentHandler and shows it. The viewer then
 * reports back through the STSignoViewerNotifier methods here: documentLoaded starts the
 * post-loading steps, the signing callbacks update the footer toolbar, and viewerRectConfirmed
 * places an image or a signature field. Slow file, image and mail work runs on
 * Dispatchers.Default, and its outcome is handed back on the main thread through Ref holders.
 * Closing waits on confirmContinuation, which the confirmation dialog callbacks resume with true
 * to close or false to stay.
 */
package de.melrobex.mobile.signosign.viewer

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.esafirm.imagepicker.features.ImagePickerLauncher
import com.google.android.gms.location.FusedLocationProviderClient

import de.melrobex.mobile.signosign.CommunicationListener
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.cert.CertificateManager
import de.melrobex.mobile.signosign.settings.fragments.CertCreateDialogListener
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.viewer.imagepicker.ImagePickerSettings
import de.melrobex.mobile.signosign.viewer.toolbar.FooterToolbar
import de.melrobex.mobile.signosign.viewer.viewmodels.DocumentViewerModel
import de.melrobex.mobile.signosign.viewer.viewmodels.MainViewModel
import de.melrobex.mobile.signosign.viewer.viewmodels.MainViewModelProviderFactory
import de.melrobex.signoapi.api.STCertificateManager
import de.melrobex.signoapi.api.STNotesConfig
import de.melrobex.signoapi.api.STSignatureCaptureConfig
import de.melrobex.signoapi.api.STSignoViewer
import de.melrobex.signoapi.api.STSignoViewerNotifier
import de.melrobex.signoapi.api.STViewerRectDTO
import java.util.logging.Logger

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import android.Manifest
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import com.esafirm.imagepicker.features.registerImagePicker
import com.google.android.gms.location.LocationServices
import de.melrobex.mobile.signosign.settings.PreferenceValues
import de.melrobex.mobile.signosign.util.LogConfigurator
import java.util.logging.Level
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.Typeface
import androidx.fragment.app.FragmentContainerView
import de.melrobex.mobile.signosign.licencing.LicenceStatus
import de.melrobex.mobile.signosign.viewer.dialogs.ConfirmationDialog
import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine
import de.melrobex.mobile.signosign.enums.FolderType
import de.melrobex.mobile.signosign.exceptions.FileSaveException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import android.content.res.Resources
import androidx.core.content.FileProvider
import de.melrobex.mobile.signosign.settings.PreferenceValues.BringImages
import de.melrobex.mobile.signosign.settings.PreferenceValues.LockFormFieldsConfig
import de.melrobex.mobile.signosign.viewer.DocumentHandler.DocumentOrigin.ARCHIVE
import de.melrobex.mobile.signosign.viewer.dialogs.ConfirmationDialog.DialogCause
import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog.ButtonType
import de.melrobex.signoapi.api.STEditableFieldInfoDTO
import de.melrobex.signoapi.api.STFormFieldInfoDTO
import de.melrobex.signoapi.api.STFormFieldType
import de.melrobex.signoapi.api.STSignatureFieldInfoDTO
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.EnumSet
import java.util.Locale
import de.melrobex.mobile.signosign.settings.fragments.CertCreateFragment
import de.melrobex.mobile.signosign.viewer.dialogs.ImageInsertOptionsDialog
import de.melrobex.mobile.signosign.viewer.dialogs.InputDialog
import android.graphics.Bitmap
import com.esafirm.imagepicker.model.Image
import android.graphics.Color
import android.util.Size
import android.util.TypedValue
import de.melrobex.mobile.signosign.exceptions.SendEmailException
import de.melrobex.mobile.signosign.util.EmailSender
import de.melrobex.mobile.signosign.viewer.dialogs.SigningOptionsDialog
import android.graphics.RectF
import android.widget.Toast
import com.cysania.colorpicker.util.ColorItemShape
import de.melrobex.mobile.signosign.cert.CertCreateDTO
import de.melrobex.mobile.signosign.exceptions.ImageResizerException
import de.melrobex.mobile.signosign.util.ImageResizer
import de.melrobex.mobile.signosign.viewer.dialogs.OnLineStyleDialogListener
import de.melrobex.mobile.signosign.viewer.dialogs.PresetColorPickerDialog
import de.melrobex.mobile.signosign.viewer.toolbar.FooterToolbarButton
import de.melrobex.signoapi.api.STImageDTO
import de.melrobex.signoapi.api.STLicenceError
import de.melrobex.signoapi.api.STRectDTO

// Fragment that shows a document and handles image insertion, sharing and archiving.
class DocumentViewer(
    private var documentUri: Uri?,
    private var documentOrigin: DocumentHandler.DocumentOrigin?,
    private var certificateManager: CertificateManager,
) : Fragment(),
    STSignoViewerNotifier,
    SigningOptionsDialogListener,
    FooterToolbarButtonListener,
    MessageDialogListener,
    ConfirmationDialogListener,
    ImageInsertOptionsDialogListener,
    SigningCertGenerationListener,
    CertCreateDialogListener {

    /**
     * All logging in this class goes through LogConfigurator.log with this logger as its first
     * argument.
     */
    val logger: Logger = Logger.getLogger("global")

    /**
     * Set in onAttach from the host activity and cleared in onDestroy; it opens the camera and
     * closes the viewer on request.
     */
    private var communicationListener: CommunicationListener? = null

    /**
     * Scoped to this fragment through ViewModelProvider(this), so it outlives a recreated view; it
     * holds the user location, the automatic-signing flag, the rect-on-viewer state and the suffix
     * used for new signature field names.
     */
    var documentViewerModel: DocumentViewerModel? = null

    /**
     * Not created here: it is taken from each mainViewModel emission. It is also added as a
     * Fragment in showSignoViewerFragment, so it must be a Fragment at run time.
     */
    var signoViewer: STSignoViewer? = null

    private var toolbarTitleView: TextView? = null

    /**
     * A single instance is reused for every signing. setUpCaptureConfig writes into it before each
     * capture, and a value set once, such as pen-only input or the licence reminder text, stays
     * set for later signings.
     */
    private var captureConfig: STSignatureCaptureConfig? = STSignatureCaptureConfig()

    /**
     * Created lazily on the first start of notes mode or on the first line style change, and then
     * kept, so the chosen stroke width and color carry over to the next notes session.
     */
    private var notesConfig: STNotesConfig? = null

    /**
     * The SDK's certificate manager; willStartSigning gives it the signing key, the signing
     * certificate and the biometric certificate before each capture.
     */
    private var certManager: STCertificateManager? = STCertificateManager.getCertificateManager()

    /**
     * Found in onCreateView and set to null in onDestroyView; every use is a safe call, so calls
     * that come after the view is gone do nothing.
     */
    var progressBar: ProgressBar? = null

    /**
     * Replaced by every importDocument call and released in onDestroy; it reports the document's
     * origin and name and does the saving and archiving.
     */
    var documentHandler: DocumentHandler? = null

    /**
     * Created only by setupFooterToolbarState, and only while the add-image button is enabled;
     * openGallery does nothing while it is null.
     */
    private var imagePickerSettings: ImagePickerSettings? = null

    /**
     * Set to true by executeOnExitViewer just before the host is asked to close the viewer.
     */
    var backToDocumentManager: Boolean = false

    /**
     * Registered in onCreateView; its result callback inserts the picked images according to
     * bringImagesType.
     */
    private var imagePickerLauncher: ImagePickerLauncher? = null

    private var factory: MainViewModelProviderFactory? = null

    private var mainViewModel: MainViewModel? = null

    /**
     * Kept from willStartSigning, so that the signer-name dialog and a restart after certificate
     * creation (notifyOnFinish) work on the same field.
     */
    private var currentSignatureFieldName: String? = null

    /**
     * The rect most recently put on the viewer. viewerRectConfirmed reads its isKeepAspectRatio to
     * choose between image placement and a new signature field, and addImage resizes its
     * backgroundImage.
     */
    var viewerRectDTO: STViewerRectDTO? = null

    private var locationProviderClient: FusedLocationProviderClient? = null

    /**
     * Prefilled in the signer-name dialog; it is only replaced by an accepted input of more than
     * two characters.
     */
    private var lastSignerName: String = ""

    /**
     * Stays null when the settings turn the footer toolbar off (see initFooterToolbar).
     */
    var footerToolbar: FooterToolbar? = null

    /**
     * Recorded in signingProcessStarted on phones and passed back to rotateScreenToPortrait in
     * executePostSigningTasks.
     */
    private var orientationBeforeSignature: Int = 0

    internal var viewerConfig: ViewerConfiguration? = null

    private var requestPermissionsLauncher: ActivityResultLauncher<Array<String>>? = null

    private var requestLocationPermissionLauncher: ActivityResultLauncher<String>? = null

    /**
     * Holds a BringImages value and is set before the camera or gallery opens; the image picker
     * result and processCapturedPhoto read it later to decide between a new page and free
     * placement, and any other value inserts nothing.
     */
    private var bringImagesType: String? = null

    /**
     * Only one provider is registered at a time: showBaseMenu and showDrawingMenu remove the
     * previous one before adding their own, and onDestroy removes the last.
     */
    private var menuProvider: MenuProvider? = null

    /**
     * When true, the next documentLoaded takes the update path (scroll to the end) instead of the
     * first-load path; only a successful update resets it.
     */
    var isDocumentUpdated = false

    /**
     * True while notes mode runs; showDrawingMenu sets it, and closeNotesMode or the confirm item
     * clears it.
     */
    var viewerIsInNotesMode = false

    /**
     * Holds the coroutine of a caller that waits to learn whether the viewer may close. The
     * confirmation dialog callbacks resume it, true to close and false to stay, and
     * executeOnExitViewer leaves the closing to that caller while it is set.
     */
    private var confirmContinuation: CancellableContinuation<Boolean>? = null

    override fun onDestroy() {
        // super comes first; then the handler and the footer toolbar are released and the
        // remaining references are dropped.
        super.onDestroy()
        communicationListener = null

        viewerConfig = null

        documentHandler?.release()
        documentHandler = null

        toolbarTitleView = null

        footerToolbar?.release()
        footerToolbar = null

        captureConfig = null

        viewerRectDTO = null

        locationProviderClient = null

        imagePickerSettings = null

        certManager = null

        requestPermissionsLauncher = null

        imagePickerLauncher = null

        documentViewerModel = null

        mainViewModel = null

        // The provider was added to the activity without a lifecycle owner, so it stays there
        // until it is removed explicitly like this.
        menuProvider?.let { requireActivity().removeMenuProvider(it) }
        menuProvider = null

        factory = null

        signoViewer = null
    }

    override fun onDestroyView() {
        // Only the view-bound progress bar is cleared here and the main view model is released;
        // the other references live until onDestroy.
        super.onDestroyView()
        progressBar = null
        mainViewModel?.release()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement CommunicationListener; any other host fails at attach time with
        // a RuntimeException.
        if (context is CommunicationListener)
            this.communicationListener = context
        else
            throw RuntimeException(context.toString() + " must implement CommunicationListener")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Done after the view exists, because showBaseMenu looks up the toolbar through getView().
        showBaseMenu()
    }

    /**
     * Displays the base menu for the viewer
     */
    private fun showBaseMenu() {
        (getView()?.findViewById(R.id.toolbar) as Toolbar?).also {
            (activity as? AppCompatActivity)?.setSupportActionBar(it)
        }

        (activity as? AppCompatActivity)?.also {
            // Shows the standard back arrow and hides the action bar title, since the document
            // name is shown in toolbarTitleView instead.
            it.supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowTitleEnabled(false)
                setHomeAsUpIndicator(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            }
        }
        // Removing the previous provider first keeps a single handler for the home item; without
        // it, both the drawing and the base handlers would react.
        if (menuProvider != null) {
            requireActivity().removeMenuProvider(menuProvider!!)
        }
        menuProvider = object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {}
            override fun onMenuItemSelected(item: MenuItem): Boolean {
                return when (item.itemId) {
                    android.R.id.home -> {
                        // handleBaseMenuBack runs in lifecycleScope, so it is cancelled together
                        // with the fragment.
                        lifecycleScope.launch {
                            handleBaseMenuBack()
                        }
                        true
                    }
                    else -> false
                }
            }
        }
        // Stays registered until the next menu switch or onDestroy removes it.
        requireActivity().addMenuProvider(menuProvider!!)
    }

    /**
     * Displays the drawing menu options
     */
    private fun showDrawingMenu() {
        // Set before the menus are swapped; closeNotesMode and the confirm item clear it again.
        viewerIsInNotesMode = true

        if (menuProvider != null) {
            requireActivity().removeMenuProvider(menuProvider!!)
        }

        (getView()?.findViewById(R.id.toolbar) as Toolbar?).also {
            (activity as? AppCompatActivity)?.setSupportActionBar(it)
        }

        (activity as? AppCompatActivity)?.also {
            it.supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowTitleEnabled(false)
                // In notes mode the home item shows a reset icon tinted in app_color, and pressing
                // it discards the notes instead of going back.
                setHomeAsUpIndicator(
                    CommonUtils.changeDrawableColor(
                        AppCompatResources.getDrawable(
                            requireActivity(),
                            R.drawable.drawing_reset,
                        ),
                        ContextCompat.getColor(requireActivity(), R.color.app_color),
                    ),
                )
            }
        }

        menuProvider = object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.drawing_menu, menu)
                // The confirm item is tinted in the same color as the reset icon.
                menu.findItem(R.id.drawingConfirm)?.setIcon(
                    CommonUtils.changeDrawableColor(
                        AppCompatResources.getDrawable(
                            requireActivity(),
                            R.drawable.drawing_apply,
                        ),
                        ContextCompat.getColor(requireActivity(), R.color.app_color),
                    ),
                )
            }

            override fun onMenuItemSelected(item: MenuItem): Boolean {
                return when (item.itemId) {
                    // Cancels notes mode in the SDK and brings back the base menu and base
                    // toolbar.
                    android.R.id.home -> {
                        closeNotesMode()
                        true
                    }

                    R.id.drawingConfirm -> {
                        // The notes are saved by the SDK and reported to
                        // DrawingNotesFinishCallback; nothing here restores the base menu, and the
                        // flag is cleared at once, before the callback reports.
                        signoViewer?.saveAndFinishNotesMode(DrawingNotesFinishCallback(this@DocumentViewer))
                        viewerIsInNotesMode = false
                        true
                    }

                    else -> false
                }
            }
        }
        requireActivity().addMenuProvider(menuProvider!!)
    }

    /**
     * Cancelling happens first, then the base menu and toolbar return, and the flag is cleared
     * last.
     */
    fun closeNotesMode() {
        signoViewer?.cancelNotesMode()
        switchToBaseView()
        viewerIsInNotesMode = false
    }

    /**
     * Swaps the drawing menu provider for the base one and shows the base footer layout again.
     */
    fun switchToBaseView() {
        showBaseMenu()
        switchToolbar(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        val view = inflater.inflate(R.layout.doc_viewer_fragment, container, false)
        progressBar = view?.findViewById<ProgressBar>(R.id.progressBar)

        CommonUtils.initErrorsMap(requireActivity())
        // registerForActivityResult has to be called before the fragment reaches STARTED, and
        // onCreateView runs before that.
        initRequestPermissionLauncher()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        // The settings are read once per view creation from the default shared preferences.
        viewerConfig = ViewerConfiguration(sharedPreferences)
        locationProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        // The observer below turns the footer buttons off while a rect sits on the viewer and
        // restores their states when it is gone.
        documentViewerModel = ViewModelProvider(this).get(DocumentViewerModel::class.java)
        // The observer is tied to the view lifecycle, so it is removed with this view. The safe
        // calls cover a footer toolbar that is not set yet.
        documentViewerModel?.isARectOnViewerData?.observe(viewLifecycleOwner) {
            // The cancel, error and confirm paths for rects all go through setRectOnViewer(false),
            // which lands here.
            if (it) footerToolbar?.deactivateButtons() else footerToolbar?.resetButtonStates()
        }

        // follow the system's night mode setting
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        toolbarTitleView = view?.findViewById<TextView>(R.id.page_title)
        view?.findViewById<ImageView>(R.id.page_logo)?.visibility = View.GONE
        // Either builds the FooterToolbar or hides its view; with the setting off, footerToolbar
        // stays null.
        initFooterToolbar(view)

        factory = MainViewModelProviderFactory(requireActivity())
        // The factory needs the activity, so the view model is built with it instead of the
        // default factory.
        mainViewModel = ViewModelProvider(this, factory!!).get(MainViewModel::class.java)

        // LiveData gives a new observer its current value, so each new view re-runs this block: it
        // rebinds signoViewer, hides the SDK's own toolbar, sets this fragment as notifier, and
        // imports the constructor's documentUri again, not a document passed later to
        // importAndShowDocument.
        mainViewModel?.data?.observe(viewLifecycleOwner) { mViewModelData ->
            signoViewer = mViewModelData.signoViewer
            signoViewer?.showToolbar(false)
            signoViewer?.setSignoViewerNotifier(this@DocumentViewer)
            importDocument(documentUri, documentOrigin)
            // true only for this first show; importAndShowDocument passes false.
            showDocumentAsync(shouldViewerStarted = true)
        }

        // Same toolbar as in showBaseMenu; onViewCreated sets it up again after this.
        val mainToolbar = view?.findViewById<Toolbar>(R.id.toolbar)
        (activity as? AppCompatActivity)?.setSupportActionBar(mainToolbar)
        (activity as? AppCompatActivity)?.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        // A single picked image goes onto a new page or into a placement rect, depending on
        // bringImagesType; several images always go onto new pages, whatever the type; an empty
        // result does nothing.
        imagePickerLauncher = registerImagePicker { images ->
            when {
                images.size == 1 -> {
                    for (image in images) {
                        val uri = image.uri
                        when (bringImagesType) {
                            PreferenceValues.BringImages.ADD_ON_NEW_PAGE.value -> insertImageOnNewPageAsync(uri, image.path)
                            PreferenceValues.BringImages.FREELY_PLACE.value -> createViewRectForImageInsertAsync(uri, image.path)
                        }
                    }
                }
                images.size > 1 -> insertImagesOnNewPageAsync(images)
            }
        }

        // Granting fetches the location. Denying only shows an information dialog: userLocation is
        // left unset, and automatic signing is not started from here.
        requestLocationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                getCurrentLocation()
            } else {
                AlertDialog.Builder(requireContext()).apply {
                    setTitle(getString(R.string.no_sign_location_title))
                    setMessage(getString(R.string.no_sign_location_message))
                    setPositiveButton(getString(R.string.dialog_ok)) { dialog, _ ->
                        dialog.dismiss()
                    }
                    show()
                }
            }
        }

        return view
    }

    fun importDocument(documentUri: Uri?, documentOrigin: DocumentHandler.DocumentOrigin?) {
        // The buttons stay off until the loaded document has set the toolbar states again.
        footerToolbar?.deactivateButtons()
        // Nothing is read here; showDocument calls initializeAsync on the new handler.
        documentHandler = DocumentHandler(requireActivity(), documentUri, documentOrigin)
    }

    fun importAndShowDocument(documentUri: Uri?, documentOrigin: DocumentHandler.DocumentOrigin?) {
        importDocument(documentUri, documentOrigin)
        // Passes false, unlike the first show from the view model observer.
        showDocumentAsync(false)
    }

    private fun initRequestPermissionLauncher() {
        // Camera is checked first, so a request that contains only CAMERA (checkAndOpenCamera) can
        // only open the camera; a refused camera does nothing at all.
        requestPermissionsLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { isGranted ->
            when {
                isGranted[Manifest.permission.CAMERA] == true -> dispatchTakePictureIntentAsync()
                isGranted[Manifest.permission.ACCESS_FINE_LOCATION] == true -> getCurrentLocation()
            }
        }
    }

    private fun showDocumentAsync(shouldViewerStarted: Boolean) {
        // Runs in lifecycleScope on the main thread and is cancelled with the fragment.
        lifecycleScope.launch {
            showDocument(shouldViewerStarted)
        }
    }

    private suspend fun showDocument(shouldViewerStarted: Boolean) {
        // The handler is initialized off the main thread; the viewer is then updated back on Main,
        // after initialization has finished.
        withContext(Dispatchers.Default) { documentHandler?.initializeAsync() }
        withContext(Dispatchers.Main) {
            showDocumentContent(shouldViewerStarted)
        }
    }

    internal fun showSignoViewerFragment() {
        try {
            // The SDK viewer goes into signoviewer_container through the activity's fragment
            // manager and onto the back stack; a failure is only logged.
            requireActivity()
                .supportFragmentManager
                .beginTransaction()
                .add(R.id.signoviewer_container, signoViewer as Fragment)
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .addToBackStack(null)
                .commit()
        } catch (e: Exception) {
            LogConfigurator.log(logger, Level.SEVERE, "Error on Load Fragment " + e.message)
        }
    }

    override fun documentLoaded(statusCode: Int) {
        // The viewer reports every load here; isDocumentUpdated decides whether it was a reload
        // after a change or the first load.
        if (isDocumentUpdated) executePostDocumentUpdatingTasks(statusCode)
        else executePostDocumentLoadingTasks(statusCode)
    }

    private fun executePostDocumentUpdatingTasks(statusCode: Int) {
        // A status of 0 means success; any other code shows the error dialog, whose dismissal
        // closes the viewer.
        progressBar?.visibility = View.GONE
        if (statusCode == 0) {
            val pagesCount = signoViewer?.pageCount
            // Scrolls to the page numbered pageCount, so a five-page document is scrolled to page
            // 5.
            pagesCount?.let { signoViewer?.scrollToPage(it, true) }
            // Reset only on success; after a failed reload, the next load still takes the update
            // path.
            isDocumentUpdated = false
        } else {
            showDocumentLoadingErrorDialog()
            LogConfigurator.log(logger, Level.SEVERE, "Unable to open document. Error code: $statusCode")
        }
    }

    private fun executePostDocumentLoadingTasks(statusCode: Int) {
        if (statusCode == 0) {
            // When automatic sign fields are on, the progress bar stays visible and
            // performPostDocumentLoadingTasks is not called from here.
            if (viewerConfig?.isCreateAutoSignFieldsOn == true) insertSignFieldBySearchValueAsync()
            else {
                progressBar?.visibility = View.GONE
                performPostDocumentLoadingTasks()
            }
        } else {
            progressBar?.visibility = View.GONE
            showDocumentLoadingErrorDialog()
            LogConfigurator.log(logger, Level.SEVERE, "Unable to open document. Error code: $statusCode")
        }
    }

    private fun setUpCaptureConfig() {
        viewerConfig?.let {
            // Pen-only turns pencil input on and touch input off; with the setting off, neither is
            // changed.
            if (it.isPenOnlyOn) {
                captureConfig?.setEnablePencilSignature(true)
                captureConfig?.setEnableTouchSignature(false)
            }
        }
        captureConfig?.setLineWidth(4)
        captureConfig?.setSignatureColor(viewerConfig?.signaturePenColor!!)
        captureConfig?.setMarginBottom(65)
        // Biometric capture follows the setting and stays off without a configuration.
        captureConfig?.setEnableBiometricDataCapturing(viewerConfig?.isSaveBioDataOn ?: false)
        // The reminder check runs after this and writes its text into the same captureConfig.
        signoViewer?.setSignatureCaptureConfig(captureConfig)
        checkActivationReminderForCaptureConfig()
    }

    /**
     * Retrieves current licence status and determines whether an activation reminder should be displayed.
     * If so, shows the number of days remaining until the licence's offline date in the signature capture dialog.
     */
    private fun checkActivationReminderForCaptureConfig() {
        // The reminder is shown only when the licence check succeeded, the reminder flag is set
        // and the offline date is still in the future.
        val curContext = requireContext()
        val licenceStatus = LicenceStatus.getLicenceStatus(curContext)
        if (licenceStatus.licenceResult.isSuccessful && licenceStatus.isActivationReminder) {
            val licenceExpiryDate = licenceStatus.offlineDate
            if (licenceExpiryDate.after(Date())) {
                val todayDate = Date()
                // Whole days, truncated: an offline date 2.9 days ahead gives 2.
                val remainingDays = daysBetween(todayDate, licenceExpiryDate)
                val licenceWarningMessage = resources.getString(R.string.Server_not_reachable, remainingDays.toString())
                val textColor = resources.getColor(R.color.app_color, null)
                val textFont = Typeface.create("Helvetica", Typeface.BOLD_ITALIC)
                val textPosition = Rect(20, 20, 1690, 100)
                // The text, color, font and position go into captureConfig, which the capture
                // dialog uses.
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
        // Difference in milliseconds, truncated toward zero by toDays: 36 hours gives 1, and minus
        // 36 hours gives -1.
        val timeDifferenceMillis = endDate.time - startDate.time
        return TimeUnit.MILLISECONDS.toDays(timeDifferenceMillis)
    }

    private fun initFooterToolbar(view: View) {
        // The toolbar is hidden only when a configuration exists and turns it off; without a
        // configuration it is built.
        if (viewerConfig != null && !viewerConfig!!.isShowToolbarOn) {
            hideFooterToolbar(view)
        } else {
            // This fragment becomes the toolbar's button listener.
            footerToolbar = FooterToolbar(requireActivity(), view, viewerConfig, this)
        }
    }

    private fun hideFooterToolbar(view: View?) {
        val footerToolbar = view?.findViewById<Toolbar>(R.id.footerToolbarId)
        // Hides the toolbar view and removes the viewer container's bottom margin, so the viewer
        // takes the freed space.
        footerToolbar?.visibility = View.GONE
        val signoViewerFragmentContainer = view?.findViewById<FragmentContainerView>(R.id.signoviewer_container)
        (signoViewerFragmentContainer?.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
        // Setting the layout params again makes the container lay out with the new margin.
        signoViewerFragmentContainer!!.layoutParams = signoViewerFragmentContainer.layoutParams
    }

    private fun insertSignFieldBySearchValueAsync() {
        lifecycleScope.launch {
            // Runs in lifecycleScope; the search work itself is moved to Dispatchers.Default
            // below.
            insertSignFieldBySearchValue()
        }
    }

    private suspend fun insertSignFieldBySearchValue() {
        val searchTermForSignFieldInsertion = viewerConfig?.searchTermForCreateAutoSignField.toString()
        val viewedDocumentNumberOfPages = signoViewer?.getPageCount()
        // Nothing is searched unless the document has at least one page and the search term is not
        // empty.
        if (viewedDocumentNumberOfPages != null && searchTermForSignFieldInsertion.isNotEmpty() && viewedDocumentNumberOfPages > 0) {
            // Insert a sign field based on the search term
            val foundSignText = Ref.IntRef()
            val searchResults = ArrayList<STSignatureFieldInfoDTO>()
            withContext(Dispatchers.Default) {
                prepareSignatureFields(viewedDocumentNumberOfPages, searchTermForSignFieldInsertion,
                    searchResults, foundSignText.element)
            }
        }
    }

    /**
     * Checks and retrieves the user's current location.
     */
    private fun checkAndGetLocation() {
        // With the permission already granted the location is fetched at once; otherwise the
        // request launcher fetches it after the user grants it.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            getCurrentLocation()
        } else {
            requestLocationPermissionLauncher?.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /**
     * Retrieves the user's current geographical location using the Fused Location Provider Client.
     */
    private fun getCurrentLocation() {
        // With no client, the location is set empty and automatic signing is not started from
        // here.
        if (locationProviderClient == null) {
            documentViewerModel?.userLocation = ""
            return
        }

        // lastLocation can be null when the device has no recent fix; that case is handled like a
        // failure.
        locationProviderClient?.lastLocation?.addOnSuccessListener { location ->
            if (location != null) {
                val longitude = location.longitude
                val latitude = location.latitude
                // Stored as "latitude / longitude", for example "48.1 / 11.6", and written into
                // the signature field later by setLocationToSignatureField.
                documentViewerModel?.userLocation = "$latitude / $longitude"
                // Automatic signing waits for the location; it starts here, or after either error
                // dialog is dismissed (LOCATION_REQUEST in onMessageDialogDismissed).
                startAutomaticallySigningIf()
            } else {
                LogConfigurator.log(logger, Level.SEVERE, "Unable to find location because location is null.")
                // Shown with reason LOCATION_REQUEST, so dismissing it still starts automatic
                // signing, without a location.
                MessageDialog(requireActivity(), MessageDialog.ButtonType.NEGATIVE, getString(R.string.unable_to_retrieve_location),
                    getString(R.string.no_sign_location_message), this,
                    MessageDialog.MessageReason.LOCATION_REQUEST).show()
                documentViewerModel?.userLocation = ""
            }
        }?.addOnFailureListener { exception ->
            LogConfigurator.log(logger, Level.SEVERE, "Location retrieval error: " + exception.localizedMessage)
            MessageDialog(requireActivity(), MessageDialog.ButtonType.NEGATIVE, getString(R.string.location_retrieval_error),
                getString(R.string.no_sign_location_message), this,
                MessageDialog.MessageReason.LOCATION_REQUEST).show()
            documentViewerModel?.userLocation = ""
        }
    }

    suspend fun executePostClose(): Boolean {
        // The caller stays suspended until the continuation is resumed, here through
        // resumePostClose or later through a dialog callback.
        return suspendCancellableCoroutine { continuation ->
            confirmContinuation = continuation
            val shouldCloseImmediately = Ref.BooleanRef()
            // Reading the document bytes and comparing them runs on Dispatchers.Default;
            // resumePostClose then gets the result on Main.
            lifecycleScope.launch(Dispatchers.Default) {
                val currentDocument = signoViewer?.documentAsFile
                val isDocumentUnchanged = !checkDocumentForChanges(currentDocument)
                if (isDocumentUnchanged) {
                    // An unchanged document may close at once; a changed one may close at once
                    // only if it came from the archive folder. A changed template gives false.
                    shouldCloseImmediately.element = isDocumentUnchanged
                } else {
                    shouldCloseImmediately.element = documentHandler?.isDocumentOriginArchiveFolder() == true
                }
                withContext(Dispatchers.Main) {
                    resumePostClose(shouldCloseImmediately, continuation)
                }
            }
        }
    }

    private fun checkDocumentForChanges(currentDocument: ByteArray?): Boolean {
        val documentHandlerModifiedDocument = documentHandler?.isDocumentModified(currentDocument)
        val viewerModifiedDocument = signoViewer?.isDocumentModified()
        // A change reported by either the handler or the viewer counts; a null result from either
        // counts as unchanged.
        return documentHandlerModifiedDocument == true || viewerModifiedDocument == true
    }

    internal fun showBackButtonDialogWithContinuation(continuation: CancellableContinuation<Boolean>) {
        // The dialog callbacks below treat positive as discard, neutral as save and negative as
        // cancel.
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

    internal fun closeWithSave(onSaved: () -> Unit) {
        // Documents from the Documents or another folder are saved in place. Templates, shared and
        // opened-with documents are saved as a new file in the Documents folder instead. onSaved
        // runs once the save has ended, so that the viewer is closed only then. For a duplicate
        // name it does not run: the replace dialog resumes the caller instead.
        if (documentHandler?.isDocumentFromDocumentsOrOtherFolder() == true) {
            saveDocumentAsync().invokeOnCompletion { onSaved() }
        } else if (documentHandler?.isDocumentFromTemplatesOrSharedOrOpenWith() == true) {
            // runBlocking holds the calling thread until the check on Dispatchers.Default has
            // joined.
            if (runBlocking { existsAFileWithSameNameIn(FolderType.Documents.foldername) }) {
                showConfirmationDialog(ConfirmationDialog.DialogCause.SAVE_DUPLICATE)
            } else {
                saveAsNewFileAsync().invokeOnCompletion { onSaved() }
            }
        } else {
            LogConfigurator.log(logger, Level.SEVERE, "The location of the document is unknown.")
            // Nothing is saved, but onSaved still runs so that a waiting caller is not left
            // suspended.
            onSaved()
        }
    }

    private fun showConfirmationDialog(dialogCause: ConfirmationDialog.DialogCause) {

        // Names the folder in the replace message: the archive for ARCHIVE_DUPLICATE and the
        // documents folder for SAVE_DUPLICATE; other causes give an empty text.
        val location = when (dialogCause) {
            ConfirmationDialog.DialogCause.ARCHIVE_DUPLICATE -> getString(R.string.archive_folder)
            ConfirmationDialog.DialogCause.SAVE_DUPLICATE -> getString(R.string.doc_folder)
            else -> ""
        }

        val context: Context = requireActivity()
        // The buttons are override, keep both and cancel; the callbacks below map positive to
        // override, neutral to keep both and negative to cancel.
        ConfirmationDialog(
            context,
            getString(R.string.ask_for_replace_title),
            getString(R.string.ask_for_replace_message, documentHandler?.documentName, location),
            getString(R.string.ask_for_replace_override),
            getString(R.string.ask_for_replace_keep_both),
            getString(R.string.ask_for_replace_cancel),
            this,
            dialogCause
        ).show()
    }

    /**
     * The check runs in a child job on Dispatchers.Default, and join makes sure it has finished
     * before the flag is read; the flag stays false if checkSameNameFileExists never sets it.
     */
    private suspend fun existsAFileWithSameNameIn(folder: String): Boolean = coroutineScope {
        val isDocumentExists: Ref.BooleanRef = Ref.BooleanRef()

        val checkForDuplicateFileJob: Job = launch(Dispatchers.Default) {
            checkSameNameFileExists(isDocumentExists, folder)
        }
        checkForDuplicateFileJob.join()

        return@coroutineScope isDocumentExists.element
    }

    private fun saveDocumentAsync(): Job {
        // The returned Job lets callers chain invokeOnCompletion, which also runs if the job is
        // cancelled.
        return lifecycleScope.launch { saveDocument() }
    }

    private suspend fun saveDocument() {
        LogConfigurator.log(logger, Level.FINEST, "Called saveDocument")

        val isErrorOccurred: Ref.BooleanRef = Ref.BooleanRef()

        // The bytes are read and written off the main thread; a null document saves nothing and
        // sets no error flag.
        withContext(Dispatchers.Default) {
            try {
                val documentBytes = signoViewer?.documentAsFile
                documentBytes?.let { documentHandler?.saveDocument(it) }
            } catch (e: FileSaveException) {
                // Only a FileSaveException is turned into the error flag that saveDocumentResult
                // receives.
                isErrorOccurred.element = true
                LogConfigurator.log(logger, Level.SEVERE, e.buildAndGetErrorMessage(
                    FileSaveException.ErrorType.SAVE_ERROR, "Called saveDocument"))
            }
        }

        withContext(Dispatchers.Main) {
            saveDocumentResult { isErrorOccurred.element }
        }
    }

    private fun saveAsNewFileAsync(): Job {
        return lifecycleScope.launch { saveDocumentAsNewFile() }
    }

    private suspend fun saveDocumentAsNewFile() {
        LogConfigurator.log(logger, Level.FINEST, "Called saveDocumentAsNewFile")

        val isErrorOccurred: Ref.BooleanRef = Ref.BooleanRef()

        // Saved as a new file in the Documents folder, not over the source; errors are handled as
        // in saveDocument.
        withContext(Dispatchers.Default) {
            try {
                val documentBytes = signoViewer?.documentAsFile
                documentBytes?.let { documentHandler?.saveDocumentAsNewFile(FolderType.Documents.foldername, it) }
            } catch (e: FileSaveException) {
                isErrorOccurred.element = true
                LogConfigurator.log(logger, Level.SEVERE, e.buildAndGetErrorMessage(
                    FileSaveException.ErrorType.SAVE_ERROR, "Called saveDocumentAsNewFile"))
            }
        }

        withContext(Dispatchers.Main) {
            saveDocumentAsNewFileResult { isErrorOccurred.element }
        }
    }

	override fun onNegativeByConfirm(dialogCause: ConfirmationDialog.DialogCause) {
		when (dialogCause) {
			DialogCause.SAVE_DOCUMENT -> {
				// Cancel keeps the viewer open: the waiting caller learns that it must not close.
				confirmContinuation?.resume(false) { }
				// Cleared so that a later exit finds no waiting caller and closes the viewer
				// itself in executeOnExitViewer.
				confirmContinuation = null
			}
			DialogCause.SAVE_DUPLICATE -> {
				// Cancel in the replace dialog leaves without saving. With a caller waiting,
				// executeOnExitViewer leaves the closing to it, and the resume lets it close.
				executeOnExitViewer()
				confirmContinuation?.resume(true) { }
			}
			else -> {
			}
		}
	}

	override fun onNeutralByConfirm(dialogCause: ConfirmationDialog.DialogCause) {
		when (dialogCause) {
			DialogCause.SAVE_DOCUMENT -> {
				val continuation = confirmContinuation
				// Saving goes through closeWithSave, which may show the replace dialog; for a
				// duplicate name the lambda does not run, and the replace callbacks resume the
				// caller.
				closeWithSave { continuation?.resume(true) { } }
			}
			DialogCause.SAVE_DUPLICATE -> {
				// The waiting caller closes the viewer, so it is resumed once the save has ended.
				val continuation = confirmContinuation
				saveAsNewFileAsync().invokeOnCompletion { continuation?.resume(true) { } }
			}
			DialogCause.ARCHIVE_DUPLICATE -> {
				// Keep both archives the document as a new file; a waiting caller is resumed
				// without waiting for the archive to finish.
				archiveDocumentAsync(true)
				confirmContinuation?.resume(true) { }
			}
			else -> {
			}
		}
	}

	override fun onPositiveByConfirm(dialogCause: ConfirmationDialog.DialogCause) {
		when (dialogCause) {
			DialogCause.SAVE_DOCUMENT -> {
				// Discard closes without saving, and the waiting caller is told it may close.
				closeWithoutSave()
				confirmContinuation?.resume(true) { }
			}
			DialogCause.SAVE_DUPLICATE -> {
				// The waiting caller closes the viewer, so it is resumed once the save has ended.
				val continuation = confirmContinuation
				saveDocumentAsync().invokeOnCompletion { continuation?.resume(true) { } }
			}
			DialogCause.ARCHIVE_DUPLICATE -> {
				// Override archives over the existing file (asNewFile false).
				archiveDocumentAsync(false)
				confirmContinuation?.resume(true) { }
			}
			else -> {
			}
		}
	}

	internal fun showErrorDialogBySaveFailed() {
		// Its reason UNABLE_TO_SAVE makes onMessageDialogDismissed close the viewer without
		// saving.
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
		// Nothing is saved; the toolbar is released and the viewer closes, or the waiting caller
		// closes it.
		executeOnExitViewer()
	}

	fun executeOnExitViewer() {
		// The toolbar is released on every exit, including the ones where the waiting caller
		// closes the viewer.
		footerToolbar?.release()
		// Leaving through back/home is popped by the caller of executePostClose, which holds the
		// continuation; every other exit closes the viewer here.
		if (confirmContinuation == null) {
			backToDocumentManager = true
			communicationListener?.performCloseDocumentViewer()
		}
	}

	fun processCapturedPhoto(photoPath: String) {
		try {
			// The captured file is turned into a content URI through the app's FileProvider; a
			// path the provider does not cover throws, which leads to the read error dialog.
			val photoFile = File(photoPath)
			val photoUri = FileProvider.getUriForFile(
				requireActivity(), getFileProviderName(), photoFile
			)
			// The comparison is case-sensitive; a null bringImagesType matches neither value, so
			// nothing is inserted.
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
			// Any failure, from the URI or from either insertion call, is logged and reported with
			// the image read error dialog.
			val localizedMessage = ex.localizedMessage
			if (localizedMessage != null) {
				LogConfigurator.log(logger, Level.SEVERE, localizedMessage)
			}
			val errorMessage = resources.getString(R.string.image_read_error_message)
			showErrorDialogByImageReading(errorMessage)
		}
	}

	internal fun performPostDocumentLoadingTasks() {
		// Order matters: the timestamp and button states come first, and then either the location
		// is fetched, which starts automatic signing when it is done, or automatic signing starts
		// right away.
		setTimeStamp()
		setupFooterToolbarState()
		if (viewerConfig != null && viewerConfig!!.isCaptureLocationOn) {
			checkAndGetLocation()
		} else {
			startAutomaticallySigningIf()
		}
	}

	private fun setTimeStamp() {
		// Color and format are set only when timestamps are on; otherwise the viewer keeps its
		// defaults.
		if (viewerConfig != null && viewerConfig!!.isTimeStampEnabled) {
			val color = viewerConfig?.timestampColor
			color?.let { signoViewer?.setTimeStampColor(it) }
			signoViewer?.setSignatureTimeStampFormat(getTimeStampFormat())
		}
	}

	private fun getTimeStampFormat(): DateFormat {
		// Medium date and short time in the device's default locale.
		val locale = Locale.getDefault()
		return SimpleDateFormat.getDateTimeInstance(
			DateFormat.MEDIUM, DateFormat.SHORT, locale
		)
	}

	private fun setupFooterToolbarState() {
		// Example: a required signed field and an optional unsigned one disable images (a field is
		// signed), disable duplicate (not all fields are signed) and allow direct sharing (every
		// required field is signed).
		val formFields: MutableList<STFormFieldInfoDTO>? =
			signoViewer?.getFormFields(EnumSet.of(STFormFieldType.SIGNATURE))
		val signatureFields = getListAsSignatureFieldInfoDTO(formFields!!)
		val enableSign = true
		val enableNotes = true
		var enableImages = !isDocumentSigned(signatureFields)
		val enableArchive = true
		val enableDuplicate = isAllFieldsSigned(signatureFields)
		val enableShareDirect = isAllMandatoryFieldsSigned(signatureFields)

		footerToolbar?.enableSignButton(enableSign)
		footerToolbar?.enableNoteButton(enableNotes)
		footerToolbar?.enableAddImageButton(enableImages)
		footerToolbar?.enableArchiveButton(enableArchive)

		// archived documents can neither be signed nor edited
		if (documentHandler?.getDocumentOrigin() == ARCHIVE) {
			enableImages = false
			footerToolbar?.enableSignButton(enableImages)
			footerToolbar?.enableAddImageButton(enableImages)
			footerToolbar?.enableArchiveButton(enableImages)
			footerToolbar?.enableNoteButton(enableImages)

			lockAllFormFields()
		}
		// The picker settings exist only while the add-image button is enabled, so the gallery
		// cannot open otherwise.
		if (footerToolbar?.getAddImageButton() != null && footerToolbar?.getAddImageButton()!!.isEnabled) {
			imagePickerSettings = ImagePickerSettings()
		}

		// How the share button reacts to these two flags is decided by the toolbar together with
		// viewerConfig.
		footerToolbar?.
			changeShareButtonState(viewerConfig, enableDuplicate, enableShareDirect)

		// Applies the states set above to the button views.
		footerToolbar?.setButtonStates()
	}

	private fun <T : STFormFieldInfoDTO> getListAsSignatureFieldInfoDTO(sigFieldList: List<T>)
		: MutableList<STSignatureFieldInfoDTO> {
		// The cast is unchecked and returns the list as it is; callers pass lists fetched with the
		// SIGNATURE filter.
		return sigFieldList as MutableList<STSignatureFieldInfoDTO>
	}

	private fun <T : STFormFieldInfoDTO> getListAsFormFieldInfoDTO(formFields: MutableList<T>)
		: MutableList<STFormFieldInfoDTO> {
		// Unchecked cast as well; the list itself is returned, so any changes to its elements stay
		// visible to the caller.
		return formFields as MutableList<STFormFieldInfoDTO>
	}

	private fun startAutomaticallySigningIf() {
		// Starts only when the setting is on and the document has at least one signature field;
		// onStartSignature then marks the signing as automatic.
		if (viewerConfig != null && viewerConfig!!.isStartAutomaticSigningOn) {
			val formFields: MutableList<STFormFieldInfoDTO>? = signoViewer
				?.getFormFields(EnumSet.of(STFormFieldType.SIGNATURE))
			if (formFields!!.isNotEmpty()) {
				onStartSignature()
			}
		}
	}

	override fun signingProcessStarted(sigFieldName: String?): MutableList<STFormFieldInfoDTO> {
		// On phones, capture is switched to full screen, the current orientation is kept, the
		// screen is rotated to landscape and the field's page is scrolled into view; tablets skip
		// all of this.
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
		// Every field whose name matches scrolls the viewer to its page.
		val formFields: MutableList<STSignatureFieldInfoDTO>? =
			signoViewer?.getFormFields(EnumSet.of(STFormFieldType.SIGNATURE))
		if (formFields != null) {
			for (formField in formFields) {
				if (formField.name == sigFieldName) {
					signoViewer?.scrollToPage(formField.page, true)
				}
			}
		}
	}

	// sets all form fields except SIGNATURE type to read-only
	private fun lockAllFormFields() {
		// Only button, text and choice fields are fetched, so signature fields stay untouched.
		val formFields: MutableList<STEditableFieldInfoDTO> =
			signoViewer?.getFormFields(EnumSet.of(STFormFieldType.BUTTON, STFormFieldType.TEXT, STFormFieldType.CHOICE))!!
		var holder: STEditableFieldInfoDTO
		for (formField in formFields) {
			holder = formField
			holder.setReadOnly(true)
		}
		// The fields marked read-only are handed back to the viewer once, after the loop.
		signoViewer?.setFormFieldsInfo(getListAsFormFieldInfoDTO(formFields))
	}

	private fun lockFormFields(): MutableList<STFormFieldInfoDTO> {
		// ALL returns every button, text and choice field, COMPLETED_AND_DEFINED returns only the
		// filled ones, and any other mode returns an empty list.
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
			// Example: TEXT "  " is skipped as blank, CHOICE "B" is kept, BUTTON "Off" is skipped
			// and BUTTON "Yes" is kept.
			if (formField.formFieldType == STFormFieldType.TEXT ||
				formField.formFieldType == STFormFieldType.CHOICE) {
					formFieldList.add(formField)
			}
			if (formField.formFieldType == STFormFieldType.BUTTON && formField.value != "Off") {
				formFieldList.add(formField)
			}
		}
		return formFieldList
	}

	private fun hasFormFieldNoValue(formFieldValue: String): Boolean {
		// Whitespace only counts as no value.
		return formFieldValue.trim() == ""
	}

	override fun signingProcessCancelled(sigFieldName: String?) {
		// Clearing the flag lets executePostSigningTasks rotate the screen back.
		documentViewerModel?.isAutomaticallySigningActive = false
		executePostSigningTasks()
	}

	override fun signingProcessConfirmed(sigFieldName: String?) {
		// Recomputes the button states from the new signature state, like setupFooterToolbarState
		// but without the archive branch.
		val formFields: MutableList<STFormFieldInfoDTO>? =signoViewer?.getFormFields(EnumSet.of(STFormFieldType.SIGNATURE))
		val signatureFields =getListAsSignatureFieldInfoDTO(formFields!!)
		val enableSign = true
		val enableNotes = true
		val enableImages = !isDocumentSigned(signatureFields)
		val enableDuplicate = isAllFieldsSigned(signatureFields)
		val enableShareDirect = isAllMandatoryFieldsSigned(signatureFields)

		footerToolbar?.enableSignButton(enableSign)
		footerToolbar?.enableNoteButton(enableNotes)
		footerToolbar?.enableAddImageButton(enableImages)
		footerToolbar?.changeShareButtonState(viewerConfig, enableDuplicate, enableShareDirect)
		// isAutomaticallySigningActive is left as it is, so after a signing started through
		// onStartSignature the screen is not rotated back here.
		executePostSigningTasks()
	}

	private fun isDocumentSigned(sigFields: MutableList<STSignatureFieldInfoDTO>): Boolean {
		// True as soon as one field is signed; an empty list gives false.
		for (sigField in sigFields) {
			if (sigField.isSigned) {
				return true
			}
		}
		return false
	}

	private fun isAllMandatoryFieldsSigned(sigFields: MutableList<STSignatureFieldInfoDTO>): Boolean {
		for (sigField in sigFields) {
			// Optional fields are ignored; an empty list gives true.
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
		documentViewerModel?.isAutomaticallySigningActive = false
		// The rotation and button reset wait until the error dialog is dismissed (SIGINING_FAILED
		// in onMessageDialogDismissed).
		showSigningProcessFailedError(errorCode)
	}

    private fun showSigningProcessFailedError(errorCode: String?) {
        // The message comes from the error code through CommonUtils.getErrorMessageForCode.
        MessageDialog(requireActivity(), MessageDialog.ButtonType.NEGATIVE, resources.getString(R.string.signing_failed),
            CommonUtils.getErrorMessageForCode(errorCode, requireActivity()), this, MessageDialog.MessageReason.SIGINING_FAILED).show()
    }

    override fun willStartSigning(sigFieldName: String?, startSigningCallback: STSignoViewerNotifier.STStartSigningCallback?) {
        currentSignatureFieldName = sigFieldName
        // Without a signing certificate the creation screen opens and the callback is not
        // answered; signing restarts through notifyOnFinish once the certificate exists.
        if (certificateManager.hasNotSignCertificate()) {
            showCertCreationDialog()
        } else {
            footerToolbar?.deactivateButtons()
            // The SDK signs with the certificates the key store holds now (created, imported or
            // deleted in the settings since the start).
            certificateManager.getSigningKeyAndCert()?.let { certManager?.setSigningCertificate(it.first, it.second) }
            certManager?.setBiometricCertificate(certificateManager.getBioCertificateAsByteArray())
            // An archived document gets startSigning(false).
            if (documentHandler?.getDocumentOrigin() == DocumentHandler.DocumentOrigin.ARCHIVE) {
                startSigningCallback?.startSigning(false)
            } else if (viewerConfig?.isInsertNameToSignatureEnabled == true) {
                // With the name prompt enabled, the capture setup and the start happen in the
                // dialog's callbacks.
                showGetSignerNameDialog(startSigningCallback)
            } else {
                setUpCaptureConfig()
                setLocationToSignatureField(sigFieldName)
                // The capture config and the field's location must be set before the SDK is told
                // to start the capture.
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
                    setLocationToSignatureField(currentSignatureFieldName)
                    // The name is added to the timestamp format for this signature; the color is
                    // read with !! from the configuration.
                    signoViewer?.setTimeStampColor(viewerConfig?.timestampColor!!)
                    signoViewer?.setSignatureTimeStampFormat(formatDateWithName( lastSignerName))
                    startSigningCallback?.startSigning(true)
                } else {
                    // A too short name ends this signing as a cancel does; the user can sign again.
                    startSigningCallback?.startSigning(false)
                    footerToolbar?.resetButtonStates()
                    MessageDialog(
                        requireActivity(),
                        MessageDialog.ButtonType.NEGATIVE,
                        resources.getString(R.string.signer_name_short_title),
                        resources.getString(R.string.signer_name_short_message),
                        this,
                        MessageDialog.MessageReason.NO_REASON).show()
                }
            },
            // Cancelling the name prompt aborts the signing; the buttons come back.
            {
                startSigningCallback?.startSigning(false)
                footerToolbar?.resetButtonStates()
            }).show()
    }

    private fun formatDateWithName(lastSignerName: String): SimpleDateFormat {
        // Example: name O'Neil and timestamp pattern P give "' O''Neil ' P", which prints " O'Neil
        // " and the date; with timestamps off only the quoted name is left.
        val format = getTimeStampFormat() as SimpleDateFormat
        val dateFormat = if (viewerConfig?.isTimeStampEnabled == true) format.toPattern() else ""
        // The name is quoted as literal text; single quotes inside it are doubled to stay literal
        val quotedName = lastSignerName.replace("'", "''")
        format.applyPattern("' $quotedName ' $dateFormat")

        return format
    }

    override fun notifyOnFinish(success: Boolean) {
        if (success) {
            // With no pair, signing is not restarted. willStartSigning hands the key, the
            // certificate and the biometric certificate to the SDK before the capture.
            certificateManager.getSigningKeyAndCert()?.let {
                signoViewer?.startSignature(currentSignatureFieldName)
            }
        }
    }

    private fun executePostSigningTasks() {
        // A manually started signing turns the screen back to the orientation saved before it; the
        // buttons are reset in both cases.
        documentViewerModel?.apply {
            if (!isAutomaticallySigningActive) {
                CommonUtils.rotateScreenToPortrait(requireActivity(), orientationBeforeSignature)
            }
        }
        footerToolbar?.resetButtonStates()
    }

    private fun setLocationToSignatureField(signatureFieldName: String?) {
        // Only a non-empty location is written, and only into the field whose name matches; the
        // changed field info is sent back to the viewer.
        documentViewerModel?.let { viewerModel ->
            viewerModel.userLocation?.let { location ->
                if (location.isNotEmpty()) {
                    getListAsSignatureFieldInfoDTO(signoViewer?.getFormFields(EnumSet.of(STFormFieldType.SIGNATURE))!!).forEach {
                        if (it.name == signatureFieldName) {
                            it.location = viewerModel.userLocation
                            signoViewer?.setSignatureFieldInfo(it)
                        }
                    }
                }
            }
        }
    }


    override fun viewerRectConfirmed(rectInPdf: Rect, page: Int, viewerRectId: Int): Boolean {
        // Image rects keep their aspect ratio and signature rects do not, so this flag chooses the
        // action; a null rect leads to a new signature field. The result goes back to the SDK.
        return if (viewerRectDTO?.isKeepAspectRatio == true) {
            addImage(rectInPdf, page)
        } else {
            addSignatureField(rectInPdf, page, viewerRectId)
        }
    }

    override fun viewerRectCancelled(viewerRectId: Int) {
        // The observer in onCreateView then restores the footer button states.
        documentViewerModel?.setRectOnViewer(false)
    }

    override fun onSignButtonClicked() {
        // No signature field means a rect to place one; otherwise startSigningProcessOrShowOptions
        // decides.
        val formFields: List<STFormFieldInfoDTO> = signoViewer?.getFormFields(EnumSet.of(STFormFieldType.SIGNATURE))!!
        if (formFields.isEmpty()) {
            createViewRectForSigning()
        } else {
            startSigningProcessOrShowOptions(formFields)
        }
    }

    private fun showCertCreationDialog() {
        footerToolbar?.deactivateButtons()
        // The certificate screen is added above the viewer in the same container and on the back
        // stack, and the title changes; onSignCertCreationComplete pops it and restores the title.
        CertCreateFragment(CertificateManager.CertTyp.SIGN_CERT, true).apply {
            setCommunicationListener(this@DocumentViewer)
            toolbarTitleView?.text = this@DocumentViewer.context?.getString(R.string.signing_certificate)

            this@DocumentViewer.requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                .add(R.id.signoviewer_container, this, "certCreationDialog")
                .addToBackStack(null).commit()
        }
    }

    override fun onImageButtonClicked() {
        // Both settings on SELECT_DIALOG ask for both choices. onPlaceFreely and onInsertOnNewPage
        // take the capture way from captureImages, onOpenCamara and onOpenPhotoGallery take the
        // placement from bringImages, and the four combined callbacks fix both. Any other
        // combination of settings does nothing.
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
            // Both ways are fixed by the settings, so the placement comes from bringImages and no
            // dialog is shown.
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
        // The dialog is anchored to the add-image button; without that button, nothing is shown.
        footerToolbar?.getAddImageButton()?.let { ImageInsertOptionsDialog(requireActivity(), it, dialogType) }?.apply {
            setListener(this@DocumentViewer)
        }
    }


    private fun openGallery() {
        // The picker config gets true for FREELY_PLACE and false for ADD_ON_NEW_PAGE; with no
        // settings or any other type, nothing opens.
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
        // A camera permission already held is reported as granted without a prompt, and the result
        // callback then asks the host to open the camera.
        requestPermissionsLauncher?.launch(arrayOf(Manifest.permission.CAMERA))
    }

    override fun onOpenCamaraFreelyPlace() {
        setBringImagesType(PreferenceValues.BringImages.FREELY_PLACE.value)
        checkAndOpenCamera()
    }

    override fun onOpenCameraNewPage() {
        setBringImagesType(PreferenceValues.BringImages.ADD_ON_NEW_PAGE.value)
        checkAndOpenCamera()
    }

    override fun onOpenPhotoGalleryFreelyPlace() {
        setBringImagesType(PreferenceValues.BringImages.FREELY_PLACE.value)
        openGallery()
    }

    override fun onOpenPhotoGalleryNewPage() {
        setBringImagesType(PreferenceValues.BringImages.ADD_ON_NEW_PAGE.value)
        openGallery()
    }

    override fun onOpenCamara() {
        // The capture way is fixed to the camera here, and the placement comes from bringImages;
        // any other bringImages value does nothing.
        if (viewerConfig?.bringImages == PreferenceValues.BringImages.ADD_ON_NEW_PAGE.value) {
            setBringImagesType(PreferenceValues.BringImages.ADD_ON_NEW_PAGE.value)
            checkAndOpenCamera()
        } else {
            if (viewerConfig?.bringImages == PreferenceValues.BringImages.FREELY_PLACE.value) {
                setBringImagesType(PreferenceValues.BringImages.FREELY_PLACE.value)
                checkAndOpenCamera()
            }
        }
    }

    override fun onOpenPhotoGallery() {
        // Gallery counterpart of onOpenCamara, with the placement taken from bringImages.
        if (viewerConfig?.bringImages == PreferenceValues.BringImages.ADD_ON_NEW_PAGE.value) {
            setBringImagesType(PreferenceValues.BringImages.ADD_ON_NEW_PAGE.value)
            openGallery()
        } else {
            if (viewerConfig?.bringImages == PreferenceValues.BringImages.FREELY_PLACE.value) {
                setBringImagesType(PreferenceValues.BringImages.FREELY_PLACE.value)
                openGallery()
            }
        }
    }

    override fun onPlaceFreely() {
        // The placement is fixed to free placement, and the capture way comes from captureImages.
        if (viewerConfig?.captureImages == PreferenceValues.CaptureImages.USE_CAMERA.value) {
            setBringImagesType(PreferenceValues.BringImages.FREELY_PLACE.value)
            checkAndOpenCamera()
        } else {
            if (viewerConfig?.captureImages == PreferenceValues.CaptureImages.USE_GALLERY.value) {
                setBringImagesType(PreferenceValues.BringImages.FREELY_PLACE.value)
                openGallery()
            }
        }
    }

    override fun onInsertOnNewPage() {
        // The placement is fixed to a new page, and the capture way comes from captureImages.
        if (viewerConfig?.captureImages == PreferenceValues.CaptureImages.USE_CAMERA.value) {
            setBringImagesType(PreferenceValues.BringImages.ADD_ON_NEW_PAGE.value)
            checkAndOpenCamera()
        } else {
            if (viewerConfig?.captureImages == PreferenceValues.CaptureImages.USE_GALLERY.value) {
                setBringImagesType(PreferenceValues.BringImages.ADD_ON_NEW_PAGE.value)
                openGallery()
            }
        }
    }


    private fun insertImageOnNewPageAsync(uri: Uri, path: String) {
        lifecycleScope.launch {
            insertImageOnNewPage(uri, path)
        }
    }

    private fun insertImagesOnNewPageAsync(imageList: List<Image>) {
        lifecycleScope.launch {
            insertImagesOnNewPage(imageList)
        }
    }

    private suspend fun insertImageOnNewPage(uri: Uri, path: String) {
        // The bar is shown before the background work; showInsertImageOutcome gets the three
        // outcomes on Main.
        progressBar?.visibility = View.VISIBLE

        val bitmapAdjusted = Ref.ObjectRef<Bitmap?>()
        // The flags record how far the background block got before any exception. Insertion is
        // flagged only after the appended document was checked, so a failed read or insert leads
        // to the error dialog.
        val isReadImageSuccessful = Ref.BooleanRef()
        val changedDocument = Ref.ObjectRef<ByteArray?>()
        val isImageInserted = Ref.BooleanRef()

        withContext(Dispatchers.Default) {
            try {
                // Calls the six-argument overload, which fills the Ref holders.
                insertImageOnNewPage(bitmapAdjusted, uri, path, isReadImageSuccessful, changedDocument, isImageInserted)
            } catch (ex: Exception) {
                // the flags stay false and the failure is handled on the main thread
            }
        }

        withContext(Dispatchers.Main) {
            // Runs only after the background block has returned, so the holders are complete when
            // read.
            showInsertImageOutcome(isReadImageSuccessful.element, isImageInserted.element, changedDocument.element)
        }
    }

    private fun createViewRectForImageInsertAsync(uri: Uri, path: String) {
        lifecycleScope.launch {
            createViewRectForImageInsert(uri, path)
        }
    }

    /**
     * Stores the result in viewerRectDTO on the background thread. The Main block reads that
     * field only after withContext has returned.
     */
    private suspend fun createViewRectForImageInsert(uri: Uri, path: String) {

        val bitmapAdjusted = Ref.ObjectRef<Bitmap?>()
        // Filled by readImageForViewRect; applyViewRectForImage decides on Main what to show.
        val isSuccessful = Ref.BooleanRef()

        withContext(Dispatchers.Default) {
            try {
                readImageForViewRect(bitmapAdjusted, uri, path, isSuccessful)
            } catch (ex: Exception) {
                // isSuccessful stays false and the failure is handled on the main thread
                isSuccessful.element = false
            }
        }

        withContext(Dispatchers.Main) {
            applyViewRectForImage(isSuccessful)
        }
    }

    @Throws(Exception::class)
    internal fun readBitmapFromUri(
        uri: Uri,
        path: String
    ): Bitmap {
        // Any failure throws, so callers treat it as a read error.
        val bitmap = CommonUtils.getBitmapFromUri(
            uri,
            requireActivity().contentResolver
        )

        if (bitmap == null) {
            LogConfigurator.log(logger, Level.SEVERE, "Bitmap is null")
            LogConfigurator.log(logger, Level.SEVERE, "An error occurred by getting the image: ")
            // Example: a missing bitmap, or one that is 0 x 480, throws before any rotation
            // happens.
            throw Exception("Bitmap is null")
        } else {
            if (bitmap.width <= 0 || bitmap.height <= 0) {

                LogConfigurator.log(logger, Level.SEVERE, "Bitmap width is ${bitmap.width}")
                LogConfigurator.log(logger, Level.SEVERE, "Bitmap height is ${bitmap.height}")
                throw Exception("Bitmap width or height smaller than 0")
            } else {
                LogConfigurator.log(logger, Level.INFO, "Bitmap width is ${bitmap.width}")
                LogConfigurator.log(logger, Level.INFO, "Bitmap height is ${bitmap.height}")
                // The orientation fix uses the file path, not the URI.
                return CommonUtils.adjustBitmapOrientationIfNeeded(bitmap, path)
            }
        }
    }

    fun showErrorDialogByOpenCamera() {
        // Its reason INSERTING_IMAGE_FAILED has no branch in onMessageDialogDismissed, so
        // dismissing it only closes the dialog.
        MessageDialog(
            requireActivity(),
            MessageDialog.ButtonType.NEGATIVE,
            resources.getString(R.string.camera_error_title),
            resources.getString(R.string.camera_error_message),
            this,
            MessageDialog.MessageReason.INSERTING_IMAGE_FAILED
        ).show()
    }

    private fun dispatchTakePictureIntentAsync() {
        lifecycleScope.launch {
            // The host opens the camera; processCapturedPhoto handles the photo using
            // bringImagesType.
            communicationListener?.openCamera()
        }
    }

    private fun getFileProviderName(): String {
        // For the package my.app this gives "my.app.provider", which must match the authority of
        // the FileProvider the app declares.
        return "${requireActivity().applicationContext.packageName}.provider"
    }

    internal fun showErrorDialogByImageInserting(message: String) {
        // Clearing the rect flag lets the observer reset the footer buttons before the dialog
        // appears.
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

    internal fun showErrorDialogByImageReading(message: String) {
        // Clearing the flag restores the buttons, as for insertion errors.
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
        // Same clean-up as the other image dialogs; dismissing it does nothing further.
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

    private suspend fun insertImagesOnNewPage(imageList: List<Image>) {
        progressBar?.visibility = View.VISIBLE
        // The Ref holder lets the background helper report the changed document and the success
        // flag back, so the main-thread step can read them after the first withContext returns.
        val insertedPage = Ref.ObjectRef<Pair<ByteArray?, Boolean>>()
        // Starts as (null, false), so a failure inside the block leaves a "nothing inserted"
        // result.
        insertedPage.element = Pair(null, false)
        // Filled by appendImagesToNewPage and handed to showInsertImagesOutcome.
        val messages = StringBuilder()
        withContext(Dispatchers.Default) {
            try {
                insertedPage.element = appendImagesToNewPage(
                    imageList,
                    messages)
            } catch (ex: Exception) {
                LogConfigurator.log(logger, Level.SEVERE, "An error occurred by inserting the images: ${ex.localizedMessage}")
            }
        }
        withContext(Dispatchers.Main) {
            showInsertImagesOutcome(
                    messages,
                    insertedPage.element.second,
                    insertedPage.element.first)
        }
    }

    override fun onShareButtonClicked() {
        // Runs in lifecycleScope; the file work moves to Dispatchers.Default.
        lifecycleScope.launch {
            shareDocument()
        }
    }

    private suspend fun shareDocument() {
        var uri: Uri? = null
        val isErrorOccurred = Ref.BooleanRef()

        LogConfigurator.log(logger, Level.FINEST, "Called shareDocument")
        withContext(Dispatchers.Default) {
            try {
                // The current document is written under its own name into the app's cache
                // directory, and the content URI comes from the app's FileProvider.
                val fileName = File(requireActivity().cacheDir, documentHandler?.documentName!!)
                signoViewer?.getDocumentAsFile()?.let { fileName.writeBytes(it) }
                uri = FileProvider.getUriForFile(requireActivity(), getFileProviderName(), fileName)
            } catch (e: Exception) {
                // Any exception, including a missing document name, marks the share as failed.
                isErrorOccurred.element = true
                LogConfigurator.log(logger, Level.SEVERE, "An error occurred by sharing the document: " + e.localizedMessage)
            }

        }
        withContext(Dispatchers.Main) {
            // Both values are passed as lambdas and read after the background block has finished.
            shareDocumentResult({ isErrorOccurred.element }, { uri })
        }
    }

    internal fun showErrorDialogBySharingFailed() {
        // It has no message reason, so dismissing it does nothing further.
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
        // Only archivable documents go on; the duplicate check blocks the calling thread until it
        // is done.
        if (documentHandler?.isDocumentArchivable() == true) {
            if (runBlocking { existsAFileWithSameNameIn(FolderType.Archive.foldername) })
                // A duplicate opens the replace dialog; otherwise the document is archived as a
                // new file.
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

    //-------------------------------------------------------------------------------------------
    // Overridden methods from listener interfaces
    //-------------------------------------------------------------------------------------------
    override fun onSigningOptionsDialogDismissed() {
        if (documentViewerModel?.isARectOnViewer == true) {
        }
    }

    override fun onMessageDialogDismissed(messageReason: MessageDialog.MessageReason?) {
        // Reasons not listed here, or null, only close the dialog.
        if (messageReason == MessageDialog.MessageReason.CREATE_SIGFIELD) {
            footerToolbar?.resetButtonStates()
        }
        if (messageReason == MessageDialog.MessageReason.LOCATION_REQUEST) {
            startAutomaticallySigningIf()
        }
        if (messageReason == MessageDialog.MessageReason.SIGINING_FAILED) {
            executePostSigningTasks()
        }
        if (messageReason == MessageDialog.MessageReason.UNABLE_TO_SAVE) {
            // A failed save, archive, mail dispatch or document load ends with the viewer closed
            // without saving.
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
        LogConfigurator.log(logger, Level.FINEST, "Called archiveDocument with ${asNewFile}")
        progressBar?.visibility = View.VISIBLE

        val isErrorOccurredByArchive = Ref.BooleanRef()
        val isErrorOccurredByEmailDispatch = Ref.BooleanRef()
        // Read on the main thread before the background work starts.
        val shouldEmailSend = viewerConfig?.enabledEmailDispatchDuringArchive() == true

        withContext(Dispatchers.Default) {
            try {
                val docAsByteArray = signoViewer?.documentAsFile
                docAsByteArray?.let { documentHandler?.archiveDocument(it, asNewFile) }
                if(shouldEmailSend) {
                    // Sent only after archiving returned without an exception, since a
                    // FileSaveException skips this step.
                    sendDocumentViaEmail(docAsByteArray, documentHandler?.documentName)
                }
            } catch (fileSaveException: FileSaveException) {
                isErrorOccurredByArchive.element = true
                LogConfigurator.log(logger, Level.SEVERE,
                    fileSaveException.buildAndGetErrorMessage(
                        FileSaveException.ErrorType.ARCHIVE_ERROR, "Called archiveDocument with ${asNewFile}"))
            } catch (sendEmailException: SendEmailException) {
                isErrorOccurredByEmailDispatch.element = true
                LogConfigurator.log(logger, Level.SEVERE,
                    "An error occurred while sending the document by e-mail: ${sendEmailException.message}")
            }
        }

        withContext(Dispatchers.Main) {
            // An archive failure takes precedence; the mail error dialog can only appear when
            // archiving itself succeeded. Closing happens only when neither step failed.
            showArchiveResult(isErrorOccurredByArchive, isErrorOccurredByEmailDispatch, shouldEmailSend)
        }
    }

    @Throws(SendEmailException::class)
    private fun sendDocumentViaEmail(documentToSave: ByteArray?, documentName: String?) {
        // Every mail setting, SSL included, comes from viewerConfig; the document goes out under
        // its own name.
        EmailSender.sendEmail(viewerConfig?.emailUsername,
                              viewerConfig?.emailUserPassword,
                              viewerConfig?.emailSender,
                              viewerConfig?.emailSubject,
                              viewerConfig?.emailMessageText,
                              viewerConfig?.emailSMTPServer,
                              viewerConfig?.emailSMTPPort,
                              viewerConfig?.enabledSSLUsing(),
                              documentToSave,
                              documentName,
                              viewerConfig?.emailReceiver)
    }

    /**
     * Opens a dialog which warns of that the process of archiving the document has failed.
     */
    internal fun showErrorDialogByArchiveFailed() {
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
    internal fun showErrorDialogByEmailSendByArchive() {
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
            // false marks this rect as a signature field rect for viewerRectConfirmed.
            isKeepAspectRatio = false
        }
        // The rect is given in DP.
        viewerRectDTO?.setRectangle(getViewerRectPosForSignField(), STViewerRectDTO.STViewerRectUnit.DP)
        viewerRectDTO?.borderColor = Color.BLACK
        viewerRectDTO?.backgroundColor = Color.argb(200, 200, 112, 200)
        val result = signoViewer?.createViewerRect(viewerRectDTO)
        // Only a positive result marks a rect as present; that flag makes the observer keep the
        // buttons off until the rect is confirmed or cancelled.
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
        val viewerRectWidth: Float = screenSizeDto.width / displayMetrics.density / 5
        // The rect is a fifth of the screen width and keeps the image's ratio. Example: screen
        // 1080 x 2340, density 3 and an action bar of 168 (56 after dividing) give width 72,
        // height 54 for a 400 x 300 image, and left (360 - 72) / 2 = 144.
        val viewerRectHeight = imageSize.height.toFloat() / imageSize.width.toFloat() * viewerRectWidth
        val availableScreenWidth: Float = (screenSizeDto.width / displayMetrics.density - viewerRectWidth)
        // Same example: ((2340 - 56) / 3 - 54) / 2 - 56 gives about 297, so the rect is (144, 297,
        // 216, 351); a negative top is clamped to 0.
        var viewerRectTop: Float = (((availableScreenHeight / displayMetrics.density - viewerRectHeight) / 2) - actionBarSizeInDp)
        if (viewerRectTop < 0) {
            viewerRectTop = 0f
        }
        val viewerRectLeft: Float = availableScreenWidth / 2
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
        // A third of the width, half as high. With the example screen, width 120 and height 60
        // give left 120 and top about 294, so the rect is (120, 294, 240, 354); here the top is
        // not clamped.
        val viewerRectWidth: Float = screenSizeDto.width / displayMetrics.density / 3
        val viewerRectHeight = viewerRectWidth / 2
        val availableScreenWidth = (screenSizeDto.width / displayMetrics.density - viewerRectWidth)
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
        // Reads the theme's actionBarSize attribute; 0 is used when it is missing, and the array
        // is recycled afterwards.
        val typedArray = context.obtainStyledAttributes(typedValue.resourceId, textSizeAttr)
        val actionBarSize = typedArray.getDimensionPixelSize(indexOfAttrTextSize, 0)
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
        // A fully signed document gets a new field to sign; one with open fields gets the options
        // dialog.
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
        // The dialog is anchored to the sign button; without a footer toolbar or that button,
        // nothing is shown.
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
        // An empty list counts as all signed.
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
        // Every signing started through this method counts as automatic, which later stops
        // executePostSigningTasks from rotating the screen back.
        documentViewerModel?.isAutomaticallySigningActive = true
        signoViewer?.startSignature()
    }

    override fun onAddSignatureField() {
        createViewRectForSigning()
    }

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
        // The rect is given in points, taken from the PDF rect the viewer reported.
        rectDTO.unit = STRectDTO.Unit.UnitPoints
        rectDTO.rectangle = RectF(rectInPdf)

        val imageDTO = STImageDTO()

        var resultCode: Int? = null

        val resizedImage: Bitmap?

        try {

            // The image to insert is the rect's background image; without one, this counts as a
            // resize error.
            if (viewerRectDTO?.backgroundImage == null) {
                throw ImageResizerException("No background image found.")
            }

            resizedImage = ImageResizer.getResizedImage(viewerRectDTO?.backgroundImage!!, rectDTO.rectangle)

        } catch (exception: ImageResizerException) {
            LogConfigurator.log(logger, Level.SEVERE, "An error occurred by resizing the image: ${exception.localizedMessage}")
            val errorMessage = resources.getString(R.string.image_add_error_message1)
            showErrorDialogByImageInserting(errorMessage)
            // A resize failure shows the dialog but still returns true; only a negative code from
            // addImages returns false.
            return true
        }

        imageDTO.image = resizedImage
        imageDTO.rectDTO = rectDTO
        imageDTO.page = page

        val imageDTOs : MutableList<STImageDTO> = ArrayList()
        imageDTOs.add(imageDTO)


        resultCode = signoViewer?.addImages(imageDTOs)


        // 0 means inserted and resets the buttons; a negative code shows the error and returns
        // false; a positive code or a missing viewer returns true with no other change.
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
        // The field is placed on the reported page with the reported PDF rect.
        signatureFieldInfoDTO.page = page
        signatureFieldInfoDTO.rectangle = rectInPdf

        val resultCode: Int = createSignatureFieldWithAValidName(signatureFieldInfoDTO)

        if ( resultCode == 0) {
            footerToolbar?.resetButtonStates()
            return true
        } else {
            // The CREATE_SIGFIELD reason makes dismissing the dialog reset the footer buttons.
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

            // The suffix is raised before each try: with suffix 2, "Signature3" is tried, and if
            // that name is taken, "Signature4" next.
            documentViewerModel?.incrementSigFieldNameSuffix()
            signatureFieldInfoDTO.name = "Signature" + documentViewerModel?.getSigFieldNameSuffix()
            resultCode = signoViewer?.createNewSignatureField(signatureFieldInfoDTO)!!

        // -113: the name is already taken, retry with the next suffix
        } while (resultCode == -113)

        return resultCode
    }


    private fun showDocumentLoadingErrorDialog() {

        // Dismissing it closes the viewer without saving (UNABLE_DOCUMENT_LOADING).
        MessageDialog(
            context = requireActivity(),
            buttonType = MessageDialog.ButtonType.NEGATIVE,
            title = resources.getString(R.string.document_not_loaded_title),
            message = resources.getString(R.string.document_not_loaded_message),
            listener = this,
            messageReason = MessageDialog.MessageReason.UNABLE_DOCUMENT_LOADING
        ).show()
    }


    // informs the user, that the signature field cant be generated.
    private fun showErrorDialog(errorCode: Int) {

        // The message text comes from the SDK error code.
        MessageDialog(
            context = requireActivity(),
            buttonType = MessageDialog.ButtonType.NEGATIVE,
            title = resources.getString(R.string.sign_field_not_generate),
            message = CommonUtils.getErrorMessageForCode(errorCode.toString(), requireActivity()),
            listener = this,
            messageReason = MessageDialog.MessageReason.CREATE_SIGFIELD
        ).show()
    }


    fun setFileNameAsToolbarTitle(fileName: String?) {
        // A null name shows an empty title.
        val documentFileName = fileName ?: ""
        toolbarTitleView?.text = documentFileName
    }


    override fun onDrawingButtonClicked() {

        // Each start of notes mode resets the toolbar to its default drawing tool.
        footerToolbar?.setDefaultDrawingTool()

        // Built once from the toolbar's current width, color and opacity; later starts reuse it
        // with the last changes.
        if (notesConfig == null) {

            notesConfig = STNotesConfig()
                .withStrokeWidth(footerToolbar?.getDrawingLineWidth()!!)
                .withStrokeColor(getTransparentColor(footerToolbar?.getDrawingLineColor()!!, footerToolbar?.getDrawingLineOpacity()!!))
        }

        signoViewer?.startNotesMode(notesConfig,
            object: STSignoViewer.STNotesStartCallback {

                override fun onNotesModeStarted() {
                    // Only after the SDK confirms the start do the footer layout and the menu
                    // switch to drawing.
                    switchToolbar(true)
                    showDrawingMenu()
                }

                override fun onNotesModeFailedToStart(errorCode: Int) {
                    // The failure dialog has no listener, so the base toolbar and menu stay as
                    // they were.
                    MessageDialog(
                        context = requireContext(),
                        buttonType = MessageDialog.ButtonType.NEGATIVE,
                        title = getString(R.string.warn_by_starting_note_mode),
                        message = CommonUtils.getErrorMessageForCode(errorCode.toString(), requireActivity()),
                        listener = null,
                        messageReason = null
                    ).show()
                }
            }
        )
    }


    private fun switchToolbar(showDrawing: Boolean) {

        // This local is the toolbar view and shadows the footerToolbar field; the base and drawing
        // layouts inside it are shown in turn.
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
        // Redo and undo act on the notes in the SDK; the toolbar is not touched.
        signoViewer?.redoNote()
    }


    override fun onUndoButtonClicked() {
        signoViewer?.undoNote()
    }


    override fun onPencilButtonClicked() {
        // The tool is switched first, and then the config that follows from the toolbar is pushed
        // to the viewer.
        footerToolbar?.changeDrawingToolTo(FooterToolbarButton.DrawingButtonId.PENCIL)
        performChangeNoteConfig()
    }


    override fun onMarkerButtonClicked() {
        footerToolbar?.changeDrawingToolTo(FooterToolbarButton.DrawingButtonId.MARKER)
        performChangeNoteConfig()
    }


    override fun onLineColorButtonClicked() {

        // The picker is anchored to the footer toolbar view and starts with the toolbar's current
        // color, width and opacity.
        val footerToolbarView: View = view?.findViewById<View>(R.id.footerToolbarId)!!

        PresetColorPickerDialog(context, footerToolbarView)
            .setPopupWidth(CommonUtils.getPopupWindowWidth(requireActivity()))
            .setColumns(6)
            .setColorItemDimenInDp(25)
            .setColors()
            .setOpacityProgressMax(footerToolbar?.getDrawingOpacityProgressMax()!!)
            .setLineWidthProgressMax(footerToolbar?.getDrawingLineWidthProgressMax()!!)
            .setLineOpacity(footerToolbar?.getDrawingLineOpacity()!!)
            .setLineWidth(footerToolbar?.getDrawingLineProgress()!!)
            .setDefaultSelectedColor(footerToolbar?.getDrawingLineColor()!!)
            .setColorItemShape(ColorItemShape.CIRCLE)
            .setOnLineStyleDialogListener(object : OnLineStyleDialogListener {

                override fun onColorSelected(color: Int) {
                    // Each change updates the toolbar first and then pushes the new notes config
                    // to the viewer.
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

    private fun getTransparentColor(color: Int, opacity: Int): Int {
        // The opacity is divided by 10: 7 gives the factor 0.7 applied to the color.
        return CommonUtils.applyOpacityToColor(color, opacity / 10.0f)
    }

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

    private fun performChangeNoteConfig() {

        // Creates the config if notes mode was never started, then writes the toolbar's width and
        // color into it and hands it to the viewer.
        if (notesConfig == null) {
            notesConfig = STNotesConfig()
        }

        notesConfig?.setStrokeWidth(footerToolbar?.getDrawingLineWidth()!!)

        notesConfig?.setStrokeColor(getTransparentColor(
            footerToolbar?.getDrawingLineColor()!!, footerToolbar?.getDrawingLineOpacity()!!))

        signoViewer?.changeNotesConfig(notesConfig)
    }



    override fun backButtonPressed() {
        //not implemented
    }

    override fun notifyLicenceStatus(licenceError: STLicenceError) {
        //not implemented
    }

    override fun createStoreSignCertToKeyStore(certCreateDTO: CertCreateDTO) {
        // Delegates to the app's certificate manager.
        certificateManager.createStoreSignCertToKeyStore(certCreateDTO)
    }

    override fun onSignCertCreationComplete(success: Boolean) {

       // A failed creation does nothing here, so the certificate screen stays open.
       if (success) {

           progressBar?.visibility = View.GONE

           if (success) {
               Toast.makeText(requireContext(), getString(R.string.cert_create_success_finish), Toast.LENGTH_LONG).show()
           }
           // Pops the certificate screen from the back stack before signing restarts.
           requireActivity().supportFragmentManager.popBackStack()
           // Signing resumes on the field that asked for the certificate.
           notifyOnFinish(true)

           // Restores the document name as the title, replaced while the certificate screen was
           // shown, and turns the buttons back on.
           setFileNameAsToolbarTitle(documentHandler?.documentNameWithoutExt)
           footerToolbar?.resetButtonStates()
       }
    }

    override fun showProgressBar(show: Boolean) {
        // Lets the SDK show or hide this fragment's progress bar.
        progressBar?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun signatureInfoPressed(): Boolean {
        // false is returned unconditionally to the SDK.
        return false
    }

    override fun documentSaved(): Boolean {
        // false is returned unconditionally here as well.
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
