package app.form;

import de.melrobex.signoapi.api.STSignatureFieldInfoDTO;

import java.util.ArrayList;
import java.util.List;

import pdf.engine.PdfEngine;

/**
 * Creates an STFormFieldInfo for signature fields.
 * 
 * 
 */
class SignatureFieldFactory extends FieldBase {

  SignatureFieldFactory(PdfEngine document) {
    super(document);
  }

  /**
   * Creates the values of the sign field, especially the {@link STSignatureFieldInfoDTO}.
   * 
   * @param i
   *          which sign field, which starts with <i>1</i>.
   * @return the list of sign fields that belongs to it.
   */
  public List createSignatureFields(int i) {
    List result = new ArrayList(1);
    String defaultValue = getDefaultValue(i);
    // A non-empty export value means signed; getFormFieldValue must not return null here.
    boolean signed = !defaultValue.isEmpty();

    STSignatureFieldInfoDTO field = new STSignatureFieldInfoDTO(getName(i), getPage(i), getBounds(i),
            isRequired(i), signed, extractPdfValue(defaultValue,"/Location"), extractPdfValue(defaultValue,"/Reason"));

    result.add(field);
    return result;
  }

  /**
   * Can extract the Location & Reason values from the signature value.
   * @param reference the String to look through.
   * @param convert the key to search for, e.g. /Location
   * @return the text after the key up to the next "/", without enclosing parentheses.
   */
  private static String extractPdfValue(String reference, String convert){
    if(reference == null || !reference.contains(convert)){
      return "";
    }
    // split treats the key as a regex, which is plain text for "/Location" and "/Reason".
    String[] converted = reference.split(convert);
    String value = "";
    if(converted.length > 1){
      // A value must be followed by another '/' key. In "/Reason (Approved) /Location (Office)",
      // Reason gives "Approved", but Location comes last and gives "".
      if(!converted[1].contains("/")){
        return "";
      }
      String[] temp = converted[1].split("/");
      // A trailing '/' with nothing after it leaves only one part after split, which also gives
      // "".
      value = temp.length > 1 ? temp[0].trim() : "";
      if(value.startsWith("(") && value.endsWith(")")){
        value = value.substring(1, value.length() - 1);
      }
    }
    return value;
  }
}
