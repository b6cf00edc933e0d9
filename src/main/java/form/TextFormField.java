/*
 * Wraps an Android EditText for a PDF text field and mirrors what the user types into the field's
 * default value. The constructor copies the widget's page, name, value, font, text size,
 * alignment, length limit and input type onto the EditText. It then attaches a TextWatcher that
 * stores each change and reports it to the FormWidgetListener. The required flag is set together
 * with the read-only state, and setValue, syncWith and resetValue test it. A call to
 * setIgnoreTextChange(true) before a programmatic setText makes the watcher skip that single
 * callback. After release the EditText is null, so methods that touch it throw.
 */
package form;

import android.content.Context;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.field.FormFieldType;
import app.util.FontUtils;

import de.melrobex.signoapi.R;

import java.util.HashSet;

/**
 * EditText text input field
 *
 * Installs a TextWatcher to detect text changes.
 */
public class TextFormField extends FormField {

    /**
     * One-shot flag: the next onTextChanged consumes it and resets it to false.
     */
    private boolean ignoreTextChange;
    private TextWatcher textWatcher;
    private EditText editText;
    private FormWidgetListener listener;
    private TextView.OnEditorActionListener editorActionListener;

    private final int fieldColor;
    private final int transparentColor;
    private final int textColor;
    private final boolean multiline;

