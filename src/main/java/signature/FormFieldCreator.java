package signature;

import android.graphics.RectF;

import app.signing.PageList;
import de.melrobex.signoapi.api.STFormFieldInfoDTO;
import de.melrobex.signoapi.api.STSignatureFieldInfoDTO;
import pdf.engine.PdfEngine;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles the logic needed to create new form fields and new signature fields.
 */
public class FormFieldCreator {

  private static final Logger logger = Logger.getLogger("global");
  /**
   * The internal representation of the document.
   */
  private final PdfEngine pdfDoc;
  /**
   * Holds additional information about the pages in the document.
   */
  private PageList pageGeometry;

  public FormFieldCreator(PageList pageList, PdfEngine pdfDoc) {
    pageGeometry = pageList;
    this.pdfDoc = pdfDoc;
  }

  /**
   * Create new form field, checking the form field parameters.
   *
   * @param signatureFieldRequest the new field data, the pdf data and whether placeholder
   *                              appearance data should be set
   * @return a positive value ({@literal > 0}) equal to the new form field index or a negative
   * status code
   */
  int createFormField(SignatureFieldRequest signatureFieldRequest) {
    logger.log(Level.FINEST, "Called createNewFormFieldAndGetFormFieldIndex.");

    STFormFieldInfoDTO sigFieldDTO = signatureFieldRequest.getFieldInfo();
    // The checks run in this order. A null field info or null pdf data returns -110; a null or
    // empty rectangle returns -191.
    if (sigFieldDTO == null) {
      logger.log(Level.INFO, "sigFieldDTO == null");
      return -110;
    }

    if (signatureFieldRequest.getPdfData() == null) {
      logger.log(Level.INFO, "pdfData == null");
      return -110;
    }

    if (sigFieldDTO.getRectangle() == null) {
      logger.log(Level.INFO, "Invalid rectangle");
      return -191;
    }

    if (sigFieldDTO.getRectangle().isEmpty()) {
      logger.log(Level.INFO, "Invalid rectangle");
      return -191;
    }

    // A null name and a name the document already knows both return -113.
    if (sigFieldDTO.getName() == null) {
      logger.log(Level.INFO, "A signature field with the same name already exists.");
      return -113;
    }

    logger.log(Level.INFO, "The name of the signature field: {0}", sigFieldDTO.getName());
    if (pdfDoc.hasSignatureFieldTitled(sigFieldDTO.getName())) {
      logger.log(Level.INFO, "A signature field with the same name already exists.: {0}",
          sigFieldDTO.getName());
      return -113;
    }

    pdfDoc.setOrigin(5);

    // A result of 0 for the field's page counts as the page not being found.
    int pageSelected = pdfDoc.selectPage(sigFieldDTO.getPage());
    if (pageSelected == 0) {
      logger.log(Level.INFO,
          "The page for the new signature field could not be found.");
      return -112;
    }

    // A result of 0 means the field could not be created. Any other value is the new field's index
    // and is returned to the caller.
    int signatureIndex = pdfDoc.newFormField(sigFieldDTO.getName(), 6);

    if (signatureIndex == 0) {
      logger.log(Level.INFO,
          "The creation of new form field failed. "
              + "The new signature field could not be created.");
      return -110;
    }

    // Set placeholder appearance data for the field:
    if (signatureFieldRequest.hasAppearance() &&
        pdfDoc.setFormFieldAppearanceFromString(signatureIndex, new byte[1], 1895, "dummy") == 0) {
      // Reached only when an appearance was requested and the placeholder insert returned 0.
      // Without an appearance request, && skips the insert entirely.
      logger.log(Level.INFO, "The signature field appearance could not be set.");
      return -110;
    }

    // The result here is ignored, so a required field never fails creation at this step.
    if (sigFieldDTO.isRequired()) {
      pdfDoc.setFormFieldRequired(signatureIndex, 1);
    }
    // Callers treat any negative value as a status code. The index returned on success therefore
    // has to be positive.
    return signatureIndex;
  }

