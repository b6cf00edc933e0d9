/*
 * Reads and writes single string settings in the app's default SharedPreferences and defines the
 * string codes "1" to "3" kept for several multi-choice options.
 */
package de.melrobex.mobile.signosign.settings

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

class PreferenceValues {

    companion object {
        /**
         * A missing key yields "". A null context leaves prefs null, so the !! throws
         * NullPointerException instead of returning a default.
         */
        fun getPreferenceString(preference: String, context: Context?): String {
            val prefs = context?.run {
                PreferenceManager.getDefaultSharedPreferences(this)
            }
            return prefs?.getString(preference, "")!!
        }

        /**
         * With a null context no editor is created and the call does nothing. apply() updates
         * memory at once and writes to disk in the background without reporting failure.
         */
        fun setPreferenceString(preference: String, preferenceValue: String, context: Context?) {

            var editor: SharedPreferences.Editor? = null
            val prefs = context?.run {
                PreferenceManager.getDefaultSharedPreferences(this)
            }
            if (prefs != null) {
                editor = prefs.edit()
            }
            editor?.putString(preference, preferenceValue)
            editor?.apply()
        }
    }

    enum class CaptureImages(val value: String) {
        USE_CAMERA("1"),
        USE_GALLERY("2"),
        SELECT_DIALOG("3")
    }

    enum class BringImages(val value: String) {
        FREELY_PLACE("1"),
        ADD_ON_NEW_PAGE("2"),
        SELECT_DIALOG("3")
    }

    enum class ShareConfig(val value: String) {
        ALWAYS_AVAILABLE("1"),
        ALL_SIGNATURES("2"),
        MANDATORY_SIGNATURES("3")
    }

    enum class LockFormFieldsConfig(val value: String) {
        ALL("1"),
        ONLY_DEFINED("2"),
        COMPLETED_AND_DEFINED("3")
    }

}
