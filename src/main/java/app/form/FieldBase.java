package app.form;

import android.graphics.Rect;
import android.graphics.RectF;

import pdf.engine.PdfEngine;

/**
 * This analyzes all bytes given by the engine to generate the information needed.
 * 
 */
abstract class FieldBase {

  /** Engine to retrieve the document from. */
  protected final PdfEngine document;

  /**
   * @param document
   *          {@link PdfEngine} to retrieve the page from.
   */
  FieldBase(PdfEngine document) {
    this.document = document;
  }

  /**
   * Get the array and convert it to a {@link RectF}
   * 
   * @param idx
   *          the index of the array
   * @return the {@link RectF} built from entries 0, 1, 4 and 5
   */
  private RectF getArrayRect(int idx) {
    // Entries 0, 1, 4 and 5 become RectF left, top, right and bottom in that order, whatever the
    // local names say.
    double bottom = document.getPageBox(idx, 0);
    double left = document.getPageBox(idx, 1);
    double top = document.getPageBox(idx, 4);
    double right = document.getPageBox(idx, 5);

    RectF rect = new RectF((float) bottom, (float) left, (float) top, (float) right);

    return rect;
  }

  /**
   * Specifies to which page the field belongs to.
   * 
   * @param page
   *          the field id.
   * @return the page of the field.
   */
  protected int getPage(int page) {
    // Callers treat 0 as a field on no page and skip it.
    return document.getFormFieldPage(page);
  }

  /**
   * Get the bounds of the given field relative to its page.
   * 
   * @param page
   *          the field id.
   * @return the {@link Rect} with the bounds of the field.
   */
  protected Rect getBounds(int page) {
    int charBox = document.getFormFieldPage(page);
    RectF newRect = getRectangle(charBox);
    // Bounds are made relative to the page by subtracting the page rectangle's left and top, e.g.
    // field left 150 on a page starting at 50 gives 100.
    RectF scaledRect = document.getFormFieldBounds(page);
    scaledRect = new RectF(scaledRect.left - newRect.left, scaledRect.top - newRect.top, scaledRect.right
            - newRect.left, scaledRect.bottom - newRect.top);
    // The casts truncate toward zero.
    Rect rect = new Rect((int) scaledRect.left, (int) scaledRect.top, (int) scaledRect.right,
            (int) scaledRect.bottom);
    return rect;
  }

  /**
   * Used to retrieve the name of field
   * 
   * @param page
   *          the field id
   * @return the name of the field
   */
  protected String getName(int page) {
    return document.getFormFieldTitle(page);
  }

  /**
   * Get the value of the field.
   * 
   * @param page
   *          the field id
   * @return the value
   */
  protected String getDefaultValue(int page) {
    return document.getFormFieldValue(page);
  }

  /**
   * 
   * Get the rectangle of the given page.
   * 
   * @param page
   *          the page to search with
   * @return the rectangle of array 2, or of array 1 if both are equal
   */
  public RectF getRectangle(int page) {
    // Selects the (1-based) page; both calls run before the array reads in getArrayRect.
    document.selectPage(page);
    document.setOrigin(5);
    RectF newRect;
    RectF finalRect = null;
    boolean same = false;

    newRect = getArrayRect(1);
    finalRect = getArrayRect(2);

    // When the arrays are equal, newRect and finalRect hold the same values, so the result always
    // has array 2's values.
    if (newRect.equals(finalRect)) {
      same = true;
    }
    if (same) {
      return newRect;
    } else {
      return finalRect;
    }
  }

  /**
   * Checks if the field is required.
   * 
   * @param page
   *          the field to check for.
   * @return <code>true</code> if the engine reports the field as required.
   */
  protected boolean isRequired(int page) {
    // Only exactly 1 counts as required.
    return document.getFormFieldRequired(page) == 1;
  }
}
