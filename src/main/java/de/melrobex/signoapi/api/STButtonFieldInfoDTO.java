/*
 * Describes a BUTTON form field; both constructors fix the type to BUTTON and hand the other field
 * data to the editable base class.
 */
package de.melrobex.signoapi.api;

import android.graphics.Rect;

public class STButtonFieldInfoDTO extends STEditableFieldInfoDTO
{
    public STButtonFieldInfoDTO()
    {
        super( STFormFieldType.BUTTON );
    }

    public STButtonFieldInfoDTO( String name, Rect rectangle, int page, String value, boolean readOnly, boolean required )
    {
        super( name, STFormFieldType.BUTTON, rectangle, page, value, readOnly, required );
    }
}
