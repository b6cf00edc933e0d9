/*
 * Implements a checkbox or radio-button form field as a Button centered inside a RelativeLayout,
 * and the layout is the field's view. The constructor copies the widget's data, marks the field
 * checked when the widget value equals its tooltip, builds the layout unless the field is
 * required, then wires the listeners and applies the enabled or read-only look. Taps on either
 * view run onTap, which checks the field through setCheckedInGroup or clears it through clearGroup
 * and then reports the field to the listener. The checked flag is changed together across the
 * members of group and children, and after release the object can no longer be used.
 */
package form;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Pair;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.field.FormFieldType;

import de.melrobex.signoapi.R;

import java.util.HashSet;
import java.util.Set;

public class ButtonFormField extends FormField {

    /**
     * The button carries the check-mark drawable. It is added to or removed from layout to show or
     * hide the mark, except in dot-style radios, where only its background changes.
     */
    private Button button;
    private RelativeLayout layout;

    /**
     * Fill colors that setBorderFill puts on the shape layer: fieldColor while editable,
     * transparentColor while read-only.
     */
    private final int fieldColor;
    private final int transparentColor;
    /**
     * Intrinsic size of a resource drawable, used by updateButtonLayout to center radio styles
     * other than 0, 1, 2, 4 and 8; it is 0x0 when the drawable can't be loaded.
     */
    private final Size drawableSize;

    private boolean checked;
    /**
     * Style code read from the widget's getMaxLength. applyButtonDrawable maps 0 to 7 to their own
     * drawables and every other value to a default, and 2, 4 and 8 also select the dot style.
     */
    private final int buttonType;
    private final boolean radio;
    private final boolean checkbox;

    /**
     * Raw set of members; getGroup hands out this live set, and every loop over it here casts each
     * element to ButtonFormField.
     */
    private Set group;

    private final FormWidgetListener listener;

    /**
     * Both the button and the surrounding layout toggle the field on click, so a tap anywhere in
     * the field's area counts.
     */
    private View.OnClickListener buttonClickListener = v -> onTap();
    private View.OnClickListener layoutClickListener = v -> onTap();
    /**
     * Returning false leaves the event unconsumed, so click handling still runs after the optional
     * resize.
     */
    private View.OnTouchListener buttonTouchListener = (v, event) -> {
        if (isSpecialTouch(event)) {
            resizeIfModified(event);
        }
        return false;
    };
    private View.OnTouchListener layoutTouchListener = (v, event) -> {
        resizeIfModified(event);
        return false;
    };

    public ButtonFormField(Context context, app.field.FormField widget, RectF rect, FormFieldType fieldType, FormWidgetListener listener) {
        super(widget.getFieldIndex());
        this.listener = listener;
        fieldColor = ContextCompat.getColor(context, R.color.signoapi_formField);
        transparentColor = ContextCompat.getColor(context, R.color.signoapi_transparent);
        drawableSize = loadDrawableSize(context, R.drawable.signoapi_drawable_size);
        setPageNumber(widget.getFieldPage());
        setFieldName(widget.getName());
        setFieldType(fieldType);
        setTooltip(widget.getTooltip());
        // The export value is the widget's tooltip, the same string set just above, so
        // applyExportValue checks the field exactly when the widget value equals that tooltip.
        setExportValue(widget.getTooltip());
        button = new Button(context);
        buttonType = widget.getMaxLength();
        button.setVerticalScrollBarEnabled(false);
        setAlignment(widget.getPageNumber());
        setRect(rect);
        setChildren(new HashSet<FormField>());
        group = new HashSet();
        layout = new RelativeLayout(context);
        layout.setTag("buttonLayout");
        setRequired(widget.isMultiline());
        radio = fieldType == FormFieldType.PDF_FORM_TYPE_RADIO_BUTTON;
        checkbox = fieldType == FormFieldType.PDF_FORM_TYPE_CHECKBOX;
        // Must run before the drawable and layout are built, because both read the checked flag it
        // sets.
        applyExportValue(widget.getValue());
        // Required fields get no layout children, and applyState below hides and disables them.
        if (!isRequired()) {
            applyButtonDrawable(buttonType, checked);
            buildLayout(rect);
        }
        button.setOnClickListener(buttonClickListener);
        layout.setOnClickListener(layoutClickListener);
        button.setOnTouchListener(buttonTouchListener);
        layout.setOnTouchListener(layoutTouchListener);
        applyState(widget.isMultiline());
    }

    private boolean isCheckboxChecked() {
        return checkbox && checked;
    }

