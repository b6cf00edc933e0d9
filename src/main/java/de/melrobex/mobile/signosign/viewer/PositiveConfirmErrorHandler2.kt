package de.melrobex.mobile.signosign.viewer

/**
 * Error handler with an empty body: the throwable is dropped unseen.
 */
object PositiveConfirmErrorHandler2 : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        // Nothing to do here
    }
}
