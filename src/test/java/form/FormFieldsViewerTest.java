/*
 * Checks the viewer's form support on PDFs built by FormsTestSupport: a widget view per field
 * placed over its page, input through those widgets reaching the saved document, the field info it
 * reports, and how setFormFieldsInfo locks, unlocks and sets fields. Each test opens a fresh
 * viewer, acts on widgets or field info, then calls frames() so background writes and posted
 * refreshes finish before the document is saved and read back with PDFBox. The tests address
 * widgets by index into FormsTestSupport.widgets and rely on document order: 0 name, 1 req, 2
 * combo, 3 list, 4 check, 5 and 6 the radio widgets. A system property set before each test and
 * cleared after makes spinners report selections as on a device.
 */
package form;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import de.melrobex.signoapi.api.STButtonFieldInfoDTO;
import de.melrobex.signoapi.api.STChoiceFieldInfoDTO;
import de.melrobex.signoapi.api.STEditableFieldInfoDTO;
import de.melrobex.signoapi.api.STFormFieldInfoDTO;
import de.melrobex.signoapi.api.STFormFieldType;
import de.melrobex.signoapi.api.STSignoViewer;
import de.melrobex.signoapi.api.STTextFieldInfoDTO;
import de.melrobex.signoapi.main.ui.PageView;

import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pdf.engine.ShadowLicensedEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The form jobs through the viewer calls the app makes, on the PDF of {@link FormsTestSupport}
 * (fields name, req, combo, list, check, radio with widgets one and two, push).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicensedEngine.class, application = android.app.Application.class)
public class FormFieldsViewerTest {

    /** With it, a spinner tells its listener of a new selection on layout, as on a device. */
    private static final String REAL_SPINNER_SELECTION = "robolectric.useRealSpinnerSelection";

    /** Left, top, width, height in points of the widgets that get a view, in document order. */
    private static final float[][] PLACES = {
            {50, 100, 200, 20}, {50, 150, 200, 20}, {50, 200, 150, 20}, {50, 250, 150, 40},
            {50, 320, 20, 20}, {50, 370, 20, 20}, {100, 370, 20, 20}};

    /**
     * View class expected at the same index as PLACES; check box and radio widgets are the
     * RelativeLayouts that widgets() picks by their tag.
     */
    private static final Class<?>[] KINDS = {EditText.class, EditText.class, Spinner.class, Spinner.class,
            RelativeLayout.class, RelativeLayout.class, RelativeLayout.class};

    /**
     * Runs before every test so each viewer's spinners are built with the property already set.
     */
    @Before
    public void spinnersSelectAsOnADevice() {
        // Robolectric's default calls the listener inside setSelection, which the choice widget's
        // listener (it calls setSelection itself) would repeat without end.
        System.setProperty(REAL_SPINNER_SELECTION, "true");
    }

    @After
    public void spinnersBackToDefault() {
        // Cleared so tests in other classes see Robolectric's default spinner behaviour again.
        System.clearProperty(REAL_SPINNER_SELECTION);
    }

