/*
 * Adapts the native PDF library object to the PdfEngine interface, mostly by forwarding each call
 * and returning the native result unchanged. The single native instance holds the state: the open
 * document, the selected page and image, the origin and the sign processes. Calls such as
 * selectPage must therefore come before the page queries that read that selection. A few methods
 * combine calls: they resolve a field title to an index, test for field type 6, or pick a page box
 * by rotation to size a page. Construction verifies the licence key, and close releases the native
 * instance.
 */
package pdf.engine;

import android.graphics.RectF;
import android.util.Size;

import app.error.InternalSignException;
import app.error.SignatureException;
import app.util.PdfaDetector;

import com.lorronor.quickpdflibrary.FoxitQPLAndroid1823;

import licence.PackedText;

public class FoxitPdfEngine implements PdfEngine {

    /**
     * Set once in the constructor and cleared by close. Every other method dereferences it, so
     * none of them may be called after close.
     */
    private FoxitQPLAndroid1823 nativeLibrary;

    /**
     * Packed form of the licence key. It is turned into text by PackedText.decode only when
     * verifyLicense runs.
     */
    private static final int[] encodedKey = new int[]{/* encoded licence key */};

    /**
     * Creates the native instance and checks the licence before any other use. A rejected key
     * throws SignatureException with an empty message, and PdfEngineLoader records that as its
     * invalid-key state.
     */
    FoxitPdfEngine() throws SignatureException {
        nativeLibrary = new FoxitQPLAndroid1823();
        int check = verifyLicense();
        if (check != 0) {
            throw new SignatureException("");
        }
    }

    /**
     * Maps the native key check to 0 when it returns exactly 1, and to -1 for any other value; the
     * constructor treats -1 as failure.
     */
    private int verifyLicense() {
        String keyText = PackedText.decode(encodedKey);
        boolean valid = nativeLibrary.b(keyText) == 1;
        return valid ? 0 : -1;
    }

    @Override
    public boolean isSignatureField(int fieldIndex) {
        // Field type 6 (a signature field) is the value hasSignatureFieldTitled and
        // hasSignatureFieldWithValue also test for. Keep all three in step.
        int fieldType = getFormFieldType(fieldIndex);
        return fieldType == 6;
    }

    @Override
    public byte[] appendToString(int xref) {
        return nativeLibrary.a(xref);
    }

    @Override
    public int getFormFieldRequired(int fieldIndex) {
        return nativeLibrary.k(fieldIndex);
    }

    @Override
    public int selectPage(int pageNumber) {
        // The selection is native state shared by later calls to getRotation, getPageBox, the raw
        // width and height reads and normalizePage.
        return nativeLibrary.y(pageNumber);
    }

    @Override
    public int selectImage(int imageId) {
        return nativeLibrary.x(imageId);
    }

    public int hasPageBox(int whichBox) {
        return nativeLibrary.u(whichBox);
    }

    @Override
    public void openDocument(byte[] documentBytes, String password) throws InternalSignException {
        // Null and empty input fail the same way before the native call, so the native loader
        // never sees them.
        if (documentBytes == null) {
            throw new InternalSignException("The document does not exist.");
        }
        if (documentBytes.length == 0) {
            throw new InternalSignException("The document does not exist.");
        }
        // Only a native result of exactly 1 counts as loaded; any other value throws.
        int result = nativeLibrary.a(documentBytes, password);
        boolean fileLoaded = result == 1;
        if (!fileLoaded) {
            throw new InternalSignException("The document could not be load.");
        }
    }

    @Override
    public int setSignProcessField(int signId, String fieldTitle) {
        return nativeLibrary.c(signId, fieldTitle);
    }

    @Override
    public int findFormFieldByTitle(String fieldTitle) {
        return nativeLibrary.a(fieldTitle);
    }

