package pdf.engine;

import android.graphics.RectF;
import android.util.Size;

import app.error.InternalSignException;
import app.util.PdfaDetector;

/**
 * Operations on one open PDF document, used through PdfEngineLoader.getEngine(). FoxitPdfEngine
 * counts pages from 1, and most int results come straight back from native calls.
 */
public interface PdfEngine {

   boolean isFormPage(int index);

   byte[] getPageData(int index);

   int getPageObjectCount(int index);

   int getPageAnnotCount(int index);

   int getPageLinkCount(int index);

   int getPageCount();

   int findPageAt(double x, double y);

   int renderPageRegion(double x, double y, double pageX, double pageY, int renderFlags, int pageIndex);

   int getPageLayout(int index);

   int addRectAnnotation(int index, double x, double y, double width, double height);

   int countSearchHits(int index, int subIndex);

   int findTextOnPage(int index, String text);

   int addNoteAnnotation(int index, String text, String text1, String text2);

   int addTextAnnotation(int index, String text, String text1, int propertyId);

   int insertImageObject(int index, byte[] fileBytes, int defPage);

   int insertNamedImageObject(int index, byte[] fileBytes, int defPage, String pathName);

   int getPageIndexByLabel(String pageIndexY);

   int getDocumentIntProperty(String text, int propertyId);

   int setDocumentProperty(String text, String value);

   int loadDocumentPrefix(byte[] handle, int defPage);

   /**
    * FoxitPdfEngine throws InternalSignException for null or empty bytes, and when the native load
    * does not report success. No other method here signals failure through an exception.
    */
   void openDocument(byte[] fileName, String password) throws InternalSignException;

   double getPageZoom(int index);

   int getAnnotationCount();

   int addQuadAnnotation(int index, double x, double y, double width, double height);

   int findFormField(int index, String text);

   int getCharBoxCount(int index, int subIndex);

   RectF getTextBounds(String text);

   int loadDocumentFromBytes(byte[] text, String text1);

   int getFormFieldCount();

   int getPageSignatureCount(int index);

   int getCharUnicode(int index, int subIndex);

   int setAnnotationText(int index, String text);

   int getNamedDestinationPage(String text);

   int getSearchResultCount();

   RectF getPageBounds(int index);

   int getTextRectCount(int index, int subIndex);

   boolean hasNamedDestination(String text);

   boolean hasNonEmptyFormPage();

   String getPageLabel(int index);

   double getPageMatrixValue(int index, int subIndex);

   int getPageNumberByName(String text);

   String getDocumentTitle();

   int getPageLinkTarget(int index);

   String getTextAt(int index, int subIndex);

   /**
    * Release native resources. FoxitPdfEngine tolerates repeated calls, but any other call after
    * close throws NullPointerException.
    */
   void close();

   int getBookmarkPage(int index);

   int getAnnotationFlags(int index, int subIndex);

   String getDocumentMetaData();

   /**
    * FoxitPdfEngine returns a 0 by 0 size for a page outside 1..getAnnotationCount(). Sizes are
    * truncated to whole points.
    */
   Size getPageDimension(int index);

   int getSearchHitPage(int fieldSeq, int kid);

   /**
    * PDF/A level detected from the document metadata string.
    */
   PdfaDetector.PdfaLevel getMetadata();

   byte[] getPageThumbnail(int index);

   int getCurrentPage();

   int getPageRotation(int index);

   String getFormFieldValue(int index, int subIndex);

   int getOutlineCount();

   int getLinkCount(int index);

   int getAnnotationCountOfType(int index, int subIndex);

   int getRotation();

   int getCharCount(int index);

   int getTextRunCount(int index, int subIndex);

   int getTextCharCount();

   void setRenderQuality(int quality);

   double getPageScaleX(int index, int subIndex);

   byte[] getSignatureData();

   int getSearchResultIndex(int index);

   double getCharAngle(int index, int subIndex);

   String getPageText(int index);

   int getTextLength(int index, int subIndex);

   int getPageWidthPixels(int index);

   int getPageLinkFlags(int index);

   int getPageDpi(int index);

   String getPageSubject(int index);

   String getBookmarkTitle(int index);

   int getFormFieldFlags(int index);

   String getFormFieldName(int index);

   int getPageCharStartIndex(int index);

   int getPageType(int index);

   int getPageLinkDestination(int index);

   int getPageFlagsValue(int index);

   int getPageDisplayFlags(int index);

   /**
    * Whether the open document is encrypted.
    */
   boolean isProtected();

   /**
    * Makes the selected page upright with its origin at 0,0; returns the native result.
    */
   int normalizePage();
}
