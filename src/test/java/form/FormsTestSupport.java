package form;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;


import de.melrobex.signoapi.api.STSignoViewer;
import de.melrobex.signoapi.main.ui.ViewerTestSupport;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test data for the form tests: a one-page PDF (600 x 800 pt) with a field of each kind, and the
 * viewer hosted in an activity as the app hosts it.
 */
final class FormsTestSupport {

    static final float PAGE_HEIGHT = 800;

    private FormsTestSupport() {
    }

    /**
     * Fields (left, top from the page's top-left corner, width, height in points): text "name"
     * (max length 5) at 50,100 200x20; required text "req" at 50,150 200x20; combo "combo" (a, b,
     * c; value a) at 50,200 150x20; list "list" (export x/y, display Ex/Why; value y) at 50,250
     * 150x40; check box "check" (on state Yes, off) at 50,320 20x20; radio "radio" with widgets "one"
     * at 50,370 and "two" at 100,370 (20x20, value one); push button "push" at 50,420 80x20.
     */
    static byte[] formPdf() throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(new PDRectangle(600, PAGE_HEIGHT));
            doc.addPage(page);
            PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            PDResources resources = new PDResources();
            resources.put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
            form.setDefaultResources(resources);
            form.setDefaultAppearance("/Helv 10 Tf 0 g");

            PDTextField name = new PDTextField(form);
            name.setPartialName("name");
            name.setDefaultAppearance("/Helv 10 Tf 0 g");
            name.setMaxLen(5);
            place(form, name, page, name.getWidgets().get(0), 50, 100, 200, 20);

            PDTextField req = new PDTextField(form);
            req.setPartialName("req");
            req.setDefaultAppearance("/Helv 10 Tf 0 g");
            req.setRequired(true);
            place(form, req, page, req.getWidgets().get(0), 50, 150, 200, 20);

            PDComboBox combo = new PDComboBox(form);
            combo.setPartialName("combo");
            combo.setDefaultAppearance("/Helv 10 Tf 0 g");
            combo.setOptions(List.of("a", "b", "c"));
            place(form, combo, page, combo.getWidgets().get(0), 50, 200, 150, 20);
            combo.setValue("a");

            PDListBox list = new PDListBox(form);
            list.setPartialName("list");
            list.setDefaultAppearance("/Helv 10 Tf 0 g");
            list.setOptions(List.of("x", "y"), List.of("Ex", "Why"));
            place(form, list, page, list.getWidgets().get(0), 50, 250, 150, 40);
            list.setValue("y");

            PDCheckBox check = new PDCheckBox(form);
            check.setPartialName("check");
            PDAnnotationWidget checkWidget = check.getWidgets().get(0);
            states(doc, checkWidget, "Yes");
            place(form, check, page, checkWidget, 50, 320, 20, 20);

            PDRadioButton radio = new PDRadioButton(form);
            radio.setPartialName("radio");
            List<PDAnnotationWidget> radioWidgets = new ArrayList<>();
            String[] onStates = {"one", "two"};
            for (int i = 0; i < onStates.length; i++) {
                PDAnnotationWidget widget = new PDAnnotationWidget();
                widget.setParent(radio);
                states(doc, widget, onStates[i]);
                widget.setRectangle(rect(50 + 50 * i, 370, 20, 20));
                widget.setPage(page);
                page.getAnnotations().add(widget);
                radioWidgets.add(widget);
            }
            radio.setWidgets(radioWidgets);
            form.getFields().add(radio);
            radio.setValue("one");

            PDPushButton push = new PDPushButton(form);
            push.setPartialName("push");
            place(form, push, page, push.getWidgets().get(0), 50, 420, 80, 20);

            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Two pages of 600 x 800 pt; page 2 is cropped by 20 pt on the left and 30 pt at the top. Text
     * field "p1" on page 1 and "p2" on page 2, both at 70,130 100x20 from the media box's top-left
     * corner.
     */
    static byte[] croppedPagesPdf() throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            for (int i = 1; i <= 2; i++) {
                PDPage page = new PDPage(new PDRectangle(600, PAGE_HEIGHT));
                if (i == 2) {
                    page.setCropBox(new PDRectangle(20, 0, 580, PAGE_HEIGHT - 30));
                }
                doc.addPage(page);
                PDTextField field = new PDTextField(form);
                field.setPartialName("p" + i);
                field.setDefaultAppearance("/Helv 10 Tf 0 g");
                place(form, field, page, field.getWidgets().get(0), 70, 130, 100, 20);
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** A one-page PDF without a form. */
    static byte[] plainPdf() throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.addPage(new PDPage(new PDRectangle(600, PAGE_HEIGHT)));
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static PDRectangle rect(float left, float top, float width, float height) {
        return new PDRectangle(left, PAGE_HEIGHT - top - height, width, height);
    }

    private static void place(PDAcroForm form, PDField field, PDPage page, PDAnnotationWidget widget, float left,
                              float top, float width, float height) throws Exception {
        widget.setRectangle(rect(left, top, width, height));
        widget.setPage(page);
        page.getAnnotations().add(widget);
        form.getFields().add(field);
    }

    /** Normal appearances for the off state and the given on state; the widget starts off. */
    private static void states(PDDocument doc, PDAnnotationWidget widget, String on) {
        COSDictionary normal = new COSDictionary();
        for (String state : new String[]{on, "Off"}) {
            PDAppearanceStream stream = new PDAppearanceStream(doc);
            stream.setBBox(new PDRectangle(20, 20));
            normal.setItem(COSName.getPDFName(state), stream);
        }
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.getCOSObject().setItem(COSName.N, normal);
        widget.setAppearance(appearance);
        widget.setAppearanceState("Off");
    }

    /** The viewer as the app makes it (with its own toolbar), added to a new activity, with the document loaded. */
    static STSignoViewer openViewer(byte[] pdf) throws Exception {
        return ViewerTestSupport.openViewer(pdf, new ViewerTestSupport.Notifier(), true);
    }

    /**
     * The form widgets on the viewer's pages in the order they were added: EditText (text),
     * Spinner (choice) and the RelativeLayout tagged "buttonLayout" (check box, radio button).
     */
    static List<View> widgets(STSignoViewer viewer) {
        List<View> widgets = new ArrayList<>();
        for (View view : ViewerTestSupport.views(viewer, View.class)) {
            if (view instanceof EditText || view instanceof Spinner || "buttonLayout".equals(view.getTag())) {
                widgets.add(view);
            }
        }
        return widgets;
    }

    /** Lets the main looper run its due work and a few frames (layout passes). */
    /** Lets the viewer's background writes end and their posted refreshes run. */
    static void frames() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The saved document as PDFBox reads it. */
    static PDAcroForm savedForm(STSignoViewer viewer) throws Exception {
        return Loader.loadPDF(viewer.getDocumentAsFile()).getDocumentCatalog().getAcroForm();
    }
}