    /**
     * Dot-style radios keep their button in the layout and swap its background when unchecked,
     * instead of removing it.
     */
    private boolean usesDotStyle() {
        return ((buttonType == 2) || (buttonType == 4) || (buttonType == 8));
    }

    private boolean isChecked() {
        return checked;
    }

    private boolean isRadioUnselected() {
        return radio && !checked;
    }

    /**
     * A radio unchecks only itself, while a checkbox clears its whole group.
     */
    private void clearSelection() {
        if (radio) {
            uncheckRadio();
        } else if (checkbox) {
            clearGroup();
        }
    }

    private void deselect() {
        setTooltip("Off");
        clearSelection();
    }

    /**
     * Sizes the button to a centered square whose side is the smaller layout dimension, then makes
     * it a child of the layout. For a 100x60 layout the button is 60x60, and a radio of type 0, 1,
     * 2, 4 or 8 gets margins (20, 0). Other radio types use the drawable's intrinsic size, so a
     * 24-pixel drawable gives a left margin of (100-24)/2 = 38.
     */
    private void updateButtonLayout() {
        int width = layout.getLayoutParams().width;
        int height = layout.getLayoutParams().height;
        RelativeLayout.LayoutParams btnrel = new RelativeLayout.LayoutParams(width, height);
        if (width > height) {
            btnrel.width = height;
            btnrel.height = height;
        } else {
            btnrel.width = width;
            btnrel.height = width;
        }
        btnrel.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        if (radio) {
            int l = (Integer) centerOffsets(width, height).first;
            int t = (Integer) centerOffsets(width, height).second;
            if ((buttonType == 0) || (buttonType == 1) || (buttonType == 2) || (buttonType == 4) || (buttonType == 8)) {
                btnrel.setMargins(l, t, l, t);
            } else {
                if (drawableSize.getWidth() != 0 || drawableSize.getHeight() != 0) {
                    l = (width - drawableSize.getWidth()) / 2;
                    t = (height - drawableSize.getHeight()) / 2;
                }
                btnrel.setMargins(l, t, l, t);
            }
        }
        button.setLayoutParams(btnrel);
        // Dot-style radios got the button when the layout was built and never lose it, so nothing
        // is added.
        if (usesDotStyle() && radio) { return; }
        // Adding only to an empty layout keeps the button from being added twice, which Android
        // rejects for a view that already has a parent.
        if (layout.getChildCount() != 0) { return; }
        layout.addView(button);
    }

    /**
     * Radios pass true, so checked siblings are unchecked quietly; checkboxes pass false, so
     * checked siblings clear their groups.
     */
    private void applyCheckedState() {
        if (radio) {
            setCheckedInGroup(true);
        } else if (checkbox) {
            setCheckedInGroup(false);
        }
    }

    /**
     * A checked radio ignores the tap, so a radio can't be unchecked by tapping, while a checkbox
     * flips either way. The listener is notified only after a state change.
     */
    private void toggleAndNotify() {
        if (isRadioUnselected()) {
            setCheckedInGroup(true);
            listener.onFieldUpdated(asFormField());
            return;
        }
        if (isCheckboxUnchecked()) {
            setCheckedInGroup(false);
            listener.onFieldUpdated(asFormField());
        } else if (isCheckboxChecked()) {
            clearGroup();
            listener.onFieldUpdated(asFormField());
        }
    }

    /**
     * Without a group the field clears itself, sets its tooltip to "Off" and drops the mark by
     * removing all layout children. With a group each member is unchecked and emptied, but
     * tooltips stay as they are.
     */
    private void clearGroup() {
        if (group.isEmpty()) {
            checked = false;
            setTooltip("Off");
            layout.removeAllViews();
            return;
        }
        for (Object element : group) {
            ButtonFormField member = (ButtonFormField) element;
            member.setChecked(false);
            member.layout.removeAllViews();
        }
    }

    private void uncheckRadio() {
        checked = false;
        setTooltip("Off");
        if (usesDotStyle()) {
            button.setBackgroundResource(R.drawable.signoapi_rbutton_unchecked);
        } else {
            layout.removeAllViews();
        }
    }

    /**
     * Clears the flag and the mark but leaves the tooltip; updateGroup uses it on siblings when a
     * radio is checked.
     */
    private void uncheckQuiet() {
        checked = false;
        if (usesDotStyle()) {
            button.setBackgroundResource(R.drawable.signoapi_rbutton_unchecked);
        } else {
            layout.removeAllViews();
        }
    }

