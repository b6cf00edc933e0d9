package app.form;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.field.FormField;
import pdf.engine.PdfEngine;

/**
 * Works as super class for the field info factories. Since most of the methods are redundant with
 * same source, this factory is to build the {@link STFormFieldInfoDTO}.
 * 
 */
abstract class FieldInfoFactory extends FieldBase {

  /**
   * Creates a factory, which is used to create FormFieldInfos with.
   * 
   * @param document
   *          {@link PdfEngine} to retrieve the document from
   */
  FieldInfoFactory(PdfEngine document) {
    super(document);
  }

  /**
   * Get the value from the map.
   * 
   * @param page
   *          the field id
   * @param values
   *          the values of the fields
   * @return the value of the field with the same name, if not <code>null</code>
   */
  private String getValue(int page, Map values) {
    String name = getFieldName(page);
    // The map is keyed by the name with its trailing dot removed; an absent or unmatched name
    // gives null rather than the document value.
    Set fields = (Set) values.get(name);
    if(fields == null){
      return null;
    }
    for(Iterator it = fields.iterator(); it.hasNext();){
      FormField field = (FormField) it.next();
      if (name.equals(field.getName())) {
        return field.getValue();
      }
    }
    return null;
  }

  /**
   * Get the fields default value
   * 
   * @param page
   *          the field id
   * @return the default value.
   */
  private String fetchDefaultValue(int page) {
    String skey = document.getFormFieldTitle(page);
    // A name ending in '.' is redirected: the value is read from the id findFormFieldByTitle returns for
    // the name without the dot.
    if (skey != null && skey.endsWith(".")) {
      skey = skey.substring(0, skey.length() - 1);
      page = document.findFormFieldByTitle(skey);
    }
    return document.getFormFieldValue(page);
  }

  /**
   * @param page
   *          the field id.
   * @param values
   *          values of the fields, may be <code>null</code>.
   * @return the value from the map if given, else the value from the pdf.
   */
  protected String resolveValue(int page, Map values) {
    // A null map means the value is read from the document.
    return values != null ? getValue(page, values) : fetchDefaultValue(page);
  }

  @Override
  protected boolean isRequired(int page) {
    String skey = document.getFormFieldTitle(page);

    // Redirected like fetchDefaultValue before the flag is read.
    if (skey != null && skey.endsWith(".")) {
      skey = skey.substring(0, skey.length() - 1);
      page = document.findFormFieldByTitle(skey);
    }

    // Only exactly 1 counts as required.
    return document.getFormFieldRequired(page) == 1;
  }
  
  protected String getFieldName(int page) {
    String name = document.getFormFieldTitle(page);
    // e.g. "Amount." becomes "Amount"; null stays null.
    if (name != null && name.endsWith(".")) {
      name = name.substring(0, name.length() - 1);
    }
    return name;
  }
  
  protected boolean isReadOnly(int page){
    String skey = document.getFormFieldTitle(page);
    
    if (skey != null && skey.endsWith(".")) {
      skey = skey.substring(0, skey.length() - 1);
      page = document.findFormFieldByTitle(skey);
    }

    // Read-only only when getFormFieldReadOnly returns exactly 1, after the same redirection as
    // isRequired.
    return document.getFormFieldReadOnly(page) == 1;

  }
}
