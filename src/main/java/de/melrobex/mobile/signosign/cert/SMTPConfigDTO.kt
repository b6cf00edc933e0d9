/*
 * Holds SMTP mail settings as nullable fields, with strings defaulting to empty and SSL off.
 */
package de.melrobex.mobile.signosign.cert

class SMTPConfigDTO (
    var emailUsername : String? = "",
    var emailPassword : String? = "",
    var emailSmtpServer : String? = "",
    var enableSSLUsing : Boolean? = false,
    var emailPort : String? = "",
    var emailSender : String? = ""
)
