/*
 * Hosts the app's single fragment container and moves the user between its screens: a privacy
 * notice on first run, the document manager, the document viewer, a camera overlay and the
 * settings pages. On creation it configures logging. Once the privacy notice is confirmed, it
 * checks the working folders and loads the signing and biometric certificates into the shared
 * certificate manager. It then checks the licence on a background dispatcher and opens either the
 * manager or, for a view or send intent, a viewer on the shared document. A back-stack listener
 * and the back key cooperate through the backToDocumentManager flag to unwind the stack down to
 * the manager. Folder problems raise a dialog, and dismissing it opens the matching settings page,
 * behind a password prompt if one is stored.
 */
package de.melrobex.mobile.signosign

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import de.melrobex.mobile.signosign.cert.CertificateManager
import de.melrobex.mobile.signosign.enums.DocumentFolderStatus
import de.melrobex.mobile.signosign.enums.FolderType
import de.melrobex.mobile.signosign.licencing.LicenceManagerExtended
import de.melrobex.mobile.signosign.settings.PreferenceActivity
import de.melrobex.mobile.signosign.settings.PreferenceKeys
import de.melrobex.mobile.signosign.settings.PreferenceValues
import de.melrobex.mobile.signosign.settings.fragments.LoggingConfigFragment
import de.melrobex.mobile.signosign.settings.fragments.PrivacyConfirmationListener
import de.melrobex.mobile.signosign.settings.fragments.PrivacyStatementFragment
import de.melrobex.mobile.signosign.settings.fragments.WorkingFoldersFragment
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.util.LogConfigurator
import de.melrobex.mobile.signosign.viewer.CameraFragment
import de.melrobex.mobile.signosign.viewer.DocumentHandler
import de.melrobex.mobile.signosign.viewer.DocumentViewer
import de.melrobex.mobile.signosign.viewer.MessageDialogListener
import de.melrobex.mobile.signosign.viewer.dialogs.InputDialog
import de.melrobex.mobile.signosign.viewer.dialogs.MessageDialog
import de.melrobex.signoapi.api.STCertificateManager
import de.melrobex.signoapi.api.STLicenceStatus
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fragments call back into this activity through the listener interfaces: to start or close the
 * viewer and to drive the camera, to report privacy confirmation, and to report message dialog
 * dismissal.
 */