  /**
   * Create new signature field, checking the signature field parameters.
   *
   * @param signatureFieldRequest the new field data and the pdf data
   * @return 0 if everything is OK, otherwise another number
   */
  public int createSignatureField(SignatureFieldRequest signatureFieldRequest) {
    logger.log(Level.FINEST, "Called createNewSignatureField.");

    // A null field info returns -110 from createFormField before sigFieldDTO is used below.
    STSignatureFieldInfoDTO sigFieldDTO = signatureFieldRequest.getFieldInfo();
    // First, lets create a field as a 'normal' form field:
    int signatureIndex = createFormField(signatureFieldRequest);
    if (signatureIndex < 0) {
      return signatureIndex;
    }

    pdfDoc.selectPage(sigFieldDTO.getPage());
    pdfDoc.setOrigin(5);

    // Now, add the signature boundaries to it:
    RectF fieldRect = toPageRect(sigFieldDTO);
    // The bounds are set before the page check. A -116 result therefore leaves a field that
    // already exists and has bounds.
    if (setFieldBounds(signatureIndex, fieldRect) == 0) {
      logger
          .log(Level.INFO, "Problem by setting of form field bounds: {0}",
              fieldRect);
      return -110;
    }

    // Is the signature completely inside the page?
    if (isOutOfPage(sigFieldDTO.getPage(), new RectF(fieldRect))) {
      logger.log(Level.INFO,
          "The coordinates of the signature field is outside"
              + " the visible range. {0}",
          fieldRect);
      return -116;
    }

    // Success returns 0, not the field index, unlike createSignatureFieldForViewer.
    return 0;
  }

  /**
   * Create new signature field for the viewer, checking the signature field parameters.
   *
   * @param signatureFieldRequest the new field data and the pdf data
   * @return the new form field index, or a negative status code
   */
  public int createSignatureFieldForViewer(SignatureFieldRequest signatureFieldRequest) {
    // Unlike createSignatureField, this variant never checks whether the field lies inside the
    // page.
    logger.log(Level.FINEST, "Called createNewSignatureFieldForViewer.");
    STFormFieldInfoDTO formFieldDTO = signatureFieldRequest.getFieldInfo();

    // First, lets create a field as a 'normal' form field:
    int signatureIndex = createFormField(signatureFieldRequest);
    if (signatureIndex < 0) {
      return signatureIndex;
    }

    // Now, add the signature boundaries to it:
    RectF fieldRect = new RectF(formFieldDTO.getRectangle());

    RectF newFieldRect = pageGeometry.rotateRect(fieldRect, formFieldDTO.getPage());
    if (setFieldBounds(signatureIndex, newFieldRect) == 0) {
      logger.log(Level.WARNING, "Problem by setting of form field bounds.");
      // The field stays created; only the returned value turns into -110.
      signatureIndex = -110;
    }
    return signatureIndex;
  }

  /**
   * Checks if the coordinates of new field is inside of PDF document boundary.
   *
   * @param page          the page number of the field
   * @param pageCoordRect the page coordinate rectangle of the field
   * @return true if field coordinates are outside of PDF document visible range, otherwise false
   */
  public boolean isOutOfPage(int page, RectF pageCoordRect) {
    // Uses the same rule as ImagePlacer.isOutOfBounds. Width and height are swapped when the page
    // list is modified. Edges lying exactly on the border count as inside.
    boolean result = false;

    double pageWidth = 0.0f;
    double pageheight = 0.0f;
    if(pageGeometry.isModified()){
      pageWidth = pageGeometry.getPageBox(page).height();
      pageheight = pageGeometry.getPageBox(page).width();

    }
    else {
      pageWidth = pageGeometry.getPageBox(page).width();
      pageheight = pageGeometry.getPageBox(page).height();
    }

    double targetX = pageCoordRect.left + pageCoordRect.width();
    boolean outOfXRight = targetX > pageWidth;

    double targetY = pageCoordRect.top + pageCoordRect.height();
    boolean outOfYBottom = targetY > pageheight;

    boolean outOfXLeft = pageCoordRect.left < 0.0;
    boolean outOfYTop = pageCoordRect.top < 0.0;

    result = outOfXRight || outOfXLeft || outOfYBottom || outOfYTop;

    return result;
  }

  /**
   * Returns 0 on failure; both callers check for it.
   */
  private int setFieldBounds(int signatureIndex, RectF fieldPdfRect) {
    return pdfDoc
        .setFormFieldBounds(signatureIndex, fieldPdfRect.left, fieldPdfRect.top,
            fieldPdfRect.width(), fieldPdfRect.height());
  }




  /**
   * rotateRect always gets a copy, never the DTO's own rectangle.
   */
  private RectF toPageRect(STSignatureFieldInfoDTO sigFieldDTO) {
    RectF fieldRect = new RectF(sigFieldDTO.getRectangle());
    return pageGeometry.rotateRect(fieldRect, sigFieldDTO.getPage());
  }

  /**
   * After this, creating a signature field or calling isOutOfPage throws a NullPointerException.
   */
  public void clear() {
    pageGeometry = null;
  }
}
