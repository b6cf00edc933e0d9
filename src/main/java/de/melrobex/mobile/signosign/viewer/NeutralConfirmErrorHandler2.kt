package de.melrobex.mobile.signosign.viewer

/**
 * Ignores the throwable it receives, so errors here pass without any feedback.
 */
object NeutralConfirmErrorHandler2 : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        // Nothing to do here
    }
}
