package app.form;

import android.graphics.Rect;
import android.graphics.RectF;

import de.melrobex.signoapi.api.STButtonFieldInfoDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pdf.engine.PdfEngine;

/**
 * Turns one engine button field into either one DTO per kid that lies on a page, or one DTO for
 * the field itself.
 */
class ButtonFieldFactory extends FieldInfoFactory {

  /**
   * @param document
   *          the PdfEngine-Document
   */
  public ButtonFieldFactory(PdfEngine document) {
    super(document);
  }

  /**
   * Creates one button field for each kid that lies on a page.
   * 
   * @param page
   *          the id of the field
   * @param nKids
   *          the number of kids to iterate.
   * @param values
   *          the values of the buttons
   * @return a {@link List} with {@link STButtonFieldInfoDTO} that have been created
   */
  private List createButtonFields(int page, int nKids, Map values) {
    List result = new ArrayList();

    // Kid numbers are 1-based, up to and including nKids.
    for (int i = 1; i <= nKids; i++) {
      int charBox = getCharBox(page, i);
      int scale = getScale(charBox);

      // Name, value and flags come from the parent field for every kid; only the rectangle and
      // scale differ per kid.
      STButtonFieldInfoDTO buttonField = new STButtonFieldInfoDTO(getFieldName(page), getRect(charBox),
              scale, resolveValue(page, values), isReadOnly(page), isRequired(page));

      // Kids whose scale is 0 are dropped, so the list can be shorter than nKids or even empty.
      if (scale != 0) {
        result.add(buttonField);
      }
    }

    return result;
  }

  /**
   * Checks if at least one of the kids of the field has a non-zero id.
   * 
   * @param page
   *          the field to check
   * @param nKids
   *          the amount of kids this field has
   * @return <code>true</code> if a kid id is not zero
   */
  private boolean hasChildestNotTheSameCharBox(int page, int nKids) {
    for (int i = 1; i <= nKids; i++) {
      int charBox = getCharBox(page, i);

      // One non-zero kid id is enough; the remaining kids are not read.
      if (charBox != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Creates a single STButtonFieldInfoDTO.
   * 
   * @param page
   *          the page to create the element
   * @param values
   *          values of the field
   * @return the {@link List} with one {@link STButtonFieldInfoDTO}, or empty if the field lies on no page
   */
  private List createSingleButtonField(int page, Map values) {
    List result = new ArrayList(1);

    int fieldPage = getPage(page);
    if (fieldPage == 0) {
      return result;
    }

    // Uses the field's own bounds and page; its kids are not read.
    STButtonFieldInfoDTO buttonField = new STButtonFieldInfoDTO(getFieldName(page), getBounds(page),
            fieldPage, resolveValue(page, values), isReadOnly(page), isRequired(page));

    result.add(buttonField);

    return result;
  }

  /**
   * Checks if the given count is greater than one.
   * 
   * @param page
   *          the count to check
   * @return <code>true</code> if it is greater than one
   */
  private boolean isMultiple(int page) {
    return page > 1;
  }

  /**
   * Get the amount of kids of a field.
   * 
   * @param page
   *          the field to retrieve from the PDF-Document
   * @return the number of kids
   */
  private int getKids(int page) {
    return document.getFormFieldKidCount(page);
  }

  /**
   * Get the id of the page.
   * 
   * @param id
   *          the id of the child object which has a existing page
   * @return the pages ID
   */
  private int getScale(int id) {
    return document.getFormFieldPage(id);
  }

  /**
   * @param id
   *          the id to search with.
   * @return the {@link Rect} of the form annotation.
   */
  private Rect getRect(int id) {
    RectF newRect = getRectangle(getScale(id));
    RectF scaledRect = document.getFormFieldBounds(id);
    // The kid's bounds are made relative to its page rectangle, e.g. a kid at left 120 on a page
    // rectangle starting at 20 gives left 100.
    scaledRect = new RectF(scaledRect.left - newRect.left, scaledRect.top - newRect.top, scaledRect.right
            - newRect.left, scaledRect.bottom - newRect.top);
    // The casts truncate toward zero, e.g. 100.7 becomes 100.
    Rect rect = new Rect((int) scaledRect.left, (int) scaledRect.top, (int) scaledRect.right,
            (int) scaledRect.bottom);

    return rect;
  }

  /**
   * Creates a list of button fields of the given field.
   * 
   * @param page
   *          the field to retrieve from the document
   * @param values
   *          the possible values which are contained within the button field.
   * @return the list of button fields.
   */
  public List createButtonFields(int page, Map values) {

    int nKids = getKids(page);

    /* Check if there is one button or more */
    if (hasChildestNotTheSameCharBox(page, nKids) && isMultiple(nKids)) {
      // Reached only with at least two kids, at least one of which has a non-zero id.
      return createButtonFields(page, nKids, values);
    } else {
      // One kid, no kids or all kid ids 0 give at most a single DTO for the whole field.
      return createSingleButtonField(page, values);
    }

  }

  /**
   * Get the id of a kid of the field.
   * 
   * @param page
   *          the field
   * @param i
   *          which kid, starting with number one
   * @return the kids id
   */
  private int getCharBox(int page, int i) {
    return document.getFormFieldKidTempIndex(page, i);
  }
}
