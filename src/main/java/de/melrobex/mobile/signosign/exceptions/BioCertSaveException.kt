/*
 * Plain Exception subclass whose only content is the message passed in.
 */
package de.melrobex.mobile.signosign.exceptions

class BioCertSaveException(message: String) : Exception(message)
