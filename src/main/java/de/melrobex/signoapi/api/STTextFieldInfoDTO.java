/*
 * Form field description whose type is always fixed to TEXT.
 */
package de.melrobex.signoapi.api;

import android.graphics.Rect;

public class STTextFieldInfoDTO extends STEditableFieldInfoDTO {

	public STTextFieldInfoDTO() {
		super(STFormFieldType.TEXT);
	}
	
	/**
	 * Forwards all values to the parent, inserting TEXT as the type after the name.
	 */
	public STTextFieldInfoDTO(String name, Rect boundingRegion, int page, String value, boolean readOnly, boolean hasValueChanged) {
		super(name, STFormFieldType.TEXT, boundingRegion, page , value, readOnly, hasValueChanged);
	}
}
