/*
 * Callback through which PrivacyStatementFragment tells its host that the privacy notice was
 * confirmed.
 */
package de.melrobex.mobile.signosign.settings.fragments

interface PrivacyConfirmationListener {
    fun onPrivacyConfirmed()
}
