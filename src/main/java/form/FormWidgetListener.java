package form;

/**
 * The Interface FormWidgetListener.
 * 
 * Interface to register listeners to widget changes.
 */

public interface FormWidgetListener
{
    /**
     * On field updated.
     * 
     * @param formField
     *            the form field
     */
    void onFieldUpdated(FormField formField);

    /**
     * FormWidgetManager handles all three callbacks the same way, by propagating the field's
     * value.
     */
    void onFieldChanged(FormField formField);

    void onFieldCommitted(FormField formField);
}
