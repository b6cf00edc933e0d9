/*
 * Keeps every library instance in a static map under the id that DPLCreateLibrary returns. Each
 * instance holds its loaded documents, added images and sign processes under their own counters,
 * along with the selected document, page and image and the origin, unit and PDF/A settings that
 * later calls read. Most calls act on the selected document and page, so DPLLoadFromStringA,
 * DPLNewPage and DPLRemoveDocument change what the calls after them see. Form fields are looked up
 * through a per-document list built on first use, which saving and DPLNewFormFieldA drop so that
 * it is rebuilt. Until then, kid widgets requested with DPLGetFormFieldKidTempIndex are appended
 * after the fields. Signing leaves the loaded documents alone: a sign process keeps its own copy
 * of the bytes given to DPLNewSignProcessFromStringA, and DPLEndSignProcessToString loads that
 * copy, adds the signature and returns the incremental update, whose byte range and result code
 * are read back afterwards.
 */
package com.lorronor.quickpdflibrary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.pdmodel.interactive.form.PDVariableText;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the vendor's native PDF library (libFoxitQuickPDF_18-24-2-0-melrobex-android-*.so)
 * behind the static native DPL* methods of FoxitQPLAndroid1823. Each native that the project's
 * code calls is implemented here with Apache PDFBox. Conventions kept as the callers use them:
 * instance ids and document ids start at 1; a new instance holds one blank page; pages, form
 * fields, images and sign processes count from 1; 1 means success and 0 failure; coordinates follow
 * the origin (SetOrigin: 1 or 5 = top-left, y downwards; otherwise bottom-left) and the units
 * (SetMeasurementUnits: 0 points, 1 mm, 2 inches), measured from the page's media box corner.
 * The stand-in holds no licence key: DPLUnlockKeyA always refuses.
 */
@Implements(FoxitQPLAndroid1823.class)
public class ShadowFoxitQPLAndroid1823 {

    private static final Map<Integer, Instance> INSTANCES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_INSTANCE = new AtomicInteger(1);

    /** A loaded document and its form-field list (fields first, kid widgets appended). */
    private static final class Doc {
        PDDocument pd;
        boolean fromBytes;
        List<Entry> entries;
        int fieldCount;
    }

    /** One form field, or one widget (kid) of a field when widget is set. */
    private static final class Entry {
        final PDTerminalField field;
        final PDAnnotationWidget widget;

        Entry(PDTerminalField field, PDAnnotationWidget widget) {
            this.field = field;
            this.widget = widget;
        }

        PDAnnotationWidget widget() {
            if (widget != null) {
                return widget;
            }
            List<PDAnnotationWidget> widgets = field.getWidgets();
            return widgets.isEmpty() ? null : widgets.get(0);
        }
    }

    /** A signing process on a copy of the given bytes, ended by DPLEndSignProcessToString. */
    private static final class SignProcess {
        byte[] pdf;
        String field;
        int page = 1;
        double[] bounds;
        byte[] image;
        String location = "";
        String reason = "";
        String contact = "";
        final Map<String, String> custom = new LinkedHashMap<>();
        int subFilter;
        int reserve;
        int result;
        int[] byteRange;
    }

    private static final class Instance {
        final Map<Integer, Doc> docs = new LinkedHashMap<>();
        final Map<Integer, byte[]> images = new LinkedHashMap<>();
        final Map<Integer, SignProcess> signs = new LinkedHashMap<>();
        int nextDoc = 1;
        int nextImage = 1;
        int nextSign = 1;
        int docId;
        int page;
        int image;
        int origin;
        int units;
        int pdfaMode;

        Doc doc() {
            return docs.get(docId);
        }

        PDPage page() {
            Doc d = doc();
            return (d == null || page < 1 || page > d.pd.getNumberOfPages()) ? null : d.pd.getPage(page - 1);
        }

        double unit() {
            return units == 1 ? 72.0 / 25.4 : units == 2 ? 72.0 : 1.0;
        }

        boolean topLeft() {
            return origin % 4 == 1;
        }

        double outX(PDRectangle mb, double x) {
            return (x - mb.getLowerLeftX()) / unit();
        }

        double outY(PDRectangle mb, double y) {
            return (topLeft() ? mb.getUpperRightY() - y : y - mb.getLowerLeftY()) / unit();
        }

        double inX(PDRectangle mb, double x) {
            return x * unit() + mb.getLowerLeftX();
        }

        double inY(PDRectangle mb, double y) {
            return topLeft() ? mb.getUpperRightY() - y * unit() : y * unit() + mb.getLowerLeftY();
        }

        /** User-space rectangle from its left and top edges, width and height in the current origin and units. */
        PDRectangle inRect(PDRectangle mb, double left, double top, double width, double height) {
            float x = (float) inX(mb, left);
            float upper = (float) inY(mb, top);
            float w = (float) (width * unit());
            float h = (float) (height * unit());
            return new PDRectangle(x, upper - h, w, h);
        }
    }

    private static Instance in(int id) {
        return INSTANCES.get(id);
    }

    private static Doc newBlankDoc() {
        Doc d = new Doc();
        d.pd = new PDDocument();
        d.pd.addPage(new PDPage(PDRectangle.A4));
        return d;
    }

    private static int addDoc(Instance in, Doc d) {
        int id = in.nextDoc++;
        in.docs.put(id, d);
        in.docId = id;
        in.page = d.pd.getNumberOfPages() > 0 ? 1 : 0;
        return id;
    }

    private static void closeQuietly(PDDocument pd) {
        try {
            pd.close();
        } catch (IOException ignored) {
            // nothing left to release
        }
    }

    // ---------------------------------------------------------------- instances

    @Implementation
    protected static int DPLCreateLibrary() {
        int id = NEXT_INSTANCE.getAndIncrement();
        Instance in = new Instance();
        addDoc(in, newBlankDoc());
        INSTANCES.put(id, in);
        return id;
    }

    /** Strings arrive as Java strings; the mode changes nothing here. */
    @Implementation
    protected static int DPLSetAnsiMode(int instanceId, int ansiMode) {
        return in(instanceId) == null ? 0 : 1;
    }

    /** No key is held, so no key unlocks this stand-in. */
    @Implementation
    protected static int DPLUnlockKeyA(int instanceId, String key) {
        return 0;
    }

    @Implementation
    protected static int DPLReleaseLibrary(int instanceId) {
        Instance in = INSTANCES.remove(instanceId);
        if (in == null) {
            return 0;
        }
        for (Doc d : in.docs.values()) {
            closeQuietly(d.pd);
        }
        return 1;
    }

    // ---------------------------------------------------------------- documents

