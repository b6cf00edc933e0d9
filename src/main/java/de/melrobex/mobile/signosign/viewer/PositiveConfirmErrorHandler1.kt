package de.melrobex.mobile.signosign.viewer

/**
 * Swallows the throwable silently; no dialog, log or rethrow happens here.
 */
object PositiveConfirmErrorHandler1 : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        // Nothing to do here
    }
}
