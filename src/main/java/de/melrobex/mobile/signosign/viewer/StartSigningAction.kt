/*
 * Runs as a no-argument function that starts signing with false, doing nothing when no callback
 * was given.
 */
package de.melrobex.mobile.signosign.viewer

import de.melrobex.signoapi.api.STSignoViewerNotifier

class StartSigningAction(private val startSigningCallback: STSignoViewerNotifier.STStartSigningCallback?) : () -> Unit {
    override fun invoke() {
        startSigningCallback?.startSigning(false)
    }
}
