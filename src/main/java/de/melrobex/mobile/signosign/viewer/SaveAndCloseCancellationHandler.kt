/*
 * Ignores the cancellation cause when the resume after save-and-close is cancelled.
 */
package de.melrobex.mobile.signosign.viewer

internal object SaveAndCloseCancellationHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        //do nothing
    }
}