    /**
     * Same centered-square sizing as updateButtonLayout, without radio margins and without adding
     * the button.
     */
    private void resizeButton() {
        int width = layout.getLayoutParams().width;
        int height = layout.getLayoutParams().height;
        RelativeLayout.LayoutParams btnrel = new RelativeLayout.LayoutParams(width, height);
        if (width > height) {
            btnrel.width = height;
            btnrel.height = height;
        } else {
            btnrel.width = width;
            btnrel.height = width;
        }
        btnrel.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        button.setLayoutParams(btnrel);
    }

    /**
     * Runs when the field starts checked, for checkboxes and radios alike, and always adds the
     * button. A dot-style radio in a 100x60 rect gets margins (20, 0); the others show the
     * unchecked box frame on the layout behind the mark.
     */
    private void buildCheckboxLayout(RectF rect) {
        int width = (int) rect.width();
        int height = (int) rect.height();
        RelativeLayout.LayoutParams btnrel = new RelativeLayout.LayoutParams(width, height);
        if (width > height) {
            btnrel.width = height;
            btnrel.height = height;
        } else {
            btnrel.width = width;
            btnrel.height = width;
        }
        btnrel.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        if (checkbox) {
            layout.setBackgroundResource(R.drawable.signoapi_cbox_unchecked);
        } else if (radio) {
            if (usesDotStyle()) {
                int l;
                int t;
                if (width >= height) {
                    l = (width - height) / 2;
                    t = 0;
                } else {
                    l = 0;
                    t = (height - width) / 2;
                }
                btnrel.setMargins(l, t, l, t);
            } else {
                layout.setBackgroundResource(R.drawable.signoapi_cbox_unchecked);
            }
        }
        button.setLayoutParams(btnrel);
        layout.addView(button);
    }

    /**
     * Runs when the field starts unchecked, and adds the button only for a dot-style radio, so
     * other fields show just the layout background until checked. Unlike buildCheckboxLayout, the
     * params keep the full rect size and only the margins center the button.
     */
    private void buildRadioLayout(RectF rect) {
        int width = (int) rect.width();
        int height = (int) rect.height();
        RelativeLayout.LayoutParams btnrel = new RelativeLayout.LayoutParams(width, height);
        if (checkbox) {
            layout.setBackgroundResource(R.drawable.signoapi_cbox_unchecked);
        } else if (radio) {
            if (usesDotStyle()) {
                int l;
                int t;
                if (width >= height) {
                    l = (int) ((width - height) / 2);
                    t = 0;
                } else {
                    l = 0;
                    t = (int) ((height - width) / 2);
                }
                btnrel.setMargins(l, t, l, t);
                btnrel.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                button.setBackgroundResource(R.drawable.signoapi_rbutton_unchecked);
                button.setLayoutParams(btnrel);
                layout.addView(button);
            } else {
                layout.setBackgroundResource(R.drawable.signoapi_cbox_unchecked);
            }
        }
    }

    /**
     * A null or empty value leaves the field unchecked. Only the flag is set here; the constructor
     * draws the state afterwards.
     */
    private void applyExportValue(String exportValue) {
        if (exportValue == null || exportValue.isEmpty()) {
            return;
        }
        if (exportValue.equals(getTooltip())) {
            setChecked(true);
        }
    }

    /**
     * Unchecks every other checked child whose tooltip differs from this field's, so children that
     * share this field's tooltip stay checked. With clear true a child is unchecked quietly; with
     * false it clears its own group.
     */
    private void updateGroup(boolean clear) {
        if (children.isEmpty()) {
            return;
        }
        for (Object element : children) {
            ButtonFormField member = (ButtonFormField) element;
            if (member.isChecked() && isOther(member) && differsFrom(member)) {
                if (clear) {
                    member.uncheckQuiet();
                } else {
                    member.clearGroup();
                }
            }
        }
    }

    /**
     * With no group, this field becomes checked, takes its export value as tooltip and is redrawn.
     * Otherwise each group member is flagged and redrawn, with tooltips unchanged. In both cases
     * children are updated last.
     */
    private void setCheckedInGroup(boolean clear) {
        if (group.isEmpty()) {
            checked = true;
            setTooltip(getExportValue());
            applyButtonDrawable(buttonType, true);
            updateButtonLayout();
        } else {
            for (Object element : group) {
                ButtonFormField member = (ButtonFormField) element;
                member.setChecked(true);
                member.applyButtonDrawable(member.buttonType, true);
                member.updateButtonLayout();
            }
        }
        updateGroup(clear);
    }

