/*
 * Holds a private handler that discards any Throwable it receives.
 */
package de.melrobex.mobile.signosign.viewer

private val NegativeConfirmErrorHandler: (Throwable) -> Unit = { }
