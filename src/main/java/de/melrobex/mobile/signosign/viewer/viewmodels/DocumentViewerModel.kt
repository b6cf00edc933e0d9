/*
 * Holds viewer state in a ViewModel: an observable flag for whether a rectangle is on the viewer,
 * an automatic-signing flag, and a counter read through getSigFieldNameSuffix.
 */
package de.melrobex.mobile.signosign.viewer.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DocumentViewerModel : ViewModel() {
    var userLocation: String = ""

    private val _isARectOnViewerData = MutableLiveData<Boolean>()
    val isARectOnViewerData: MutableLiveData<Boolean> = _isARectOnViewerData
    fun setRectOnViewer(isRectOnViewer: Boolean) {
        // LiveData.setValue must run on the main thread and notifies active observers.
        _isARectOnViewerData.value = isRectOnViewer
    }
    /**
     * Null until setRectOnViewer is first called.
     */
    val isARectOnViewer
        get() = _isARectOnViewerData.value

    var isAutomaticallySigningActive = false
    /**
     * Starts at 0 and only grows: after two increments the getter returns 2.
     */
    private var sigFieldNameSuffix: Int = 0
    fun incrementSigFieldNameSuffix(){
        sigFieldNameSuffix++
    }
    fun getSigFieldNameSuffix() = sigFieldNameSuffix

}
