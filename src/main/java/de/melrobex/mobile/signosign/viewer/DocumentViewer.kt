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

    val logger: Logger = Logger.getLogger("global")

    private var communicationListener: CommunicationListener? = null

    var documentViewerModel: DocumentViewerModel? = null

    var signoViewer: STSignoViewer? = null

    private var toolbarTitleView: TextView? = null

    private var captureConfig: STSignatureCaptureConfig? = STSignatureCaptureConfig()

    private var notesConfig: STNotesConfig? = null

    private var certManager: STCertificateManager? = STCertificateManager.getCertificateManager()

    var progressBar: ProgressBar? = null

    var documentHandler: DocumentHandler? = null

    private var imagePickerSettings: ImagePickerSettings? = null

    var backToDocumentManager: Boolean = false

    private var imagePickerLauncher: ImagePickerLauncher? = null

    private var factory: MainViewModelProviderFactory? = null

    private var mainViewModel: MainViewModel? = null

    private var currentSignatureFieldName: String? = null

    var viewerRectDTO: STViewerRectDTO? = null

    private var locationProviderClient: FusedLocationProviderClient? = null

    private var lastSignerName: String = ""

    var footerToolbar: FooterToolbar? = null

    private var orientationBeforeSignature: Int = 0

    internal var viewerConfig: ViewerConfiguration? = null

    private var requestPermissionsLauncher: ActivityResultLauncher<Array<String>>? = null

    private var requestLocationPermissionLauncher: ActivityResultLauncher<String>? = null

    private var bringImagesType: String? = null

    private var menuProvider: MenuProvider? = null

    var isDocumentUpdated = false

    var viewerIsInNotesMode = false

    private var confirmContinuation: CancellableContinuation<Boolean>? = null

    override fun onDestroy() {
        super.onDestroy()
        communicationListener = null

        viewerConfig = null

        // Release is called before the handler is nulled, so whatever it holds is freed and not
        // just unreferenced.
        documentHandler?.release()
        documentHandler = null

        toolbarTitleView = null

        // The footer toolbar is released before it is nulled, in the same way as the document
        // handler.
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

        // The provider is registered on the activity, which can outlive this fragment, so it is
        // removed here rather than just dropped.
        menuProvider?.let { requireActivity().removeMenuProvider(it) }
        menuProvider = null

        factory = null

        signoViewer = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        progressBar = null
        // Releases the view model with the view, but the reference is kept until onDestroy. After
        // this point it must not be used.
        mainViewModel?.release()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement CommunicationListener. Any other host fails at attach
        // with a RuntimeException. The reference is cleared again in onDestroy.
        if (context is CommunicationListener)
            this.communicationListener = context
        else
            throw RuntimeException(context.toString() + " must implement CommunicationListener")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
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
            it.supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowTitleEnabled(false)
                setHomeAsUpIndicator(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            }
        }
        // Drop the provider already registered, whether base or drawing, so the activity never
        // holds two and the home button is never handled twice.
        if (menuProvider != null) {
            requireActivity().removeMenuProvider(menuProvider!!)
        }
        menuProvider = object : MenuProvider {
            // The base menu inflates no items. It only reacts to the home button set up above.
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {}
            override fun onMenuItemSelected(item: MenuItem): Boolean {
                return when (item.itemId) {
                    android.R.id.home -> {
                        // Runs in the fragment's lifecycleScope, so the work is cancelled if the
                        // fragment is destroyed first.
                        lifecycleScope.launch {
                            onHomeSelected(this@DocumentViewer)
                        }
                        true
                    }
                    else -> false
                }
            }
        }
        requireActivity().addMenuProvider(menuProvider!!)
    }

    /**
     * Displays the drawing menu options
     */
    private fun showDrawingMenu() {
        // Set before the menu swap so the state already reads notes mode while the drawing menu is
        // installed.
        viewerIsInNotesMode = true

        // The base provider must go first; otherwise both would receive the home button and it
        // would also trigger onHomeSelected.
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
                // In notes mode the home icon becomes the reset drawable, tinted with app_color,
                // replacing the back arrow.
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
                // findItem is null-safe, so a drawing_menu without drawingConfirm only skips the
                // tint.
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
                    android.R.id.home -> {
                        // In notes mode, home acts as reset: it cancels the notes and restores the
                        // base menu instead of leaving the viewer.
                        closeNotesMode()
                        true
                    }

                    R.id.drawingConfirm -> {
                        signoViewer?.saveAndFinishNotesMode(notesFinishCallback())
                        // The flag is cleared as soon as saving is requested, without waiting for
                        // notesFinishCallback.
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
     * Leaves notes mode through cancelNotesMode, not saveAndFinishNotesMode, then restores the
     * base menu and toolbar.
     */
    fun closeNotesMode() {
        signoViewer?.cancelNotesMode()
        switchToBaseView()
        viewerIsInNotesMode = false
    }

    fun switchToBaseView() {
        showBaseMenu()
        switchToolbar(false)
    }

}
