/*
 * Switch preference that tints the thumb with the app colour and the track according to the
 * checked state. Binding finds the switch widget, stores it and calls changeSwitchColor. Callers
 * can call changeSwitchColor again when the state changes.
 */
package de.melrobex.mobile.signosign.settings.preferences

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.Switch
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreference
import de.melrobex.mobile.signosign.R

@Suppress("MemberVisibilityCanBePrivate", "FunctionName")
class STSwitchPreference : SwitchPreference {
    /**
     * Null until bound, and while it is null changeSwitchColor has no effect.
     */
    private var switch: Switch? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {

        super.onBindViewHolder(holder)

        switch = holder.findViewById(android.R.id.switch_widget) as Switch

        switch?.thumbTintList = ColorStateList.valueOf(ResourcesCompat.getColor(context.resources, R.color.app_color, null))
        changeSwitchColor(switch?.isChecked)
    }

    fun changeSwitchColor(isChecked: Boolean?) {
        // true gives the app colour. false and null both give the disabled grey, so an unknown
        // state looks unchecked.
        when (isChecked) {
            true -> {
                switch?.trackTintList = ColorStateList.valueOf(ResourcesCompat.getColor(context.resources, R.color.app_color, null))
            }

            false, null, -> {
                switch?.trackTintList = ColorStateList.valueOf(ResourcesCompat.getColor(context.resources, R.color.gray_disabled, null))
            }
        }
    }
}
