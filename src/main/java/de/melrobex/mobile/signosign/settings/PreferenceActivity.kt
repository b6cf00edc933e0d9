/*
 * Hosts the settings screens as a stack of fragments inside the R.id.settings container and serves
 * as the bridge between those fragments and the certificate and licence back ends. Fragments call
 * the SettingsCommunicationListener methods implemented here, which delegate to CertificateManager
 * or LicenceManagerExtended and return either a CertInfoDTO or an error text, where an empty
 * string means success. Pages that need data first load it on Dispatchers.Default and then push
 * the fragment on the main thread. onCreate must run before any of those callbacks, because it
 * initialises both lateinit managers. The shared progress bar is shown by showProgressBar or by an
 * options item, and hidden again by the completion callbacks.
 */
package de.melrobex.mobile.signosign.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.cert.CertCreateDTO
import de.melrobex.mobile.signosign.cert.CertInfoDTO
import de.melrobex.mobile.signosign.cert.CertificateManager
import de.melrobex.mobile.signosign.licencing.LicenceManagerExtended
import de.melrobex.mobile.signosign.licencing.LicenceStatusDTO
import de.melrobex.mobile.signosign.settings.fragments.AppInfoFragment
import de.melrobex.mobile.signosign.settings.fragments.BaseSettingsFragment
import de.melrobex.mobile.signosign.settings.fragments.CertCreateFragment
import de.melrobex.mobile.signosign.settings.fragments.CertInfoFragment
import de.melrobex.mobile.signosign.settings.fragments.EmailMessageFragment
import de.melrobex.mobile.signosign.settings.fragments.LicencesInfoFragment
import de.melrobex.mobile.signosign.settings.fragments.LicencingActivationFragment
import de.melrobex.mobile.signosign.settings.fragments.LicencingInfoFragment
import de.melrobex.mobile.signosign.settings.fragments.LoggingConfigFragment
import de.melrobex.mobile.signosign.settings.fragments.PrivacyStatementFragment
import de.melrobex.mobile.signosign.settings.fragments.SMTPConfigFragment
import de.melrobex.mobile.signosign.settings.fragments.SettingsPasswordFragment
import de.melrobex.mobile.signosign.settings.fragments.SignFieldCreateFragment
import de.melrobex.mobile.signosign.settings.fragments.SignatureAdditionsFragment
import de.melrobex.mobile.signosign.settings.fragments.WorkingFoldersFragment
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.mobile.signosign.util.LogConfigurator
import de.melrobex.signoapi.api.STCertificateManager
import de.melrobex.signoapi.api.STLicenceError
import de.melrobex.signoapi.api.STLicenceException
import de.melrobex.signoapi.api.STLicenceStatus

