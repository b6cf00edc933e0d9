package form;

import android.graphics.RectF;
import android.view.View;

import app.field.FormFieldType;

import java.util.Set;

/**
 * Represents a single form field of a PDF document.
 */
public abstract class FormField implements Comparable {

    /**
     * Elements are cast to TextFormField by updateChildren and resetChildren. The set is null
     * until setChildren is called.
     */
    Set children;
    private String exportValue;
    private FormFieldType fieldType;
    private int pageNumber;
    private int alignment;
    private String defaultValue;
    private boolean required;
    private String tooltip;
    private String fieldName;
    private RectF rect;
    private int order;

    protected FormField() {
    }

    protected FormField(int order) {
        this.order = order;
    }

    void setFieldType(FormFieldType fieldType) {
        this.fieldType = fieldType;
    }

    String getExportValue() {
        return exportValue;
    }

    void setExportValue(String exportValue) {
        this.exportValue = exportValue;
    }

    /**
     * Synchronizes every child field with this field.
     */
    private void updateChildren() {
        // Also casts this to TextFormField, so it is reached only through the text branch of
        // getEffectiveValue.
        for (Object s : children) {
            TextFormField child = (TextFormField) s;
            ((TextFormField) this).syncWith(child);
        }
    }

    private int getOrder() {
        return order;
    }

    /**
     * Compare the order parameter of this and that.
     */
    public int compareOrder(FormField field) {
        // Both unequal branches return this.order minus the other order. For example, orders 3 and
        // 5 give -2.
        int result = 0;
        int order = field.getOrder();
        if (this.order > order) {
            result = this.order - order;
        } else if (this.order < order) {
            result = this.order - order;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Compare this with another form widget by comparing their order parameters.
     * <p>
     * This method is used for being able to sort widgets in a list using java.util.Collections.sort().
     *
     * @param obj The form widget this widget is compared to.
     * @return a negative value if this widget shall appear before the other widget.<br>
     * 0 if both widgets have the same position.<br>
     * a positive value if this widget shall appear after the other widget.
     */
    @Override
    public int compareTo(Object obj) {
        // Throws ClassCastException if obj is not a FormField.
        return compareOrder((FormField) obj);
    }

    /**
     * Returns the value of <code>fieldPage</code> of this.
     *
     * @return the page number of this field.
     */
    public int getPageNumber() {
        return pageNumber;
    }

    void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    /**
     * Sets the text alignment of this field.
     */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /**
     * Returns the field's name.
     *
     * @return The field's name.
     */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    void setRect(RectF rect) {
        this.rect = rect;
    }

    public RectF getRect() {
        return rect;
    }

    /**
     * Returns the text alignment of this field.
     */
    public int getAlignment() {
        return alignment;
    }

    /**
     * Returns the fields linked to this field.
     */
    public Set getChildren() {
        return children;
    }

    /**
     * Adds the given fields to the linked fields of this field.
     */
    public void addChildren(Set children) {
        // setChildren must have run first, or children is null.
        this.children.addAll(children);
    }

    void setChildren(Set children) {
        this.children = children;
    }

    /**
     * Returns the field's default value.
     *
     * @return The field's default value.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets the field's default value.
     */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean hasNoChildren() {
        // It throws if children was never set.
        return children.isEmpty();
    }

    /**
     * Release the resource.
     */
    public abstract void release();

    public boolean isButton() {
        return fieldType == FormFieldType.PDF_FORM_TYPE_CHECKBOX || fieldType == FormFieldType.PDF_FORM_TYPE_RADIO_BUTTON;
    }

    public boolean isChoice() {
        return fieldType == FormFieldType.PDF_FORM_TYPE_CHOICE;
    }

    public boolean isText() {
        return fieldType == FormFieldType.PDF_FORM_TYPE_TEXT;
    }

    public boolean isRequired() {
        return required;
    }

    void setRequired(boolean required) {
        this.required = required;
    }

    public void resetChildren() {
        // Non-text fields have no children to reset. Each child clears itself only if it is
        // required.
        if (!isText()) {
            return;
        }
        if (children != null) {
            for (Object obj : children) {
                TextFormField child = ((TextFormField) obj);
                child.resetValue();
            }
        }
    }

    /**
     * Returns the field's value.
     *
     * @return The field's value.
     */
    public String getEffectiveValue() {
        String value;
        // Buttons report their tooltip rather than the default value.
        if (isButton()) {
            value = getTooltip();
        } else if (isText()) {
              value = getDefaultValue();
              // Side effect: reading a text field's value pushes it into all linked child fields.
              updateChildren();
        } else{
             value = getDefaultValue();
        }
        return value;
    }


    public void setViewEnabled(boolean flag) {
        View view = getView2();
        // A subclass may have no view; then nothing is changed.
        if (view == null) {
            return;
        }
        view.setEnabled(flag);
    }

    /**
     * Returns the tooltip of this.
     *
     * @return The tooltip of this.
     */
    public String getTooltip() {
        return tooltip;
    }

    void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public abstract View getView2();

    public abstract void setReadOnly(boolean flag);

    public abstract void setValue(String value);
}
