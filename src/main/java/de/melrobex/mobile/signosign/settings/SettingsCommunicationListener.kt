/*
 * Declares the callbacks a settings host supplies: page navigation and titles, licence status,
 * activation, update and release with success and failure notices, and storing or deleting
 * biometric and signing certificates. Each store returns a CertInfoDTO or null. Extending
 * CertCreateDialogListener means implementers must supply that interface's members as well.
 */
package de.melrobex.mobile.signosign.settings

import android.content.Context

import de.melrobex.mobile.signosign.cert.CertInfoDTO
import de.melrobex.mobile.signosign.settings.fragments.CertCreateDialogListener
import de.melrobex.signoapi.api.STLicenceError
import de.melrobex.signoapi.api.STLicenceStatus

import java.io.InputStream
import java.security.KeyStoreException
import java.security.cert.CertificateException

interface SettingsCommunicationListener : CertCreateDialogListener {

    fun goToSettingsPage(settingsPage: PreferenceActivity.SettingsPage)
    fun changePageTitle(childSettingsPageTitle: String?)
    fun getLicenceStatus() : STLicenceStatus
    fun activateLicence(licenceKey: String, force: Boolean): Pair<String?, STLicenceError>
    fun updateLicence(): String
    fun releaseLicence(): String
    fun onSuccessLicenceActivation(licenceStatus: STLicenceStatus?)
    fun onFailureLicenceActivation(errorText: String?)
    @Throws(KeyStoreException::class)
    fun storeBioPKCS12ToKeyStoreAndGetCertInfo(pkcs12AsInputStream: InputStream?, password: String, context:Context): CertInfoDTO?
    @Throws(CertificateException::class)
    fun storeBioCertFileToStoreAndGetCertInfo(certAsInputStream: InputStream?): CertInfoDTO?
    fun storeSigningPKCS12ToKeyStoreAndGetCertInfo(pkcs12AsInputStream: InputStream?, password: String): CertInfoDTO?
    fun deleteBioCertAndGetDefaultBioCert(context:Context): CertInfoDTO?
    fun deleteSigningCertificate()

}