    @Override
    public boolean hasSignatureFieldTitled(String fieldTitle) {
        int fieldIndex = resolveFormFieldByTitle(fieldTitle);
        // An index of 0 means the title did not resolve. The field type is then never queried.
        if (fieldIndex == 0) {
            return false;
        }
        int fieldType = getFormFieldType(fieldIndex);
        return fieldType == 6;
    }

    @Override
    public int getFormFieldPageByTitle(String fieldTitle) {
        // Resolves the title through lookupFormFieldByTitle and hands the resulting index to
        // getFormFieldPage without checking it.
        return getFormFieldPage(lookupFormFieldByTitle(fieldTitle));
    }

    @Override
    public String getFormFieldSubDisplayName(int fieldIndex, int subIndex) {
        return nativeLibrary.d(fieldIndex, subIndex);
    }

    @Override
    public void close() {
        // The guard makes a second close a no-op. The field is nulled after the native release so
        // the guard keeps holding.
        if (nativeLibrary != null) {
            nativeLibrary.i();
            nativeLibrary = null;
        }
    }

    @Override
    public String getDocumentMetaData() {
        return nativeLibrary.b();
    }

    @Override
    public Size getPageDimension(int pageNumber) {
        // Valid pages are 1..getPageCount() inclusive. Page 0, negative pages and pages past
        // that bound give 0 by 0 rather than a native call.
        if (pageNumber <= 0 || pageNumber > getPageCount()) {
            return new Size(0, 0);
        }
        // Selecting the page changes the native selection, which stays on this page after the call
        // returns. Both size reads below depend on it.
        selectPage(pageNumber);
        double pageWidthPt = getPageWidthPoints();
        double pageHeightPt = getPageHeightPoints();
        // The cast truncates toward zero, so a width of 595.92 points becomes 595.
        return new Size((int) pageWidthPt, (int) pageHeightPt);
    }

    @Override
    public byte[] endSignProcessToString(int signId) {
        return nativeLibrary.b(signId);
    }

    @Override
    public int getSelectedDocument() {
        return nativeLibrary.k();
    }

    @Override
    public int removeDocument(int documentId) {
        return nativeLibrary.w(documentId);
    }

    @Override
    public int getRotation() {
        return nativeLibrary.g();
    }

    @Override
    public double getFormFieldBorderProperty(int fieldIndex, int whichProperty) {
        return nativeLibrary.a(fieldIndex, whichProperty);
    }

    @Override
    public int releaseSignProcess(int signId) {
        return nativeLibrary.v(signId);
    }

    public double getRawPageHeight() {
        return nativeLibrary.f();
    }

    /**
     * Chooses box type 2 if the page has one, else box type 1, else the raw height; side 3 of a
     * box is read as the height. For a page rotated by 90 or 270 degrees, side 2 or the raw width
     * is used instead, so height and width swap. The absolute value is tested, so negative angles
     * count too. Example: rotation -90 with box 2 present returns getPageBox(2, 2). Other angles,
     * such as 180, take the upright path.
     */
    double getPageHeightPoints() {
        int degree = getRotation();
        if (Math.abs(degree) != 90 && Math.abs(degree) != 270) {
            if (hasPageBox(2) > 0) {
                return getPageBox(2, 3);
            } else if (hasPageBox(1) > 0) {
                return getPageBox(1, 3);
            } else {
                return getRawPageHeight();
            }
        }
        // Rotated by 90 or 270 degrees
        if (hasPageBox(2) > 0) {
            return getPageBox(2, 2);
        } else if (hasPageBox(1) > 0) {
            return getPageBox(1, 2);
        } else {
            return getRawPageWidth();
        }
    }

    public double getRawPageWidth() {
        return nativeLibrary.h();
    }