class MainActivity : AppCompatActivity(), CommunicationListener,
    PrivacyConfirmationListener, MessageDialogListener {

    /**
     * The global java.util.logging logger; messages go through LogConfigurator.log so they follow
     * the configured logging settings.
     */
    private val logger: Logger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME)
    /**
     * Assigned by initDocumentManager. showDocumentManager reads it, so initDocumentManager must
     * run first, or the lateinit access throws.
     */
    private lateinit var documentManager: DocumentManager
    private lateinit var licencingManager: LicenceManagerExtended
    /**
     * Set when a viewer is closed back to the manager. The back-stack listener then keeps popping
     * entries until the manager is on top, and clears the flag at that point.
     */
    private var backToDocumentManager: Boolean = false

    /**
     * Initialised only in initStartState, that is, after the privacy notice is confirmed;
     * onNewIntent checks isInitialized before starting a viewer.
     */
    private lateinit var certificateManager: CertificateManager
    /**
     * Certificate manager from the signing API; setUpCertificates pushes the app's signing pair
     * and biometric certificate into it.
     */
    private val cert = STCertificateManager.getCertificateManager()
    /**
     * The viewer currently created, or null when there is none. The camera callbacks and
     * onNewIntent act on it.
     */
    private var documentViewer: DocumentViewer? = null

    /**
     * The callback ignores the returned result and only re-runs the folder check, so missing
     * folders are reported again once the settings activity returns.
     */
    private val preferenceResult: ActivityResultLauncher<Intent> =
        with(Extenstions) { registerForResult { _, _ -> checkAllFoldersSet() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Rotation is handled in place (configChanges in the manifest). After any other
        // recreation no fragment is restored: the start-up below builds the screens anew, as on a
        // first start, since the viewer's state can't be saved and restored.
        super.onCreate(null)
        // Content is drawn behind the system bars; the insets listener below pads the container so
        // nothing lies underneath them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)
        // Pads the top by the status bar height and the bottom by the navigation bar height,
        // keeping the side padding. The insets are returned unconsumed so child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainContainer)) { view, insets ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val statusBarHeight = systemBarsInsets.top
            val navigationBarHeight = systemBarsInsets.bottom

            view.setPadding(
                view.paddingLeft,
                statusBarHeight,
                view.paddingRight,
                navigationBarHeight
            )

            insets
        }

        // Logging is configured before anything else, so the start-up steps that follow can
        // already log.
        LogConfigurator.getInstance().configLogger(this, FolderType.Log.foldername)

        // The preference lookup returns Boolean?, and comparing with true treats null like false,
        // so the privacy notice is shown in that case.
        if(isPrivacyStatementConfirmed() == true)
            initStartState()
        else
            showPrivacyStatementFragment()

        // Runs after every back-stack change, including the pops it issues itself, so one back
        // press can cascade through several entries.
        supportFragmentManager.addOnBackStackChangedListener {
            // Checken, ob das letzte Fragment im Backstack entfernt wurde

            val documentViewerFragment =
                supportFragmentManager.findFragmentById(R.id.fragment_container)

            // The viewer is recognised by its class simple name. It is handled only while no
            // certificate creation dialog is attached, so a pop that just closes that dialog is
            // not taken as leaving the viewer.
            if (documentViewerFragment?.javaClass?.simpleName.equals("DocumentViewer") && noFragmentAboutDocumentViewer()) {
                if ((documentViewerFragment as DocumentViewer).backToDocumentManager) {
                    backToDocumentManager = true
                }
            }

            // Example: with the stack at [manager, viewer, X], a pop that leaves the viewer on top
            // with the flag set triggers another pop. The next callback then finds the manager on
            // top and clears the flag.
            if (backToDocumentManager) {

                val documentManagerFragment =
                    supportFragmentManager.findFragmentById(R.id.fragment_container)

                if (documentManagerFragment?.javaClass?.simpleName.equals("DocumentManager")) {


                    backToDocumentManager = false
                } else {
                    supportFragmentManager.popBackStack()
                }
            }


            // Logging chosen on the onboarding logging page applies once that page is left.
            if (LogConfigurator.getInstance().isShouldConfigUpdate) {
                LogConfigurator.getInstance().configLogger(this, FolderType.Log.foldername)
                LogConfigurator.getInstance().setShouldConfigUpdate(false)
            }

            // An empty stack, for example after the privacy notice or the last screen is popped,
            // gets the document manager re-added as the only entry.
            if (supportFragmentManager.backStackEntryCount == 0) {
                showDocumentManager()
            }
        }
    }

    /**
     * True when no fragment tagged "certCreationDialog" is attached. The listener and the back key
     * use this to tell whether back should act on the viewer or on that dialog.
     */
    private fun noFragmentAboutDocumentViewer(): Boolean{
        if(supportFragmentManager.findFragmentByTag("certCreationDialog") == null) return true

       return false

    }

    /**
     * The certificate manager must exist before setUpCertificates and setUpView, because a viewer
     * is built with it. The licence check is launched first but finishes asynchronously, after the
     * screen is already set up.
     */
    private fun initStartState() {
        checkAllFoldersSet()
        certificateManager = CertificateManager(this)

        checkLicenceStatusAsync()
        setUpCertificates()
        setUpView()
    }

    /**
     * Handles a share or an "open with" while the activity is already running. Before the privacy
     * notice is confirmed nothing is set up, and the document is not opened.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Handles a share or "open with" while the activity is already running. Before the
        // privacy notice is confirmed nothing is set up, and the document is not opened.
        if (isADocumentSharedOrImported(intent)) {

            // A viewer already on screen imports and shows the document itself. Otherwise a new
            // viewer is started on it, as on a start with this intent.
            if (documentViewer != null && documentViewer!!.isAdded) {
                documentViewer?.importAndShowDocument(
                    CommonUtils.getDocumentUriFromIntent(intent),
                    DocumentHandler.DocumentOrigin.OPEN_WITH_OR_SHARED
                )
            } else if (::certificateManager.isInitialized) {
                performStartDocumentViewer(
                    CommonUtils.getDocumentUriFromIntent(intent),
                    DocumentHandler.DocumentOrigin.OPEN_WITH_OR_SHARED
                )
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The main menu, and with it the settings action, is inflated only while the document
        // manager is the current fragment.
        if (getCurrentFragment() is DocumentManager) menuInflater.inflate(
            R.menu.main_menu,
            menu
        )
        return super.onCreateOptionsMenu(menu)
    }


    /**
     * Every back key press is consumed here; other keys fall through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With a single entry left, that screen is the base one, so the activity finishes
            // instead of popping to an empty container.
            if (supportFragmentManager.backStackEntryCount == 1) {
                this@MainActivity.finish()

                return true
            }

            val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (fragment?.javaClass?.simpleName.equals("DocumentViewer") && noFragmentAboutDocumentViewer()) {
                val viewer: DocumentViewer = fragment as DocumentViewer

                // In notes mode, back only leaves notes mode and the viewer stays open.
                if (viewer.viewerIsInNotesMode) {
                    lifecycleScope.launch {
                        viewer.closeNotesMode()
                    }
                } else {
                    lifecycleScope.launch {
                        // executePostClose suspends, and only a true result leaves the viewer. The
                        // flag set here lets the listener continue unwinding after this pop.
                        if (viewer.executePostClose()) {
                            backToDocumentManager = true
                            supportFragmentManager.popBackStack()
                        }
                    }
                }
            } else {
                // While the certificate creation dialog is open, the viewer's toolbar title and
                // footer buttons are restored before that entry is popped.
                if(!noFragmentAboutDocumentViewer()){
                    lifecycleScope.launch {
                        documentViewer?.setFileNameAsToolbarTitle(documentViewer?.documentHandler?.documentNameWithoutExt)

                    documentViewer?.footerToolbar?.resetButtonStates()
                    }
                }
                supportFragmentManager.popBackStack()
            }
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Settings are opened through performShowSettings, which asks for the password first when
        // one is stored.
        if (id == R.id.action_settings) {
            performShowSettings(ShowSettingsFragment.BASE_SETTING_FRAGMENT)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the log configurator once the activity is destroyed.
        LogConfigurator.getInstance().releaseLogConfigurator();
    }

    private fun setUpCertificates() {
        // The signing key and certificate are set only when the pair is available; the biometric
        // certificate is set in every case.
        certificateManager.getSigningKeyAndCert()?.let {
            cert.setSigningCertificate(
                it.first,
                it.second
            )
        }

        cert.setBiometricCertificate(certificateManager.getBioCertificateAsByteArray())
    }

    private fun checkLicenceStatusAsync() {
        // Launched on the main dispatcher; checkLicenceStatus moves the licence work itself to
        // Dispatchers.Default.
        MainScope().launch {
            checkLicenceStatus()
        }
    }

    private suspend fun checkLicenceStatus() {
        val uiScope: CoroutineContext =
            MainScope().coroutineContext // creating a coroutine scope helps us to do UI tasks

        // An unsuccessful licence result, or a product ID other than "SSAND", resets the offline
        // licence and logs the error name. Any other result activates the offline licence. The
        // trailing true is only the block's value and is discarded.
        withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {

            val licenceStatus = getLicenceStatus()
            if (!licenceStatus.getLicenceResult().isSuccessful
                || licenceStatus.getProductId() != "SSAND"
            ) {
                deactivateOfflineLicence()

                LogConfigurator.log(logger, Level.FINEST, "The license status has been checked and the offline licence key has been reset.")
                LogConfigurator.log(logger, Level.FINEST, "The license status code is ${licenceStatus.getLicenceResult().getLicenceError().name}")

            } else {
                activateOfflineLicence()
                LogConfigurator.log(logger, Level.FINEST, "The license status has been checked and the offline licence key has been set.")
            }
            true
        }
        withContext(uiScope) {
        }

    }

    /**
     * Assigns licencingManager as a side effect, so activateOfflineLicence and
     * deactivateOfflineLicence work only after this has run. The product ID and the app version
     * are applied before the status is read.
     */
    private fun getLicenceStatus(): STLicenceStatus {
        licencingManager = LicenceManagerExtended.getInstance(this)
        licencingManager.applyProductId("SSAND")
        licencingManager.applyVersionNumber(CommonUtils.getAppVersion(this))

        return licencingManager.licenceStatus

    }

    private fun activateOfflineLicence() {
        licencingManager.activateOfflineLicence()
    }

    private fun deactivateOfflineLicence() {
        licencingManager.deactivateOfflineLicence()
    }

    private fun getCurrentFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.fragment_container)
    }

    /**
     * Called by fragments to open a document; origin and URI are passed through unchanged to the
     * new viewer.
     */
    override fun performStartDocumentViewer(
        documentUri: Uri?,
        documentOrigin: DocumentHandler.DocumentOrigin?
    ) {
        initAndShowDocumentViewer(documentUri, documentOrigin)
    }

    override fun performCloseDocumentViewer() {

        // Drops the viewer reference and puts a fresh manager instance on screen. Any exception is
        // logged and not rethrown.
        try {
            closeDocumentViewer()
            initAndShowDocumentManager()
        } catch (e: Exception) {
            LogConfigurator.log(logger, Level.SEVERE, "Error on performCloseDocumentViewer ${e.message}")
        }
    }

    /**
     * The camera is added over the hidden current fragment rather than replacing it, so the viewer
     * keeps its state. The current orientation is passed in under "previous_orientation".
     */
    override fun openCamera() {
        val transaction = supportFragmentManager.beginTransaction()
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (currentFragment != null) transaction.hide(currentFragment)

        val orientation = resources.configuration.orientation

        val cameraFragement = CameraFragment()
        val args = Bundle().apply {
            putInt("previous_orientation", orientation)
        }
        cameraFragement.arguments = args
        transaction.add(R.id.fragment_container, cameraFragement).addToBackStack(null).commit()
    }

    override fun onCameraError(errorType: CameraErrorType) {
        // Both failure types close the camera first and then let the viewer show the matching
        // error dialog. Any other type is ignored.
        when (errorType) {
            CameraErrorType.CAMERA_OPEN_FAILED -> {
                closeCamera()
                documentViewer?.showErrorDialogByOpenCamera()
            }
            CameraErrorType.PHOTO_CAPTURE_FAILED -> {
                closeCamera()
                documentViewer?.showErrorDialogByImageCapturing()
            }
            else -> {}
        }
    }

    override fun closeCamera() {
        // Pops the camera entry, then shows the viewer again, which openCamera hid. This relies on
        // documentViewer being non-null.
        supportFragmentManager.popBackStack()

        val transaction = supportFragmentManager.beginTransaction()
        transaction.show(documentViewer!!)
        transaction.commit()
    }

    override fun passCapturedPhotoToViewer(photoPath: String) {
        closeCamera()
        // Runs the pop and show synchronously, so the viewer is visible again before it processes
        // the photo.
        supportFragmentManager.executePendingTransactions()
        documentViewer?.processCapturedPhoto(photoPath)

    }

    private fun isADocumentSharedOrImported(intent: Intent): Boolean {
        // ACTION_VIEW comes from "open with" and ACTION_SEND from a share; nothing else counts as
        // an incoming document.
        return intent.action == Intent.ACTION_VIEW
                || intent.action == Intent.ACTION_SEND
    }

    private fun setUpView() {
        val intent = intent

        // For an incoming document, the manager is only instantiated, not shown, and the viewer
        // becomes the first back-stack entry.
        if (isADocumentSharedOrImported(intent)) {
            initDocumentManager()
            performStartDocumentViewer(
                CommonUtils.getDocumentUriFromIntent(intent),
                DocumentHandler.DocumentOrigin.OPEN_WITH_OR_SHARED
            )
        } else {
            initAndShowDocumentManager()
        }
    }

    private fun initAndShowDocumentViewer(
        documentUri: Uri?,
        documentOrigin: DocumentHandler.DocumentOrigin?
    ) {
        initDocumentViewer(documentUri, documentOrigin)
        showDocumentViewer()
    }

    private fun initDocumentViewer(
        documentUri: Uri?,
        documentOrigin: DocumentHandler.DocumentOrigin?
    ) {
        // A new viewer is built on every call, bound to the current certificate manager.
        documentViewer =
            DocumentViewer(documentUri, documentOrigin, certificateManager)
    }

    private fun showDocumentViewer() {
        if (documentViewer != null) {
            // The viewer is added over the current screen instead of replacing it, so popping its
            // entry reveals what lay beneath.
            supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left
                )
                .add(R.id.fragment_container, documentViewer!!)
                .addToBackStack(null)
                .commit()
        }
    }

    private fun initDocumentManager() {
        documentManager = DocumentManager.newInstance()
    }

    private fun initAndShowDocumentManager() {
        initDocumentManager()
        showDocumentManager()
    }

    private fun showDocumentManager() {
        // Requests a pop for each entry above the bottom one; for example, a count of 3 gives 2
        // requests.
        if (supportFragmentManager.backStackEntryCount > 1) {
            for (i in 1 until supportFragmentManager.backStackEntryCount) {
                supportFragmentManager.popBackStack()
            }
        }

        // The manager is added only onto an empty back stack, so it becomes the bottom entry, and
        // the back key then finishes the activity from it.
        if (supportFragmentManager.backStackEntryCount != 0) return

        try {
            supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left,
                )
                .add(R.id.fragment_container, documentManager)
                .addToBackStack(null)
                .commit()
        } catch (e: Exception) {
            Log.e("FragmentTransaction", "Fehler beim Laden des Fragments", e)
        }
    }

    private fun closeDocumentViewer() {
        try {
            // Clears only this reference; the viewer fragment itself stays under the fragment
            // manager until its entry is popped.
            documentViewer = null
        } catch (e: Exception) {
            LogConfigurator.log(logger, Level.SEVERE, "Error on set documentViewer = null: ${e.localizedMessage}")
        }
    }

    private fun showPrivacyStatementFragment() {

        // Shown as a back-stack entry that onPrivacyConfirmed pops once the user confirms.
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left
            )
            .add(R.id.fragment_container, PrivacyStatementFragment(true))
            .addToBackStack(null)
            .commit()
    }

    private fun checkAllFoldersSet() {
        // A dialog is shown only for a status other than OK; the dialog's dismissal then leads to
        // the settings page.
        var status: DocumentFolderStatus = checkStatusDocumentFolders(this)
        if (status != DocumentFolderStatus.OK) showMessageDialog(status)
    }

    /**
     * Returns the first problem found. All "not configured" checks come before any "does not
     * exist" check. Example: an archive folder that is set but no longer reachable, together with
     * an empty documents entry, yields DocumentFolderNotConfigured.
     */
    private fun checkStatusDocumentFolders(context: Context): DocumentFolderStatus {
        val archivefolder: String =
            PreferenceValues.getPreferenceString(FolderType.Archive.foldername, context)
        val documentsfolder: String =
            PreferenceValues.getPreferenceString(FolderType.Documents.foldername, context)
        val templatesfolder: String =
            PreferenceValues.getPreferenceString(FolderType.Templates.foldername, context)
        val logfolder: String =
            PreferenceValues.getPreferenceString(FolderType.Log.foldername, context)
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The log folder counts only when logging is enabled under "loggingEnable"; with logging
        // off, an empty or missing log folder passes.
        val logingEnabled: Boolean = sp.getBoolean("loggingEnable", false)

        if (archivefolder.isEmpty()) return DocumentFolderStatus.ArchiveFolderNotConfigured
        if (documentsfolder.isEmpty()) return DocumentFolderStatus.DocumentFolderNotConfigured
        if (templatesfolder.isEmpty()) return DocumentFolderStatus.TemplatesFolderNotConfigured
        if (logfolder.isEmpty() && logingEnabled) return DocumentFolderStatus.LogFolderNotConfigured

        val archiveUri = Uri.parse(archivefolder)
        // A stored tree URI that yields no DocumentFile, or one that is not a directory, counts as
        // the folder not existing.
        var documentFile = DocumentFile.fromTreeUri(context, archiveUri)
        if (documentFile == null || !documentFile.isDirectory) return DocumentFolderStatus.ArchiveFolderNotExist

        val documentUri = Uri.parse(documentsfolder)
        documentFile = DocumentFile.fromTreeUri(context, documentUri)
        if (documentFile == null || !documentFile.isDirectory) return DocumentFolderStatus.DocumentFolderNotExist

        val templateUri = Uri.parse(templatesfolder)
        documentFile = DocumentFile.fromTreeUri(context, templateUri)
        if (documentFile == null || !documentFile.isDirectory) return DocumentFolderStatus.TemplatesFolderNotExist

        if (logingEnabled) {
            val logUri = Uri.parse(logfolder)
            documentFile = DocumentFile.fromTreeUri(context, logUri)
            if (documentFile == null || !documentFile.isDirectory) return DocumentFolderStatus.LogFolderNotExist
        }

        return DocumentFolderStatus.OK
    }

    /**
     * The title, text and reason default to the work-folder message; the branches below replace
     * them per status.
     */
    private fun showMessageDialog(documentFolderStatus: DocumentFolderStatus) {
        var messageTitle: String =
            this@MainActivity.getResources().getString(R.string.workFolderMissingTitle)
        var messageText: String =
            this@MainActivity.getResources().getString(R.string.workFolderMissingMessage)
        var messageReason: MessageDialog.MessageReason =
            MessageDialog.MessageReason.WORK_FOLDER_MISSING
        val buttonType = MessageDialog.ButtonType.POSITIVE
        if ((documentFolderStatus == DocumentFolderStatus.DocumentFolderNotConfigured) || (documentFolderStatus == DocumentFolderStatus.ArchiveFolderNotConfigured) || (documentFolderStatus == DocumentFolderStatus.TemplatesFolderNotConfigured)) {
            messageTitle =
                this@MainActivity.getResources().getString(R.string.workFolderMissingTitle)
            messageText =
                this@MainActivity.getResources().getString(R.string.workFolderMissingMessage)
            messageReason = MessageDialog.MessageReason.WORK_FOLDER_MISSING
        } else if (documentFolderStatus == DocumentFolderStatus.LogFolderNotConfigured) {
            messageTitle =
                this@MainActivity.getResources().getString(R.string.logFolderMissingTitle)
            messageText =
                this@MainActivity.getResources().getString(R.string.logFolderMissingMessage)
            messageReason = MessageDialog.MessageReason.LOG_FOLDER_MISSING
        } else if (documentFolderStatus == DocumentFolderStatus.LogFolderNotExist) {
            messageTitle =
                this@MainActivity.getResources().getString(R.string.logFolderMissingTitle)
            var filesfolder: String =
                this@MainActivity.getResources().getString(R.string.logFolder)
            messageText =
                this@MainActivity.getResources().getString(R.string.folder_not_exists, filesfolder)
            messageReason = MessageDialog.MessageReason.LOG_FOLDER_MISSING
        } else {
            if (documentFolderStatus == DocumentFolderStatus.ArchiveFolderNotExist) {
                val archivefolder: String =
                    this@MainActivity.getResources().getString(R.string.archivefolder)
                messageText =
                    this@MainActivity.getResources()
                        .getString(R.string.folder_not_exists, archivefolder)
            } else {
                messageText = ""
            }
            if (documentFolderStatus == DocumentFolderStatus.DocumentFolderNotExist) {
                val filesfolder: String =
                    this@MainActivity.getResources().getString(R.string.filesfolder)
                messageText =
                    this@MainActivity.getResources().getString(R.string.folder_not_exists, filesfolder)
            }
            if (documentFolderStatus == DocumentFolderStatus.TemplatesFolderNotExist) {
                val templatesfolder: String =
                    this@MainActivity.getResources().getString(R.string.templatesfolder)
                messageText =
                    this@MainActivity.getResources()
                        .getString(R.string.folder_not_exists, templatesfolder)
            }
        }
        // The activity is passed as the listener, so onMessageDialogDismissed receives the reason
        // chosen here.
        MessageDialog(
            this,
            buttonType,
            messageTitle,
            messageText,
            this,
            messageReason
        ).show()
    }

    private fun showSettingsActivity() {
        val settingsIntent = Intent(this@MainActivity, PreferenceActivity::class.java)

        // Started through preferenceResult, so the folder check runs again when the settings
        // activity returns.
        preferenceResult.launch(settingsIntent)
    }

    private fun showWorkFolderFragment() {
        // Added over the current screen as a back-stack entry; popping it returns to the screen
        // beneath.
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left
            )
            .add(R.id.fragment_container, WorkingFoldersFragment(true))
            .addToBackStack(null)
            .commit()
    }

    private fun showLoggingConfigFragment() {
        // When this page is popped, the back-stack listener reconfigures logging if the page
        // flagged a change.
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left
            )
            .add(R.id.fragment_container, LoggingConfigFragment(true))
            .addToBackStack(null)
            .commit()
    }

    private fun performShowSettings(showSettingsFragment: ShowSettingsFragment) {
        // With a stored password, the chosen page opens only after a matching entry. A wrong entry
        // shows a toast and opens nothing; cancelling does nothing.
        if (isPasswordAlreadyStored()==true) {

            val passwordTile = getString(R.string.password_title)
            val pwdMsg = getString(R.string.enter_password_message)
            val pwdHint = getString(R.string.settings_password_dialog_hint)
            val positiveLabel = getString(R.string.dialog_ok)
            val negativeLabel = getString(R.string.dialog_cancel)

            InputDialog(
                this,
                128,
                "",
                false,
                passwordTile,
                pwdMsg,
                pwdHint,
                positiveLabel,
                negativeLabel,
                { enteredPassword ->
                    if (arePasswordsMatching(enteredPassword)) {
                        showFragment(showSettingsFragment)
                    } else {
                        val wrongPasswordMsg = getString(R.string.password_wrong_message)
                        Toast.makeText(
                            this,
                            wrongPasswordMsg,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                },
                { }
            ).show()
        } else {
            showFragment(showSettingsFragment)
        }
    }

    private fun showFragment(showSettingsFragment: ShowSettingsFragment) {
        // Any value other than the base or logging-config choice opens the working-folders page.
        if (showSettingsFragment == ShowSettingsFragment.BASE_SETTING_FRAGMENT) {
            showSettingsActivity()
        } else if (showSettingsFragment == ShowSettingsFragment.LOGGING_CONFIG_FRAGMENT) {
            showLoggingConfigFragment()
        } else {
            showWorkFolderFragment()
        }
    }

    private fun isPrivacyStatementConfirmed(): Boolean? {
        // A null preferences object gives null here, which callers treat as not confirmed.
        return PreferenceManager.getDefaultSharedPreferences(this)
            ?.getBoolean("privacy_statement", false)
    }

    private fun isPasswordAlreadyStored() : Boolean? {
        // True only for a non-empty stored value; null propagates, and the caller's comparison
        // with true treats it as false.
        return PreferenceManager.getDefaultSharedPreferences(this)?.getString("password", "")?.isNotEmpty()
    }

    /**
     * Checks the input against the hash stored in the "password" preference.
     */
    private fun arePasswordsMatching(passwordFromInputfieldGui: String): Boolean {
        // The comparison itself is delegated to CommonUtils.isPasswordMatching, with the stored
        // "password" preference and the entry from the dialog.
        return CommonUtils.isPasswordMatching(PreferenceManager.getDefaultSharedPreferences(this)
            ?.getString(
                "password",
                ""
            ), passwordFromInputfieldGui)
    }


    override fun onPrivacyConfirmed() {
        // Removes the privacy notice, then runs the start-up that onCreate skipped while the
        // notice was unconfirmed.
        supportFragmentManager.popBackStack()
        initStartState()
    }

    override fun onMessageDialogDismissed(messageReason: MessageDialog.MessageReason?) {
        // The reason picks the settings page: the work-folder reason opens the working-folders
        // page, and the log-folder reason opens the logging page. A null reason opens nothing.
        if (messageReason == MessageDialog.MessageReason.WORK_FOLDER_MISSING) {
            performShowSettings(ShowSettingsFragment.WORKING_FOLDER_FRAGMENT)
        }
        if (messageReason == MessageDialog.MessageReason.LOG_FOLDER_MISSING) {
            performShowSettings(ShowSettingsFragment.LOGGING_CONFIG_FRAGMENT)
        }
    }
}
