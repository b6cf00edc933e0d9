/*
 * Plain Exception subclass holding only a message, for sending email.
 */
package de.melrobex.mobile.signosign.exceptions

class SendEmailException(message: String) : Exception(message)
