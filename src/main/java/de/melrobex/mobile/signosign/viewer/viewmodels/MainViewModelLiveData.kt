/*
 * Creates an STSignoViewer through STSignoViewerCreator at construction and keeps it until release
 * sets it to null, so callers must handle a null viewer.
 */
package de.melrobex.mobile.signosign.viewer.viewmodels

import android.content.Context
import de.melrobex.signoapi.api.STSignoViewer
import de.melrobex.signoapi.api.STSignoViewerCreator

class MainViewModelLiveData(context: Context){
    var signoViewer: STSignoViewer? = createViewer(context)
        private set

    private fun createViewer(context: Context): STSignoViewer? {
        return STSignoViewerCreator.newInstance(context)
    }

    fun release(){
        signoViewer = null
    }

}
