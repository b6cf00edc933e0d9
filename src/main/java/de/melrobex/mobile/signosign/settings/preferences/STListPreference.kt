package de.melrobex.mobile.signosign.settings.preferences

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

/**
 * List preference of the settings pages. Values, entries and summary are handled by the callers
 * through the ListPreference members.
 */
class STListPreference : ListPreference {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
}
