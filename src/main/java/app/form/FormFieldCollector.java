package app.form;

import de.melrobex.signoapi.api.STFormFieldType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pdf.engine.PdfEngine;

/**
 * Convert engine dependent {@link FormField}s into {@link STFormFieldInfoDTO}s for client. The
 * types of the fields to collect are specified by the parameter <code>types</code>.
 * 
 * 
 */
public class FormFieldCollector implements FormFieldSource {

  /** Engine reference. */
  private final PdfEngine document;

  /** Creates signature fields. */
  private SignatureFieldFactory signatureFactory;
  /** Creates button fields. */
  private ButtonFieldFactory buttonFactory;
  /** Creates choice fields. */
  private ChoiceFieldFactory choiceFactory;
  /** Creates text fields. */
  private TextFieldFactory textFactory;

  /**
   * @param document
   *          {@link PdfEngine} document to collect from.
   */
  public FormFieldCollector(PdfEngine document) {
    // Factories are created on the first field of their type, reused across calls and dropped by
    // reset.
    this.document = document;
  }

  /**
   * Add fields of type choice from <code>type</code>.
   * 
   * 
   * @param result
   *          list contain the fields of the given type.
   * @param page
   *          field to process.
   * @param type
   *          engine form type of the field.
   * @param values
   *          of the fields.
   */
  private void addChoiceFields(List result, int page, int type, Map values) {
    // Only type 5 is handled as a choice field here.
    if (type == 5) {

      if(choiceFactory == null){
        choiceFactory = new ChoiceFieldFactory(document);
      }
      result.addAll(choiceFactory.createChoiceFields(page, values));
    }
  }

  /**
   * Add fields of type text from <code>type</code>.
   * 
   * @param result
   *          list contain the fields of the given type.
   * @param page
   *          field to process.
   * @param type
   *          engine form type of the field.
   * @param values
   *          of the fields.
   */
  private void addTextFields(List result, int page, int type, Map values) {
    // Only type 1 is handled as a text field here.
    if (type == 1) {
      if(textFactory == null){
        textFactory = new TextFieldFactory(document);
      }

      result.addAll(textFactory.createTextFields(page, values));
    }
  }

  /**
   * Collect engine dependent {@link FormField}s of a {@link PdfEngine}-based document and convert
   * them into {@link STFormFieldInfo}s for client using only fields of the given
   * <code>types</code> and reflecting form field <code>values</code>. Form field values have to be
   * updated beforehand.
   * 
   * @param types
   *          to collect.
   * @param values
   *          used on conversion.
   * @return list of {@link STFormFieldInfo}.
   */
  @Override
  public List collectFields(Set types, Map values) {
    List result = new ArrayList();

    int count = document.getFormFieldCount();
    for (int i = 1; i <= count; i++) {
      // The factories call selectPage and setOrigin while building rectangles, so the boundary
      // is set again before each getFormFieldType.
      document.setOrigin(5);
      int type = document.getFormFieldType(i);
      if (type == 7) {
        // Type 7 takes the type of its first kid, or 0 without kids.
        int kidType = 0;
        if (document.getFormFieldKidCount(i) > 0) {
          int childfield = document.getFormFieldKidTempIndex(i, 1);
          kidType = document.getFormFieldType(childfield);
        }
        // The parent id i is passed on, not the kid id, so the factories read the parent field.
        addFieldsOfTypes(result, i, kidType, types, values);
      } else {
        addFieldsOfTypes(result, i, type, types, values);
      }
    }

    return result;
  }

  /**
   * Collect engine dependent {@link FormField}s of a {@link PdfEngine}-based document and convert
   * them into {@link STFormFieldInfo}s for client using only fields of the given <code>types</code>
   * .
   * 
   * @param types
   *          to collect
   * @return list of {@link STFormFieldInfo}.
   */
  public List collectFields(Set types) {
    // Same walk as collectFields(Set, Map) but with a null map, so factories read values and
    // options from the document.
    List result = new ArrayList();

    int count = document.getFormFieldCount();
    for (int i = 1; i <= count; i++) {
      document.setOrigin(5);
      int type = document.getFormFieldType(i);
      // Type 7 takes the type of its first kid.
      if (type == 7) {
        type = getFieldType(i);
        addFieldsOfTypes(result, i, type, types, null);
      } else {
        addFieldsOfTypes(result, i, type, types, null);
      }
    }

    return result;
  }

  /**
   * Get the type of the first kid of a field.
   * 
   * @param page
   *          field id as engine id (e.g. {@link FormField#getFieldPage()}
   * @return type of the first kid, or 0 if the field has no kids.
   */
  private int getFieldType(int page) {
    int type = 0;
    if (document.getFormFieldKidCount(page) > 0) { 
      {
        type = document.getFormFieldType(document.getFormFieldKidTempIndex(page, 1));
      }
    }
    return type;
  }

  /**
   * Add fields of types <code>types</code> from <code>type</code> of page <code>page</code> using
   * <code>values</code>.
   * 
   * @param result
   *          list to add created {@link STFormFieldInfoDTO}s to.
   * @param page
   *          field to process.
   * @param type
   *          of the <code>page</code> as defined in {@link PdfEngine#getFormFieldType(int)}
   * @param types
   *          of fields to be added to <code>result</code>.
   * @param values
   *          {@link FormField}s by name.
   */
  private void addFieldsOfTypes(List result, int page, int type, Set types, Map values) {
    // The type codes checked by the four add methods do not overlap, so a field is added at most
    // once; codes other than 1 to 6 add nothing.
    if (types.contains(STFormFieldType.SIGNATURE)) {

      addSignatureFields(result, page, type);

    }
    if (types.contains(STFormFieldType.TEXT)) {

      addTextFields(result, page, type, values);

    }
    if (types.contains(STFormFieldType.BUTTON)) {

      addButtonFields(result, page, type, values);

    }
    if (types.contains(STFormFieldType.CHOICE)) {

      addChoiceFields(result, page, type, values);

    }
  }

  /**
   * Add fields of type signature from <code>type</code>.
   * 
   * @param result
   *          list contain the fields of the given type.
   * @param page
   *          field to process.
   * @param type
   *          engine form type of the field.
   */
  private void addSignatureFields(List result, int page, int type) {
    // Only type 6 is a signature field; values are not used for signatures.
    if (type == 6) {
      if(signatureFactory == null){
        signatureFactory = new SignatureFieldFactory(document);
      }
      result.addAll(signatureFactory.createSignatureFields(page));
    }
  }

  /**
   * Add fields of type button from <code>type</code>.
   * 
   * @param result
   *          list contain the fields of the given type.
   * @param page
   *          field to process.
   * @param type
   *          engine form type of the field.
   * @param values
   *          of the fields.
   */
  private void addButtonFields(List result, int page, int type, Map values) {
    // Codes 2, 3 and 4 are all buttons, the same set FormFieldCache.isButtonField uses.
    if (type == 2 || type == 3 || type == 4) {
      if(buttonFactory == null){
        buttonFactory = new ButtonFieldFactory(document);
      }
      result.addAll(buttonFactory.createButtonFields(page, values));
    }
  }

  @Override
  public void reset() {
    // Only the factories are dropped; the next collect creates new ones against the same document.
    buttonFactory = null;
    choiceFactory = null;
    textFactory = null;
    signatureFactory = null;
  }
}
