/*
 * Shows a dropdown form field as a Spinner of display values, with a separate arrow ImageButton
 * that opens it. A value maps to a position by matching it against exportValues. A user selection
 * stores the export value at that position as the default value and selectedIndex. When the field
 * has children, a selection is copied to each child and the listener is told once per child;
 * otherwise only this field changes. Required fields hide both views and block touches.
 */
package form;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.field.FormFieldType;
import app.layout.ScaleController;
import app.util.FontUtils;

import de.melrobex.signoapi.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChoiceFormField extends FormField {

    private Spinner spinner;
    private ImageButton arrowButton;

    /**
     * Multiplied with ScaleController's scale when sizing item text.
     */
    private final double scale;
    /**
     * Runs parallel to displayItems: the spinner shows displayItems, while the selected position
     * indexes exportValues, so both lists must line up by index.
     */
    private final List exportValues;
    private final List displayItems;
    /**
     * Typeface name and size for item text, read by the adapter for every row it styles.
     */
    private final String fontName;
    private final double fontSize;

    private Size arrowSize;

    /**
     * Position of the current value, or -1 until a value matches; DropDownAdapter highlights this
     * row.
     */
    int selectedIndex = -1;
    private final FormWidgetListener listener;

    public ChoiceFormField(Context context, app.field.FormField widget, RectF rect, double scale, FormWidgetListener listener) {
        super(widget.getFieldIndex());
        this.listener = listener;
        this.scale = scale;
        exportValues = widget.getExportValues();
        displayItems = widget.getDisplayValues();
        setRequired(widget.isMultiline());
        fontName = widget.getExportValue();
        fontSize = widget.getScale();
        setDefaultValue(widget.getValue());
        setFieldName(widget.getName());
        setFieldType(FormFieldType.PDF_FORM_TYPE_CHOICE);
        setAlignment(widget.getPageNumber());
        setRect(rect);
        Set<FormField> siblings = new HashSet<>();
        setChildren(siblings);
        spinner = new Spinner(context, Spinner.MODE_DROPDOWN);
        arrowButton = new ImageButton(context);
        arrowButton.setBackgroundResource(R.drawable.signoapi_arrow);
        spinner.setPopupBackgroundResource(R.drawable.signoapi_spinner_color);
        spinner.setBackgroundResource(R.drawable.signoapi_spinner_color);
        ChoiceAdapter adapter = createAdapter(context);
        spinner.setAdapter(adapter);
        selectCurrentValue();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A required field blanks the shown text, so no selection appears.
                if (isRequired()) {
                    clearText(view);
                    return;
                }
                // siblings is the same set passed to setChildren, so every child receives the same
                // position.
                if (!hasNoChildren()) {
                    for (Object element : siblings) {
                        ChoiceFormField member = (ChoiceFormField) element;
                        selectItem(member, position);
                    }
                } else {
                    selectItem(asChoiceField(), position);
                }
                // Narrows the left padding of the shown item to 2, matching what DropDownAdapter
                // does for rows.
                view.setPadding(2, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        arrowButton.setOnClickListener(v -> spinner.performClick());
        loadArrowSize(context);
        applyInteractive(isRequired());
    }

    /**
     * When interactive, each touch also performs a click and returns false, so the spinner still
     * handles it; otherwise returning true consumes every touch.
     */
    private void setSpinnerTouchable(boolean interactive) {
        View.OnTouchListener touchListener = (v, event) -> {
            if (interactive) {
                v.performClick();
            }
            return !interactive;
        };
        spinner.setOnTouchListener(touchListener);
    }

    /**
     * Required fields get the transparent look, hidden views and disabled controls.
     */
    private void applyInteractive(boolean required) {
        boolean enabled = !required;
        setPopupStyle(enabled);
        setEnabledState(enabled);
    }

    /**
     * The first exact match wins; for example, default "B" in [A, B, C] selects index 1. A null or
     * unmatched value leaves the selection and selectedIndex unchanged.
     */
    private void selectCurrentValue() {
        for (int i = 0; i < exportValues.size(); i++) {
            String item = (String) exportValues.get(i);
            String defaultValue = getDefaultValue();
            if (defaultValue != null && defaultValue.equals(item)) {
                spinner.setSelection(i);
                selectedIndex = i;
                return;
            }
        }
    }

    public ImageButton getArrowButton() { return arrowButton; }

    public Size getArrowSize() { return arrowSize; }

    /**
     * Returns the export value, not the displayed text.
     */
    private String getItemText(int position) {
        return (String) exportValues.get(position);
    }

    private void setPopupStyle(boolean interactive) {
        if (interactive) {
            spinner.setPopupBackgroundResource(R.drawable.signoapi_spinner_color);
            spinner.setBackgroundResource(R.drawable.signoapi_spinner_color);
            arrowButton.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.VISIBLE);
            return;
        }
        spinner.setPopupBackgroundResource(R.drawable.signoapi_spinner_transparent_color);
        spinner.setBackgroundResource(R.drawable.signoapi_spinner_transparent_color);
        arrowButton.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
    }

    @Override
    public void setValue(String value) {
        setDefaultValue(value);
        selectCurrentValue();
    }

    private ChoiceAdapter createAdapter(Context context) {
        ChoiceAdapter adapter = new DropDownAdapter(this, context, android.R.layout.simple_spinner_item, displayItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Reapplies the stored value after the interactive state changes.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        applyInteractive(readOnly);
        setRequired(readOnly);
        selectCurrentValue();
    }

    @Override
    public View getView2() {
        return spinner;
    }

    /**
     * Assumes the item view is a TextView, which android.R.layout.simple_spinner_item is.
     */
    private void clearText(View view) {
        TextView t = ((TextView) view);
        t.setText("");
    }

    private void setEnabledState(boolean enabled) {
        spinner.setEnabled(enabled);
        spinner.setClickable(enabled);
        arrowButton.setEnabled(enabled);
        arrowButton.setClickable(enabled);
        setSpinnerTouchable(enabled);
    }

    /**
     * inJustDecodeBounds makes BitmapFactory read only the image dimensions, without allocating a
     * bitmap.
     */
    private void loadArrowSize(Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.signoapi_arrow, options);
        arrowSize = new Size(options.outWidth, options.outHeight);
    }

    /**
     * The listener always receives this field, even when a sibling is the one updated, so three
     * children give three calls with the same field.
     */
    private void selectItem(ChoiceFormField member, int position) {
        member.setDefaultValue(member.getItemText(position));
        member.selectedIndex = position;
        member.spinner.setSelection(position);
        listener.onFieldChanged(asFormField());
    }

    /**
     * Gives a dropdown row its parent's layout width; nothing happens when either view has no
     * layout params.
     */
    void copyWidth(View v, ViewGroup parent) {
        ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
        ViewGroup.LayoutParams viewParams = v.getLayoutParams();
        if (parentParams != null && viewParams != null) {
            viewParams.width = parentParams.width;
            v.setLayoutParams(viewParams);
        }
    }

    /**
     * An inner, non-static class, so rows use the enclosing field's font, size and scale, and
     * subclasses need an enclosing instance.
     */
    abstract class ChoiceAdapter extends ArrayAdapter {
        ChoiceAdapter(Context context, int selectedItemView, List objects) {
            super(context, selectedItemView, objects);
        }

        /**
         * Both the closed view and the dropdown rows are built by ArrayAdapter.getView and then
         * styled.
         */
        private View createItemView(int position, View convertView, ViewGroup parent) {
            View item = super.getView(position, convertView, parent);
            if (item instanceof TextView) {
                styleText(item);
            }
            return item;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        /**
         * A typeface is created and the text size recomputed each time a row is built.
         */
        private void styleText(View convertView) {
            if (convertView instanceof TextView) {
                TextView selectedItemText = (TextView) convertView;
                Typeface fontFromJava = FontUtils.createTypeface(fontName);
                selectedItemText.setTypeface(fontFromJava);
                float selectedItemSize = FontUtils.toDpFromView(fontSize, selectedItemText, scale * ScaleController.getScale());
                selectedItemText.setTextSize(selectedItemSize);
                selectedItemText.setIncludeFontPadding(false);
            }
        }
    }

    /**
     * Drops listeners and views; the field must not be used afterwards.
     */
    @Override
    public void release() {
        if (spinner != null) {
            spinner.setOnItemSelectedListener(null);
        }
        spinner = null;
        if (arrowButton != null) {
            arrowButton.setOnClickListener(null);
        }
        arrowButton = null;
    }

    private FormField asFormField() {
        return this;
    }

    private ChoiceFormField asChoiceField() {
        return this;
    }
}