    private void setChecked(boolean value) { checked = value; }

    /**
     * A required field is styled read-only, disabled and hidden with GONE; any other field gets
     * the editable look and is shown.
     */
    private void applyState(boolean required) {
        boolean state = !required;
        applyEnabledStyle(state);
        setEnabledState(state);
        setVisible(state);
    }

    /**
     * Read-only checkboxes lose the field fill on the layout, and a checked one swaps its mark for
     * the read-only unchecked drawable.
     */
    private void applyReadOnlyCheckbox() {
        setBorderFill(layout, true);
        if (checked) {
            button.setBackgroundResource(R.drawable.signoapi_cbox_unchecked_readonly);
        }
    }

    private void resetStyle() {
        setBorderFill(button, false);
        setBorderFill(layout, false);
    }

    /**
     * Read-only radios lose the field fill, and the layout or the button takes the read-only
     * unchecked background; a checked dot-style radio also shows the read-only dot.
     */
    private void applyReadOnlyRadio() {
        if (checked) {
            if (usesDotStyle()) {
                button.setBackgroundResource(R.drawable.signoapi_radio_dot_checked_readonly);
            } else {
                setBorderFill(button, true);
            }
            setBorderFill(layout, true);
            layout.setBackgroundResource(R.drawable.signoapi_rbutton_unchecked_readonly);
        } else {
            setBorderFill(button, true);
            setBorderFill(layout, true);
            button.setBackgroundResource(R.drawable.signoapi_rbutton_unchecked_readonly);
        }
    }

    private void onTap() {
        if (!isRequired()) {
            toggleAndNotify();
        }
    }

    private boolean isCheckboxUnchecked() {
        return checkbox && !checked;
    }

    /**
     * True only when the field has neither group members nor children.
     */
    public boolean isIndependent() {
        return getGroup().isEmpty() && hasNoChildren();
    }

    /**
     * Null is ignored. Without a group, "Off" clears the field, and any other value becomes the
     * tooltip and checks the field. With a group and exactly two children, a value other than the
     * tooltip deselects like "Off". In every other grouped case the tooltip is set to the value at
     * the end, so with tooltip "A" and value "B" nothing is checked and the tooltip becomes "B".
     */
    @Override
    public void setValue(String value) {
        if (value == null) {
            return;
        }
        if (group.isEmpty()) {
            if (value.equals("Off")) {
                setTooltip("Off");
                clearSelection();
            } else if (getTooltip().equals(value)) {
                applyStringValue(value);
            } else {
                applyStringValue(value);
            }
        } else if (children.size() == 2) {
            if (value.equals("Off")) {
                deselect();
            } else if (getTooltip().equals(value)) {
                applyStringValue(value);
            } else {
                deselect();
            }
        } else {
            if (value.equals("Off")) {
                clearSelection();
            } else if (getTooltip().equals(value)) {
                applyCheckedState();
            }
            setTooltip(value);
        }
    }

    public Set getGroup() {
        return group;
    }

    private void resizeIfModified(MotionEvent e) {
        if (isSpecialTouch(e)) {
            resizeButton();
        }
    }

    private void setEnabledState(boolean state) {
        button.setEnabled(state);
        layout.setEnabled(state);
    }

    // Only touch events carrying meta state -111 make the button resize.
    private boolean isSpecialTouch(MotionEvent event) {
        return (event.getMetaState() == -111);
    }

    /**
     * Returns 0x0 when the resource can't be loaded; otherwise returns the drawable's intrinsic
     * width and height after dropping its callback.
     */
    private Size loadDrawableSize(Context context, int rid) {
        Drawable size = ContextCompat.getDrawable(context, rid);
        if (size == null) {
            return new Size(0, 0);
        }
        int width = size.getIntrinsicWidth();
        int height = size.getIntrinsicHeight();
        size.setCallback(null);
        return new Size(width, height);
    }

    /**
     * The initial checked flag, set by applyExportValue, decides which builder runs.
     */
    private void buildLayout(RectF rect) {
        if (checked) {
            buildCheckboxLayout(rect);
        } else {
            buildRadioLayout(rect);
        }
    }

    private void applyStringValue(String value) {
        setTooltip(value);
        applyCheckedState();
    }

    /**
     * Compares tooltips, which setCheckedInGroup sets to the export value when a lone field is
     * checked.
     */
    private boolean differsFrom(ButtonFormField member) {
        String memberLabel = member.getTooltip();
        String label = getTooltip();
        return !memberLabel.equals(label);
    }

