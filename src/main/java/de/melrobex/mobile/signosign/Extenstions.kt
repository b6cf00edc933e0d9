package de.melrobex.mobile.signosign

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat

//extension klasse um Zusätzliche Funktionen zu definieren
class Extenstions {

    /**
     * Definiert einen ActivityResultLauncher, der zur Registrierung von Callback-Vorgängen
     * von AppCompatActivities verwendet wird.
     */

    companion object {
        /**
         * Must be called before the activity reaches STARTED, e.g. as a property initializer. The
         * result code and data pass through unfiltered, so callers check RESULT_OK and null data
         * themselves.
         */
        fun AppCompatActivity.registerForResult(onResult: (Int, Intent?) -> Unit): ActivityResultLauncher<Intent> {
            return registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                onResult(result.resultCode, result.data)
            }
        }

        /**
         * Registriert einen ActivityResultLauncher für PreferenceFragmentCompat, der Ergebniscode und Daten an onResult weitergibt.
         */
        fun PreferenceFragmentCompat.registerForResult(onResult: (Int, Intent?) -> Unit): ActivityResultLauncher<Intent> {
            // Same rule as the activity variant: register before the fragment is created.
            return registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                onResult(result.resultCode, result.data)
            }
        }
    }
}
