package app.field;

import android.graphics.RectF;
import android.util.SparseIntArray;

import de.melrobex.signoapi.api.STSignatureFieldInfoDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import pdf.engine.PdfEngine;

/**
 * Cache to manage all fields of a form. Included is the parent-child linking, linking of kids & the
 * persistence of the values of the pdf engine.
 * 
 */
public class FormFieldCache {

  /** Used to deal with log messages. */
  private static final Logger logger = Logger.getLogger("global");

  /** Maps page numbers to the list of fields on that page. */
  private Map fieldsByPage;

  /** Maps field names to the set of fields with that name. */
  private Map fieldsByName;

  /** List of all fields in the whole file. */
  private List fields;

  /** The document holding all the fields of the current form. */
  private final PdfEngine document;

  /** List handed to every created {@link FormField}. */
  private final List context;

  /**
   * 
   * @param document
   *          PdfEngine document that hold fields.
   * @param context
   *          list associated with this cache.
   */
  public FormFieldCache(PdfEngine document, List context) {
    // The collections start empty and init fills them. releaseAll sets them to null, so the
    // instance cannot be used after it.
    this.document = document;
    fields = new ArrayList();
    fieldsByPage = new HashMap();
    fieldsByName = new HashMap();
    this.context = context;
  }

  /**
   * Collects the engine values 1 to 5 of the field into a SparseIntArray.
   * 
   * @param page
   *          the field id.
   * @return the array with keys 1 to 5.
   */
  private SparseIntArray buildIndexArray(int page) {
    SparseIntArray array = new SparseIntArray();
    array.put(1, document.getFormFieldTextFlags(page, 1));
    array.put(2, document.getFormFieldTextFlags(page, 2));
    array.put(3, document.getFormFieldTextFlags(page, 3));
    array.put(4, document.getFormFieldTextFlags(page, 4));
    array.put(5, document.getFormFieldTextFlags(page, 5));
    return array;
  }

  /**
   * Checks if the field is of one of the button form types.
   * 
   * @param page
   *          the field id to inspect.
   * @return <code>true</code> if the form type is 2, 3 or 4.
   */
  private boolean isButtonField(int page) {
    int formType = document.getFormFieldType(page);
    return formType == 2 || formType == 4 || formType == 3;
  }

  /**
   * Checks if the field is of the choice form type.
   * 
   * @param pageNumber
   *          the field id to inspect.
   * @return <code>true</code> if the form type is 5
   */
  private boolean isChoiceField(int pageNumber) {
    return document.getFormFieldType(pageNumber) == 5;
  }

  /**
   * Clears up all {@link FormField}s from the current cache.
   */
  private void releaseFields() {
    for (Iterator formfields = fields.iterator(); formfields.hasNext();) {
      FormField formfield = (FormField) formfields.next();

      if (formfield != null) {
        // A field held in several collections gets refreshAncestors once per collection during
        // releaseAll.
        formfield.refreshAncestors();
      }
    }
    // Later calls that walk fields, such as updateFields, throw after this.
    fields = null;
  }

  /**
   * Skipping through the hash map, we are able to delete every entry properly.
   */
  private void releaseNamedFields() {
    Set values;
    for (Iterator namedfields = fieldsByName.entrySet().iterator(); namedfields.hasNext();) {
      Map.Entry fields = (Map.Entry) namedfields.next();
      values = (Set) fields.getValue();
      if (values == null) {
        continue;
      }
      for (Iterator formfields = values.iterator(); formfields.hasNext();) {
        FormField formfield = (FormField) formfields.next();

        if (formfield != null) {
          formfield.refreshAncestors();
        }
      }
    }
    fieldsByName = null;
  }

