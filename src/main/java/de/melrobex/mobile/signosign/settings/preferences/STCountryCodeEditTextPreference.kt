package de.melrobex.mobile.signosign.settings.preferences

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet

/**
 * Edit-text preference for a two-letter ISO country code (the C= part of a certificate name):
 * upper case, at most two characters.
 */
class STCountryCodeEditTextPreference : STBaseEditTextPreference {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
    }

    /**
     * The base class registers its listener on every bind; the code filters are added to it.
     */
    override fun setOnBindEditTextListener(onBindEditTextListener: OnBindEditTextListener?) {
        super.setOnBindEditTextListener { editText ->
            onBindEditTextListener?.onBindEditText(editText)
            editText.filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(2))
        }
    }
}
