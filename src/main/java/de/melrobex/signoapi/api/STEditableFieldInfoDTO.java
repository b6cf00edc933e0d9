/*
 * Adds a value and a read-only flag to the common form field data, for fields whose content can be
 * set.
 */
package de.melrobex.signoapi.api;

import android.graphics.Rect;

public abstract class STEditableFieldInfoDTO extends STFormFieldInfoDTO
{
    public String getValue() { return value; }

    public boolean isReadOnly() { return readOnly; }

    public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }

    public void setValue(String value) { this.value = value; }

    private boolean readOnly;

    private String value;

    protected STEditableFieldInfoDTO( STFormFieldType type )
    {
        super( type );
    }

    protected STEditableFieldInfoDTO( String name, STFormFieldType type, Rect rectangle, int page, String value,
                                      boolean readOnly, boolean required )
    {
        // The base constructor expects the page before the rectangle, so the arguments are
        // reordered here. Required goes to the base class; value and readOnly stay in this class.
        super( name, type, page, rectangle, required );

        this.value = value;
        this.readOnly = readOnly;
    }
}
