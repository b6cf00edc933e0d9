/*
 * Limits an edit-text preference to number entry by setting the keyboard input type once, at
 * construction. Everything else is inherited from STBaseEditTextPreference.
 */
package de.melrobex.mobile.signosign.settings.preferences

import android.content.Context
import android.text.InputType
import android.util.AttributeSet

/**
 * Edit-text preference with numeric input; the value is still stored as a String.
 */
class STNumberEditTextPreference : STBaseEditTextPreference {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * With only secondary constructors, this init block runs after each one's super call, so every
     * construction path gets the numeric type.
     */
    init {
        setInputType(InputType.TYPE_CLASS_NUMBER)
    }
}
