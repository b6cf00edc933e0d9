/*
 * Ignores the cancellation cause when the immediate-close resume is cancelled.
 */
package de.melrobex.mobile.signosign.viewer

internal object CloseImmediatelyCancellationHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        //do nothing
    }
}