    @Implementation
    protected static int DPLLoadFromStringA(int instanceId, byte[] buffer, String password) {
        Instance in = in(instanceId);
        if (in == null || buffer == null || buffer.length == 0) {
            return 0;
        }
        try {
            Doc d = new Doc();
            d.pd = Loader.loadPDF(buffer, password == null ? "" : password);
            d.fromBytes = true;
            addDoc(in, d);
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected static int DPLSelectedDocument(int instanceId) {
        Instance in = in(instanceId);
        return in == null ? 0 : in.docId;
    }

    @Implementation
    protected static int DPLRemoveDocument(int instanceId, int documentId) {
        Instance in = in(instanceId);
        Doc d = in == null ? null : in.docs.remove(documentId);
        if (d == null) {
            return 0;
        }
        closeQuietly(d.pd);
        if (in.docId == documentId) {
            in.docId = 0;
            in.page = 0;
            for (Map.Entry<Integer, Doc> e : in.docs.entrySet()) {
                in.docId = e.getKey();
                in.page = e.getValue().pd.getNumberOfPages() > 0 ? 1 : 0;
            }
        }
        return 1;
    }

    /** Full save (append 0) or incremental update; the document is reopened from the result. */
    private static byte[] save(Instance in, boolean incremental) {
        Doc d = in == null ? null : in.doc();
        if (d == null) {
            return new byte[0];
        }
        try {
            applyPdfaMode(in, d.pd);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (incremental && d.fromBytes) {
                d.pd.saveIncremental(out);
            } else {
                d.pd.save(out);
            }
            byte[] bytes = out.toByteArray();
            PDDocument reopened = Loader.loadPDF(bytes);
            closeQuietly(d.pd);
            d.pd = reopened;
            d.fromBytes = true;
            d.entries = null;
            return bytes;
        } catch (IOException e) {
            return new byte[0];
        }
    }

    @Implementation
    protected static byte[] DPLSaveToString(int instanceId) {
        return save(in(instanceId), false);
    }

    @Implementation
    protected static byte[] DPLAppendToString(int instanceId, int mode) {
        return save(in(instanceId), true);
    }

    /** 1 = encrypted. */
    @Implementation
    protected static int DPLEncrypted(int instanceId) {
        Instance in = in(instanceId);
        Doc d = in == null ? null : in.doc();
        return d != null && d.pd.isEncrypted() ? 1 : 0;
    }

    /** 2 = PDF/A-1b, 301 = PDF/A-3b, 0 = off; written as XMP identification when saving. */
    @Implementation
    protected static int DPLSetPDFAMode(int instanceId, int mode) {
        Instance in = in(instanceId);
        if (in == null || (mode != 0 && mode != 2 && mode != 301)) {
            return 0;
        }
        in.pdfaMode = mode;
        return 1;
    }

    private static void applyPdfaMode(Instance in, PDDocument pd) throws IOException {
        if (in.pdfaMode == 0 || metadataOf(pd).contains("pdfaid:part")) {
            return;
        }
        String part = in.pdfaMode == 2 ? "1" : "3";
        String xmp = "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
                + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">"
                + "<pdfaid:part>" + part + "</pdfaid:part><pdfaid:conformance>B</pdfaid:conformance>"
                + "</rdf:Description></rdf:RDF></x:xmpmeta><?xpacket end=\"w\"?>";
        PDMetadata metadata = new PDMetadata(pd);
        metadata.importXMPMetadata(xmp.getBytes(StandardCharsets.UTF_8));
        pd.getDocumentCatalog().setMetadata(metadata);
    }

    private static String metadataOf(PDDocument pd) throws IOException {
        PDMetadata metadata = pd.getDocumentCatalog().getMetadata();
        if (metadata == null) {
            return "";
        }
        try (InputStream is = metadata.exportXMPMetadata()) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Implementation
    protected static String DPLGetDocumentMetadataA(int instanceId) {
        Instance in = in(instanceId);
        Doc d = in == null ? null : in.doc();
        try {
            return d == null ? "" : metadataOf(d.pd);
        } catch (IOException e) {
            return "";
        }
    }

    /** Keys: 0 version, 1 author, 2 title, 3 subject, 4 keywords, 5 creator, 6 producer, 7 created, 8 modified. */
    private static final String[] INFO_KEYS = {null, "Author", "Title", "Subject", "Keywords", "Creator", "Producer",
            "CreationDate", "ModDate"};

    @Implementation
    protected static String DPLGetInformationA(int instanceId, int key) {
        Instance in = in(instanceId);
        Doc d = in == null ? null : in.doc();
        if (d == null || key < 0 || key >= INFO_KEYS.length) {
            return "";
        }
        if (key == 0) {
            return String.valueOf(d.pd.getVersion());
        }
        String value = d.pd.getDocumentInformation().getCOSObject().getString(INFO_KEYS[key]);
        return value == null ? "" : value;
    }

    @Implementation
    protected static int DPLSetInformationA(int instanceId, int key, String value) {
        Instance in = in(instanceId);
        Doc d = in == null ? null : in.doc();
        if (d == null || key < 1 || key >= INFO_KEYS.length) {
            return 0;
        }
        PDDocumentInformation info = d.pd.getDocumentInformation();
        info.getCOSObject().setString(INFO_KEYS[key], value);
        d.pd.setDocumentInformation(info);
        return 1;
    }

    /** 0 = no NeedAppearances entry, 101 = entry false, 102 = entry true. */
    @Implementation
    protected static int DPLGetNeedAppearances(int instanceId) {
        PDAcroForm form = acroForm(in(instanceId), false);
        if (form == null || !form.getCOSObject().containsKey(COSName.NEED_APPEARANCES)) {
            return 0;
        }
        return form.getNeedAppearances() ? 102 : 101;
    }

    /** 1 sets it true, 0 false, any other value removes the entry. */
    @Implementation
    protected static int DPLSetNeedAppearances(int instanceId, int value) {
        PDAcroForm form = acroForm(in(instanceId), false);
        if (form == null) {
            return 0;
        }
        if (value == 0 || value == 1) {
            form.setNeedAppearances(value == 1);
        } else {
            form.getCOSObject().removeItem(COSName.NEED_APPEARANCES);
        }
        return 1;
    }

    // ---------------------------------------------------------------- pages and geometry

    @Implementation
    protected static int DPLPageCount(int instanceId) {
        Instance in = in(instanceId);
        Doc d = in == null ? null : in.doc();
        return d == null ? 0 : d.pd.getNumberOfPages();
    }

    @Implementation
    protected static int DPLSelectPage(int instanceId, int pageNumber) {
        Instance in = in(instanceId);
        Doc d = in == null ? null : in.doc();
        if (d == null || pageNumber < 1 || pageNumber > d.pd.getNumberOfPages()) {
            return 0;
        }
        in.page = pageNumber;
        return 1;
    }

    @Implementation
    protected static int DPLSelectedPage(int instanceId) {
        Instance in = in(instanceId);
        return in == null ? 0 : in.page;
    }

    /** Appends a page of the selected page's size, selects it and returns its number. */
    @Implementation
    protected static int DPLNewPage(int instanceId) {
        Instance in = in(instanceId);
        Doc d = in == null ? null : in.doc();
        if (d == null) {
            return 0;
        }
        PDPage current = in.page();
        PDRectangle size = current == null ? PDRectangle.A4 : current.getMediaBox();
        d.pd.addPage(new PDPage(new PDRectangle(size.getWidth(), size.getHeight())));
        in.page = d.pd.getNumberOfPages();
        return in.page;
    }

    @Implementation
    protected static int DPLSetPageDimensions(int instanceId, double width, double height) {
        Instance in = in(instanceId);
        PDPage page = in == null ? null : in.page();
        if (page == null || width <= 0 || height <= 0) {
            return 0;
        }
        PDRectangle box = new PDRectangle((float) (width * in.unit()), (float) (height * in.unit()));
        page.setMediaBox(box);
        page.setCropBox(box);
        return 1;
    }

    @Implementation
    protected static double DPLPageWidth(int instanceId) {
        Instance in = in(instanceId);
        PDPage page = in == null ? null : in.page();
        return page == null ? 0 : page.getCropBox().getWidth() / in.unit();
    }

    @Implementation
    protected static double DPLPageHeight(int instanceId) {
        Instance in = in(instanceId);
        PDPage page = in == null ? null : in.page();
        return page == null ? 0 : page.getCropBox().getHeight() / in.unit();
    }

    @Implementation
    protected static int DPLPageRotation(int instanceId) {
        Instance in = in(instanceId);
        PDPage page = in == null ? null : in.page();
        return page == null ? 0 : page.getRotation();
    }

    private static final COSName[] BOXES = {null, COSName.MEDIA_BOX, COSName.CROP_BOX, COSName.BLEED_BOX,
            COSName.TRIM_BOX, COSName.ART_BOX};

    /** Box 1 media, 2 crop, 3 bleed, 4 trim, 5 art: 1 when the page (or a parent) defines it. */
    @Implementation
    protected static int DPLHasPageBox(int instanceId, int box) {
        Instance in = in(instanceId);
        PDPage page = in == null ? null : in.page();
        if (page == null || box < 1 || box >= BOXES.length) {
            return 0;
        }
        for (COSDictionary node = page.getCOSObject(); node != null;
             node = node.getCOSDictionary(COSName.PARENT)) {
            if (node.getDictionaryObject(BOXES[box]) instanceof COSArray) {
                return 1;
            }
        }
        return 0;
    }

    private static PDRectangle box(PDPage page, int box) {
        switch (box) {
            case 2: return page.getCropBox();
            case 3: return page.getBleedBox();
            case 4: return page.getTrimBox();
            case 5: return page.getArtBox();
            default: return page.getMediaBox();
        }
    }

    /** Dimensions: 0 left, 1 top, 2 width, 3 height, 4 right, 5 bottom. */
    @Implementation
    protected static double DPLGetPageBox(int instanceId, int box, int dimension) {
        Instance in = in(instanceId);
        PDPage page = in == null ? null : in.page();
        if (page == null) {
            return 0;
        }
        PDRectangle mb = page.getMediaBox();
        PDRectangle r = box(page, box);
        switch (dimension) {
            case 0: return in.outX(mb, r.getLowerLeftX());
            case 1: return in.outY(mb, r.getUpperRightY());
            case 2: return r.getWidth() / in.unit();
            case 3: return r.getHeight() / in.unit();
            case 4: return in.outX(mb, r.getUpperRightX());
            case 5: return in.outY(mb, r.getLowerLeftY());
            default: return 0;
        }
    }

    @Implementation
    protected static int DPLSetOrigin(int instanceId, int origin) {
        Instance in = in(instanceId);
        if (in == null) {
            return 0;
        }
        in.origin = origin;
        return 1;
    }

    @Implementation
    protected static int DPLSetMeasurementUnits(int instanceId, int units) {
        Instance in = in(instanceId);
        if (in == null || units < 0 || units > 2) {
            return 0;
        }
        in.units = units;
        return 1;
    }

    /**
     * Makes the selected page upright with its media box at 0,0: the content is wrapped in the
     * transformation of its rotation and offset, and annotation rectangles are moved with it.
     */
    @Implementation
    protected static int DPLNormalizePage(int instanceId, int options) {
        Instance in = in(instanceId);
        PDPage page = in == null ? null : in.page();
        if (page == null) {
            return 0;
        }
        PDRectangle mb = page.getMediaBox();
        int rotation = ((page.getRotation() % 360) + 360) % 360;
        if (rotation == 0 && mb.getLowerLeftX() == 0 && mb.getLowerLeftY() == 0) {
            return 1;
        }
        float w = mb.getWidth();
        float h = mb.getHeight();
        // x' = a x + c y + e, y' = b x + d y + f, for content relative to the media box corner
        float[] m = rotation == 90 ? new float[]{0, -1, 1, 0, 0, w}
                : rotation == 180 ? new float[]{-1, 0, 0, -1, w, h}
                : rotation == 270 ? new float[]{0, 1, -1, 0, h, 0}
                : new float[]{1, 0, 0, 1, 0, 0};
        float e = m[4] - m[0] * mb.getLowerLeftX() - m[2] * mb.getLowerLeftY();
        float f = m[5] - m[1] * mb.getLowerLeftX() - m[3] * mb.getLowerLeftY();
        try {
            Doc d = in.doc();
            try (PDPageContentStream cs = new PDPageContentStream(d.pd, page, PDPageContentStream.AppendMode.PREPEND, false)) {
                cs.saveGraphicsState();
                cs.transform(new org.apache.pdfbox.util.Matrix(m[0], m[1], m[2], m[3], e, f));
            }
            try (PDPageContentStream cs = new PDPageContentStream(d.pd, page, PDPageContentStream.AppendMode.APPEND, false)) {
                cs.restoreGraphicsState();
            }
            for (PDAnnotation annotation : page.getAnnotations()) {
                PDRectangle r = annotation.getRectangle();
                if (r == null) {
                    continue;
                }
                float x1 = m[0] * r.getLowerLeftX() + m[2] * r.getLowerLeftY() + e;
                float y1 = m[1] * r.getLowerLeftX() + m[3] * r.getLowerLeftY() + f;
                float x2 = m[0] * r.getUpperRightX() + m[2] * r.getUpperRightY() + e;
                float y2 = m[1] * r.getUpperRightX() + m[3] * r.getUpperRightY() + f;
                annotation.setRectangle(new PDRectangle(Math.min(x1, x2), Math.min(y1, y2),
                        Math.abs(x2 - x1), Math.abs(y2 - y1)));
            }
            boolean quarter = rotation == 90 || rotation == 270;
            PDRectangle upright = new PDRectangle(quarter ? h : w, quarter ? w : h);
            page.setMediaBox(upright);
            page.setCropBox(upright);
            page.setRotation(0);
            return 1;
        } catch (IOException ex) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- text

    /** Collects the page's text as words (with their glyphs) grouped in lines. */
    private static final class TextCollector extends PDFTextStripper {
        final List<List<Object[]>> lines = new ArrayList<>();
        final Map<TextPosition, Integer> colours = new IdentityHashMap<>();
        private List<Object[]> line = new ArrayList<>();

        @Override
        protected void processTextPosition(TextPosition text) {
            int rgb = 0;
            try {
                rgb = getGraphicsState().getNonStrokingColor().toRGB();
            } catch (IOException | RuntimeException ignored) {
                // colour space without an RGB form: reported as black
            }
            colours.put(text, rgb);
            super.processTextPosition(text);
        }

        @Override
        protected void writeString(String text, List<TextPosition> positions) throws IOException {
            super.writeString(text, positions);
            if (!positions.isEmpty()) {
                line.add(new Object[]{text, new ArrayList<>(positions)});
            }
        }

        @Override
        protected void writeLineSeparator() throws IOException {
            super.writeLineSeparator();
            flush();
        }

        @Override
        protected void endPage(PDPage page) throws IOException {
            flush();
            super.endPage(page);
        }

        private void flush() {
            if (!line.isEmpty()) {
                lines.add(line);
                line = new ArrayList<>();
            }
        }
    }

    /** One CSV record: "font",colour,size,x1,y1,x2,y2,x3,y3,x4,y4,"text" (corners from bottom-left, anticlockwise). */
    @SuppressWarnings("unchecked")
    private static String record(Instance in, PDPage page, TextCollector tc, List<Object[]> words) {
        PDRectangle mb = page.getMediaBox();
        PDRectangle crop = page.getCropBox();
        StringBuilder text = new StringBuilder();
        double left = Double.MAX_VALUE;
        double right = -Double.MAX_VALUE;
        double baseline = 0;
        double top = -Double.MAX_VALUE;
        TextPosition first = null;
        for (Object[] word : words) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append((String) word[0]);
            for (TextPosition tp : (List<TextPosition>) word[1]) {
                double x = crop.getLowerLeftX() + tp.getTextMatrix().getTranslateX();
                double y = crop.getLowerLeftY() + tp.getTextMatrix().getTranslateY();
                if (first == null) {
                    first = tp;
                    baseline = y;
                }
                left = Math.min(left, x);
                right = Math.max(right, x + tp.getWidthDirAdj());
                top = Math.max(top, y + tp.getHeightDir());
            }
        }
        String font = first.getFont() == null || first.getFont().getName() == null ? "" : first.getFont().getName();
        Integer colour = tc.colours.get(first);
        double x1 = in.outX(mb, left);
        double x2 = in.outX(mb, right);
        double yBottom = in.outY(mb, baseline);
        double yTop = in.outY(mb, top);
        return String.format(Locale.ROOT, "\"%s\",#%06X,%.2f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,\"%s\"",
                font, colour == null ? 0 : colour, first.getFontSizeInPt(),
                x1, yBottom, x2, yBottom, x2, yTop, x1, yTop, text);
    }

    /** The line's text split at white space into words, each with its glyphs. */
    @SuppressWarnings("unchecked")
    private static List<Object[]> words(List<Object[]> line) {
        List<Object[]> words = new ArrayList<>();
        for (Object[] chunk : line) {
            StringBuilder text = new StringBuilder();
            List<TextPosition> glyphs = new ArrayList<>();
            for (TextPosition tp : (List<TextPosition>) chunk[1]) {
                if (tp.getUnicode().isBlank()) {
                    if (!glyphs.isEmpty()) {
                        words.add(new Object[]{text.toString(), glyphs});
                    }
                    text = new StringBuilder();
                    glyphs = new ArrayList<>();
                } else {
                    text.append(tp.getUnicode());
                    glyphs.add(tp);
                }
            }
            if (!glyphs.isEmpty()) {
                words.add(new Object[]{text.toString(), glyphs});
            }
        }
        return words;
    }

    /** Options: 3 = one CSV record per text line, 4 = one per word, other = plain text. */
    @Implementation
    protected static String DPLGetPageTextA(int instanceId, int options) {
        Instance in = in(instanceId);
        PDPage page = in == null ? null : in.page();
        if (page == null) {
            return "";
        }
        try {
            TextCollector tc = new TextCollector();
            tc.setSortByPosition(true);
            tc.setStartPage(in.page);
            tc.setEndPage(in.page);
            String plain = tc.getText(in.doc().pd);
            if (options != 3 && options != 4) {
                return plain;
            }
            StringBuilder out = new StringBuilder();
            for (List<Object[]> line : tc.lines) {
                if (options == 3) {
                    out.append(record(in, page, tc, line)).append("\r\n");
                } else {
                    for (Object[] word : words(line)) {
                        out.append(record(in, page, tc, List.<Object[]>of(word))).append("\r\n");
                    }
                }
            }
            return out.toString();
        } catch (IOException e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- form fields

    private static PDAcroForm acroForm(Instance in, boolean create) {
        Doc d = in == null ? null : in.doc();
        if (d == null) {
            return null;
        }
        PDAcroForm form = d.pd.getDocumentCatalog().getAcroForm(null);
        if (form == null && create) {
            form = new PDAcroForm(d.pd);
            d.pd.getDocumentCatalog().setAcroForm(form);
        }
        return form;
    }

    private static List<Entry> entries(Instance in) {
        Doc d = in == null ? null : in.doc();
        if (d == null) {
            return List.of();
        }
        if (d.entries == null) {
            d.entries = new ArrayList<>();
            PDAcroForm form = acroForm(in, false);
            if (form != null) {
                for (PDField field : form.getFieldTree()) {
                    if (field instanceof PDTerminalField) {
                        d.entries.add(new Entry((PDTerminalField) field, null));
                    }
                }
            }
            d.fieldCount = d.entries.size();
        }
        return d.entries;
    }

    private static Entry entry(int instanceId, int index) {
        List<Entry> list = entries(in(instanceId));
        return index < 1 || index > list.size() ? null : list.get(index - 1);
    }

    private static int pageOf(Instance in, PDAnnotationWidget widget) {
        if (widget == null) {
            return 0;
        }
        int number = 1;
        for (PDPage page : in.doc().pd.getPages()) {
            try {
                for (PDAnnotation annotation : page.getAnnotations()) {
                    if (annotation.getCOSObject() == widget.getCOSObject()) {
                        return number;
                    }
                }
            } catch (IOException ignored) {
                // unreadable annotations: not on this page
            }
            number++;
        }
        PDPage page = widget.getPage();
        return page == null ? 0 : in.doc().pd.getPages().indexOf(page) + 1;
    }

    private static PDRectangle mediaBoxOf(Instance in, int pageNumber) {
        return pageNumber < 1 ? PDRectangle.A4 : in.doc().pd.getPage(pageNumber - 1).getMediaBox();
    }

    @Implementation
    protected static int DPLFormFieldCount(int instanceId) {
        Instance in = in(instanceId);
        entries(in);
        return in == null || in.doc() == null ? 0 : in.doc().fieldCount;
    }

    /** 1 text, 2 push button, 3 check box, 4 radio button, 5 choice, 6 signature, 0 other. */
    @Implementation
    protected static int DPLGetFormFieldType(int instanceId, int index) {
        Entry e = entry(instanceId, index);
        if (e == null) {
            return 0;
        }
        PDField f = e.field;
        return f instanceof PDTextField ? 1 : f instanceof PDPushButton ? 2 : f instanceof PDCheckBox ? 3
                : f instanceof PDRadioButton ? 4 : f instanceof PDChoice ? 5 : f instanceof PDSignatureField ? 6 : 0;
    }

    @Implementation
    protected static String DPLGetFormFieldTitleA(int instanceId, int index) {
        Entry e = entry(instanceId, index);
        return e == null ? "" : e.field.getFullyQualifiedName();
    }

    @Implementation
    protected static String DPLGetFormFieldValueA(int instanceId, int index) {
        Entry e = entry(instanceId, index);
        if (e == null) {
            return "";
        }
        if (e.field instanceof PDChoice) {
            List<String> values = ((PDChoice) e.field).getValue();
            return values.isEmpty() ? "" : values.get(0);
        }
        if (e.field instanceof PDSignatureField) {
            PDSignature signature = ((PDSignatureField) e.field).getSignature();
            if (signature == null) {
                return "";
            }
            return signature.getName() != null ? signature.getName() : String.valueOf(signature.getFilter());
        }
        String value = e.field.getValueAsString();
        return value.isEmpty() && e.field instanceof PDButton && !(e.field instanceof PDPushButton) ? "Off" : value;
    }

    @Implementation
    protected static int DPLGetFormFieldPage(int instanceId, int index) {
        Entry e = entry(instanceId, index);
        return e == null ? 0 : pageOf(in(instanceId), e.widget());
    }

    /** Edges: 0 left, 1 top, 2 width, 3 height. */
    @Implementation
    protected static double DPLGetFormFieldBound(int instanceId, int index, int edge) {
        Instance in = in(instanceId);
        Entry e = entry(instanceId, index);
        PDAnnotationWidget widget = e == null ? null : e.widget();
        PDRectangle r = widget == null ? null : widget.getRectangle();
        if (r == null) {
            return 0;
        }
        PDRectangle mb = mediaBoxOf(in, pageOf(in, widget));
        switch (edge) {
            case 0: return in.outX(mb, r.getLowerLeftX());
            case 1: return in.outY(mb, r.getUpperRightY());
            case 2: return r.getWidth() / in.unit();
            case 3: return r.getHeight() / in.unit();
            default: return 0;
        }
    }

    @Implementation
    protected static int DPLSetFormFieldBounds(int instanceId, int index, double left, double top, double width,
                                               double height) {
        Instance in = in(instanceId);
        Entry e = entry(instanceId, index);
        PDAnnotationWidget widget = e == null ? null : e.widget();
        if (widget == null || width < 0 || height < 0) {
            return 0;
        }
        PDRectangle mb = mediaBoxOf(in, pageOf(in, widget));
        widget.setRectangle(in.inRect(mb, left, top, width, height));
        return 1;
    }

    /** Property 1 = border width (the border style's, or 1 when only a border colour is set), else 0. */
    @Implementation
    protected static double DPLGetFormFieldBorderProperty(int instanceId, int index, int property) {
        Instance in = in(instanceId);
        Entry e = entry(instanceId, index);
        PDAnnotationWidget widget = e == null ? null : e.widget();
        if (widget == null || property != 1) {
            return 0;
        }
        PDBorderStyleDictionary style = widget.getBorderStyle();
        if (style != null) {
            return style.getWidth() / in.unit();
        }
        PDAppearanceCharacteristicsDictionary mk = widget.getAppearanceCharacteristics();
        return mk != null && mk.getBorderColour() != null ? 1 / in.unit() : 0;
    }

    /** Quadding: 0 left, 1 centred, 2 right. */
    @Implementation
    protected static int DPLGetFormFieldAlignment(int instanceId, int index) {
        Entry e = entry(instanceId, index);
        return e != null && e.field instanceof PDVariableText ? ((PDVariableText) e.field).getQ() : 0;
    }

    /**
     * The style of the check mark as the app's buttons draw it, from the widget's caption
     * (ZapfDingbats): 0 cross, 1 check, 2 circle, 5 diamond, 6 square, 7 star; without a caption
     * check boxes use 1 and radio buttons 2.
     */
    @Implementation
    protected static int DPLGetFormFieldCheckStyle(int instanceId, int index) {
        Entry e = entry(instanceId, index);
        if (e == null || !(e.field instanceof PDCheckBox || e.field instanceof PDRadioButton)) {
            return 0;
        }
        PDAnnotationWidget widget = e.widget();
        PDAppearanceCharacteristicsDictionary mk = widget == null ? null : widget.getAppearanceCharacteristics();
        String caption = mk == null ? null : mk.getNormalCaption();
        String styles = "84lunH";
        int[] codes = {0, 1, 2, 5, 6, 7};
        if (caption != null && caption.length() == 1 && styles.contains(caption)) {
            return codes[styles.indexOf(caption)];
        }
        return e.field instanceof PDRadioButton ? 2 : 1;
    }

    @Implementation
    protected static String DPLGetFormFieldFontNameA(int instanceId, int index) {
        Instance in = in(instanceId);
        Entry e = entry(instanceId, index);
        if (e == null || !(e.field instanceof PDVariableText)) {
            return "";
        }
        String[] da = ((PDVariableText) e.field).getDefaultAppearance().trim().split("\\s+");
        for (int i = 1; i < da.length; i++) {
            if ("Tf".equals(da[i]) && i >= 2 && da[i - 2].startsWith("/")) {
                String resource = da[i - 2].substring(1);
                try {
                    PDResources dr = acroForm(in, false).getDefaultResources();
                    PDFont font = dr == null ? null : dr.getFont(COSName.getPDFName(resource));
                    return font == null || font.getName() == null ? resource : font.getName();
                } catch (IOException ex) {
                    return resource;
                }
            }
        }
        return "";
    }

    /** Text size from the default appearance; 0 = auto size. */
    @Implementation
    protected static double DPLGetFormFieldTextSize(int instanceId, int index) {
        Entry e = entry(instanceId, index);
        if (e == null || !(e.field instanceof PDVariableText)) {
            return 0;
        }
        String[] da = ((PDVariableText) e.field).getDefaultAppearance().trim().split("\\s+");
        for (int i = 1; i < da.length; i++) {
            if ("Tf".equals(da[i])) {
                try {
                    return Double.parseDouble(da[i - 1]);
                } catch (NumberFormatException ex) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /** Kids are the widgets of a field that has more than one. */
    @Implementation
    protected static int DPLGetFormFieldKidCount(int instanceId, int index) {
        Entry e = entry(instanceId, index);
        if (e == null || e.widget != null) {
            return 0;
        }
        int widgets = e.field.getWidgets().size();
        return widgets > 1 ? widgets : 0;
    }

    /** A temporary index (after the fields) for the kid, usable with the other form-field calls. */
    @Implementation
    protected static int DPLGetFormFieldKidTempIndex(int instanceId, int index, int kid) {
        Entry e = entry(instanceId, index);
        if (e == null || e.widget != null || kid < 1 || kid > e.field.getWidgets().size()) {
            return 0;
        }
        PDAnnotationWidget widget = e.field.getWidgets().get(kid - 1);
        List<Entry> list = entries(in(instanceId));
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).widget != null && list.get(i).widget.getCOSObject() == widget.getCOSObject()) {
                return i + 1;
            }
        }
        list.add(new Entry(e.field, widget));
        return list.size();
    }

    @Implementation
    protected static int DPLGetFormFieldMaxLen(int instanceId, int index) {
        Entry e = entry(instanceId, index);
        return e != null && e.field instanceof PDTextField ? Math.max(0, ((PDTextField) e.field).getMaxLen()) : 0;
    }

    @Implementation
    protected static int DPLGetFormFieldReadOnly(int instanceId, int index) {
        Entry e = entry(instanceId, index);
        return e != null && e.field.isReadOnly() ? 1 : 0;
    }

    @Implementation
    protected static int DPLGetFormFieldRequired(int instanceId, int index) {
        Entry e = entry(instanceId, index);
        return e != null && e.field.isRequired() ? 1 : 0;
    }

    @Implementation
    protected static int DPLSetFormFieldReadOnly(int instanceId, int index, int readOnly) {
        Entry e = entry(instanceId, index);
        if (e == null) {
            return 0;
        }
        e.field.setReadOnly(readOnly != 0);
        return 1;
    }

    @Implementation
    protected static int DPLSetFormFieldRequired(int instanceId, int index, int required) {
        Entry e = entry(instanceId, index);
        if (e == null) {
            return 0;
        }
        e.field.setRequired(required != 0);
        return 1;
    }

    /** Choice fields: their options; buttons: the widget's appearance states, "Off" first. */
    private static List<String[]> subItems(Entry e) {
        List<String[]> items = new ArrayList<>();
        if (e.field instanceof PDChoice) {
            List<String> exports = ((PDChoice) e.field).getOptionsExportValues();
            List<String> displays = ((PDChoice) e.field).getOptionsDisplayValues();
            for (int i = 0; i < exports.size(); i++) {
                items.add(new String[]{exports.get(i), i < displays.size() ? displays.get(i) : exports.get(i)});
            }
        } else if (e.field instanceof PDButton && !(e.field instanceof PDPushButton)) {
            items.add(new String[]{"Off", "Off"});
            List<PDAnnotationWidget> widgets = e.widget != null ? List.of(e.widget) : e.field.getWidgets();
            for (PDAnnotationWidget widget : widgets) {
                PDAppearanceDictionary ap = widget.getAppearance();
                PDAppearanceEntry normal = ap == null ? null : ap.getNormalAppearance();
                if (normal != null && normal.isSubDictionary()) {
                    for (COSName state : normal.getSubDictionary().keySet()) {
                        String name = state.getName();
                        if (items.stream().noneMatch(item -> item[0].equals(name))) {
                            items.add(new String[]{name, name});
                        }
                    }
                }
            }
        }
        return items;
    }

    @Implementation
    protected static int DPLGetFormFieldSubCount(int instanceId, int index) {
        Entry e = entry(instanceId, index);
        return e == null ? 0 : subItems(e).size();
    }

    @Implementation
    protected static String DPLGetFormFieldSubNameA(int instanceId, int index, int sub) {
        Entry e = entry(instanceId, index);
        List<String[]> items = e == null ? List.of() : subItems(e);
        return sub < 1 || sub > items.size() ? "" : items.get(sub - 1)[0];
    }

    @Implementation
    protected static String DPLGetFormFieldSubDisplayNameA(int instanceId, int index, int sub) {
        Entry e = entry(instanceId, index);
        List<String[]> items = e == null ? List.of() : subItems(e);
        return sub < 1 || sub > items.size() ? "" : items.get(sub - 1)[1];
    }

    /** Position of the widget among its page's annotations (the page's tab order). */
    @Implementation
    protected static int DPLGetFormFieldTabOrder(int instanceId, int index) {
        Instance in = in(instanceId);
        Entry e = entry(instanceId, index);
        PDAnnotationWidget widget = e == null ? null : e.widget();
        int page = pageOf(in, widget);
        if (page < 1) {
            return 0;
        }
        try {
            List<PDAnnotation> annotations = in.doc().pd.getPage(page - 1).getAnnotations();
            for (int i = 0; i < annotations.size(); i++) {
                if (annotations.get(i).getCOSObject() == widget.getCOSObject()) {
                    return i + 1;
                }
            }
        } catch (IOException ignored) {
            // unreadable annotations: no order
        }
        return 0;
    }

    /** Which: 1 multiline, 2 password, 3 file select, 4 do not spell check, 5 do not scroll. */
    @Implementation
    protected static int DPLGetFormFieldTextFlags(int instanceId, int index, int which) {
        Entry e = entry(instanceId, index);
        if (e == null || !(e.field instanceof PDTextField)) {
            return 0;
        }
        PDTextField t = (PDTextField) e.field;
        boolean set = which == 1 ? t.isMultiline() : which == 2 ? t.isPassword() : which == 3 ? t.isFileSelect()
                : which == 4 ? t.doNotSpellCheck() : which == 5 && t.doNotScroll();
        return set ? 1 : 0;
    }

    @Implementation
    protected static int DPLFindFormFieldByTitleA(int instanceId, String title) {
        Instance in = in(instanceId);
        List<Entry> list = entries(in);
        for (int i = 0; in != null && i < in.doc().fieldCount; i++) {
            if (list.get(i).field.getFullyQualifiedName().equals(title)) {
                return i + 1;
            }
        }
        return 0;
    }

    /** Types 1 (text) and 6 (signature): a new field with one widget on the selected page. */
    @Implementation
    protected static int DPLNewFormFieldA(int instanceId, String title, int type) {
        Instance in = in(instanceId);
        PDPage page = in == null ? null : in.page();
        if (page == null || title == null || title.isEmpty() || (type != 1 && type != 6)) {
            return 0;
        }
        PDAcroForm form = acroForm(in, true);
        if (form.getField(title) != null) {
            return 0;
        }
        try {
            PDTerminalField field = type == 6 ? new PDSignatureField(form) : new PDTextField(form);
            field.setPartialName(title);
            if (type == 1) {
                ((PDTextField) field).setDefaultAppearance("/Helv 0 Tf 0 g");
            }
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(new PDRectangle(0, 0, 0, 0));
            widget.setPage(page);
            widget.setPrinted(true);
            List<PDAnnotation> annotations = page.getAnnotations();
            annotations.add(widget);
            page.setAnnotations(annotations);
            form.getFields().add(field);
            in.doc().entries = null;
            return DPLFindFormFieldByTitleA(instanceId, field.getFullyQualifiedName());
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected static int DPLSetFormFieldValueA(int instanceId, int index, String value) {
        Entry e = entry(instanceId, index);
        if (e == null || e.field instanceof PDSignatureField || e.field instanceof PDPushButton) {
            return 0;
        }
        try {
            e.field.setValue(value);
            return 1;
        } catch (IOException | IllegalArgumentException ex) {
            return 0;
        }
    }

    @Implementation
    protected static int DPLSetFormFieldValueByTitleA(int instanceId, String title, String value) {
        int index = DPLFindFormFieldByTitleA(instanceId, title);
        return index == 0 ? 0 : DPLSetFormFieldValueA(instanceId, index, value);
    }

    /** Sets the widget's normal appearance to an empty placeholder of the widget's size. */
    @Implementation
    protected static int DPLSetFormFieldAppearanceFromStringA(int instanceId, int index, byte[] buffer, int format,
                                                              String appearance) {
        Instance in = in(instanceId);
        Entry e = entry(instanceId, index);
        PDAnnotationWidget widget = e == null ? null : e.widget();
        if (widget == null) {
            return 0;
        }
        PDRectangle r = widget.getRectangle();
        PDAppearanceStream stream = new PDAppearanceStream(in.doc().pd);
        stream.setBBox(new PDRectangle(r == null ? 0 : r.getWidth(), r == null ? 0 : r.getHeight()));
        stream.setResources(new PDResources());
        PDAppearanceDictionary dictionary = new PDAppearanceDictionary();
        dictionary.setNormalAppearance(stream);
        widget.setAppearance(dictionary);
        return 1;
    }

    // ---------------------------------------------------------------- images

    /** Keeps the image (any format PDFBox reads) for the selected document; returns its id. */
    @Implementation
    protected static int DPLAddImageFromString(int instanceId, byte[] image, int options) {
        Instance in = in(instanceId);
        if (in == null || in.doc() == null || image == null || image.length == 0) {
            return 0;
        }
        try {
            PDImageXObject.createFromByteArray(in.doc().pd, image, "image");
        } catch (IOException | IllegalArgumentException e) {
            return 0;
        }
        int id = in.nextImage++;
        in.images.put(id, image);
        in.image = id;
        return id;
    }

    @Implementation
    protected static int DPLSelectImage(int instanceId, int imageId) {
        Instance in = in(instanceId);
        if (in == null || !in.images.containsKey(imageId)) {
            return 0;
        }
        in.image = imageId;
        return 1;
    }

    private static PDAppearanceDictionary imageAppearance(PDDocument pd, byte[] image, float width, float height)
            throws IOException {
        PDAppearanceStream stream = new PDAppearanceStream(pd);
        stream.setBBox(new PDRectangle(width, height));
        stream.setResources(new PDResources());
        if (image != null && width > 0 && height > 0) {
            PDImageXObject xobject = PDImageXObject.createFromByteArray(pd, image, "image");
            try (PDPageContentStream cs = new PDPageContentStream(pd, stream)) {
                cs.drawImage(xobject, 0, 0, width, height);
            }
        }
        PDAppearanceDictionary dictionary = new PDAppearanceDictionary();
        dictionary.setNormalAppearance(stream);
        return dictionary;
    }

    /** Adds a printing watermark annotation showing the image at left, top, width, height. */
    @Implementation
    protected static int DPLAddWatermarkAnnotationFromImageIDA(int instanceId, double left, double top, double width,
                                                               double height, int imageId, int options) {
        Instance in = in(instanceId);
        PDPage page = in == null ? null : in.page();
        byte[] image = in == null ? null : in.images.get(imageId);
        if (page == null || image == null || width <= 0 || height <= 0) {
            return 0;
        }
        try {
            PDRectangle rect = in.inRect(page.getMediaBox(), left, top, width, height);
            COSDictionary dictionary = new COSDictionary();
            dictionary.setItem(COSName.TYPE, COSName.ANNOT);
            dictionary.setName(COSName.SUBTYPE, "Watermark");
            PDAnnotation annotation = PDAnnotation.createAnnotation(dictionary);
            annotation.setRectangle(rect);
            annotation.setPrinted(true);
            annotation.setPage(page);
            annotation.setAppearance(imageAppearance(in.doc().pd, image, rect.getWidth(), rect.getHeight()));
            List<PDAnnotation> annotations = page.getAnnotations();
            annotations.add(annotation);
            page.setAnnotations(annotations);
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- signing with passthrough

    private static SignProcess sign(int instanceId, int signId) {
        Instance in = in(instanceId);
        return in == null ? null : in.signs.get(signId);
    }

    @Implementation
    protected static int DPLNewSignProcessFromStringA(int instanceId, byte[] pdf, String outputFile) {
        Instance in = in(instanceId);
        if (in == null || pdf == null || pdf.length == 0) {
            return 0;
        }
        SignProcess sp = new SignProcess();
        sp.pdf = pdf.clone();
        int id = in.nextSign++;
        in.signs.put(id, sp);
        return id;
    }

    @Implementation
    protected static int DPLSetSignProcessFieldA(int instanceId, int signId, String field) {
        SignProcess sp = sign(instanceId, signId);
        if (sp == null) {
            return 0;
        }
        sp.field = field;
        return 1;
    }

    @Implementation
    protected static int DPLSetSignProcessFieldPage(int instanceId, int signId, int page) {
        SignProcess sp = sign(instanceId, signId);
        if (sp == null) {
            return 0;
        }
        sp.page = page;
        return 1;
    }

    /** Left, top, right, bottom in points from the page's bottom-left; all 0 makes the signature invisible. */
    @Implementation
    protected static int DPLSetSignProcessFieldBounds(int instanceId, int signId, double left, double top,
                                                      double right, double bottom) {
        SignProcess sp = sign(instanceId, signId);
        if (sp == null) {
            return 0;
        }
        sp.bounds = new double[]{left, top, right, bottom};
        return 1;
    }

    @Implementation
    protected static int DPLSetSignProcessFieldImageFromString(int instanceId, int signId, byte[] image, int options) {
        SignProcess sp = sign(instanceId, signId);
        if (sp == null) {
            return 0;
        }
        sp.image = image;
        return 1;
    }

    /** Reason, location and contact (the native's order, as the callers hand them over). */
    @Implementation
    protected static int DPLSetSignProcessInfoA(int instanceId, int signId, String reason, String location,
                                                String contact) {
        SignProcess sp = sign(instanceId, signId);
        if (sp == null) {
            return 0;
        }
        sp.reason = reason;
        sp.location = location;
        sp.contact = contact;
        return 1;
    }

    @Implementation
    protected static int DPLSetSignProcessCustomDictA(int instanceId, int signId, String key, String value,
                                                      int flags) {
        SignProcess sp = sign(instanceId, signId);
        if (sp == null || key == null || key.isEmpty()) {
            return 0;
        }
        sp.custom.put(key, value == null ? "" : value);
        return 1;
    }

    /** 1 = adbe.pkcs7.sha1, otherwise adbe.pkcs7.detached. */
    @Implementation
    protected static int DPLSetSignProcessSubFilter(int instanceId, int signId, int subFilter) {
        SignProcess sp = sign(instanceId, signId);
        if (sp == null) {
            return 0;
        }
        sp.subFilter = subFilter;
        return 1;
    }

    /** Reserves room for that many hex digits of the signature, filled in later by the caller. */
    @Implementation
    protected static int DPLSetSignProcessPassthrough(int instanceId, int signId, int size) {
        SignProcess sp = sign(instanceId, signId);
        if (sp == null || size <= 0) {
            return 0;
        }
        sp.reserve = size;
        return 1;
    }

    /**
     * Prepares the signature as an incremental update: signature dictionary with ByteRange and a
     * zero-filled Contents of the reserved size, in the named signature field (created, invisible,
     * when there is none), whose widget shows the image at the field's bounds or at the bounds set
     * (zero bounds: invisible). The result code is 1 on success, -1 when
     * the named field is not an unsigned signature field, 0 when the PDF cannot be prepared.
     */
    @Implementation
    protected static byte[] DPLEndSignProcessToString(int instanceId, int signId) {
        SignProcess sp = sign(instanceId, signId);
        if (sp == null) {
            return new byte[0];
        }
        sp.result = 0;
        try (PDDocument pd = Loader.loadPDF(sp.pdf)) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(sp.subFilter == 1 ? PDSignature.SUBFILTER_ADBE_PKCS7_SHA1
                    : PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setLocation(sp.location);
            signature.setReason(sp.reason);
            signature.setContactInfo(sp.contact);
            signature.setSignDate(Calendar.getInstance());
            PDAcroForm form = pd.getDocumentCatalog().getAcroForm(null);
            PDField named = form == null || sp.field == null ? null : form.getField(sp.field);
            PDSignatureField field = null;
            if (named != null) {
                if (!(named instanceof PDSignatureField) || ((PDSignatureField) named).getSignature() != null) {
                    sp.result = -1;
                    return new byte[0];
                }
                field = (PDSignatureField) named;
                field.getCOSObject().setItem(COSName.V, signature);
            }
            PDAnnotationWidget widget = field == null ? null : field.getWidgets().get(0);
            PDRectangle rect = widget == null ? null : widget.getRectangle();
            if (sp.bounds != null) {
                rect = new PDRectangle((float) sp.bounds[0], (float) sp.bounds[3],
                        (float) (sp.bounds[2] - sp.bounds[0]), (float) (sp.bounds[1] - sp.bounds[3]));
            }
            try (SignatureOptions options = new SignatureOptions()) {
                options.setPreferredSignatureSize(Math.max(1, (sp.reserve + 1) / 2));
                options.setPage(Math.max(0, sp.page - 1));
                pd.addSignature(signature, options);
                if (field == null && sp.field != null && !sp.field.isEmpty()) {
                    for (PDField f : pd.getDocumentCatalog().getAcroForm(null).getFieldTree()) {
                        if (f.getCOSObject().getDictionaryObject(COSName.V) == signature.getCOSObject()) {
                            f.setPartialName(sp.field);
                        }
                    }
                }
                if (widget != null && rect != null) {
                    widget.setRectangle(rect);
                    widget.setAppearance(imageAppearance(pd, sp.image, rect.getWidth(), rect.getHeight()));
                }
                for (Map.Entry<String, String> entry : sp.custom.entrySet()) {
                    signature.getCOSObject().setString(entry.getKey(), entry.getValue());
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ExternalSigningSupport external = pd.saveIncrementalForExternalSigning(out);
                external.setSignature(new byte[0]);
                sp.byteRange = signature.getByteRange();
                sp.result = 1;
                return out.toByteArray();
            }
        } catch (IOException | RuntimeException e) {
            return new byte[0];
        }
    }

    /** Parts 1-4: start and length of the two signed ranges; 5-8: their high words (always 0). */
    @Implementation
    protected static int DPLGetSignProcessByteRange(int instanceId, int signId, int part) {
        SignProcess sp = sign(instanceId, signId);
        if (sp == null || sp.byteRange == null || part < 1 || part > 8) {
            return 0;
        }
        return part <= sp.byteRange.length ? sp.byteRange[part - 1] : 0;
    }

    @Implementation
    protected static int DPLGetSignProcessResult(int instanceId, int signId) {
        SignProcess sp = sign(instanceId, signId);
        return sp == null ? 0 : sp.result;
    }

    @Implementation
    protected static int DPLReleaseSignProcess(int instanceId, int signId) {
        Instance in = in(instanceId);
        return in != null && in.signs.remove(signId) != null ? 1 : 0;
    }
}
