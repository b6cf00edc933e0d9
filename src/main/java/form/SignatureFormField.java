/*
 * Represents a signature field as an ImageView. The longer constructor builds the view and, when
 * the field has no value and isn't required, gives it a border and a click handler. That handler
 * asks the callback set by compareOrder to collect a signature for the field's page, name and
 * rect. setImage shows the signature bitmap and marks the field filled, after which clicks do
 * nothing. The short constructor builds no view, so view methods need instances from the longer
 * one.
 */
package form;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.field.FormFieldType;
import app.signing.FormFieldListener;

import de.melrobex.signoapi.R;

public class SignatureFormField extends FormField {

    private Context context;
    private final String fieldName2;
    private FormFieldListener callback;
    private View.OnClickListener clickListener;
    private ImageView imageView;

    private final int page;
    private boolean useBorderDrawable;
    private boolean hasValue;

    private final boolean readOnly;
    private String onValue;
    private String offValue;

    /**
     * The enabled argument is stored as readOnly, which only matchesPage reads.
     */
    public SignatureFormField(RectF rect, String fieldName, int page, boolean enabled) {
        this.readOnly = enabled;
        setFieldType(FormFieldType.PDF_FORM_TYPE_SIGNATURE);
        this.fieldName2 = fieldName;
        this.page = page;
        setRect(rect);
    }

    public SignatureFormField(Context context, int index, RectF rect, String fieldName, int page, String value, int fieldIndex, boolean useBorderDrawable, boolean required) {
        super(fieldIndex);
        readOnly = false;
        this.useBorderDrawable = useBorderDrawable;
        setRequired(required);
        this.context = context;
        setPageNumber(index);
        setFieldType(FormFieldType.PDF_FORM_TYPE_SIGNATURE);
        this.fieldName2 = fieldName;
        this.page = page;
        setRect(rect);
        applyValue(value);
        imageView = new ImageView(context);
        if (!hasValue && !required) {
            applyBorder();
            // compareOrder must set the callback before the first click, or the handler throws
            // NullPointerException.
            clickListener = view -> {
                if (!hasImage()) {
                    callback.onFieldUpdate(getAlignment(), getFieldName(), getRect());
                }
            };
            imageView.setOnClickListener(clickListener);
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        applyInteractive(readOnly);
        setRequired(readOnly);
    }

    @Override
    public String getFieldName() {
        return fieldName2;
    }

    @Override
    public int getAlignment() {
        return page;
    }

    /**
     * Restores the dotted border but leaves the bitmap and hasValue as they are.
     */
    public void resetImage() {
        applyBlankBackground();
        applyDottedBorder();
    }

    public String getOnValue() {
        return onValue;
    }

    public String getOffValue() {
        return offValue;
    }

    public boolean hasImage() {
        return hasValue;
    }

    /**
     * An interactive, empty field gets the border; otherwise any image is cleared and the
     * background made transparent, while hasValue stays true.
     */
    private void applyImageState(boolean interactive) {
        if (interactive && !hasValue) {
            applyBorder();
            return;
        }
        if (hasValue) {
            imageView.setImageBitmap(null);
        }
        applyBlankBackground();
    }

    private void applyValue(String value) {
        if (value == null || value.isEmpty()) {
            hasValue = false;
        }
        if (value != null && !value.isEmpty()) {
            hasValue = true;
        }
    }

    private void applyBlankBackground() {
        imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.signoapi_transparent));
    }

    private void applyDottedBorder() {
        imageView.setBackgroundResource(R.drawable.signoapi_signfield_dotted);
    }

    public void applyBorder() {
        if (useBorderDrawable) {
            imageView.setBackgroundResource(R.drawable.signoapi_signfield_border);
        } else {
            imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.signoapi_sigField));
        }
    }

    private void setEnabledState(boolean interactive) {
        imageView.setEnabled(interactive);
    }

    private void applyInteractive(boolean required) {
        boolean enabled = !required;
        applyImageState(enabled);
        setEnabledState(enabled);
    }

    /**
     * Values are ignored; the field changes only through setImage and setHasValue.
     */
    @Override
    public void setValue(String value) {
    }

    public void compareOrder(FormFieldListener callback) {
        this.callback = callback;
    }

    @Override
    public View getView2() {
        return imageView;
    }

    public void setImage(Bitmap image) {
        hasValue = true;
        applyBlankBackground();
        imageView.setImageBitmap(image);
    }

    public void setHasValue(boolean hasValue) {
        this.hasValue = hasValue;
    }

    public void setValues(String onValue, String offValue) {
        this.onValue = onValue;
        this.offValue = offValue;
    }

    /**
     * The Integer is unboxed, so a null page throws NullPointerException.
     */
    public boolean matchesPage(Integer page) {
        return getAlignment() == page && !readOnly;
    }

    @Override
    public void release() {
        if (imageView != null) {
            imageView.setOnClickListener(null);
            imageView.setClickable(false);
        }
        clickListener = null;
        imageView = null;
        context = null;
        callback = null;
    }
}
