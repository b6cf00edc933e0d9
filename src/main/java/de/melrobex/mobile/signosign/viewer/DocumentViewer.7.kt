package de.melrobex.mobile.signosign.viewer

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.esafirm.imagepicker.model.Image
import de.melrobex.mobile.signosign.CommunicationListener
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.settings.PreferenceValues
import de.melrobex.mobile.signosign.settings.fragments.CertCreateDialogListener
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.util.LogConfigurator
import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog
import de.melrobex.signoapi.api.STSignoViewerNotifier
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles image-insert choices from its dialogs: each entry point records the bring-images mode
 * first and only then opens the camera or gallery.
 */
open class DocumentViewer : Fragment(), STSignoViewerNotifier, SigningOptionsDialogListener, FooterToolbarButtonListener,
    MessageDialogListener, ConfirmationDialogListener, ImageInsertOptionsDialogListener, SigningCertGenerationListener,
    CertCreateDialogListener {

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

    /**
     * Picks the placement mode from viewerConfig.bringImages. If the config is null or holds any
     * other value, nothing opens.
     */
    override fun onOpenCamara() {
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

    /**
     * Here the placement is fixed and viewerConfig.captureImages picks the source. A null config
     * or an unknown value opens neither camera nor gallery.
     */
    override fun onPlaceFreely() {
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

    private var viewerConfig: ViewerConfiguration? = null
    private var communicationListener: CommunicationListener? = null
    private val logger: Logger = Logger.getLogger(DocumentViewer::class.java.name)
    private var progressBar: ProgressBar? = null

    /**
     * Runs in lifecycleScope, so the work is cancelled once the fragment's lifecycle is destroyed.
     */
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

    /**
     * Decoding and insertion run on Dispatchers.Default; all UI changes happen afterwards on Main.
     */
    private suspend fun insertImageOnNewPage(uri: Uri, path: String) {
        progressBar?.visibility = View.VISIBLE

        var viewRects: Array<CoreViewRect>? = null
        var areViewRectsLoaded = false
        var bitmapAdjusted: Bitmap? = null
        // The flags record how far the background block got before any exception. Insertion can
        // succeed while loading the view rects fails.
        var isImageInserted = false

        withContext(Dispatchers.Default) {
            try {
                bitmapAdjusted = readBitmapFromUri(uri, path)
                insertImageWithImageOnNewPage(bitmapAdjusted!!)
                // Set only after the insert returns, so a failed read or insert leads to the error
                // dialog.
                isImageInserted = true
                viewRects = data.getCoreViewRect()
                areViewRectsLoaded = true
            } catch (ex: Exception) {
                // the flags stay false and the failure is handled on the main thread
            }
        }

        withContext(Dispatchers.Main) {
            if (!isImageInserted) {
                showErrorDialogByOpenCamera()
            } else if (areViewRectsLoaded) {
                showImageInsertSuccessAndRefreshDocument(viewRects!!)
            } else {
                progressBar?.visibility = View.GONE
            }
        }
    }

    private fun createViewRectForImageInsertAsync(uri: Uri, path: String) {
        lifecycleScope.launch {
            createViewRectForImageInsert(uri, path)
        }
    }

    /**
     * Stores the result in imageInsertOptionRect on the background thread. The Main block reads
     * that field only after withContext has returned.
     */
    private suspend fun createViewRectForImageInsert(uri: Uri, path: String) {

        var bitmapAdjusted: Bitmap? = null
        var isSuccessful = false

        withContext(Dispatchers.Default) {
            try {
                bitmapAdjusted = readBitmapFromUri(uri, path)
                imageInsertOptionRect = data.insertImageForImageInsertPage(bitmapAdjusted!!)
                isSuccessful = true
            } catch (ex: Exception) {
                // isSuccessful stays false and the failure is handled on the main thread
            }
        }

        withContext(Dispatchers.Main) {
            if (isSuccessful) {
                showCreateViewRectOnTappedPosition(imageInsertOptionRect)
            } else {
                showErrorDialogByOpenCamera()
            }
        }
    }

    /**
     * Throws if the bitmap cannot be read or if either side is 0 or negative. Callers catch this
     * and show the error dialog.
     */
    @Throws(Exception::class)
    internal fun readBitmapFromUri(
        uri: Uri,
        path: String
    ): Bitmap {
        // requireActivity() throws if the fragment is no longer attached. That exception is caught
        // by the callers in the same way.
        val bitmap = CommonUtils.getBitmapFromUri(
            uri,
            requireActivity().contentResolver
        )

        if (bitmap == null) {
            LogConfigurator.log(logger, Level.SEVERE, "Bitmap is null")
            LogConfigurator.log(logger, Level.SEVERE, "An error occurred by getting the image: ")
            throw Exception("Bitmap is null")
        } else {
            if (bitmap.width <= 0 || bitmap.height <= 0) {

                LogConfigurator.log(logger, Level.SEVERE, "Bitmap width is ${bitmap.width}")
                LogConfigurator.log(logger, Level.SEVERE, "Bitmap height is ${bitmap.height}")
                throw Exception("Bitmap width or height smaller than 0")
            } else {
                LogConfigurator.log(logger, Level.INFO, "Bitmap width is ${bitmap.width}")
                LogConfigurator.log(logger, Level.INFO, "Bitmap height is ${bitmap.height}")
                // Orientation is corrected only after the size check, using the file path.
                return CommonUtils.adjustBitmapOrientationIfNeeded(bitmap, path)
            }
        }
    }

    fun showErrorDialogByOpenCamera() {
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
            communicationListener?.openCamera()
        }
    }

    /**
     * The authority is the application package name followed by ".provider".
     */
    private fun getFileProviderName(): String {
        return "${requireActivity().applicationContext.packageName}.provider"
    }
}