    /**
     * Mirror of getPageHeightPoints. Upright pages read side 2 or the raw width, and pages at 90
     * or 270 degrees read side 3 or the raw height. Both methods use the same box order, so width
     * and height come from the same box.
     */
    double getPageWidthPoints() {
        int degree = getRotation();
        if (Math.abs(degree) != 90 && Math.abs(degree) != 270) {

            if (hasPageBox(2) > 0) {
                return getPageBox(2, 2);
            } else if (hasPageBox(1) > 0) {
                return getPageBox(1, 2);
            } else {
                return getRawPageWidth();
            }
        }
        // Rotated by 90 or 270 degrees
        if (hasPageBox(2) > 0) {
            return getPageBox(2, 3);
        } else if (hasPageBox(1) > 0) {
            return getPageBox(1, 3);
        } else {
            return getRawPageHeight();
        }
    }

    @Override
    public String getFormFieldFontName(int fieldIndex) {
        return nativeLibrary.f(fieldIndex);
    }

    @Override
    public int getFormFieldCheckStyle(int fieldIndex) {
        return nativeLibrary.d(fieldIndex);
    }

    @Override
    public String getInformation(int informationType) {
        return nativeLibrary.r(informationType);
    }

    @Override
    public int getFormFieldKidCount(int fieldIndex) {
        return nativeLibrary.g(fieldIndex);
    }

    @Override
    public int getFormFieldType(int fieldIndex) {
        return nativeLibrary.p(fieldIndex);
    }

    @Override
    public int getSignProcessResult(int signId) {
        return nativeLibrary.t(signId);
    }

    @Override
    public int getFormFieldTabOrder(int fieldIndex) {
        return nativeLibrary.m(fieldIndex);
    }

    @Override
    public int setNeedAppearances(int needAppearances) {
        return nativeLibrary.A(needAppearances);
    }

    @Override
    public int newSignProcessFromString(byte[] documentBytes, String outputFile) {
        return nativeLibrary.b(documentBytes, "");
    }

    @Override
    public int setSignProcessFieldPage(int signId, int page) {
        return nativeLibrary.l(signId, page);
    }

    @Override
    public int setFormFieldValue(int fieldIndex, String fieldValue) {
        return nativeLibrary.a(fieldIndex, fieldValue);
    }

    /**
     * Public alias of findFormFieldByTitle. getFormFieldPageByTitle and getSignatureFieldBounds go
     * through it.
     */
    public int lookupFormFieldByTitle(String fieldTitle) {
        return findFormFieldByTitle(fieldTitle);
    }

    @Override
    public PdfaDetector.PdfaLevel getPdfaLevel() {
        // The metadata text is passed to PdfaDetector unchanged, and no parsing happens here.
        String meta = getDocumentMetaData();
        return PdfaDetector.detectPdfaLevel(meta);
    }

    @Override
    public String getFormFieldSubName(int fieldIndex, int subIndex) {
        return nativeLibrary.e(fieldIndex, subIndex);
    }

    @Override
    public int getSignProcessByteRange(int signId, int parameterIndex) {
        return nativeLibrary.h(signId, parameterIndex);
    }

    @Override
    public int setSignProcessPassthrough(int signId, int whichPassthrough) {
        return nativeLibrary.m(signId, whichPassthrough);
    }

    @Override
    public void setOrigin(int origin) {
        // The origin persists on the native instance for later calls; getSelectedPageText sets it
        // to 5 before reading text.
        nativeLibrary.B(origin);
    }

    @Override
    public double getFormFieldBound(int fieldIndex, int edge) {
        return nativeLibrary.b(fieldIndex, edge);
    }

    @Override
    public int setSignProcessSubFilter(int signId, int subFilter) {
        return nativeLibrary.n(signId, subFilter);
    }

    @Override
    public int getFormFieldComb(int fieldIndex) {
        return nativeLibrary.e(fieldIndex);
    }

    @Override
    public String getFormFieldTitle(int fieldIndex) {
        return nativeLibrary.o(fieldIndex);
    }

    @Override
    public double getFormFieldTextSize(int fieldIndex) {
        return nativeLibrary.n(fieldIndex);
    }

