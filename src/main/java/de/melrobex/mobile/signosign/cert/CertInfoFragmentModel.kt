/*
 * Keeps a caller-set CertInfoDTO and pushes it to LiveData observers only when loadData runs, so
 * certInfoDTO must be set first.
 */
package de.melrobex.mobile.signosign.cert

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class CertInfoFragmentModel : ViewModel() {

    private val _data = MutableLiveData<CertInfoDTO>()

    val data : MutableLiveData<CertInfoDTO>
        get() = _data

    var certInfoDTO: CertInfoDTO? = null

    fun loadData() {
        _data.value = certInfoDTO
    }

}
