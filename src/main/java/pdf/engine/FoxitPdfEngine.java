package pdf.engine;

import android.graphics.RectF;
import android.util.Size;

import app.error.InternalSignException;
import app.error.SignatureException;
import app.util.PdfaDetector;

import com.lorronor.quickpdflibrary.FoxitQPLAndroid1823;

import licence.PackedText;

/**
 * Every method delegates to one native library instance. Construction fails unless the licence
 * check passes, so any existing instance has passed it.
 */
public class FoxitPdfEngine implements PdfEngine {

    private FoxitQPLAndroid1823 nativeLibrary;

    private static final int[] encodedKey = new int[]{/* encoded licence key */};

    /**
     * The native object must exist before verifyLicense() calls into it. Throwing here means no
     * instance ever exists with a failed check.
     */
    FoxitPdfEngine() throws SignatureException {
        nativeLibrary = new FoxitQPLAndroid1823();
        int check = verifyLicense();
        if (check != 0) {
            throw new SignatureException("");
        }
    }

    /**
     * Returns 0 only when the native check answers 1, otherwise -1. The decoded key is local and
     * never kept in a field.
     */
    private int verifyLicense() {
        String keyText = PackedText.decode(encodedKey);
        boolean valid = nativeLibrary.b(keyText) == 1;
        return valid ? 0 : -1;
    }

    @Override
    public boolean isFormPage(int page) {
        // Page type 6 is the value hasNamedDestination and hasNonEmptyFormPage also test for. Keep
        // all three in step.
        int pageType = getPageType(page);
        return pageType == 6;
    }

    @Override
    public byte[] getPageData(int page) {
        return nativeLibrary.a(page);
    }

    @Override
    public int getPageObjectCount(int page) {
        return nativeLibrary.k(page);
    }

    @Override
    public int getPageAnnotCount(int page) {
        return nativeLibrary.y(page);
    }

    @Override
    public int getPageLinkCount(int page) {
        return nativeLibrary.x(page);
    }

    public int getPageOrientation(int page) {
        return nativeLibrary.u(page);
    }

    @Override
    public void openDocument(byte[] fileName, String password) throws InternalSignException {
        // Null and empty input are both rejected before the native call, with the same message.
        if (fileName == null) {
            throw new InternalSignException("The document does not exist.");
        }
        if (fileName.length == 0) {
            throw new InternalSignException("The document does not exist.");
        }
        int result = nativeLibrary.a(fileName, password);
        // The native call reports success as 1. Any other value, including 0 or a negative code,
        // throws.
        boolean fileLoaded = result == 1;
        if (!fileLoaded) {
            throw new InternalSignException("The document could not be load.");
        }
    }

    @Override
    public int findFormField(int page, String text) {
        return nativeLibrary.c(page, text);
    }

    @Override
    public int getNamedDestinationPage(String text) {
        return nativeLibrary.a(text);
    }

    @Override
    public boolean hasNamedDestination(String text) {
        int pageId = resolvePageId(text);
        // An id of 0 means the name did not resolve. The page type is then never queried.
        if (pageId == 0) {
            return false;
        }
        int pageType = getPageType(pageId);
        return pageType == 6;
    }

    @Override
    public int getPageNumberByName(String text) {
        return getPageSignatureCount(lookupPageId(text));
    }

    @Override
    public String getTextAt(int page, int index) {
        return nativeLibrary.d(page, index);
    }

