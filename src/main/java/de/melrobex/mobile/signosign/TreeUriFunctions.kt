package de.melrobex.mobile.signosign

import androidx.appcompat.app.AppCompatActivity

//TODO eventuell lieber als einzelne Class
class TreeUriFunctions {

    companion object {
        fun checkAllFoldersSet(activity: AppCompatActivity) {
        }
    }
}
