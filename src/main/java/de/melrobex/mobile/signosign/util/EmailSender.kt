/*
 * Builds and sends one mail over SMTP with Jakarta Mail. The arguments are checked first and then
 * turned into session properties for host, port, timeouts, login and SSL or STARTTLS. A multipart
 * message is then built, with a UTF-8 text part and an optional PDF attachment, and handed to
 * Transport. Errors while building or sending are rethrown as SendEmailException.
 */
package de.melrobex.mobile.signosign.util

import de.melrobex.mobile.signosign.exceptions.SendEmailException
import jakarta.activation.DataHandler
import jakarta.mail.Authenticator
import jakarta.mail.Message
import jakarta.mail.MessagingException
import jakarta.mail.PasswordAuthentication
import jakarta.mail.Session
import jakarta.mail.Transport
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import java.util.Properties

/**
 * Sends e-mails through the SMTP server from the settings (Jakarta Mail).
 */
class EmailSender {

    /**
     * The function lives in the companion, so it is called as EmailSender.sendEmail without an
     * instance, and nothing is shared between calls.
     */
    companion object {

        /**
         * Sends a mail from senderMail to receiverMail (the sender itself when no receiver is
         * given), logged in as username. A non-null signature is attached as PDF under
         * signatureName.
         *
         * @throws SendEmailException if the mail cannot be built or sent.
         */
        @Throws(SendEmailException::class)
        fun sendEmail(
            username: String?,
            password: String?,
            senderMail: String?,
            subject: String?,
            message: String?,
            smtpServer: String?,
            smtpPort: Int?,
            enableSSL: Boolean?,
            signature: ByteArray?,
            signatureName: String?,
            receiverMail: String? = senderMail
        ) {
            // receiverMail falls back to senderMail only when the argument is left out. An
            // explicit null or empty receiver still fails here, before any session exists.
            if (smtpServer.isNullOrEmpty() || senderMail.isNullOrEmpty() || receiverMail.isNullOrEmpty()) {
                throw SendEmailException("The SMTP server, sender or receiver is not set.")
            }
            val properties = Properties()
            properties["mail.smtp.host"] = smtpServer
            // A null port is written as "0" instead of leaving the property unset.
            properties["mail.smtp.port"] = (smtpPort ?: 0).toString()
            // Both values are in milliseconds, so connecting and each read give up after 15
            // seconds instead of blocking indefinitely.
            properties["mail.smtp.connectiontimeout"] = "15000"
            properties["mail.smtp.timeout"] = "15000"
            // Login is used exactly when a username is given. A null password is then sent as an
            // empty string.
            val withLogin = !username.isNullOrEmpty()
            properties["mail.smtp.auth"] = withLogin.toString()
            // true selects TLS from the start of the connection. false or null falls back to
            // STARTTLS.
            if (enableSSL == true) {
                properties["mail.smtp.ssl.enable"] = "true"
            } else {
                properties["mail.smtp.starttls.enable"] = "true"
            }

            val session = if (withLogin) {
                Session.getInstance(properties, object : Authenticator() {
                    override fun getPasswordAuthentication(): PasswordAuthentication {
                        return PasswordAuthentication(username, password ?: "")
                    }
                })
            } else {
                Session.getInstance(properties)
            }

            try {
                val mimeMessage = MimeMessage(session)
                mimeMessage.setFrom(InternetAddress(senderMail))
                // InternetAddress.parse accepts a comma-separated list, so receiverMail may name
                // several recipients.
                mimeMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(receiverMail))
                mimeMessage.subject = subject ?: ""

                val textPart = MimeBodyPart()
                textPart.setText(message ?: "", "UTF-8")
                val multipart = MimeMultipart()
                multipart.addBodyPart(textPart)
                if (signature != null) {
                    val attachmentPart = MimeBodyPart()
                    attachmentPart.dataHandler = DataHandler(ByteArrayDataSource(signature, "application/pdf"))
                    attachmentPart.fileName = if (signatureName.isNullOrEmpty()) "document.pdf" else signatureName
                    multipart.addBodyPart(attachmentPart)
                }
                mimeMessage.setContent(multipart)
                Transport.send(mimeMessage)
            } catch (e: MessagingException) {
                throw SendEmailException("The e-mail could not be sent: ${e.localizedMessage}")
            } catch (e: RuntimeException) {
                throw SendEmailException("The e-mail could not be sent: ${e.localizedMessage}")
            }
        }
    }
}
