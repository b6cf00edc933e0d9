/*
 * Lets a preference title wrap over as many lines as it needs. After the standard bind fills the
 * row, the view under the platform title id is switched to multi-line with no line limit.
 */
package de.melrobex.mobile.signosign.settings.preferences

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

/**
 * Preference that shows its title as a text of several lines (descriptions on the info pages).
 */
class STMultiLineTextViewPreference : Preference {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Runs on every bind, after super has set the title text. If the row has nothing under the
     * title id, or it is not a TextView, the as? cast yields null and the row is left unchanged.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(android.R.id.title) as? TextView)?.run {
            isSingleLine = false
            maxLines = Int.MAX_VALUE
        }
    }
}
