package signature;

import android.graphics.RectF;

import app.imageutil.BitmapUtils;
import app.signing.PageList;
import app.util.PdfaDetector.PdfaLevel;
import de.melrobex.signoapi.api.STImageDTO;
import pdf.engine.PdfEngine;

/**
 * Handles the logic needed to place an image into a pdf document.
 */
public class ImagePlacer {

  /**
   * Holds additional information about the pages in the document.
   */
  private PageList pageGeometry;

  /**
   * The internal representation of the document.
   */
  private final PdfEngine pdfDoc;


  public ImagePlacer(PageList pageList, PdfEngine document) {
    pageGeometry = pageList;
    pdfDoc = document;
  }

  /**
   * Places the given image into the given page of the pdf document.
   *
   * @param imageDTO the image to be placed; it specifies the target place too
   * @param numPagesInTargetDoc the number of pages the document currently has
   * @param documentPdfLevel the PDF/A level of the document
   * @return a status code
   */
  public int placeImage(STImageDTO imageDTO, int numPagesInTargetDoc, PdfaLevel documentPdfLevel){

    // The checks run in this order and the first failure decides the status. A null DTO and a null
    // image both return -161.
    if(imageDTO == null) {
      return -161;
    }

    if(imageDTO.getImage() == null) {
      return -161;
    }

    // A null rect DTO, a null rectangle and an empty rectangle all return -162. RectF.isEmpty() is
    // true when left >= right or top >= bottom, so zero-size and inverted rectangles are rejected.
    if(imageDTO.getRectDTO() == null) {
      return -162;
    }

    if(imageDTO.getRectDTO().getRectangle() == null) {
      return -162;
    }

    if(imageDTO.getRectDTO().getRectangle().isEmpty()) {
      return -162;
    }

    int targetPageNumber = imageDTO.getPage();
    // Page numbers start at 1, and the upper bound is inclusive. With 3 pages, only 1, 2 and 3
    // pass; 0 and 4 return -163.
    boolean isPageNumberInvalid = (targetPageNumber <= 0) || (targetPageNumber > numPagesInTargetDoc);
    if(isPageNumberInvalid) {
      return -163;
    }

    // Only PDFA1b documents reject an image with alpha. Every other level accepts it.
    if( (documentPdfLevel == PdfaLevel.PDFA1b) && imageDTO.getImage().hasAlpha() ) {
      return -167;
    }

    // The unit is checked after the page and alpha checks. A missing unit on a bad page therefore
    // returns -163, not -162. The unit must be present before setMeasurementUnits below.
    if(imageDTO.getRectDTO().getUnit() == null) {
      return -162;
    }

    // Set the units to be used from now on:

    pdfDoc.setMeasurementUnits(imageDTO.getRectDTO().getUnit().getValue());

    // Next, load the given image as a document:

    pdfDoc.setOrigin(5);

    // The image is compressed rotated by the rotation of its target page.
    int targetPageRotation = pdfDoc.getPageRotation( imageDTO.getPage() );
    byte[] pdfData = BitmapUtils.compressRotated(imageDTO.getImage(), targetPageRotation);
    int alphaValue = BitmapUtils.getAlphaFlag(imageDTO.getImage());
    int imagePdfDoc = pdfDoc.addImageFromString(pdfData, alphaValue);

    // A result of 0 from addImageFromString means the image could not be loaded.
    if(imagePdfDoc == 0) {
      return -164;
    }

    // Check the loaded image document:

    int actualImagePages = pdfDoc.selectImage(imagePdfDoc);
    if(actualImagePages == 0) {
      return -160;
    }

    // Render it to the target pdf document:

    RectF targetRect = imageDTO.getRectDTO().getRectangle();

    pdfDoc.selectPage(imageDTO.getPage());
    RectF rotatedRect = pageGeometry.rotateRect(targetRect, imageDTO.getPage());

    // Any nonzero result counts as rendered; 0 returns -160.
    int annotIndex = pdfDoc.addWatermarkAnnotationFromImageId(
        rotatedRect.left, rotatedRect.top, rotatedRect.width(), rotatedRect.height(),
        imagePdfDoc, 0
    );

    if(annotIndex == 0) {
      return -160;
    }

    // Did the image go out of bounds?!

    RectF realTargetRect = pageGeometry.convertUnits(rotatedRect, imageDTO.getRectDTO().getUnit());
    // The bounds check runs after rendering. A -165 result is therefore returned with the image
    // already rendered onto the page.
    if( isOutOfBounds(realTargetRect, imageDTO.getPage()) ) {
      return -165;
    }

    return 0;
  }

  /**
   * Checks if the given page coordinate rectangle is out of the bounds of the given page.
   *
   * @param pageCoordRect the page coordinate rectangle
   * @param pageNumber    the page number starting at 1
   * @return true, if the coordinates exceed the page boundaries (e.g. if even one pixel is outside
   * the given page), false otherwise
   */
  public boolean isOutOfBounds(RectF pageCoordRect, int pageNumber) {
    // The rectangle is out of bounds when any edge leaves the page box. An edge lying exactly on
    // the border still counts as inside. With width 600: left 500 and width 100 ends at 600 and
    // passes; width 101 fails.
    boolean result = false;

    double pageWidth = 0.0f;
    double pageheight = 0.0f;
    // When the page list is modified, the page box width and height are swapped.
    if(pageGeometry.isModified()){
      pageWidth = pageGeometry.getPageBox(pageNumber).height();
      pageheight = pageGeometry.getPageBox(pageNumber).width();

    }
    else {
      pageWidth = pageGeometry.getPageBox(pageNumber).width();
      pageheight = pageGeometry.getPageBox(pageNumber).height();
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
   * After this, any call that reads pageGeometry throws a NullPointerException.
   */
  public void clear() {
    pageGeometry = null;
  }
}