    @Override
    public void close() {
        // Clearing the field makes a second close() a no-op. Every other method dereferences
        // nativeLibrary and throws NullPointerException after close.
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
    public Size getPageDimension(int page) {
        // Valid pages are 1..getAnnotationCount() inclusive. Page 0, negative pages and pages past
        // that bound give 0 by 0 rather than a native call.
        if (page <= 0 || page > getAnnotationCount()) {
            return new Size(0, 0);
        }
        // The return value is discarded. This call has to run before the width and height reads,
        // which take no page argument.
        getPageAnnotCount(page);
        double pageWidthPt = getPageWidthPoints();
        double pageHeightPt = getPageHeightPoints();
        // The cast truncates, so 595.9 x 841.9 points becomes 595 x 841.
        return new Size((int) pageWidthPt, (int) pageHeightPt);
    }

    @Override
    public byte[] getPageThumbnail(int page) {
        return nativeLibrary.b(page);
    }

    @Override
    public int getCurrentPage() {
        return nativeLibrary.k();
    }

    @Override
    public int getLinkCount(int page) {
        return nativeLibrary.w(page);
    }

    @Override
    public int getRotation() {
        return nativeLibrary.g();
    }

    @Override
    public double getPageScaleX(int page, int index) {
        return nativeLibrary.a(page, index);
    }

    @Override
    public int getSearchResultIndex(int index) {
        return nativeLibrary.v(index);
    }

    public double getRawPageHeight() {
        return nativeLibrary.f();
    }

    double getPageHeightPoints() {
        // For 90 or 270 degrees, in either sign since abs is used, height comes from the width
        // sources: matrix index 2 or the raw width. Sources are tried in order: argument 2, then
        // 1, then the raw value.
        int degree = getRotation();
        if (Math.abs(degree) != 90 && Math.abs(degree) != 270) {
            if (getPageOrientation(2) > 0) {
                return getPageMatrixValue(2, 3);
            } else if (getPageOrientation(1) > 0) {
                return getPageMatrixValue(1, 3);
            } else {
                return getRawPageHeight();
            }
        }
        // Rotated by 90 or 270 degrees
        if (getPageOrientation(2) > 0) {
            return getPageMatrixValue(2, 2);
        } else if (getPageOrientation(1) > 0) {
            return getPageMatrixValue(1, 2);
        } else {
            return getRawPageWidth();
        }
    }

    public double getRawPageWidth() {
        return nativeLibrary.h();
    }

    /**
     * Mirror of getPageHeightPoints with indices 2 and 3 swapped. Change both methods together, or
     * rotated pages report swapped sizes.
     */
    double getPageWidthPoints() {
        int degree = getRotation();
        if (Math.abs(degree) != 90 && Math.abs(degree) != 270) {

            if (getPageOrientation(2) > 0) {
                return getPageMatrixValue(2, 2);
            } else if (getPageOrientation(1) > 0) {
                return getPageMatrixValue(1, 2);
            } else {
                return getRawPageWidth();
            }
        }
        // Rotated by 90 or 270 degrees
        if (getPageOrientation(2) > 0) {
            return getPageMatrixValue(2, 3);
        } else if (getPageOrientation(1) > 0) {
            return getPageMatrixValue(1, 3);
        } else {
            return getRawPageHeight();
        }
    }

    @Override
    public String getBookmarkTitle(int index) {
        return nativeLibrary.f(index);
    }

    @Override
    public int getFormFieldFlags(int index) {
        return nativeLibrary.d(index);
    }

    @Override
    public String getFormFieldName(int index) {
        return nativeLibrary.r(index);
    }

    @Override
    public int getPageCharStartIndex(int page) {
        return nativeLibrary.g(page);
    }

    @Override
    public int getPageType(int page) {
        return nativeLibrary.p(page);
    }

    @Override
    public int getPageLinkDestination(int page) {
        return nativeLibrary.t(page);
    }

    @Override
    public int getPageFlagsValue(int page) {
        return nativeLibrary.m(page);
    }

    @Override
    public int getPageDisplayFlags(int page) {
        return nativeLibrary.A(page);
    }

    @Override
    public int loadDocumentFromBytes(byte[] text, String text1) {
        return nativeLibrary.b(text, "");
    }

    @Override
    public int getCharUnicode(int page, int index) {
        return nativeLibrary.l(page, index);
    }

    @Override
    public int setAnnotationText(int page, String text) {
        return nativeLibrary.a(page, text);
    }

    public int lookupPageId(String text) {
        return getNamedDestinationPage(text);
    }

    @Override
    public PdfaDetector.PdfaLevel getMetadata() {
        String meta = getDocumentMetaData();
        return PdfaDetector.detectPdfaLevel(meta);
    }

    @Override
    public String getFormFieldValue(int page, int index) {
        return nativeLibrary.e(page, index);
    }

    @Override
    public int getAnnotationCountOfType(int page, int type) {
        return nativeLibrary.h(page, type);
    }

    @Override
    public int getTextRunCount(int page, int index) {
        return nativeLibrary.m(page, index);
    }

    @Override
    public void setRenderQuality(int quality) {
        nativeLibrary.B(quality);
    }

    @Override
    public double getCharAngle(int page, int index) {
        return nativeLibrary.b(page, index);
    }

    @Override
    public int getTextLength(int page, int index) {
        return nativeLibrary.n(page, index);
    }

    @Override
    public int getPageLinkFlags(int page) {
        return nativeLibrary.e(page);
    }

    @Override
    public String getPageSubject(int page) {
        return nativeLibrary.o(page);
    }

    @Override
    public double getPageZoom(int page) {
        return nativeLibrary.n(page);
    }

    @Override
    public int getFormFieldCount() {
        return nativeLibrary.d();
    }

    @Override
    public boolean hasNonEmptyFormPage() {
        // Pages run from 1 to pageCount inclusive. With zero pages the loop never runs and the
        // result is false.
        int pageCount = getPageCount();
        for (int page = 1; page <= pageCount; page++) {
            boolean isField = getPageType(page) == 6;

            if (isField) {

                String currentPageText = getPageText(page);
                boolean isEmpty = currentPageText.isEmpty();

                // Returns at the first type-6 page whose text is non-empty. Later pages are not
                // read.
                if (!isEmpty) {
                    return true;
                }
            }

        }

        return false;
    }

    @Override
    public String getDocumentTitle() {
        // The quality is set before the label is read on the same native instance. Keep this
        // order.
        setRenderQuality(5);
        return getPageLabel(4);
    }

    @Override
    public int getSearchHitPage(int fieldSeq, int kid) {
        return nativeLibrary.j(fieldSeq, kid);
    }

    @Override
    public int getPageRotation(int page) {
        // The result is discarded and only the call order matters. The rotation read afterwards
        // takes no page argument.
        getPageAnnotCount(page);
        int rotation = getRotation();
        return rotation;
    }

    @Override
    public int getOutlineCount() {
        return nativeLibrary.m();
    }

    @Override
    public int getCharCount(int page) {
        return nativeLibrary.c(page);
    }

    @Override
    public int getTextCharCount() {
        return nativeLibrary.c();
    }

    @Override
    public byte[] getSignatureData() {
        return nativeLibrary.j();
    }

    @Override
    public String getPageText(int page) {
        return nativeLibrary.q(page);
    }

    @Override
    public RectF getTextBounds(String text) {
        RectF result = new RectF();
        // Returns an all-zero RectF when the name does not resolve or the page is not type 6. The
        // name is resolved again below.
        boolean hasDestination = hasNamedDestination(text);
        if (!hasDestination) {
            return result;
        }
        int page = lookupPageId(text);
        result = getPageBounds(page);
        return result;
    }

    @Override
    public int getPageSignatureCount(int page) {
        return nativeLibrary.i(page);
    }

    @Override
    public int getAnnotationFlags(int page, int index) {
        return nativeLibrary.k(page, index);
    }

    @Override
    public int getPageLinkTarget(int page) {
        return nativeLibrary.h(page);
    }

    @Override
    public int getBookmarkPage(int index) {
        return nativeLibrary.j(index);
    }

    private int resolvePageId(String text) {
        return getNamedDestinationPage(text);
    }

    @Override
    public int getTextRectCount(int page, int index) {
        return nativeLibrary.i(page, index);
    }

    @Override
    public RectF getPageBounds(int page) {
        // Native indices 0-3 are left, top, width and height. They are converted to right and
        // bottom edges: left 10, top 20, width 100, height 50 gives RectF(10, 20, 110, 70).
        float left = (float) nativeLibrary.b(page, 0);
        float top = (float) nativeLibrary.b(page, 1);
        float width = (float) nativeLibrary.b(page, 2);
        float height = (float) nativeLibrary.b(page, 3);
        return new RectF(left, top, width + left, height + top);
    }

    @Override
    public int getAnnotationCount() {
        return nativeLibrary.e();
    }

    @Override
    public int getCharBoxCount(int page, int index) {
        return nativeLibrary.c(page, index);
    }

    @Override
    public String getPageLabel(int page) {
        return nativeLibrary.s(page);
    }

    @Override
    public int addTextAnnotation(int page, String text, String text1, int propertyId) {
        return nativeLibrary.a(page, text, text1, propertyId);
    }

    @Override
    public int addQuadAnnotation(int page, double x, double y, double width, double height) {
        return nativeLibrary.a(page, x, y, width, height);
    }

    @Override
    public double getPageMatrixValue(int page, int index) {
        return nativeLibrary.g(page, index);
    }

    @Override
    public int addNoteAnnotation(int page, String text, String text1, String text2) {
        return nativeLibrary.a(page, text, text1, text2);
    }

    @Override
    public int insertImageObject(int page, byte[] fileName, int defPage) {
        return nativeLibrary.a(page, fileName, defPage);
    }

    @Override
    public int getSearchResultCount() {
        return nativeLibrary.l();
    }

    @Override
    public int addRectAnnotation(int page, double x, double y, double width, double height) {
        return nativeLibrary.b(page, x, y, width, height);
    }

    @Override
    public int countSearchHits(int page, int index) {
        return nativeLibrary.f(page, index);
    }

    @Override
    public int getPageIndexByLabel(String text) {
        // Chained lookups: name, then page number, then that page's rotation.
        int page = getPageNumberByName(text);
        return getPageRotation(page);
    }

    @Override
    public int findPageAt(double x, double y) {
        return nativeLibrary.a(x, y);
    }

    @Override
    public int getDocumentIntProperty(String text, int propertyId) {
        return nativeLibrary.a(text, propertyId);
    }

    @Override
    public int getPageLayout(int page) {
        return nativeLibrary.l(page);
    }

    @Override
    public int setDocumentProperty(String text, String value) {
        return nativeLibrary.a(text, value);
    }

    @Override
    public int insertNamedImageObject(int page, byte[] fileBytes, int defPage, String pathName) {
        return nativeLibrary.a(page, fileBytes, defPage, pathName);
    }

    @Override
    public int loadDocumentPrefix(byte[] handle, int defPage) {
        return nativeLibrary.a(handle, defPage);
    }

    @Override
    public int findTextOnPage(int page, String text) {
        return nativeLibrary.b(page, text);
    }

    @Override
    public int getPageCount() {
        return nativeLibrary.a();
    }

    @Override
    public int getPageWidthPixels(int page) {
        return nativeLibrary.C(page);
    }

    @Override
    public int getPageDpi(int page) {
        return nativeLibrary.z(page);
    }

    @Override
    public int renderPageRegion(double x, double y, double pageX, double pageY, int renderFlags, int pageIndex) {
        return nativeLibrary.a(x, y, pageX, pageY, renderFlags, pageIndex);
    }

    @Override
    public boolean isProtected() {
        return nativeLibrary.D() != 0;
    }

    @Override
    public int normalizePage() {
        return nativeLibrary.E(0);
    }
}
