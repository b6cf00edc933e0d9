package de.melrobex.mobile.signosign.viewer

/**
 * Discards the given throwable, so this failure path has no visible effect.
 */
object PositiveConfirmErrorHandler3 : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        // Nothing to do here
    }
}
