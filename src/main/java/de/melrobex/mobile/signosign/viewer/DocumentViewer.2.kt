package de.melrobex.mobile.signosign.viewer

import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.esafirm.imagepicker.features.ImagePickerLauncher
import com.esafirm.imagepicker.features.registerImagePicker
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.settings.PreferenceValues
import de.melrobex.mobile.signosign.settings.fragments.CertCreateDialogListener
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.util.LogConfigurator
import de.melrobex.mobile.signosign.viewer.toolbar.FooterToolbar
import de.melrobex.mobile.signosign.viewer.viewmodels.DocumentViewerModel
import de.melrobex.mobile.signosign.viewer.viewmodels.MainViewModel
import de.melrobex.mobile.signosign.viewer.viewmodels.MainViewModelProviderFactory
import de.melrobex.signoapi.api.STSignoViewer
import de.melrobex.signoapi.api.STSignoViewerNotifier
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class DocumentViewer : Fragment(), STSignoViewerNotifier, SigningOptionsDialogListener,
    FooterToolbarButtonListener, MessageDialogListener, ConfirmationDialogListener,
    ImageInsertOptionsDialogListener, SigningCertGenerationListener, CertCreateDialogListener {

    internal var viewerConfig: ViewerConfiguration? = null
    internal var signoViewer: STSignoViewer? = null
    internal var progressBar: ProgressBar? = null
    internal var documentViewerModel: DocumentViewerModel? = null
    internal var isDocumentUpdated = false

    private var factory: MainViewModelProviderFactory? = null
    private var mainViewModel: MainViewModel? = null
    private var documentHandler: DocumentHandler? = null
    private var toolbarTitleView: TextView? = null
    private var footerToolbar: FooterToolbar? = null
    private var imagePickerLauncher: ImagePickerLauncher? = null
    private var requestPermissionsLauncher: ActivityResultLauncher<Array<String>>? = null
    private var requestLocationPermissionLauncher: ActivityResultLauncher<String>? = null
    private var locationProviderClient: FusedLocationProviderClient? = null

    private var documentOrigin: DocumentHandler.DocumentOrigin? = null
    private var documentUri: Uri? = null
    private var bringImagesType: String? = null

    internal val logger = Logger.getLogger(DocumentViewer::class.java.name)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.doc_viewer_fragment, container, false)
        progressBar = view?.findViewById<ProgressBar>(R.id.progressBar)

        CommonUtils.initErrorsMap(requireActivity())
        // Result launchers have to be registered while the fragment is being created, before it
        // starts.
        initRequestPermissionLauncher()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        viewerConfig = ViewerConfiguration(sharedPreferences)
        locationProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        documentViewerModel = ViewModelProvider(this).get(DocumentViewerModel::class.java)
        // The observer is tied to the activity, not the view, so it outlives this view. The safe
        // calls cover a footer toolbar that is not set yet.
        documentViewerModel?.isARectOnViewerData()?.observe(requireActivity()) {
            if (it) footerToolbar?.deactivateButtons() else footerToolbar?.resetButtonStates()
        }

        // follow the system's night mode setting
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        toolbarTitleView = view?.findViewById<TextView>(R.id.page_title)
        view?.findViewById<ImageView>(R.id.page_logo)?.visibility = View.GONE
        initFooterToolbar(view)

        factory = MainViewModelProviderFactory(requireActivity())
        // factory was assigned on the line above, so the non-null assertion holds.
        mainViewModel = ViewModelProvider(this, factory!!).get(MainViewModel::class.java)

        // Each emission swaps in a new viewer, hides its own toolbar, routes its callbacks here,
        // then rebuilds the document handler from the stored URI and origin before showing the
        // document.
        mainViewModel?.data?.observe(viewLifecycleOwner) { mViewModelData ->
            signoViewer = mViewModelData.signoViewer
            signoViewer?.showToolbar(false)
            signoViewer?.setSignoViewerNotifier(this@DocumentViewer)
            importDocument(documentUri, documentOrigin)
            // true starts the viewer on first display; importAndShowDocument passes false.
            showDocumentAsync(shouldViewerStarted = true)
        }

        val mainToolbar = view?.findViewById<Toolbar>(R.id.toolbar)
        (activity as? AppCompatActivity)?.setSupportActionBar(mainToolbar)
        (activity as? AppCompatActivity)?.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        imagePickerLauncher = registerImagePicker { images ->
            when {
                // A single image goes where bringImagesType says. Any other value inserts nothing,
                // and so does an empty selection.
                images.size == 1 -> {
                    for (image in images) {
                        val uri = image.uri
                        when (bringImagesType) {
                            PreferenceValues.BringImages.ADD_ON_NEW_PAGE.value -> insertImageOnNewPageAsync(uri, image.path)
                            PreferenceValues.BringImages.FREELY_PLACE.value -> createViewRectForImageInsertAsync(uri, image.path)
                        }
                    }
                }
                // Several images always go on new pages, whatever bringImagesType is.
                images.size > 1 -> insertImagesOnNewPageAsync(images)
            }
        }

        requestLocationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                getCurrentLocation()
            } else {
                // A refused location permission only shows this notice. No location is fetched.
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
        // Footer buttons are disabled at the start of every import.
        footerToolbar?.deactivateButtons()
        documentHandler = DocumentHandler(requireActivity(), documentUri, documentOrigin)
    }

    fun importAndShowDocument(documentUri: Uri?, documentOrigin: DocumentHandler.DocumentOrigin?) {
        importDocument(documentUri, documentOrigin)
        showDocumentAsync(false)
    }

    private fun initRequestPermissionLauncher() {
        requestPermissionsLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { isGranted ->
            when {
                // Camera is checked first, so if both permissions are granted only the picture
                // action runs.
                isGranted[Manifest.permission.CAMERA] == true -> dispatchTakePictureIntentAsync()
                isGranted[Manifest.permission.ACCESS_FINE_LOCATION] == true -> getCurrentLocation()
            }
        }
    }

    private fun showDocumentAsync(shouldViewerStarted: Boolean) {
        lifecycleScope.launch {
            showDocument(shouldViewerStarted)
        }
    }

    private suspend fun showDocument(shouldViewerStarted: Boolean) {
        // Handler initialization runs off the main thread; showing the result runs back on Main. A
        // null handler skips initialization.
        withContext(Dispatchers.Default) { documentHandler?.initializeAsync() }
        withContext(Dispatchers.Main) {
            showDocumentOnMain(this@DocumentViewer, shouldViewerStarted)
        }
    }

    internal fun showSignoViewerFragment() {
        // Failures are logged, not rethrown. A null signoViewer fails the cast and is logged the
        // same way.
        try {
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

    /**
     * The same callback serves first loads and later updates. isDocumentUpdated picks which
     * follow-up runs, so it must be set before the viewer reloads.
     */
    override fun documentLoaded(statusCode: Int) {
        if (isDocumentUpdated) executePostDocumentUpdatingTasks(statusCode)
        else executePostDocumentLoadingTasks(statusCode)
    }

    private fun executePostDocumentUpdatingTasks(statusCode: Int) {
        progressBar?.visibility = View.GONE
        // A status code of 0 is success. The flag is cleared only here, so after a failed update
        // the next callback is still handled as an update.
        if (statusCode == 0) {
            val pagesCount = signoViewer?.pageCount
            // The viewer scrolls to the page numbered by the current page count. Nothing happens
            // if there is no viewer.
            pagesCount?.let { signoViewer?.scrollToPage(it, true) }
            isDocumentUpdated = false
        } else {
            // A failed update shows the error dialog and logs the status code.
            showDocumentLoadingErrorDialog()
            LogConfigurator.log(logger, Level.SEVERE, "Unable to open document. Error code: $statusCode")
        }
    }

    private fun executePostDocumentLoadingTasks(statusCode: Int) {
        if (statusCode == 0) {
            // When auto sign fields are on, this branch leaves the progress bar visible.
            if (viewerConfig?.isCreateAutoSignFieldsOn() == true) insertSignFieldBySearchValueAsync()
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

}
