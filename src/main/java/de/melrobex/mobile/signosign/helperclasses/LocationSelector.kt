/*
 * Compound view that inflates the location_selector layout into itself and lets callers change the
 * location name and icon it shows.
 */
package de.melrobex.mobile.signosign.helperclasses

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import de.melrobex.mobile.signosign.R

class LocationSelector @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    init {
        // attachToRoot is true, so the inflated views become children of this RelativeLayout and
        // findViewById on this view finds them.
        LayoutInflater.from(context).inflate(R.layout.location_selector, this, true)
        findViewById<TextView>(R.id.location_name).text = "Default Location"
    }

    // Methode zum Setzen des Standortnamens
    fun setLocationName(name: String) {
        // Looks the TextView up again on every call.
        findViewById<TextView>(R.id.location_name).text = name
    }

    // Methode zum Setzen des Icons
    fun setLocationIcon(resId: Int) {
        findViewById<ImageView>(R.id.location_icon).setImageResource(resId)
    }

}