    @Override
    public int newPage() {
        return nativeLibrary.d();
    }

    @Override
    public boolean hasSignatureFieldWithValue() {
        // Fields run from 1 to fieldCount inclusive. With zero fields the loop never runs and the
        // result is false.
        int fieldCount = getFormFieldCount();
        for (int fieldIndex = 1; fieldIndex <= fieldCount; fieldIndex++) {
            // Same type-6 test as isSignatureField, done inline on the loop index.
            boolean isSignatureField = getFormFieldType(fieldIndex) == 6;

            if (isSignatureField) {

                String fieldValue = getFormFieldValue(fieldIndex);
                boolean isEmpty = fieldValue.isEmpty();

                // Returns at the first signature field whose value is non-empty. Later fields are
                // not read.
                if (!isEmpty) {
                    return true;
                }
            }

        }

        return false;
    }

    @Override
    public String getSelectedPageText() {
        // The origin is set before the text is read on the same native instance. Keep this
        // order.
        setOrigin(5);
        return getPageText(4);
    }

    @Override
    public int setFormFieldReadOnly(int fieldIndex, int readOnly) {
        return nativeLibrary.j(fieldIndex, readOnly);
    }

    @Override
    public int getPageRotation(int pageNumber) {
        // Leaves the given page selected as a side effect, since the rotation is read from the
        // current selection.
        selectPage(pageNumber);
        return getRotation();
    }

    @Override
    public int getSelectedPage() {
        return nativeLibrary.m();
    }

    @Override
    public int getFormFieldAlignment(int fieldIndex) {
        return nativeLibrary.c(fieldIndex);
    }

    @Override
    public int getNeedAppearances() {
        return nativeLibrary.c();
    }

    @Override
    public byte[] saveToString() {
        return nativeLibrary.j();
    }

    @Override
    public String getFormFieldValue(int fieldIndex) {
        return nativeLibrary.q(fieldIndex);
    }

    @Override
    public RectF getSignatureFieldBounds(String fieldTitle) {
        RectF result = new RectF();
        // Returns an all-zero RectF when the title does not resolve or the field is not type 6. The
        // title is resolved again below.
        boolean isSignatureField = hasSignatureFieldTitled(fieldTitle);
        if (!isSignatureField) {
            return result;
        }
        int fieldIndex = lookupFormFieldByTitle(fieldTitle);
        // Replaces the empty rectangle with the field's bounds from getFormFieldBounds.
        result = getFormFieldBounds(fieldIndex);
        return result;
    }

    @Override
    public int getFormFieldPage(int fieldIndex) {
        return nativeLibrary.i(fieldIndex);
    }

    @Override
    public int setFormFieldRequired(int fieldIndex, int required) {
        return nativeLibrary.k(fieldIndex, required);
    }

    @Override
    public int getFormFieldMaxLen(int fieldIndex) {
        return nativeLibrary.h(fieldIndex);
    }

    @Override
    public int getFormFieldReadOnly(int fieldIndex) {
        return nativeLibrary.j(fieldIndex);
    }

    /**
     * Private alias of findFormFieldByTitle, used by hasSignatureFieldTitled.
     */
    private int resolveFormFieldByTitle(String fieldTitle) {
        return findFormFieldByTitle(fieldTitle);
    }

    @Override
    public int setFormFieldComb(int fieldIndex, int combCount) {
        return nativeLibrary.i(fieldIndex, combCount);
    }

    @Override
    public RectF getFormFieldBounds(int fieldIndex) {
        // Edges 0 to 3 are read as left, top, width and height. Width and height are added to left
        // and top to give right and bottom. Example: left 10, top 20, width 100 and height 30 give
        // RectF(10, 20, 110, 50).
        float left = (float) nativeLibrary.b(fieldIndex, 0);
        float top = (float) nativeLibrary.b(fieldIndex, 1);
        float width = (float) nativeLibrary.b(fieldIndex, 2);
        float height = (float) nativeLibrary.b(fieldIndex, 3);
        return new RectF(left, top, width + left, height + top);
    }

