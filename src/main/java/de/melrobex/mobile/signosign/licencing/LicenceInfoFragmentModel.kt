/*
 * ViewModel that publishes the licence DTO through LiveData; set licenceStatusDTO before calling
 * loadData, which must run on the main thread.
 */
package de.melrobex.mobile.signosign.licencing

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class LicenceInfoFragmentModel : ViewModel() {
    private val _data = MutableLiveData<LicenceStatusDTO?>()

    val data: MutableLiveData<LicenceStatusDTO?>
        get() = _data

    var licenceStatusDTO: LicenceStatusDTO? = null

    fun loadData() {
        _data.value = this.licenceStatusDTO
    }
}
