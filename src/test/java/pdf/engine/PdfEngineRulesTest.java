package pdf.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;
import android.graphics.RectF;

import app.signing.PageList;
import de.melrobex.signoapi.api.STSignatureFieldInfoDTO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import signature.FormFieldCreator;
import signature.SignatureFieldRequest;
import signature.TextSearchOptions;
import signature.TextSearcher;
import signature2.SignatureFieldParser;

/** Rules of the PDFBox-backed engine that the jobs rest on (text records, fields, signing, images). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowLicensedEngine.class)
public class PdfEngineRulesTest {

    private static byte[] withKeywords(byte[] pdf, String keywords) throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            doc.getDocumentInformation().setKeywords(keywords);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    @Test
    public void textSearchFindsWordAtItsTopLeftPosition() throws Exception {
        PdfEngine engine = PdfEngineJobsTest.openEngine(PdfEngineJobsTest.makePdf(false));
        List found = new TextSearcher(engine).search(new TextSearchOptions("world", 1, false, true));

        assertEquals(1, found.size());
        Rect rect = (Rect) found.get(0);
        // baseline at y 700 on an 800 high page: 100 from the top; "Hello " is about 32 pt wide
        assertEquals(100, rect.bottom);
        assertTrue(rect.top < rect.bottom && rect.top > 85);
        assertTrue(rect.left > 120 && rect.left < 140);
        assertTrue(rect.right > rect.left + 20);
        assertTrue(new TextSearcher(engine).search(new TextSearchOptions("World", 2, false, true)).isEmpty());
        engine.close();
    }

    @Test
    public void keywordPlacementIsRelativeToTheLabelsLine() throws Exception {
        byte[] pdf = withKeywords(PdfEngineJobsTest.makePdf(false),
                "/sgnsignatures {1} /sgnsigner_1 {A} /sgnsignaturekw_1 {10 20 150 40 'World'}");
        PdfEngine engine = PdfEngineJobsTest.openEngine(pdf);

        List fields = SignatureFieldParser.parseFields(engine);

        assertEquals(1, fields.size());
        STSignatureFieldInfoDTO field = (STSignatureFieldInfoDTO) fields.get(0);
        assertEquals("A_1", field.getName());
        assertEquals(1, field.getPage());
        // the line "Hello World" starts at x 100 with its baseline 100 from the top
        assertEquals(new Rect(110, 120, 260, 160), field.getRectangle());
        engine.close();

        // a label that no page holds gives no field
        engine = PdfEngineJobsTest.openEngine(withKeywords(PdfEngineJobsTest.makePdf(false),
                "/sgnsignatures {1} /sgnsigner_1 {A} /sgnsignaturekw_1 {10 20 150 40 'Nowhere'}"));
        assertTrue(SignatureFieldParser.parseFields(engine).isEmpty());
        engine.close();
    }

    @Test
    public void createdSignatureFieldKeepsItsTopLeftBounds() throws Exception {
        byte[] pdf = PdfEngineJobsTest.makePdf(false);
        PdfEngine engine = PdfEngineJobsTest.openEngine(pdf);
        STSignatureFieldInfoDTO info = new STSignatureFieldInfoDTO("Sig1", 1, new Rect(100, 200, 300, 260));
        int result = new FormFieldCreator(new PageList(engine), engine)
                .createSignatureField(new SignatureFieldRequest(info, pdf, false));
        assertEquals(0, result);
        byte[] saved = engine.saveToString();
        engine.close();

        PdfEngine reopened = PdfEngineJobsTest.openEngine(saved);
        assertTrue(reopened.hasSignatureFieldTitled("Sig1"));
        assertFalse(reopened.hasSignatureFieldWithValue());
        reopened.setOrigin(5);
        assertEquals(new RectF(100, 200, 300, 260), reopened.getSignatureFieldBounds("Sig1"));
        reopened.close();
        try (PDDocument doc = Loader.loadPDF(saved)) {
            PDSignatureField field = (PDSignatureField) doc.getDocumentCatalog().getAcroForm().getField("Sig1");
            PDRectangle r = field.getWidgets().get(0).getRectangle();
            assertEquals(800 - 260, r.getLowerLeftY(), 0.01);
            assertEquals(100, r.getLowerLeftX(), 0.01);
        }
    }

    @Test
    public void appendKeepsTheOriginalBytesAsPrefix() throws Exception {
        byte[] original = PdfEngineJobsTest.makePdf(true);
        PdfEngine engine = PdfEngineJobsTest.openEngine(original);
        engine.setFormFieldValueByTitle("name", "X");

        byte[] appended = engine.appendToString(0);
        byte[] full = engine.saveToString();

        assertTrue(appended.length > original.length);
        assertArrayEquals(original, Arrays.copyOf(appended, original.length));
        assertFalse(Arrays.equals(original, Arrays.copyOf(full, original.length)));
        engine.close();
    }

    /** The calls and order of DocumentSigner.runSigningProcess and hashAndInsertSignature. */
    @Test
    public void signProcessReservesHexSpaceBetweenTheByteRanges() throws Exception {
        byte[] pdf = PdfEngineJobsTest.makePdf(false);
        PdfEngine engine = PdfEngineJobsTest.openEngine(pdf);
        STSignatureFieldInfoDTO info = new STSignatureFieldInfoDTO("Sig1", 1, new Rect(100, 200, 300, 260));
        assertEquals(0, new FormFieldCreator(new PageList(engine), engine)
                .createSignatureField(new SignatureFieldRequest(info, pdf, false)));
        byte[] unsigned = engine.saveToString();

        int id = engine.newSignProcessFromString(unsigned, "");
        engine.setSignProcessInfo(id, "Approved", "Berlin", "info@vendor.example");
        engine.setSignProcessFieldPage(id, 1);
        engine.setSignProcessField(id, "Sig1");
        engine.setSignProcessFieldImageFromString(id, png(), 6);
        engine.setSignProcessSubFilter(id, 2);
        engine.setSignProcessPassthrough(id, 5000);
        engine.setSignProcessCustomDict(id, "bPRO_sigVersion", "2.5.0", 0);
        byte[] prepared = engine.endSignProcessToString(id);

        assertEquals(1, engine.getSignProcessResult(id));
        int start1 = engine.getSignProcessByteRange(id, 1);
        int length1 = engine.getSignProcessByteRange(id, 2);
        int start2 = engine.getSignProcessByteRange(id, 3);
        int length2 = engine.getSignProcessByteRange(id, 4);
        assertEquals(0, engine.getSignProcessByteRange(id, 5));
        assertEquals(0, start1);
        assertEquals(prepared.length, start2 + length2);
        assertEquals('<', prepared[length1]);
        assertEquals('>', prepared[start2 - 1]);
        assertEquals(5000, start2 - length1 - 2);
        assertArrayEquals(unsigned, Arrays.copyOf(prepared, unsigned.length));

        // the caller puts its hex CMS at byte range value 2 + 1
        byte[] hex = "3082abcd".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(hex, 0, prepared, length1 + 1, hex.length);
        try (PDDocument doc = Loader.loadPDF(prepared)) {
            PDSignature signature = doc.getSignatureDictionaries().get(0);
            assertEquals("Berlin", signature.getLocation());
            assertEquals("Approved", signature.getReason());
            assertEquals("2.5.0", signature.getCOSObject().getString("bPRO_sigVersion"));
            assertEquals((byte) 0x30, signature.getContents()[0]);
            PDSignatureField field = (PDSignatureField) doc.getDocumentCatalog().getAcroForm().getField("Sig1");
            assertEquals(signature.getCOSObject(), field.getSignature().getCOSObject());
            assertEquals(200, field.getWidgets().get(0).getRectangle().getWidth(), 0.01);
        }
        assertEquals(1, engine.releaseSignProcess(id));
        engine.close();

        PdfEngine signed = PdfEngineJobsTest.openEngine(prepared);
        assertTrue(signed.hasSignatureFieldWithValue());
        signed.close();
    }

    @Test
    public void zeroSignBoundsMakeTheSignatureInvisible() throws Exception {
        byte[] pdf = PdfEngineJobsTest.makePdf(false);
        PdfEngine engine = PdfEngineJobsTest.openEngine(pdf);
        STSignatureFieldInfoDTO info = new STSignatureFieldInfoDTO("Sig1", 1, new Rect(100, 200, 300, 260));
        new FormFieldCreator(new PageList(engine), engine).createSignatureField(new SignatureFieldRequest(info, pdf, false));
        int id = engine.newSignProcessFromString(engine.saveToString(), "");
        engine.setSignProcessFieldBounds(id, 0.0, 0.0, 0.0, 0.0);
        engine.setSignProcessField(id, "Sig1");
        engine.setSignProcessFieldImageFromString(id, png(), 6);
        byte[] prepared = engine.endSignProcessToString(id);

        assertEquals(1, engine.getSignProcessResult(id));
        try (PDDocument doc = Loader.loadPDF(prepared)) {
            PDSignatureField field = (PDSignatureField) doc.getDocumentCatalog().getAcroForm().getField("Sig1");
            assertEquals(0, field.getWidgets().get(0).getRectangle().getWidth(), 0.0);
            assertTrue(field.getSignature() != null);
        }
        engine.close();
    }

    @Test
    public void signProcessRefusesAFieldThatIsNotASignatureField() throws Exception {
        PdfEngine engine = PdfEngineJobsTest.openEngine(PdfEngineJobsTest.makePdf(true));
        int id = engine.newSignProcessFromString(PdfEngineJobsTest.makePdf(true), "");
        engine.setSignProcessField(id, "name");
        engine.setSignProcessPassthrough(id, 5000);

        assertEquals(0, engine.endSignProcessToString(id).length);
        assertNotEquals(1, engine.getSignProcessResult(id));
        engine.close();
    }

    @Test
    public void imageBecomesAWatermarkAnnotationAtItsRect() throws Exception {
        PdfEngine engine = PdfEngineJobsTest.openEngine(PdfEngineJobsTest.makePdf(false));
        assertEquals(0, engine.addImageFromString("no image".getBytes(StandardCharsets.US_ASCII), 0));
        int image = engine.addImageFromString(png(), 0);
        assertEquals(1, engine.selectImage(image));
        engine.setOrigin(5);
        engine.selectPage(1);
        assertEquals(1, engine.addWatermarkAnnotationFromImageId(50, 100, 80, 40, image, 0));
        byte[] saved = engine.saveToString();
        engine.close();

        try (PDDocument doc = Loader.loadPDF(saved)) {
            PDAnnotation annotation = doc.getPage(0).getAnnotations().get(0);
            assertEquals("Watermark", annotation.getSubtype());
            PDRectangle r = annotation.getRectangle();
            assertEquals(50, r.getLowerLeftX(), 0.01);
            assertEquals(800 - 140, r.getLowerLeftY(), 0.01);
            assertEquals(80, r.getWidth(), 0.01);
            assertTrue(annotation.getNormalAppearanceStream().getResources().getXObjectNames().iterator().hasNext());
        }
    }

    @Test
    public void encryptedDocumentIsReportedProtected() throws Exception {
        byte[] plain = PdfEngineJobsTest.makePdf(false);
        byte[] encrypted;
        try (PDDocument doc = Loader.loadPDF(plain)) {
            StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "", new AccessPermission());
            doc.protect(policy);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            encrypted = out.toByteArray();
        }
        PdfEngine engine = PdfEngineJobsTest.openEngine(encrypted);
        assertTrue(engine.isProtected());
        engine.openDocument(plain, "");
        assertFalse(engine.isProtected());
        engine.close();
    }

    @Test
    public void normalizedRotatedPageIsUprightWithSwappedSides() throws Exception {
        byte[] pdf;
        try (PDDocument doc = Loader.loadPDF(PdfEngineJobsTest.makePdf(false))) {
            doc.getPage(0).setRotation(90);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            pdf = out.toByteArray();
        }
        PdfEngine engine = PdfEngineJobsTest.openEngine(pdf);
        assertEquals(90, engine.getPageRotation(1));
        assertEquals(1, engine.normalizePage());
        assertEquals(0, engine.getRotation());
        assertEquals(new android.util.Size(800, 600), engine.getPageDimension(1));
        engine.selectPage(1);
        String text = engine.getPageText(0);
        assertTrue(text.contains("Hello World"));
        engine.close();
    }

    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(1, 1, 0xff0000ff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