    public TextFormField(Context context,
                         app.field.FormField widget,
                         RectF rect,
                         double pageRenderFactor,
                         FormWidgetListener listener) {
        // The widget's field index becomes the order used by compareTo when sorting fields.
        super(widget.getFieldIndex());

        this.listener = listener;
        fieldColor = ContextCompat.getColor(context, R.color.signoapi_formField);
        transparentColor = ContextCompat.getColor(context, R.color.signoapi_transparent);
        textColor = ContextCompat.getColor(context, R.color.signoapi_black);
        // The same widget flag sets both required and read-only. A read-only field is hidden,
        // disabled and given a transparent background.
        setRequired(widget.isMultiline());
        editText = new EditText(context);
        // Must follow the EditText creation, since it sets background, enabled state and
        // visibility on it.
        applyReadOnly(widget.isMultiline());
        // The multiline flag drives the text size, the gravity and the reconfiguration done in
        // getView2.
        multiline = widget.isFirstFlagSet();
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.setFocusableInTouchMode(true);
        setPageNumber(widget.getFieldPage());
        setFieldName(widget.getName());
        setDefaultValue(widget.getValue());
        setFieldType(FormFieldType.PDF_FORM_TYPE_TEXT);
        setRect(rect);
        // SparseIntArray.get returns 0 for a missing key, so an absent flag 1 also means single
        // line.
        editText.setSingleLine(widget.getFlags().get(1) == 0);
        editText.setIncludeFontPadding(false);
        setFontName(widget.getExportValue());
        float textSize = FontUtils.toDpFromSize(widget.getScale(), rect.height(), multiline, pageRenderFactor);
        editText.setTextSize(textSize);
        int padding = 0;
        editText.setPadding(padding, 0, padding, 0);
        int alignment = widget.getOrder();
        editText.setGravity(gravityFor(multiline, alignment));
        // A length of 0 installs no filter, leaving input unlimited.
        setMaxLength(widget.getFieldId());

        // Read-only fields start with an empty EditText while their value is still kept as the
        // default value.
        if (!widget.isMultiline()) {
            editText.setText(getDefaultValue());
        }
        setAlignment(widget.getPageNumber());
        applyInputType(widget.getFlags());
        // Starts with an empty set, so addChildren and hasNoChildren never see null for text fields.
        setChildren(new HashSet());
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!ignoreTextChange) {
                    setDefaultValue(editText.getText().toString());
                    // User edits update the stored value before the listener is notified, so the
                    // listener reads the new text.
                    TextFormField.this.listener.onFieldCommitted(asFormField());
                } else {
                    // Swallows exactly one programmatic change, without storing the value or
                    // notifying.
                    ignoreTextChange = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing to do
            }
        };
        editText.addTextChangedListener(textWatcher);
    }

    private FormField asFormField() {
        return this;
    }

    private int gravityFor(boolean textArea, int order) {
        if (textArea) {
            return Gravity.START;
        }
        int result = Gravity.START | Gravity.CENTER_VERTICAL;
        // Code 0 or any unknown code keeps the start-aligned, vertically centred default; 1
        // centres and 2 aligns to the end.
        switch (order) {
            case 0:
                break;
            case 1:
                result = Gravity.CENTER;
                break;
            case 2:
                result = Gravity.END | Gravity.CENTER_VERTICAL;
                break;
        }
        return result;
    }

    @Override
    public void release() {
        if (editText != null) {
            // The watcher is removed before the listener is nulled, so no later text change can
            // reach a null listener.
            editText.removeTextChangedListener(textWatcher);
            editText.setOnEditorActionListener(null);
        }
        editorActionListener = null;
        editText = null;
        textWatcher = null;
        listener = null;
    }

    public void syncWith(TextFormField on) {
        // Reached through FormField.updateChildren for each linked child. Only children on a
        // different page are written, and the ignore flag stops their watchers from storing the
        // text and notifying. A read-only source writes an empty string.
        if (differsFrom(on)) {
            on.setIgnoreTextChange(true);
            if (isRequired()) {
                on.setText("");
            } else {
                on.setText(getDefaultValue());
            }
        }
    }

    private boolean differsFrom(TextFormField on) {
        // Compares only page numbers, not text.
        return on.getPageNumber() != getPageNumber();
    }

    private void applyBackground(boolean flag) {
        if (flag) {
            editText.setBackgroundColor(fieldColor);
        } else {
            editText.setBackgroundColor(transparentColor);
        }
    }

    private void applyEnabled(boolean flag) {
        editText.setEnabled(flag);
        editText.setTextColor(textColor);
    }

    private void applyReadOnly(boolean readOnly) {
        boolean enabled = !readOnly;
        applyBackground(enabled);
        applyEnabled(enabled);
        // GONE rather than INVISIBLE, so a read-only field takes no layout space.
        setVisible(enabled);
    }

    private void setFontName(String fontName) {
        editText.setTypeface(FontUtils.createTypeface(fontName));
    }

    private void applyInputType(final SparseIntArray flags) {
        // A value of 1 at flag key 2 selects password input.
        if (flags.get(2) == 1) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    private void setMaxLength(int length) {
        if (length != 0) {
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(length);
            editText.setFilters(filterArray);
        }
    }

    @Override
    public void setValue(String value) {
        setDefaultValue(value);
        // Read-only fields store the new value but leave the EditText text unchanged.
        if (!isRequired()) {
            editText.setText(value);
        }
    }

    @Override
    public View getView2() {
        if (multiline) {
            // Overrides the input type set by applyInputType, including a password variation, and
            // is applied again on every call.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setSingleLine(false);
            editText.setHorizontallyScrolling(false);
        }
        return editText;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        applyReadOnly(readOnly);
        // Keeps the required flag equal to read-only, because setValue, syncWith and resetValue
        // read it.
        setRequired(readOnly);
    }

    private void setVisible(boolean flag) {
        if (flag) {
            editText.setVisibility(View.VISIBLE);
        } else {
            editText.setVisibility(View.GONE);
        }
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setIgnoreTextChange(boolean textChange) {
        ignoreTextChange = textChange;
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener editorActionListener) {
        this.editorActionListener = editorActionListener;
        editText.setOnEditorActionListener(editorActionListener);
    }

    public void requestFocus() {
        editText.requestFocus();
    }

    public void resetValue() {
        // Only read-only fields are cleared, and the watcher is suppressed, so the stored value
        // and the listener are left untouched.
        if (isRequired()) {
            setIgnoreTextChange(true);
            setText(null);
        }
    }
}