    @Test
    public void fieldsShowAsWidgetsOverTheirPageAtTheirPlace() throws Exception {
        STSignoViewer viewer = FormsTestSupport.openViewer(FormsTestSupport.formPdf());

        // Text, combo, list, check box and both radio widgets; the push button gets no widget
        // (FormWidgetManager.createWidgetOfType skips PUSH_BUTTON).
        List<View> widgets = FormsTestSupport.widgets(viewer);
        // Seven views: PLACES has one entry per widget that gets a view.
        assertEquals(PLACES.length, widgets.size());
        // The first widget is the reference: its pixel size gives the points-to-pixels scale and
        // its margins the page's offset.
        RelativeLayout.LayoutParams first = (RelativeLayout.LayoutParams) widgets.get(0).getLayoutParams();
        // For example, if the name field's view is 400 px wide, 400 / 200 pt gives a scale of 2.
        float scale = first.width / PLACES[0][2];
        for (int i = 0; i < PLACES.length; i++) {
            View widget = widgets.get(i);
            assertTrue(KINDS[i].isInstance(widget));
            // 1 means the widget sits inside the PageView of page 1; pageOf gives 0 when it has no
            // PageView parent.
            assertEquals(1, pageOf(widget));
            assertEquals(View.VISIBLE, widget.getVisibility());
            RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) widget.getLayoutParams();
            // Offsets are compared to the first widget so the page's own position cancels out;
            // with scale 2, req's top differs by (150 - 100) * 2 = 100 px. The 1.5 px allows for
            // rounding to whole pixels.
            assertEquals((PLACES[i][0] - PLACES[0][0]) * scale, place.leftMargin - first.leftMargin, 1.5);
            assertEquals((PLACES[i][1] - PLACES[0][1]) * scale, place.topMargin - first.topMargin, 1.5);
            assertEquals(PLACES[i][2] * scale, place.width, 1.5);
            assertEquals(PLACES[i][3] * scale, place.height, 1.5);
        }
    }

    @Test
    public void typingPickingAndTickingChangeTheValuesOfTheSavedDocument() throws Exception {
        STSignoViewer viewer = FormsTestSupport.openViewer(FormsTestSupport.formPdf());
        List<View> widgets = FormsTestSupport.widgets(viewer);

        ((EditText) widgets.get(0)).setText("abcdefgh");
        ((Spinner) widgets.get(2)).setSelection(2);
        // Index 4 is the check box and index 6 the radio widget "two"; each click turns its field
        // on.
        widgets.get(4).performClick();
        widgets.get(6).performClick();
        // Without this the save below could run before the viewer has written the new values.
        FormsTestSupport.frames();

        PDAcroForm saved = FormsTestSupport.savedForm(viewer);
        // Eight characters typed, but the field's max length 5 keeps "abcde".
        assertEquals("abcde", saved.getField("name").getValueAsString());
        // Position 2 of the options a, b, c.
        assertEquals(List.of("c"), ((PDChoice) saved.getField("combo")).getValue());
        assertEquals("Yes", saved.getField("check").getValueAsString());
        assertEquals("two", saved.getField("radio").getValueAsString());
        // The list was not touched, so it keeps the value "y" it was built with.
        assertEquals(List.of("y"), ((PDChoice) saved.getField("list")).getValue());
    }

    @Test
    public void formFieldsAreReportedWithTypeNamePageValueAndFlags() throws Exception {
        STSignoViewer viewer = FormsTestSupport.openViewer(FormsTestSupport.formPdf());

        // Every type, so the map holds all seven fields including the push button.
        Map<String, STFormFieldInfoDTO> fields = byName(viewer.getFormFields(EnumSet.allOf(STFormFieldType.class)));
        // Both calls report the same set of field names.
        assertEquals(fields.keySet(), byName(viewer.getFormFieldsInfo()).keySet());

        STTextFieldInfoDTO name = (STTextFieldInfoDTO) fields.get("name");
        assertEquals(STFormFieldType.TEXT, name.getFormFieldType());
        assertEquals(1, name.getPage());
        // Left, top, right, bottom in points from the page's top-left: 50 + 200 = 250 and 100 + 20
        // = 120.
        assertEquals(new Rect(50, 100, 250, 120), name.getRectangle());
        assertEquals("", name.getValue());
        assertFalse(name.isReadOnly());

        STChoiceFieldInfoDTO combo = (STChoiceFieldInfoDTO) fields.get("combo");
        assertEquals(STFormFieldType.CHOICE, combo.getFormFieldType());
        assertEquals("a", combo.getValue());
        assertEquals(List.of("a", "b", "c"), combo.getPossibleValues());
        assertEquals(List.of("x", "y"), ((STChoiceFieldInfoDTO) fields.get("list")).getPossibleValues());

        STButtonFieldInfoDTO check = (STButtonFieldInfoDTO) fields.get("check");
        assertEquals(STFormFieldType.BUTTON, check.getFormFieldType());
        // The check box's widget starts in its "Off" appearance state.
        assertEquals("Off", check.getValue());
        assertEquals("one", ((STEditableFieldInfoDTO) fields.get("radio")).getValue());
        assertEquals(STFormFieldType.BUTTON, fields.get("push").getFormFieldType());
    }

    /**
     * Both fields sit at the same place on their media boxes, so only the crop of page 2 tells
     * their rectangles apart.
     */
    @Test
    public void fieldRectanglesAreReportedRelativeToTheirOwnPage() throws Exception {
        STSignoViewer viewer = FormsTestSupport.openViewer(FormsTestSupport.croppedPagesPdf());

        Map<String, STFormFieldInfoDTO> fields = byName(viewer.getFormFieldsInfo());
        assertEquals(1, fields.get("p1").getPage());
        // Page 1 is not cropped: 70, 130 plus 100 x 20 gives right 170, bottom 150.
        assertEquals(new Rect(70, 130, 170, 150), fields.get("p1").getRectangle());
        assertEquals(2, fields.get("p2").getPage());
        // Page 2's crop removes 20 pt left and 30 pt top: 70 - 20 = 50 and 130 - 30 = 100.
        assertEquals(new Rect(50, 100, 150, 120), fields.get("p2").getRectangle());
    }

    @Test
    public void requiredFieldsAreReportedAsRequired() throws Exception {
        STSignoViewer viewer = FormsTestSupport.openViewer(FormsTestSupport.formPdf());

        Map<String, STFormFieldInfoDTO> fields = byName(viewer.getFormFieldsInfo());
        assertTrue(fields.get("req").isRequired());
        assertFalse(fields.get("name").isRequired());
    }

    @Test
    public void setFormFieldsInfoLocksTheFieldsAndTheirWidgetsRefuseInput() throws Exception {
        STSignoViewer viewer = FormsTestSupport.openViewer(FormsTestSupport.formPdf());
        List<View> widgets = FormsTestSupport.widgets(viewer);

        // As the app locks them (archived documents, signing): every editable field read-only.
        List<STEditableFieldInfoDTO> fields =
                viewer.getFormFields(EnumSet.of(STFormFieldType.BUTTON, STFormFieldType.TEXT, STFormFieldType.CHOICE));
        for (STEditableFieldInfoDTO field : fields) {
            field.setReadOnly(true);
        }
        // The raw cast lets a list of the editable subtype pass where a list of the base type is
        // taken; generic lists are not covariant.
        viewer.setFormFieldsInfo((List) fields);
        FormsTestSupport.frames();

        for (View widget : widgets) {
            // Locked widgets stop being shown.
            assertNotEquals(View.VISIBLE, widget.getVisibility());
        }
        assertFalse(widgets.get(0).isEnabled());
        // A click on the locked check box must leave its value alone, which the "Off" check below
        // proves.
        widgets.get(4).performClick();
        // Next on a locked text field finds no field to focus and stops
        ((EditText) widgets.get(0)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // Index 1 is "req", the field after "name".
        assertFalse(widgets.get(1).hasFocus());
        FormsTestSupport.frames();

        PDAcroForm saved = FormsTestSupport.savedForm(viewer);
        for (String name : new String[]{"name", "req", "combo", "list", "check", "radio"}) {
            assertTrue(name, saved.getField(name).isReadOnly());
        }
        assertEquals("Off", saved.getField("check").getValueAsString());
        // Each reported field but the push button reads read-only.
        for (STFormFieldInfoDTO info : viewer.getFormFieldsInfo()) {
            // The push button has no widget, so it is not locked.
            assertEquals(info.getName(), !"push".equals(info.getName()), ((STEditableFieldInfoDTO) info).isReadOnly());
        }
    }

    @Test
    public void valuesSetThroughSetFormFieldsInfoAreCutToTheMaxLength() throws Exception {
        STSignoViewer viewer = FormsTestSupport.openViewer(FormsTestSupport.formPdf());
        List<View> widgets = FormsTestSupport.widgets(viewer);

        Map<String, STFormFieldInfoDTO> fields = byName(viewer.getFormFieldsInfo());
        ((STEditableFieldInfoDTO) fields.get("name")).setValue("abcdefgh");
        ((STEditableFieldInfoDTO) fields.get("combo")).setValue("b");
        ((STEditableFieldInfoDTO) fields.get("check")).setValue("Yes");
        // Only these three are passed; the other fields keep their values.
        viewer.setFormFieldsInfo(List.of(fields.get("name"), fields.get("combo"), fields.get("check")));
        FormsTestSupport.frames();

        // Max length 5 applies here as it does to typed text.
        assertEquals("abcde", ((EditText) widgets.get(0)).getText().toString());
        // "b" is position 1 of a, b, c.
        assertEquals(1, ((Spinner) widgets.get(2)).getSelectedItemPosition());
        PDAcroForm saved = FormsTestSupport.savedForm(viewer);
        assertEquals("abcde", saved.getField("name").getValueAsString());
        assertEquals(List.of("b"), ((PDChoice) saved.getField("combo")).getValue());
        assertEquals("Yes", saved.getField("check").getValueAsString());
    }

    @Test
    public void lockedFieldsAreUnlockedAgainBySetFormFieldsInfo() throws Exception {
        STSignoViewer viewer = FormsTestSupport.openViewer(FormsTestSupport.formPdf());
        View name = FormsTestSupport.widgets(viewer).get(0);
        STEditableFieldInfoDTO info = (STEditableFieldInfoDTO) byName(viewer.getFormFieldsInfo()).get("name");

        info.setReadOnly(true);
        // The same DTO is sent twice, first locked then unlocked, so the second call must undo the
        // first in the view and in the document.
        viewer.setFormFieldsInfo(List.of(info));
        FormsTestSupport.frames();
        assertFalse(name.isEnabled());
        info.setReadOnly(false);
        viewer.setFormFieldsInfo(List.of(info));
        FormsTestSupport.frames();

        assertTrue(name.isEnabled());
        assertEquals(View.VISIBLE, name.getVisibility());
        assertFalse(FormsTestSupport.savedForm(viewer).getField("name").isReadOnly());
    }

    @Test
    public void aDocumentWithoutFieldsReportsNone() throws Exception {
        STSignoViewer viewer = FormsTestSupport.openViewer(FormsTestSupport.plainPdf());

        assertTrue(viewer.getFormFields(EnumSet.allOf(STFormFieldType.class)).isEmpty());
        // With no form the info call gives null, while getFormFields above gives an empty list.
        assertNull(viewer.getFormFieldsInfo());
        assertTrue(FormsTestSupport.widgets(viewer).isEmpty());
    }

    /**
     * Walks up the parents to the nearest PageView; 0 means the widget is not on a page.
     */
    private static int pageOf(View widget) {
        for (ViewParent parent = widget.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof PageView) {
                return ((PageView) parent).getPageNr();
            }
        }
        return 0;
    }

    /**
     * Keyed by field name; a repeated name would keep the last field, and both radio widgets
     * belong to one field named "radio".
     */
    private static Map<String, STFormFieldInfoDTO> byName(List<? extends STFormFieldInfoDTO> fields) {
        Map<String, STFormFieldInfoDTO> byName = new HashMap<>();
        for (STFormFieldInfoDTO field : fields) {
            byName.put(field.getName(), field);
        }
        return byName;
    }
}
