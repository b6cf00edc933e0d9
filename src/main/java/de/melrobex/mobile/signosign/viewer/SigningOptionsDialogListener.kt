/*
 * Callbacks from the signing options dialog: add a field, start signing, or dismissal.
 */
package de.melrobex.mobile.signosign.viewer

interface SigningOptionsDialogListener {
    fun onAddSignatureField()
    fun onStartSignature()
    fun onSigningOptionsDialogDismissed()
}
