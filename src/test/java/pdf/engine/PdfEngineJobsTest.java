package pdf.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.RectF;
import android.util.Size;

import app.field.FormField;
import app.field.FormFieldCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The engine's jobs, through PdfEngineLoader.create().getEngine() as SignoSigner uses it, on PDFs
 * made here with PDFBox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowLicensedEngine.class)
public class PdfEngineJobsTest {

    /** Page 1: 600 x 800 with "Hello World" at (100, 700); page 2: US letter, empty; field "name" on page 1. */
    static byte[] makePdf(boolean withField) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage first = new PDPage(new PDRectangle(600, 800));
            doc.addPage(first);
            doc.addPage(new PDPage(PDRectangle.LETTER));
            PDType1Font helvetica = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            try (PDPageContentStream cs = new PDPageContentStream(doc, first)) {
                cs.beginText();
                cs.setFont(helvetica, 12);
                cs.newLineAtOffset(100, 700);
                cs.showText("Hello World");
                cs.endText();
            }
            if (withField) {
                PDAcroForm form = new PDAcroForm(doc);
                doc.getDocumentCatalog().setAcroForm(form);
                PDResources resources = new PDResources();
                resources.put(COSName.getPDFName("Helv"), helvetica);
                form.setDefaultResources(resources);
                PDTextField field = new PDTextField(form);
                field.setPartialName("name");
                field.setDefaultAppearance("/Helv 10 Tf 0 g");
                field.setMaxLen(20);
                PDAnnotationWidget widget = field.getWidgets().get(0);
                widget.setRectangle(new PDRectangle(50, 742, 200, 20));
                widget.setPage(first);
                first.getAnnotations().add(widget);
                form.getFields().add(field);
                field.setValue("Jane");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    static PdfEngine openEngine(byte[] pdf) throws Exception {
        PdfEngine engine = PdfEngineLoader.create().getEngine();
        engine.openDocument(pdf, "");
        return engine;
    }

    @Test
    public void opensPdfAndReadsPagesAndText() throws Exception {
        PdfEngine engine = openEngine(makePdf(false));

        assertEquals(2, engine.getPageCount());
        assertEquals(new Size(600, 800), engine.getPageDimension(1));
        assertEquals(new Size(612, 792), engine.getPageDimension(2));
        engine.selectPage(1);
        assertTrue(engine.getPageText(0).contains("Hello World"));
        engine.close();
    }

    @Test
    public void readsFormFields() throws Exception {
        PdfEngine engine = openEngine(makePdf(true));
        FormFieldCache cache = new FormFieldCache(engine, new ArrayList());
        cache.init();

        Set fields = cache.getFieldsByName("name");
        assertEquals(1, fields.size());
        FormField field = (FormField) fields.iterator().next();
        assertEquals("Jane", field.getValue());
        assertEquals(1, field.getPageNumber());
        // the max length is kept as the field id (TextFormField reads it from there)
        assertEquals(20, field.getFieldId());
        // top-left origin: 800 - 762 = 38 from the top edge
        assertEquals(new RectF(50, 38, 250, 58), field.getBounds());
        engine.close();
    }

    @Test
    public void setsFieldValueSavesAndReadsItBack() throws Exception {
        PdfEngine engine = openEngine(makePdf(true));
        assertEquals(1, engine.setFormFieldValueByTitle("name", "John Smith"));
        byte[] saved = engine.appendToString(0);
        engine.close();

        PdfEngine reopened = openEngine(saved);
        int index = reopened.findFormFieldByTitle("name");
        assertEquals(1, index);
        assertEquals("John Smith", reopened.getFormFieldValue(index));
        reopened.close();
    }
}
