/*
 * Reports the end of signing certificate generation and whether it succeeded.
 */
package de.melrobex.mobile.signosign.viewer

interface SigningCertGenerationListener {
    fun notifyOnFinish(success: Boolean)
}