  /**
   * This method connects the fields. Every child refers to its parent.
   */
  private void linkFields() {
    Set temp;
    for (Iterator childs = fieldsByName.entrySet().iterator(); childs.hasNext();) {
      Map.Entry entry = (Map.Entry) childs.next();
      String name = (String) entry.getKey();
      // A name ending in '.' is a kid of the field named without the dot; other names are linked
      // only as parents.
      if (name.endsWith(".")) {
        String parentName = name.substring(0, name.length() - 1);
        temp = (Set) fieldsByName.get(parentName);
        if (temp != null) {
          for (Iterator kids = ((Set) entry.getValue()).iterator(); kids.hasNext();) {
            FormField kid = (FormField) kids.next();
            for (Iterator parents = temp.iterator(); parents.hasNext();) {
              FormField parent = (FormField) parents.next();
              // A kid is linked to every parent in the set, in HashSet order.
              kid.setParent(parent);
              kid.setPrintable(true);
              parent.addChild(kid);
              parent.setSpellCheck(true);
            }
          }
        }
        // Fields sharing a dotted name become widgets of each other in both directions, since the
        // outer loop visits each of them as a kid.
        temp = (Set) fieldsByName.get(name);
        if (temp != null) {
          for (Iterator kids = ((Set) entry.getValue()).iterator(); kids.hasNext();) {
            FormField kid = (FormField) kids.next();
            for (Iterator siblings = temp.iterator(); siblings.hasNext();) {
              final FormField sibling = (FormField) siblings.next();
              // A field is never added as its own widget.
              if (!kid.equals(sibling)) {
                kid.addWidget(sibling);
                kid.setModified(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Loads all fields of the document and links them by name.
   */
  public void init() {
    // loadFields must run first, because linking reads the name map that loading fills.
    loadFields();
    linkFields();
  }

  /**
   * Retrieves the field at the given index of a page.
   * 
   * @param id
   *          the index in the list of the page.
   * @param page
   *          the page number.
   * @return the corresponding {@link FormField}
   */
  public FormField getFieldAt(int id, int page) {
    List list = (List) fieldsByPage.get(page);
    // id must be within the page's list; a page with no fields gives null.
    return (list != null) ? (FormField) list.get(id) : null;
  }

  /**
   * Get the map of fields by name.
   * 
   * @return the map of names to sets of {@link FormField}.
   */
  public Map getFieldMap() {
    // The live map is returned, so a caller's changes affect the cache.
    return fieldsByName;
  }

  /**
   * Updates all the form objects in the document
   * 
   * @return <code>true</code> if at least one field has been changed. <code>false</code> if nothing
   *         has been modified.
   */
  public boolean updateFields() {
    logger.log(Level.FINEST, "Called updateForms");

    boolean modifications = false;

    for (Iterator formfields = fields.iterator(); formfields.hasNext();) {
      FormField formField = (FormField) formfields.next();

      if (formField.isValueChanged()) {
        if(formField.getName() != null){
          logger.log(Level.FINEST, "The value of " + formField.getName() + " is modified.");
        }
        /** A field with a parent only writes its value and skips the rest. */
        if (formField.getParent() != null) {
          logger.log(Level.FINEST, "The value of the parent field of " + formField.getName() + " is modified.");
          // The field's own changed flag is cleared, and continue skips the force-refresh step
          // below for it in this pass.
          document.setFormFieldValue(formField.getFieldPage(), formField.getValue());
          formField.setValueChanged(false);
          modifications = true;
          continue;
        /** Otherwise write the value to the engine. */
        } else {
          // Writes the value and the required flag as 1 or 0 for the field id.
          document.setFormFieldValue(formField.getFieldPage(), formField.getValue());
          document.setFormFieldRequired(formField.getFieldPage(), formField.isRequired() ? 1 : 0);
          formField.setValueChanged(false);
        }
        modifications = true;
      }
      if (formField.isForceRefresh()) {
        if(formField.getName() != null){
          logger.log(Level.FINEST, "The read only value of " + formField.getName() + " is modified.");
        }
        // Multiline is passed as 1 or 0; the value string below is only for the log.
        document.setFormFieldReadOnly(formField.getFieldPage(), formField.isMultiline() ? 1 : 0);
        String value = "0";
        if(formField.isMultiline()){
          value = "1";
        }
        logger.log(Level.FINEST, "The read only value of " + formField.getName() + " is " + value + ".");
        formField.setForceRefresh(false);
        modifications = true;
      }
    }
    return modifications;
  }

  /**
   * Maps a field with kids on {@link FormField}s.
   * 
   * @param pageNumber
   *          the field id.
   * @return the list of {@link FormField}s
   */
  private List buildFields(int pageNumber) {
    List fields = new ArrayList();
    int count = document.getFormFieldKidCount(pageNumber);
    // With a non-zero kid id, each kid on a page may become its own FormField; otherwise the
    // field's own values are used.
    if (hasNonZeroKid(count, pageNumber)) {
      addFieldChildren(pageNumber, fields);
    } else {
      addFieldsToList(pageNumber, fields);
    }
    return fields;
  }
  
  /**
   * Clears up all {@link FormField}s from the current page cache.
   */
  private void releaseByPage() {
    for (Iterator formfields = fieldsByPage.entrySet().iterator(); formfields.hasNext();) {
      Map.Entry entry = (Map.Entry) formfields.next();
      // registerByPage only stores ArrayLists, so the cast holds.
      ArrayList list = ((ArrayList) entry.getValue());
      if (list == null) {
        continue;
      }
      for (Iterator tempfields = list.iterator(); tempfields.hasNext();) {
        FormField formfield = (FormField) tempfields.next();
        if (formfield != null) {
          formfield.refreshAncestors();
        }
      }
    }
    fieldsByPage = null;
  }
  /**
   * @return The context associated with the cache.
   */
  public List getContext(){
    return context;
  }
  /**
   * Creates a {@link FormField} from a signature field info.
   * 
   * @param field
   *          the {@link STSignatureFieldInfoDTO}-representation
   * @param i
   *          the engine id of the field.
   * @return the {@link FormField}
   */
  public FormField createSignatureField(STSignatureFieldInfoDTO field, int i){
    // The FormField is not added to any of the cache's collections. The required flag is stored as
    // checked, and bounds are copied from Rect into a RectF.
    FormField formfield = new FormField(context);
    formfield.setFieldPage(i);
    formfield.setName(field.getName());
    formfield.setPageNumber(field.getPage());
    formfield.setChecked(field.isRequired());
    formfield.setBounds(new RectF(field.getRectangle()));
    formfield.setType(FormFieldType.PDF_FORM_TYPE_SIGNATURE);
    return formfield;
  }

  /**
   * @param page
   *          to query for.
   * @return the list of fields, which can be found.
   */
  public List getFieldsOnPage(int page){
    // page is boxed to Integer, matching the keys registerByPage stores; a page without fields
    // gives null.
    return (List) fieldsByPage.get(page);
  }

  /**
   * Get the first field id of the given name.
   * 
   * @param name
   *          to look up with.
   * @return the first id of the set, or -1 if there is none.
   */
  public int getFieldIdByName(String name){
    Set values = getFieldsByName(name);
    if(values == null || values.isEmpty()){
      return -1;
    }
    // With several fields of that name, which id comes first depends on HashSet order.
    return ((FormField) values.iterator().next()).getFieldPage();
  }
  /**
   * Checks if at least one kid of the field has a non-zero id.
   * 
   * @param skey
   *          the number of kids
   * @param page
   *          the field id
   * @return <code>true</code> if a kid id is not zero
   */
  private boolean hasNonZeroKid(int skey, int page) {
    for (int i = 1; i <= skey; i++) {
      int kidId = document.getFormFieldKidTempIndex(page, i);
      if (kidId != 0) {
        return true;
      }
    }
    return false;
  }
  /**
   * Clears up every field contained in the member-variables(lists, maps).
   */
  public void releaseAll() {
    // releaseFields sets fields to null, so updateFields and loading fail after this.
    releaseFields();
    releaseNamedFields();
    releaseByPage();
  }
  
  /**
   * @param name
   *          of the fields to retrieve.
   * @return the set of {@link FormField}s, which are hooked on this identifier.
   */
  public Set getFieldsByName(String name){
    return (Set) fieldsByName.get(name);
  }
  /**
   * Creates a complete {@link FormField} from the engine values of the given id.
   * 
   * @param pageNumber
   *          lies >= 1.
   * @return the populated {@link FormField}
   */
  private FormField createField(int pageNumber) {
    FormField formfield = new FormField(context);
    SparseIntArray array;

    // The boundary is set before getFormFieldType, as in FormFieldCollector.
    document.setOrigin(5);
    int formType = document.getFormFieldType(pageNumber);

    formfield.setFieldPage(pageNumber);
    formfield.setPageNumber(document.getFormFieldPage(pageNumber));
    document.selectPage(formfield.getPageNumber());
    formfield.setName(document.getFormFieldTitle(pageNumber));
    formfield.setValue(document.getFormFieldValue(pageNumber));
    // checked takes the value FieldBase.isRequired reads; required below comes from
    // getFormFieldRequired.
    formfield.setChecked(document.getFormFieldRequired(pageNumber) == 1);
    formfield.setTooltip(document.getFormFieldSubName(pageNumber, 2));
    formfield.setExportValue(document.getFormFieldFontName(pageNumber));
    formfield.setScale(document.getFormFieldTextSize(pageNumber));
    formfield.setOrder(document.getFormFieldAlignment(pageNumber));
    formfield.setRequired(document.getFormFieldRequired(pageNumber) == 1);
    formfield.setFieldId(document.getFormFieldMaxLen(pageNumber));
    formfield.setMultiline(document.getFormFieldReadOnly(pageNumber) == 1);
    formfield.setFieldIndex(document.getFormFieldTabOrder(pageNumber));
    array = buildIndexArray(pageNumber);
    formfield.setFlags(array);
    formfield.setMaxLength(document.getFormFieldCheckStyle(pageNumber));
    // The padding is taken from getFormFieldBorderProperty(pageNumber, 1).
    formfield.setBounds(getPaddedRect(pageNumber, document.getFormFieldBorderProperty(pageNumber, 1)));
    formfield.setTypeFromCode(formType);

    // Registered by name here; the caller registers it by page.
    registerByName(formfield);
    return formfield;
  }

  /**
   * Creates the fields of all ids and registers them with {@link #registerByPage(FormField)}.
   */
  private void loadFields() {
    int pageCount = document.getFormFieldCount();
    for (int i = 1; i <= pageCount; i++) {
      // Button fields can expand into several FormFields; any other type gives exactly one.
      if (isButtonField(i)) {
        List formfields = buildFields(i);
        for (Iterator it = formfields.iterator(); it.hasNext();) {
          FormField field = (FormField) it.next();
          registerByPage(field);
        }
        fields.addAll(formfields);
      } else {
        FormField formfield = createField(i);
        registerByPage(formfield);
        fields.add(formfield);
        // The field is already in fields at this point, which linkParentField needs to find it by
        // page.
        if (isChoiceField(i)) {
          linkParentField(i, formfield.getName());
        }
      }
    }
  }

  /**
   *
   * @param formfield
   *          which form to register (using the name)
   */
  private void registerByName(FormField formfield) {
    Set values;
    // The first field with a name creates its set; a null name is stored as a HashMap null key.
    if (!fieldsByName.containsKey(formfield.getName())) {
      values = new HashSet();
      values.add(formfield);
      fieldsByName.put(formfield.getName(), values);
    } else if (fieldsByName.containsKey(formfield.getName())) {
      values = (Set) fieldsByName.get(formfield.getName());
      if (values != null) {
        values.add(formfield);
      }
    }
  }

  /**
   *
   * @param page
   *          the field id
   * @param fields
   *          list to add the fields to
   */
  private void addFieldsToList(int page, List fields) {
    int result = document.getFormFieldKidCount(page);
    // With kids, one FormField per kid is built, all from the parent id, so they share its values.
    if (result == 0) {
      addField(fields, page);
    } else {
      for (int i = 1; i <= result; i++) {
        addField(fields, page);
      }
    }
  }

  /**
   * @param id
   *          the id of the parent field.
   * @param cid
   *          the id of the kid.
   * @return the {@link FormField}, which maps a children, or <code>null</code> if the kid has no page.
   */
  private FormField createChildField(int id, int cid) {
    FormField formfield;
    SparseIntArray array;

    formfield = null;
    // A kid on no page gives null, and addFieldChildren skips it.
    if (document.getFormFieldPage(cid) != 0) {
      formfield = new FormField(context);
      document.setOrigin(5);
      // Type, name, value, export value, order and required come from the parent id; page, scale,
      // max length, index and bounds come from the kid.
      int formType = document.getFormFieldType(id);
      formfield.setFieldPage(id);
      formfield.setPageNumber(document.getFormFieldPage(cid));
      document.selectPage(formfield.getPageNumber());
      formfield.setName(document.getFormFieldTitle(id));
      formfield.setValue(document.getFormFieldValue(id));
      formfield.setMultiline(document.getFormFieldReadOnly(id) == 1);
      // The tooltip is read only when the kid has at least 2 options; otherwise it is "".
      if(document.getFormFieldSubCount(cid) >= 2){
        formfield.setTooltip(document.getFormFieldSubName(cid, 2));
      }else {
        formfield.setTooltip("");
      }
      formfield.setExportValue(document.getFormFieldFontName(id));
      formfield.setScale(document.getFormFieldTextSize(cid));
      formfield.setOrder(document.getFormFieldAlignment(id));
      formfield.setMaxLength(document.getFormFieldCheckStyle(cid));
      formfield.setRequired(document.getFormFieldRequired(id) == 1);
      formfield.setFieldIndex(document.getFormFieldTabOrder(cid));
      formfield.setBounds(getPaddedRect(cid, document.getFormFieldBorderProperty(cid, 1)));

      formfield.setTypeFromCode(formType);

      registerByName(formfield);
    }

    return formfield;
  }

  /**
   * Registers the field in the list of its page.
   * 
   * @param field
   *          the concrete field to access by
   */
  private void registerByPage(FormField field) {
    ArrayList list;

    if (fieldsByPage.get(field.getPageNumber()) == null) {
      list = new ArrayList();
      list.add(field);
      fieldsByPage.put(field.getPageNumber(), list);
    } else {
      list = (ArrayList) fieldsByPage.get(field.getPageNumber());
      if (list != null) {
        list.add(field);
      }
    }
  }

  /**
   * Completes registration of field.
   * 
   * @param page
   *          of field to search with.
   * @param fieldName
   *          of field to register the parent.
   */
  private void linkParentField(int page, String fieldName) {
    FormField choice = null;
    String exportValue;
    String text;

    for (Iterator formfields = fields.iterator(); formfields.hasNext();) {
      FormField tempField = (FormField) formfields.next();
      // The first field in load order for which isOnPage(page) holds receives the options.
      if (tempField.isOnPage(page)) {
        choice = tempField;
        break;
      }
    }
    int count = document.getFormFieldSubCount(page);
    int id = document.getFormFieldKidCount(page);
    // temp is non-null only when the field has no kids and a choice field named like it without
    // the trailing dot exists.
    FormField temp = findChoiceField(fieldName, id);

    if (choice != null) {
      // Copies the options of that field; otherwise count options are read, labels as export
      // values and getFormFieldSubDisplayName as display text.
      if (temp != null) {
        choice.addAllExportValues(temp);
        choice.addAllDisplayValues(temp);
      } else {
        for (int i = 1; i <= count; i++) {
          exportValue = document.getFormFieldSubName(page, i);
          text = document.getFormFieldSubDisplayName(page, i);

          choice.addExportValue(exportValue);
          choice.addDisplayValue(text);
        }
      }
    }
  }

  /**
   * Finds corresponding choice field <code>fieldName</code>.
   * 
   * @param fieldName
   *          of field to search for.
   * @param id
   *          the number of kids of the field.
   * @return the parent choice {@link FormField}, or <code>null</code>
   */
  private FormField findChoiceField(String fieldName, int id) {
    // Fields with kids are never looked up.
    if (id == 0) {
      for (Iterator formfields = fields.iterator(); formfields.hasNext();) {
        FormField tempField2 = (FormField) formfields.next();
        if (tempField2.getType() == FormFieldType.PDF_FORM_TYPE_CHOICE) {
          if (isParentName(fieldName, tempField2.getName())) {
            return tempField2;
          }
        }
      }
    }
    return null;
  }

  /**
   *
   * @param page
   *          the field id.
   * @param fields
   *          list to add the created fields to.
   */
  private void addFieldChildren(int page, List fields) {
    int count = document.getFormFieldKidCount(page);
    // A single kid means the field itself becomes one FormField.
    if (count > 1) {
      for (int i = 1; i <= count; i++) {
        int cid = document.getFormFieldKidTempIndex(page, i);
        FormField formField = createChildField(page, cid);
        if (formField != null) {
          fields.add(formField);
        }
      }
    } else {
      addField(fields, page);
    }
  }

  /**
   *
   * @param formFields
   *          list to add the created field to.
   * @param page
   *          the field id.
   */
  private void addField(List formFields, int page) {
    FormField canary = createField(page);
    formFields.add(canary);
  }

  /**
   * Builds the rectangle of the field, grown by the padding on each side.
   *
   * @param page
   *          the field id
   * @param padding
   *          the padding to grow by
   * @return the filled rect of the form
   */
  private RectF getPaddedRect(int page, double padding) {
    double left = document.getFormFieldBound(page, 0) - padding;
    double top = document.getFormFieldBound(page, 1) - padding;
    double right = document.getFormFieldBound(page, 2) + padding;
    double bottom = document.getFormFieldBound(page, 3) + padding;
    // Entries 2 and 3 are added to left and top, e.g. entries 10, 20, 30, 40 with padding 2 give
    // RectF(8, 18, 40, 60).
    return new RectF((float) left, (float) top, (float) (right + left), (float) (bottom + top));
  }

  /**
   * Checks if <code>sname</code> without its trailing dot equals <code>kname</code>.
   * 
   * @param sname
   *          the source field
   * @param kname
   *          the field that might be the parent.
   * @return <code>true</code> if they have the same name
   */
  private boolean isParentName(String sname, String kname) {
    // e.g. "Owner." with "Owner" is true, but "Owner" with "Owner" is false.
    return sname.endsWith(".") && sname.substring(0, sname.length() - 1).equals(kname);
  }
}