    /**
     * The parameter shadows the field. When unchecked, only checkboxes get a drawable here;
     * unchecked radios are drawn by the layout builders and the uncheck methods. Type 8 falls to
     * the default, which gives radios the same dot as types 2 and 4.
     */
    private void applyButtonDrawable(int buttonType, boolean checked) {
        if (checked) {
            switch(buttonType) {
                case 0:
                    button.setBackgroundResource(R.drawable.signoapi_cross_checked);
                    break;
                case 1:
                case 3:
                    button.setBackgroundResource(R.drawable.signoapi_cbox_checked);
                    break;
                case 2:
                case 4:
                    if (radio) {
                        button.setBackgroundResource(R.drawable.signoapi_radio_dot_checked);
                    } else if (checkbox) {
                        button.setBackgroundResource(R.drawable.signoapi_cbox_dot_checked);
                    }
                    break;
                case 5:
                    button.setBackgroundResource(R.drawable.signoapi_diamond_checked);
                    break;
                case 6:
                    button.setBackgroundResource(R.drawable.signoapi_square_checked);
                    break;
                case 7:
                    button.setBackgroundResource(R.drawable.signoapi_star_checked);
                    break;
                default:
                    if (radio) {
                        button.setBackgroundResource(R.drawable.signoapi_radio_dot_checked);
                    } else if (checkbox) {
                        button.setBackgroundResource(R.drawable.signoapi_cbox_checked);
                    }
                    break;
            }
            return;
        }
        if (checkbox) {
            button.setBackgroundResource(R.drawable.signoapi_cbox_unchecked);
        }
    }

    /**
     * Callers place this layout; the button lives inside it whenever it is shown.
     */
    @Override
    public View getView2() {
        return layout;
    }

    private void setVisible(boolean visible) {
        if (visible) {
            button.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * The editable state restores the field fill on both views; read-only styling depends on
     * whether the field is a checkbox or a radio.
     */
    private void applyEnabledStyle(boolean enabled) {
        if (enabled) {
            if (checkbox || radio) { resetStyle(); }
        } else if (checkbox) {
                applyReadOnlyCheckbox();
            } else if (radio) {
                applyReadOnlyRadio();
        }
    }

    /**
     * With children, the state goes to each child, and this field changes only if it is one of
     * them. Without children, it applies to this field.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        if (!children.isEmpty()) {
            for (Object element : children) {
                ButtonFormField member = (ButtonFormField) element;
                member.applyState(readOnly);
                member.setRequired(readOnly);
            }
            return;
        }
        applyState(readOnly);
        setRequired(readOnly);
    }

    /**
     * Offsets that center a square of the smaller side: 80x50 gives (15, 0) and 40x100 gives (0,
     * 30).
     */
    private Pair centerOffsets(int widgetWidth, int widgetHeight) {
        int left = 0;
        int top = 0;
        if (widgetWidth >= widgetHeight) {
            left = (widgetWidth - widgetHeight) / 2;
        } else {
            top = (widgetHeight - widgetWidth) / 2;
        }
        return Pair.create(left, top);
    }

    /**
     * The background must be a LayerDrawable whose R.id.shape_id layer is a GradientDrawable, or
     * the casts throw. A missing background or layer is skipped.
     */
    private void setBorderFill(View v, boolean readOnly){
        LayerDrawable rd = (LayerDrawable) v.getBackground();
        if (rd == null)
            return;

        GradientDrawable shape = (GradientDrawable) rd.findDrawableByLayerId(R.id.shape_id);
        if (shape == null) {
            return;
        }
        if (readOnly) {
            shape.setColor(transparentColor);
        } else {
            shape.setColor(fieldColor);
        }
    }

    /**
     * Afterwards the group, the views and the listeners are null, so any later call that uses them
     * throws NullPointerException.
     */
    @Override
    public void release() {
        group = null;
        if (layout != null) {
            layout.setOnClickListener(null);
            layout.setOnTouchListener(null);
        }
        if (button != null) {
            button.setOnClickListener(null);
            button.setOnTouchListener(null);
        }
        layoutTouchListener = null;
        layoutClickListener = null;
        buttonClickListener = null;
        buttonTouchListener = null;
        button = null;
        layout = null;
    }

    /**
     * Identity check, so a field never unchecks itself while updating its children.
     */
    private boolean isOther(ButtonFormField member) {
        return this != member;
    }

    private FormField asFormField() {
        return this;
    }
}
