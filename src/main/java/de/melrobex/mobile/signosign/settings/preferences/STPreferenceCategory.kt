package de.melrobex.mobile.signosign.settings.preferences

import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceCategory

/**
 * Preference category of the settings pages; its title may be replaced at runtime.
 */
class STPreferenceCategory : PreferenceCategory {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
}
