package de.melrobex.mobile.signosign.viewer

import de.melrobex.mobile.signosign.viewer.dialogs.SelectDialog

/**
 * Receives the location chosen in SelectDialog as a SelectDialog.Location value.
 */
interface SelectDialogListener {
    fun onSelect(location: SelectDialog.Location?)
}
