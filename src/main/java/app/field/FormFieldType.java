/*
 * Field kinds that FormField.setTypeFromCode produces, with PDF_FORM_TYPE_NONE for unrecognised
 * codes.
 */
package app.field;

public enum FormFieldType
{
    PDF_FORM_TYPE_NONE,
    PDF_FORM_TYPE_TEXT,
    PDF_FORM_TYPE_PUSH_BUTTON,
    PDF_FORM_TYPE_RADIO_BUTTON,
    PDF_FORM_TYPE_CHECKBOX,
    PDF_FORM_TYPE_CHOICE,
    PDF_FORM_TYPE_SIGNATURE,
    PDF_FORM_TYPE_PARENT
}
