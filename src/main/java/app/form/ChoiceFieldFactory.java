package app.form;

import de.melrobex.signoapi.api.STChoiceFieldInfoDTO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.field.FormField;
import pdf.engine.PdfEngine;

/**
 * Creates a list that represents the page which must be a choice field.
 * 
 */
public class ChoiceFieldFactory extends FieldInfoFactory {

  /**
   * @param document
   *          the pdf-document to use
   */
  ChoiceFieldFactory(PdfEngine document) {
    super(document);
  }

  /**
   * @param page
   *          the field id.
   * @param name
   *          the name of the field.
   * @param values
   *          the values of the fields, may be <code>null</code>.
   * @return the options of the form.
   */
  private List getOptions(int page, String name, Map values){
    // With a value map, options come only from a matching cached FormField; a missing name gives
    // an empty list instead of reading the document.
    List options = values != null ? findOptionsByValue(name, values) : buildOptions(page);
    return options;
  }

  /**
   * Build options from the option entries of the field anew.
   * 
   * @param page
   *          field to build options from.
   * @return list of options.
   */
  private List buildOptions(int page) {
    List options = new ArrayList();

    int count = document.getFormFieldSubCount(page);
    // Option numbers are 1-based, up to and including count.
    for (int i = 1; i <= count; i++) {
      options.add(getOptionLabel(page, i));
    }

    return options;
  }

  /**
   * @param page
   *          the field id of the choice field.
   * @param values
   *          {@link FormField}s by name.
   * @return list of {@link STChoiceFieldInfoDTO}.
   */
  public List createChoiceFields(int page, Map values) {
    List choiceFields = new ArrayList(1);
    String name = null;

    int scale = getPage(page);
    // A field on no page gives an empty list, never null.
    if(scale == 0){
      return choiceFields;
    }
    // The name has its trailing dot removed, and the option lookup below uses that form.
    name = getFieldName(page);
    List options = getOptions(page,name,values);

    STChoiceFieldInfoDTO formField = new STChoiceFieldInfoDTO(name, getBounds(page), scale,
            resolveValue(page, values), isReadOnly(page), isRequired(page), options);

    choiceFields.add(formField);
    return choiceFields;
  }

  /**
   * Searches the options of the field with the same name
   * 
   * @param name
   *          the name to search for
   * @param values
   *          the values to retrieve the options from
   * @return the list of string with the options.
   */
  private List findOptionsByValue(String name, Map values) {
    List options = new ArrayList();
    // The map holds a Set of FormField per name.
    Set formFieldList = (Set) values.get(name);
    if(formFieldList == null){
      return options;
    }
    for(Iterator it = formFieldList.iterator(); it.hasNext();){
      FormField formField = (FormField) it.next();
      // The first field with an equal name wins; its export values are returned as they are.
      if(name.equals(formField.getName())){
        return formField.getExportValues();
      }
    }
    return options;
  }

  /**
   * @param page
   *          the id of the field
   * @param number
   *          the number of the option, which must be at least 1.
   * @return the string from the engine, which represents the option
   */
  private String getOptionLabel(int page, int number) {
    return document.getFormFieldSubName(page, number);
  }

}
