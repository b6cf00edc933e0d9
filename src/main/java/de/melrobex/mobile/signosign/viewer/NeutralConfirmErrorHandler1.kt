package de.melrobex.mobile.signosign.viewer

/**
 * Error handler that discards any throwable, so a failure triggers no reaction.
 */
object NeutralConfirmErrorHandler1 : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        // Nothing to do here
    }
}
