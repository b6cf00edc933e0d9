/*
 * Declares the page, form-field, image, document and sign-process operations used on one open PDF;
 * FoxitPdfEngine is the implementation in this package. In FoxitPdfEngine most methods forward to
 * the native library and return its result unchanged. Many methods take field indexes, page
 * numbers or sign-process ids produced by earlier calls. The implementation holds a current
 * document, page and image selection, so call order matters: openDocument before any query,
 * selectPage before page reads, and close last.
 */
package pdf.engine;

import android.graphics.RectF;
import android.util.Size;

import app.error.InternalSignException;
import app.util.PdfaDetector;

public interface PdfEngine {

   /**
    * In FoxitPdfEngine this is true only when the field's type equals 6, the same test that
    * hasSignatureFieldTitled and hasSignatureFieldWithValue use.
    */
   boolean isSignatureField(int fieldIndex);

   byte[] appendToString(int xref);

   int getFormFieldRequired(int fieldIndex);

   /**
    * Changes the current page that later getRotation, getPageBox and normalizePage calls work on.
    */
   int selectPage(int pageNumber);

   int selectImage(int imageId);

   int getFormFieldCount();

   int setPageDimensions(double width, double height);

   int addWatermarkAnnotationFromImageId(double x, double y, double width, double height, int imageId, int pageStyle);

   int getFormFieldSubCount(int fieldIndex);

   int setSignProcessFieldBounds(int signId, double x, double y, double width, double height);

   int getFormFieldTextFlags(int fieldIndex, int parameterIndex);

   int setInformation(int informationType, String newValue);

   int setSignProcessInfo(int signId, String reason, String location, String contact);

   int setSignProcessCustomDict(int signId, String dictKey, String dictValue, int canEdit);

   int setSignProcessFieldImageFromString(int signId, byte[] imageBytes, int whichParameter);

   int setFormFieldAppearanceFromString(int fieldIndex, byte[] imageBytes, int format, String appearance);

   /**
    * Selects the field's page as a side effect, through getPageRotation.
    */
   int getFieldPageRotation(String fieldTitle);

   int newFormField(String fieldTitle, int fieldType);

   int setFormFieldValueByTitle(String fieldTitle, String fieldValue);

   int addImageFromString(byte[] imageBytes, int format);

   /**
    * In FoxitPdfEngine this throws InternalSignException for null or empty bytes and for any
    * native load result other than 1.
    */
   void openDocument(byte[] documentBytes, String password) throws InternalSignException;

   double getFormFieldTextSize(int fieldIndex);

   int getPageCount();

   int setFormFieldBounds(int fieldIndex, double x, double y, double width, double height);

   int setSignProcessField(int signId, String fieldTitle);

   int getFormFieldKidTempIndex(int parentFieldIndex, int kidOrder);

   RectF getSignatureFieldBounds(String fieldTitle);

   int newSignProcessFromString(byte[] documentBytes, String outputFile);

   int newPage();

   int getFormFieldPage(int fieldIndex);

   int setSignProcessFieldPage(int signId, int page);

   int setFormFieldValue(int fieldIndex, String fieldValue);

   /**
    * In FoxitPdfEngine, hasSignatureFieldTitled treats a result of 0 as an unresolved title.
    */
   int findFormFieldByTitle(String fieldTitle);

   int getSelectedImage();

   /**
    * Right is left plus width and bottom is top plus height, built from the same native values as
    * getFormFieldBound with edges 0 to 3.
    */
   RectF getFormFieldBounds(int fieldIndex);

   int setFormFieldComb(int fieldIndex, int combCount);

   boolean hasSignatureFieldTitled(String fieldTitle);

   boolean hasSignatureFieldWithValue();

   String getPageText(int options);

   double getPageBox(int boxType, int side);

   int getFormFieldPageByTitle(String fieldTitle);

   /**
    * In FoxitPdfEngine the origin is set before the text is read, so the changed origin stays in
    * effect afterwards.
    */
   String getSelectedPageText();

   int getFormFieldMaxLen(int fieldIndex);

   String getFormFieldSubDisplayName(int fieldIndex, int subIndex);

   /**
    * In FoxitPdfEngine the native instance is released and dropped. A second call does nothing,
    * and other calls after it are not supported.
    */
   void close();

   int getFormFieldReadOnly(int fieldIndex);

   int setFormFieldRequired(int fieldIndex, int required);

   String getDocumentMetaData();

   /**
    * FoxitPdfEngine returns a 0 by 0 size for a page outside 1..getPageCount(). Sizes are
    * truncated to whole points.
    */
   Size getPageDimension(int pageNumber);

   int setFormFieldReadOnly(int fieldIndex, int readOnly);

   /**
    * FoxitPdfEngine derives the level from the metadata text through PdfaDetector.
    */
   PdfaDetector.PdfaLevel getPdfaLevel();

   byte[] endSignProcessToString(int signId);

   int getSelectedDocument();

   /**
    * Selects the given page as a side effect before reading its rotation.
    */
   int getPageRotation(int pageNumber);

   String getFormFieldSubName(int fieldIndex, int subIndex);

   int getSelectedPage();

   int removeDocument(int documentId);

   int getSignProcessByteRange(int signId, int parameterIndex);

   int getRotation();

   int getFormFieldAlignment(int fieldIndex);

   int setSignProcessPassthrough(int signId, int whichPassthrough);

   int getNeedAppearances();

   void setOrigin(int origin);

   double getFormFieldBorderProperty(int fieldIndex, int whichProperty);

   byte[] saveToString();

   int releaseSignProcess(int signId);

   double getFormFieldBound(int fieldIndex, int edge);

   String getFormFieldValue(int fieldIndex);

   int setSignProcessSubFilter(int signId, int subFilter);

   int setPdfaMode(int enable);

   int getFormFieldComb(int fieldIndex);

   int setMeasurementUnits(int units);

   String getFormFieldTitle(int fieldIndex);

   String getFormFieldFontName(int fieldIndex);

   int getFormFieldCheckStyle(int fieldIndex);

   String getInformation(int informationType);

   int getFormFieldKidCount(int fieldIndex);

   int getFormFieldType(int fieldIndex);

   int getSignProcessResult(int signId);

   int getFormFieldTabOrder(int fieldIndex);

   int setNeedAppearances(int needAppearances);

   /**
    * Whether the open document is encrypted.
    */
   boolean isProtected();

   /**
    * Makes the selected page upright with its origin at 0,0; returns the native result.
    */
   int normalizePage();
}
