/*
 * Extends the AndroidX text-entry preference so its dialog field uses a configurable input type
 * and an app-coloured background tint, and its summary is coloured like a hint or in the app
 * colour. The setters only store values in fields, and binding applies them. The bound view holder
 * is kept so changeSummaryColor can recolour the summary after binding.
 */
package de.melrobex.mobile.signosign.settings.preferences

import android.content.Context
import android.content.res.ColorStateList
import android.text.InputType
import android.util.AttributeSet
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceViewHolder
import de.melrobex.mobile.signosign.R

@Suppress("PropertyName", "FunctionName")
open class STBaseEditTextPreference : EditTextPreference {
    private var shouldShowdHint: Boolean = false
    private var inputType: Int = InputType.TYPE_CLASS_TEXT
    private var preferenceViewHolder: PreferenceViewHolder? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Kept for changeSummaryColor; before the first bind the holder is null.
        preferenceViewHolder = holder

        // The listener reads inputType when the dialog's field is bound, so a setInputType call
        // made before the dialog opens still applies.
        setOnBindEditTextListener {
            it.inputType = inputType
            it.backgroundTintList = ColorStateList.valueOf(ResourcesCompat.getColor(context.resources, R.color.app_color, null))
        }
        // shouldShowdHint is read here at bind time, so setShowHint takes effect on the next bind.
        changeSummaryColor(shouldShowdHint)

    }

    @Suppress("unused")
    fun setShowHint(value: Boolean) {
        shouldShowdHint = value
    }

    fun changeSummaryColor(isShowedHint: Boolean) {
        if (isShowedHint) {
            (preferenceViewHolder?.findViewById(android.R.id.summary) as TextView).setTextColor((preferenceViewHolder?.findViewById(android.R.id.summary) as TextView).currentHintTextColor)
        } else {
            (preferenceViewHolder?.findViewById(android.R.id.summary) as TextView).setTextColor(ResourcesCompat.getColor(this.context.resources, R.color.app_color, null))
        }
    }

    fun setInputType(type: Int) {
        inputType = type
    }
}
