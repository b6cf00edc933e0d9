/*
 * Wraps a MainViewModelLiveData in LiveData for observers; release calls release on that object,
 * then drops the LiveData, so data is null afterwards.
 */
package de.melrobex.mobile.signosign.viewer.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MainViewModel(mainViewModelLiveData: MainViewModelLiveData) : ViewModel() {

    var data: MutableLiveData<MainViewModelLiveData>? = null
        private set

    init {
        // Setting value inside apply means the first observer already sees the passed object.
        data = MutableLiveData<MainViewModelLiveData>().apply {
            value = mainViewModelLiveData
        }
    }

    fun release(){
        data?.value?.release()
        data = null
    }
}
