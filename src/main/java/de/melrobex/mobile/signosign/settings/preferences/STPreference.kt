package de.melrobex.mobile.signosign.settings.preferences

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

/**
 * Preference whose summary is drawn in a chosen colour resource. 0 keeps the theme colour.
 */
class STPreference : Preference {
    @ColorRes
    private var summaryTextColorResId: Int = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        if (summaryTextColorResId != 0) {
            (holder.findViewById(android.R.id.summary) as? TextView)
                ?.setTextColor(ContextCompat.getColor(context, summaryTextColorResId))
        }
    }

    /**
     * Takes a colour resource id (not a colour value); applied at the next bind.
     */
    fun setSummaryTextColor(@ColorRes colorResId: Int) {
        summaryTextColorResId = colorResId
        notifyChanged()
    }
}