    @Override
    public int getPageCount() {
        return nativeLibrary.e();
    }

    @Override
    public int getFormFieldKidTempIndex(int parentFieldIndex, int kidOrder) {
        return nativeLibrary.c(parentFieldIndex, kidOrder);
    }

    @Override
    public String getPageText(int options) {
        return nativeLibrary.s(options);
    }

    @Override
    public int setSignProcessCustomDict(int signId, String dictKey, String dictValue, int canEdit) {
        return nativeLibrary.a(signId, dictKey, dictValue, canEdit);
    }

    @Override
    public int setFormFieldBounds(int fieldIndex, double x, double y, double width, double height) {
        return nativeLibrary.a(fieldIndex, x, y, width, height);
    }

    @Override
    public double getPageBox(int boxType, int side) {
        return nativeLibrary.g(boxType, side);
    }

    @Override
    public int setSignProcessInfo(int signId, String reason, String location, String contact) {
        return nativeLibrary.a(signId, reason, location, contact);
    }

    @Override
    public int setSignProcessFieldImageFromString(int signId, byte[] imageBytes, int whichParameter) {
        return nativeLibrary.a(signId, imageBytes, whichParameter);
    }

    @Override
    public int getSelectedImage() {
        return nativeLibrary.l();
    }

    @Override
    public int setSignProcessFieldBounds(int signId, double x, double y, double width, double height) {
        return nativeLibrary.b(signId, x, y, width, height);
    }

    @Override
    public int getFormFieldTextFlags(int fieldIndex, int parameterIndex) {
        return nativeLibrary.f(fieldIndex, parameterIndex);
    }

    @Override
    public int getFieldPageRotation(String fieldTitle) {
        // Chained lookups: title, then the field's page number, then that page's rotation.
        int page = getFormFieldPageByTitle(fieldTitle);
        return getPageRotation(page);
    }

    @Override
    public int setPageDimensions(double width, double height) {
        return nativeLibrary.a(width, height);
    }

    @Override
    public int newFormField(String fieldTitle, int fieldType) {
        return nativeLibrary.a(fieldTitle, fieldType);
    }

    @Override
    public int getFormFieldSubCount(int fieldIndex) {
        return nativeLibrary.l(fieldIndex);
    }

    @Override
    public int setFormFieldValueByTitle(String fieldTitle, String fieldValue) {
        return nativeLibrary.a(fieldTitle, fieldValue);
    }

    @Override
    public int setFormFieldAppearanceFromString(int fieldIndex, byte[] imageBytes, int format, String appearance) {
        return nativeLibrary.a(fieldIndex, imageBytes, format, appearance);
    }

    @Override
    public int addImageFromString(byte[] imageBytes, int format) {
        return nativeLibrary.a(imageBytes, format);
    }

    @Override
    public int setInformation(int informationType, String newValue) {
        return nativeLibrary.b(informationType, newValue);
    }

    @Override
    public int getFormFieldCount() {
        return nativeLibrary.a();
    }

    @Override
    public int setPdfaMode(int enable) {
        return nativeLibrary.C(enable);
    }

    @Override
    public int setMeasurementUnits(int units) {
        return nativeLibrary.z(units);
    }

    @Override
    public int addWatermarkAnnotationFromImageId(double x, double y, double width, double height, int imageId, int pageStyle) {
        return nativeLibrary.a(x, y, width, height, imageId, pageStyle);
    }

    @Override
    public boolean isProtected() {
        // Any nonzero native result counts as protected; zero means not protected.
        return nativeLibrary.D() != 0;
    }

    @Override
    public int normalizePage() {
        // Passes a fixed argument of 0. Only the selected page is affected, so select the page
        // first.
        return nativeLibrary.E(0);
    }
}
