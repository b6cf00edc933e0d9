package signature;

import android.graphics.RectF;

import annotation.PageAnnotations;
import app.imageutil.BitmapUtils;
import app.signing.PageList;
import pdf.engine.PdfEngine;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles the logic needed to save annotations of a page, e.g. drawings.
 * The annotations are drawn onto the page as an image.
 */
public class AnnotationSaver {

  private static final Logger logger = Logger.getLogger("global");
  /**
   * The internal representation of the document.
   */
  private final PdfEngine pdfDoc;
  /**
   * Holds additional information about the pages in the document.
   */
  private PageList pageGeometry;

  public AnnotationSaver(PdfEngine pdfEngine, PageList pageList) {
    pdfDoc = pdfEngine;
    pageGeometry = pageList;
  }

  /**
   * Saves an annotation to the PDF document.
   *
   * @param strokesToSave the annotations of a page to save
   * @return true if the annotation image was drawn onto the page, false otherwise
   */
  public boolean saveAnnotation(PageAnnotations strokesToSave) {
    logger.log(Level.FINEST, "Called saveNote.");

    pdfDoc.setOrigin(5);

    pdfDoc.selectPage(strokesToSave.getPage());
    // The crop rectangle is copied, then rotated. The same rotated rectangle scales the image and
    // serves as the render region, so the two always agree.
    RectF newImageRect = pageGeometry.rotateRect(new RectF(strokesToSave.getCropRect()),
                                             strokesToSave.getPage());
    int pageRotation = pdfDoc.getPageRotation(strokesToSave.getPage());

    byte[] annotationPdfData = BitmapUtils.compressRotatedScaled(
        strokesToSave.getImage(),
        pageRotation,
        newImageRect);

    // These flags are fixed here, unlike in ImagePlacer, which passes the image's own alpha flag.
    int flags = 6;
    int annotationPdfDoc = pdfDoc.addImageFromString(annotationPdfData, flags);

    int annotIndex = pdfDoc.addWatermarkAnnotationFromImageId(
        newImageRect.left, newImageRect.top,
        newImageRect.width(), newImageRect.height(),
        annotationPdfDoc,
        0
    );

    // Only a result of exactly 1 counts as success. ImagePlacer, by contrast, accepts any nonzero
    // result.
    return annotIndex == 1;
  }

  /**
   * After this, saveAnnotation throws a NullPointerException.
   */
  public void clear() {
    pageGeometry = null;
  }
}