import java.io.File
import java.io.InputStream
import java.security.KeyStoreException
import java.security.cert.CertificateException
import java.util.logging.Level
import java.util.logging.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PreferenceActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener, SettingsCommunicationListener {
    private var pageTitle: TextView? = null
    private var progressBar: ProgressBar? = null
    private var menuSaveBtn: MenuItem? = null
    /**
     * Uses the global java.util.logging logger, and every message is routed through
     * LogConfigurator.log.
     */
    private val logger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME)
    /**
     * The certificate manager of the signing API; newly created signing and biometric certificates
     * are handed to it after a successful creation.
     */
    private val cert = STCertificateManager.getCertificateManager()
    /**
     * Both managers are assigned in onCreate, so they are available to every fragment callback
     * that arrives after that.
     */
    internal lateinit var certificateManager: CertificateManager
    internal lateinit var licencingManager: LicenceManagerExtended

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Let the content view be drawn edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The layout must be set before the inset listener and the findViewById calls below, since
        // those look up views inside it.
        setContentView(R.layout.settings_activity)
        // Make sure that the content view's padding doesn't overlay with the status / navigation bar
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.mainContainer)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Set the padding for the view to avoid being covered by system bars
            v.setPadding(
                v.paddingLeft,
                systemBars.top,  // Top padding for status bar
                v.paddingRight,
                systemBars.bottom // Bottom padding for navigation bar
            )
            // Returns the insets unchanged, so they continue to propagate to child views after the
            // padding has been applied.
            insets
        }
        // Product id and version are applied to the singleton before any activation, release or
        // update call is made through it.
        licencingManager = LicenceManagerExtended.getInstance(this)
        //hard coded product id
        licencingManager.applyProductId("SSAND")
        licencingManager.applyVersionNumber(CommonUtils.getAppVersion(this))
        certificateManager = CertificateManager(this)
        // Registered here and removed in onDestroy, so the listener does not outlive the activity;
        // the callback body itself is empty.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this)
        progressBar = findViewById(R.id.progressBar)
        progressBar?.visibility = View.GONE
        val bar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(bar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        pageTitle = findViewById(R.id.page_title)
        pageTitle?.text = getString(R.string.settings)
        findViewById<ImageView>(R.id.page_logo).visibility = View.GONE
        // This runs only on a fresh start, because after recreation the FragmentManager restores
        // the existing stack, and adding another BaseSettingsFragment would duplicate the root
        // page.
        if (savedInstanceState == null) {
            showFragment(BaseSettingsFragment())
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // When the last entry is popped, for example by pressing Back on the root
        // BaseSettingsFragment, the count falls to 0 and the activity closes instead of leaving an
        // empty container.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) {
                finish()
            }
        }
    }

    override fun onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home acts as a step back through the settings pages. Any other item selected while the
     * activation or certificate creation page is on top shows the progress bar, which the matching
     * completion or failure callback hides again.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        val currentFragment = getCurrentFragment()
        if (id == android.R.id.home) {
            showPreviousFregment()
            return true
        } else if (id == R.id.save_action) {
            CommonUtils.setMenuItemTitleColorToAppColor(menuSaveBtn, this)
        } else if (currentFragment is LicencingActivationFragment || currentFragment is CertCreateFragment) {
            progressBar?.visibility = View.VISIBLE
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Because fragments are added rather than replaced, this returns the top-most one, which is
     * the page currently shown.
     */
    private fun getCurrentFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.settings)
    }

    /**
     * Identifies the pages a fragment can request through goToSettingsPage; that method only
     * switches on the constants, and the string values are not read in this class.
     */
    enum class SettingsPage(val value: String) {
        CREATE_SIGN_FIELDS("1"),
        SIGN_CERT_INFO("2"),
        BIO_CERT_INFO("3"),
        CREATE_SIGN_CERT("4"),
        CREATE_BIO_CERT("5"),
        LICENCING_WITH_UPDATE("6"),
        LICENCING_WITHOUT_UPDATE("7"),
        ACTIVATE_LICENCE("8"),
        SIGNATURE_ADDITIONS("9"),
        ENABLE_AUTOMATIC_EMAIL("10"),
        EMAIL_MESSAGE("11"),
        LOGGING_LEVEL("12"),
        ACTIVATE_PASSWORD_SETTINGS("13"),
        APP_INFO("14"),
        PRIVACY_STATEMENT_INFO("15"),
        LICENCES_INFO("16"),
        WORKING_FOLDERS("17")
    }

    override fun createStoreSignCertToKeyStore( certCreateDTO: CertCreateDTO) {
        certificateManager.createStoreSignCertToKeyStore(certCreateDTO)
    }
    override fun createBioCertStoreToKeyStore(certCreateDTO: CertCreateDTO, password: String, bioPkcs12File: File){
        certificateManager.createBioCertStoreToKeyStore(certCreateDTO, password, bioPkcs12File)
    }

    /**
     * Most pages are pushed directly. Sign certificate info, bio certificate info and licencing
     * with update first fetch their data in a coroutine, so the fragment appears only once that
     * data has been loaded.
     */
    override fun goToSettingsPage(settingsPage: SettingsPage){
        when (settingsPage) {
            PreferenceActivity.SettingsPage.CREATE_SIGN_FIELDS -> showFragment(SignFieldCreateFragment())
            PreferenceActivity.SettingsPage.SIGN_CERT_INFO -> MainScope().launch { createAndShowSignCertInfoFragment() }
            PreferenceActivity.SettingsPage.CREATE_SIGN_CERT -> showFragment(CertCreateFragment(
                CertificateManager.CertTyp.SIGN_CERT,
                false
            ))
            SettingsPage.BIO_CERT_INFO ->  MainScope().launch { createAndShowBioCertInfoFragment() }
            SettingsPage.CREATE_BIO_CERT -> showFragment(CertCreateFragment(
                CertificateManager.CertTyp.BIO_CERT,
                false
            ))
            SettingsPage.LICENCING_WITH_UPDATE -> MainScope().launch { createAndShowLicencingInfoFragment() }
            SettingsPage.ACTIVATE_LICENCE -> showFragment(LicencingActivationFragment())
            SettingsPage.LICENCING_WITHOUT_UPDATE -> showFragment(LicencingInfoFragment())
            SettingsPage.SIGNATURE_ADDITIONS -> showFragment(SignatureAdditionsFragment())
            SettingsPage.ENABLE_AUTOMATIC_EMAIL -> showFragment(SMTPConfigFragment())
            SettingsPage.EMAIL_MESSAGE -> showFragment(EmailMessageFragment())
            SettingsPage.LOGGING_LEVEL -> showFragment(LoggingConfigFragment(false))
            SettingsPage.ACTIVATE_PASSWORD_SETTINGS -> showFragment(SettingsPasswordFragment())
            SettingsPage.APP_INFO -> showFragment(AppInfoFragment())
            SettingsPage.PRIVACY_STATEMENT_INFO -> showFragment(PrivacyStatementFragment(false))
            SettingsPage.LICENCES_INFO -> showFragment(LicencesInfoFragment())
            SettingsPage.WORKING_FOLDERS -> showFragment(WorkingFoldersFragment(false))
        }
    }


    /**
     * Reads the signing certificate details on the Default dispatcher, away from the main thread,
     * and then switches back to the main context, because fragment transactions have to be
     * committed there.
     */
    private suspend fun createAndShowSignCertInfoFragment() {
        val certInfoDTO = withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {
            certificateManager.getSigningCertInfoDTO()
        }
        withContext(MainScope().coroutineContext) {
            showFragment(CertInfoFragment.newInstance(certInfoDTO))
        }
    }

    private suspend fun createAndShowBioCertInfoFragment() {
        val certInfoDTO = withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {
            certificateManager.getBioCertInfoDTO(getContext(), true)
        }
        withContext(MainScope().coroutineContext) {
            showFragment(CertInfoFragment.newInstance(certInfoDTO))
        }
    }

    /**
     * Fetches the current licence status off the main thread, converts it into a LicenceStatusDTO
     * on the main context and shows the info page with it.
     */
    private suspend fun createAndShowLicencingInfoFragment() {
        val licenceStatus = withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {
            licencingManager.getLicenceStatus()
        }
        withContext(MainScope().coroutineContext) {
            showFragment(LicencingInfoFragment.newInstance(LicenceStatusDTO.CREATOR.initLicenceStatusDTO(licenceStatus, getContext())))
        }
    }
    
    override fun deleteSigningCertificate() {
        certificateManager.deleteSigningCertificate()
    }

    override fun deleteBioCertAndGetDefaultBioCert( context: Context): CertInfoDTO? {
        return certificateManager.deleteBioCertAndGetDefaultBioCert(context)
    }

    /**
     * Pure delegation: a null stream or a null result is passed through unchanged to the calling
     * fragment.
     */
    override fun storeSigningPKCS12ToKeyStoreAndGetCertInfo( pkcs12AsInputStream: InputStream?, password: String): CertInfoDTO? {
        return certificateManager.storeSigningPKCS12ToKeyStoreAndGetCertInfo(pkcs12AsInputStream ,password)
    }

    @Throws(KeyStoreException::class)
    override fun storeBioPKCS12ToKeyStoreAndGetCertInfo( pkcs12AsInputStream: InputStream?, password: String,  context: Context): CertInfoDTO? {
        return certificateManager.storeBioPKCS12ToKeyStoreAndGetCertInfo(pkcs12AsInputStream ,password, context)
    }

    @Throws(CertificateException::class)
    override fun storeBioCertFileToStoreAndGetCertInfo( certAsInputStream: InputStream?): CertInfoDTO? {
        // The activity itself is passed as the Context that CertificateManager expects.
        return certificateManager.storeBioCertFileToStoreAndGetCertInfo(certAsInputStream ,this)
    }

    /**
     * Online activation runs first and offline activation second. If either throws
     * STLicenceException, the rest is skipped, the failure is logged as SEVERE and the pair
     * returns the exception's message and code. For example, a failed key yields (message, its
     * error code), while success yields ("", NO_ERROR).
     */
    override fun activateLicence(licenceKey: String, force: Boolean): Pair<String, STLicenceError> {
        try {
            licencingManager.activateLicence(licenceKey, force)
            licencingManager.activateOfflineLicence()
        } catch (e: STLicenceException) {
            val errorMessage = "An error occurred by licence activate. " + e.localizedMessage + " The error code is: " + e.licenceError.name
            LogConfigurator.log(logger, Level.SEVERE, errorMessage)
            return Pair(e.localizedMessage, e.licenceError)
        }
        LogConfigurator.log(logger, Level.FINEST, "The license is successfully activated.")
        return Pair("", STLicenceError.NO_ERROR)
    }

    /**
     * Mirrors activateLicence: the licence is released, then the offline licence is deactivated.
     * The return value is an empty string on success or the localized exception message on
     * failure.
     */
    override fun releaseLicence(): String {
        try {
            licencingManager.releaseLicence()
            licencingManager.deactivateOfflineLicence()
        } catch (e: STLicenceException) {
            val errorMessage = "An error occurred by licence release. " + e.localizedMessage + " The error code is: " + e.licenceError.name
            LogConfigurator.log(logger, Level.SEVERE, errorMessage)
            return e.localizedMessage
        }
        LogConfigurator.log(logger, Level.FINEST, "The license is successfully released.")
        return ""
    }

    /**
     * A synchronous read from the licence manager on the caller's thread, unlike the coroutine
     * used for the licencing info page.
     */
    override fun getLicenceStatus() : STLicenceStatus {
        return licencingManager.licenceStatus
    }

    /**
     * An empty return means the update succeeded; otherwise the localized message of the
     * STLicenceException is returned after logging.
     */
    override fun updateLicence(): String {
        try {
            licencingManager.updateLicence()
        } catch (e: STLicenceException) {
            val errorMessage = "An error occurred by licence update. " + e.localizedMessage + " The error code is: " + e.licenceError.name
            LogConfigurator.log(logger, Level.SEVERE, errorMessage)
            return e.localizedMessage
        }
        LogConfigurator.log(logger, Level.FINEST, "The license is successfully updated.")
        return ""
    }

    /**
     * Steps back from the activation page, or finishes the activity if that page is the only back
     * stack entry, and then confirms the activation with a toast.
     */
    override fun onSuccessLicenceActivation(licenceStatus: STLicenceStatus?) {
        progressBar?.visibility = View.GONE
        showPreviousFregment()
        Toast.makeText(this, getString(R.string.licence_activate_success), Toast.LENGTH_LONG).show()
    }

    /**
     * Only the progress bar is reset here; errorText is not shown by this method.
     */
    override fun onFailureLicenceActivation(errorText: String?) {
        progressBar?.visibility = View.GONE
    }

    override fun showProgressBar(show: Boolean) {
        if(show){
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * More than one entry is required because the bottom entry is the root page. With [Base,
     * CertInfo], a count of 2 pops back to Base; with only [Base], the activity finishes directly.
     */
    private fun showPreviousFregment() {
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
        } else {
            this.finish()
        }
    }

    /**
     * Uses add rather than replace, so lower pages stay in the container underneath. Each call
     * adds an unnamed back stack entry that a pop removes. The two-argument animation call applies
     * only when entering, so pops have no custom animation.
     */
    internal fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
            .add(R.id.settings, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Gives the suspend functions an explicit Context for the CertificateManager and
     * LicenceStatusDTO calls made inside their coroutine blocks.
     */
    internal fun getContext(): Context {
        return this
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?,
                                           key: String?) {
    }

    /**
     * Looks up the title view again if the field is still null, which guards against a call
     * arriving before onCreate has assigned it.
     */
    override fun changePageTitle(childSettingsPageTitle: String?) {
        if(pageTitle == null) {
            pageTitle = findViewById(R.id.page_title)
        }
        pageTitle?.text = childSettingsPageTitle
    }

    /**
     * The creation page is left whether or not creation succeeded. Only on success is the new
     * signing key and certificate pair read back and given to the API manager, and if the pair is
     * null nothing is set.
     */
    override fun onSignCertCreationComplete(success: Boolean){
        progressBar?.visibility = View.GONE
        showPreviousFregment()
        if(success){
            Toast.makeText(this, getString(R.string.cert_create_success_finish), Toast.LENGTH_LONG).show()
            certificateManager.getSigningKeyAndCert()?.let { cert.setSigningCertificate(it.first, it.second) } // load the newly created certificate
        }
    }

    /**
     * On success, the stored biometric certificate is loaded as bytes and passed to the API
     * manager so that it uses the new certificate.
     */
    override fun onBioCertCreationComplete(success: Boolean) {
        progressBar?.visibility = View.GONE
        showPreviousFregment()
        if(success){
            Toast.makeText(this, getString(R.string.cert_create_success_finish), Toast.LENGTH_LONG).show()
            cert.setBiometricCertificate(certificateManager.getBioCertificateAsByteArray()) // load the newly created certificate
        }
    }
}
