/*
 * Holds the user's input for creating a certificate as strings that default to empty, plus a
 * certificate type that defaults to SIGN_CERT.
 */
package de.melrobex.mobile.signosign.cert

class CertCreateDTO (
    var name: String = "",
    var email: String = "",
    var company: String = "",
    var location: String = "",
    var city: String = "",
    var countryCode: String = "",
    var validityPeriod: String = "",
    var keyLength: String = ""
) {
    var certTyp : CertificateManager.CertTyp = CertificateManager.CertTyp.SIGN_CERT

}
