/*
 * Declares the callbacks between certificate-creation dialogs and their host: storing sign and bio
 * certificates into a key store, reporting completion, and showing or hiding a progress bar.
 */
package de.melrobex.mobile.signosign.settings.fragments

import de.melrobex.mobile.signosign.cert.CertCreateDTO

import java.io.File

interface CertCreateDialogListener {
    fun onSignCertCreationComplete(success: Boolean)
    fun onBioCertCreationComplete(success: Boolean)
    fun createStoreSignCertToKeyStore(certCreateDTO: CertCreateDTO)
    fun createBioCertStoreToKeyStore(certCreateDTO: CertCreateDTO, password: String, bioPkcs12File: File)
    fun showProgressBar(show: Boolean)
}
