package app.form;

import de.melrobex.signoapi.api.STTextFieldInfoDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pdf.engine.PdfEngine;

/**
 * Creates a {@link STTextFieldInfoDTO} for a text field.
 */
public class TextFieldFactory extends FieldInfoFactory {

  TextFieldFactory(PdfEngine document) {
    super(document);
  }

  /**
   * @param page
   *          the field id of the text field.
   * @param values
   *          values of the fields.
   * @return the {@link List} with the {@link STTextFieldInfoDTO} of the field.
   */
  public List createTextFields(int page, Map values) {
    List result = new ArrayList(1);

    int scale = getPage(page);
    // A field on no page (0) gives an empty list, never null.
    if(scale == 0){
      return result;
    }
    // The name has its trailing dot removed; the value comes from the map if one is given, else
    // from the document.
    STTextFieldInfoDTO textField = new STTextFieldInfoDTO(getFieldName(page), getBounds(page), scale,
            resolveValue(page, values), isReadOnly(page), isRequired(page));
    result.add(textField);

    return result;
  }

}
