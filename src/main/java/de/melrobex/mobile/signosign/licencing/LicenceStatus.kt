/*
 * Reads the current licence status from LicenceManagerExtended, after applying the product id
 * "SSAND" and the app version before licenceStatus is read.
 */
package de.melrobex.mobile.signosign.licencing

import android.content.Context

import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.signoapi.api.STLicenceStatus

class LicenceStatus {

    companion object {
        fun getLicenceStatus(context: Context) : STLicenceStatus {
            val licenceManager = LicenceManagerExtended.getInstance(context)
            licenceManager.applyProductId("SSAND")
            licenceManager.applyVersionNumber(CommonUtils.getAppVersion(context))
            return licenceManager.licenceStatus
        }
    }
}
