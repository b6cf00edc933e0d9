/*
 * Describes a CHOICE form field that holds a list of possible values besides the editable field
 * data. Every constructor fixes the type to CHOICE.
 */
package de.melrobex.signoapi.api;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class STChoiceFieldInfoDTO extends STEditableFieldInfoDTO
{
    private final List<String> possibleValues;
    public List<String> getPossibleValues() { return possibleValues; }

    public STChoiceFieldInfoDTO()
    {
        super( STFormFieldType.CHOICE );
        possibleValues = new ArrayList<>();
    }

    public STChoiceFieldInfoDTO( String name, Rect rectangle, int page, String value, boolean readOnly, boolean required )
    {
        super( name, STFormFieldType.CHOICE, rectangle, page, value, readOnly, required );

        possibleValues = new ArrayList<>();
    }

    public STChoiceFieldInfoDTO(String name, Rect rectangle, int page, String value, boolean readOnly, boolean required,
                                List<String> possibleValues )
    {
        super( name, STFormFieldType.CHOICE, rectangle, page, value, readOnly, required );

        // The caller's list reference is stored, not copied, so a null argument makes
        // getPossibleValues return null, while the other constructors start with an empty list.
        this.possibleValues = possibleValues;
    }
}
