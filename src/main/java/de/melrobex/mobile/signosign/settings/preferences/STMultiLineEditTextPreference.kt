/*
 * Preference with its own layout containing a multi-line text field. Its hint, initial text, line
 * range, password mode and enabled state are stored by setters and applied in onBindViewHolder.
 * When delimiter indices are set, a text watcher rewrites every edit in upper case with the
 * delimiter at those positions. getCurrentValue and resetEditText work on the bound field itself,
 * so they need a prior bind.
 */
package de.melrobex.mobile.signosign.settings.preferences

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.EditText
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import de.melrobex.mobile.signosign.R

@Suppress("unused", "PropertyName")
class STMultiLineEditTextPreference : Preference {

    constructor(context: Context) : super(context) {
        layoutResource = R.layout.preference_multi_line_edittext
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        layoutResource = R.layout.preference_multi_line_edittext
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        layoutResource = R.layout.preference_multi_line_edittext
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        layoutResource = R.layout.preference_multi_line_edittext
    }

    /**
     * Reassigned on each bind; as a lateinit property it throws if read before the first bind.
     */
    private lateinit var editText: EditText
    private var hintResourceId: Int = 0
    private var shouldPasswordField: Boolean = false
    /**
     * Only seeds the field when it is bound; typed text is not written back here.
     */
    private var currentValue: String? = ""
    private var minLines: Int = 1
    private var maxLines: Int = 2
    private var shouldEditTextEnabled: Boolean = true
    private var delimiter: Char = '-'
    private var delimiterIndices: IntArray = IntArray(0)
    /**
     * Holds the watcher added on the last bind so it can be detached from the old field, and a
     * reused view does not end up with two watchers.
     */
    private var textWatcher: TextWatcher? = null

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Runs before editText is reassigned, so the watcher is removed from the field it was
        // added to.
        textWatcher?.let { this.editText.removeTextChangedListener(it) }
        this.editText = holder.findViewById(R.id.multiline_edittext) as EditText
        if (this.hintResourceId == 0) {
            this.editText.setHint("")
        } else {
            this.editText.setHint(this.hintResourceId)
        }
        this.editText.setText(currentValue)
        this.editText.setMinLines(this.minLines)
        this.editText.setMaxLines(this.maxLines)

        if (this.shouldPasswordField) {
            this.editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) // Set the input type as a password field
            this.editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f) // Set the font size in sp
        }

        this.editText.isEnabled = shouldEditTextEnabled

        // Add a TextWatcher to handle auto-formatting.
        this.editText.addTextChangedListener(object : TextWatcher {
            private var isEditing = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The setText call below fires afterTextChanged again; this flag makes that nested
                // call return at once.
                if (isEditing)
                    return

                if (delimiterIndices.isEmpty())
                    return

                isEditing = true

                // Existing delimiters are stripped first, so positions are recomputed from the
                // bare characters.
                val input = s.toString().replace(delimiter.toString(), "").uppercase()
                val formatted = StringBuilder()
                var inputIndex = 0

                // inputIndex counts output positions, so an inserted delimiter advances it too.
                // With indices [4, 9] and typed "abcdefgh", the result is "ABCD-EFGH"; index 9 is
                // never reached because the output has only nine characters.
                for (char in input) {
                    if (inputIndex in delimiterIndices) {
                        formatted.append(delimiter)
                        inputIndex++
                    }
                    formatted.append(char)
                    inputIndex++
                }

                // Catches indices the first loop passes over, such as adjacent [4, 5]: "abcdef"
                // gives "ABCD-EF" there, and this pass turns it into "ABCD--EF".
                for (delimiterIndex in delimiterIndices) {
                    if (formatted.length > delimiterIndex && formatted[delimiterIndex] != delimiter) {
                        formatted.insert(delimiterIndex, delimiter)
                    }
                }

                editText.setText(formatted.toString())
                // The cursor goes to the end because the rebuilt text can differ in length from
                // what was typed.
                editText.setSelection(formatted.toString().length) // Move the cursor to the end.

                isEditing = false
            }
        }.also { textWatcher = it })
    }

    fun setMinAndMaxLines(minLinesParam: Int, maxLinesParam: Int) {
        this.minLines = minLinesParam
        this.maxLines = maxLinesParam

    }

    fun setHintResourceId(hintResourceIdParam: Int) {
        this.hintResourceId = hintResourceIdParam
    }

    fun setAsPasswordField(shouldPasswordField: Boolean) {
        this.shouldPasswordField = shouldPasswordField
    }

    fun enableEditText(enabled: Boolean) {
        shouldEditTextEnabled = enabled
    }

    /**
     * Reads the live field rather than currentValue, so it returns what the user typed.
     */
    fun getCurrentValue(): String = this.editText.text.toString()

    fun setCurrentValue(messageText: String?) {
        currentValue = messageText
    }

    /**
     * Unlike the setters, this changes the bound view at once.
     */
    fun resetEditText() {
        this.editText.setHint(R.string.no_password_set)
        this.editText.setText("")

    }

    fun setDelimiter(value: Char) {
        delimiter = value
    }

    fun setDelimiterIndices(array: IntArray) {
        delimiterIndices = array
    }
}
