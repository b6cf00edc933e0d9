/*
 * Makes an edit-text preference hide what is typed by setting a password input type once, at
 * construction. Everything else is inherited from STBaseEditTextPreference.
 */
package de.melrobex.mobile.signosign.settings.preferences

import android.content.Context
import android.text.InputType
import android.util.AttributeSet

/**
 * Edit-text preference with password input. The caller masks the summary.
 */
class STPasswordEditTextPreference : STBaseEditTextPreference {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * The password variation refines the text class, so the variation flag is combined with
     * TYPE_CLASS_TEXT instead of being used alone.
     */
    init {
        setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    }
}
