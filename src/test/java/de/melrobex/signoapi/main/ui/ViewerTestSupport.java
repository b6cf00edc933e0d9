package de.melrobex.signoapi.main.ui;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import de.melrobex.signoapi.api.STFormFieldInfoDTO;
import de.melrobex.signoapi.api.STLicenceError;
import de.melrobex.signoapi.api.STSignoViewer;
import de.melrobex.signoapi.api.STSignoViewerCreator;
import de.melrobex.signoapi.api.STSignoViewerNotifier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The viewer as the app makes it (STSignoViewerCreator.newInstance, toolbar hidden, notifier set,
 * added as a fragment to an activity), and small PDFs made with PDFBox.
 */
public final class ViewerTestSupport {

    /** Page size of the test documents in points. */
    static final float PAGE_WIDTH = 300;
    static final float PAGE_HEIGHT = 400;

    private ViewerTestSupport() {
    }

    /** Records what the viewer tells its host. */
    public static final class Notifier implements STSignoViewerNotifier {
        final List<Integer> loaded = new ArrayList<>();
        final List<Object[]> rectsConfirmed = new ArrayList<>();
        final List<Integer> rectsCancelled = new ArrayList<>();

        @Override public void documentLoaded(int code) { loaded.add(code); }
        @Override public boolean viewerRectConfirmed(Rect rect, int page, int id) {
            rectsConfirmed.add(new Object[]{rect, page, id});
            return true;
        }
        @Override public void viewerRectCancelled(int id) { rectsCancelled.add(id); }
        @Override public void willStartSigning(String name, STStartSigningCallback callback) { }
        @Override public List<STFormFieldInfoDTO> signingProcessStarted(String name) { return new ArrayList<>(); }
        @Override public void signingProcessConfirmed(String name) { }
        @Override public void signingProcessCancelled(String name) { }
        @Override public void signingProcessFailed(String name, String message, String code) { }
        @Override public void backButtonPressed() { }
        @Override public boolean documentSaved() { return true; }
        @Override public boolean signatureInfoPressed() { return false; }
        @Override public void notifyLicenceStatus(STLicenceError error) { }
    }

    /** Pages of PAGE_WIDTH x PAGE_HEIGHT; page i (1-based) shows words[i-1] at (50, 100) from its top-left. */
    public static byte[] pdf(String... words) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String word : words) {
                PDPage page = new PDPage(new PDRectangle(PAGE_WIDTH, PAGE_HEIGHT));
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 20);
                    content.newLineAtOffset(50, PAGE_HEIGHT - 100);
                    content.showText(word);
                    content.endText();
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** An activity with the viewer added and the document loaded (waits for documentLoaded). */
    static STSignoViewer openViewer(byte[] pdf, Notifier notifier) throws Exception {
        return openViewer(pdf, notifier, false);
    }

    /** As above; with toolbar true the viewer shows its own toolbar (the app hides it). */
    public static STSignoViewer openViewer(byte[] pdf, Notifier notifier, boolean toolbar) throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        STSignoViewer viewer = STSignoViewerCreator.newInstance(activity);
        viewer.showToolbar(toolbar);
        viewer.setSignoViewerNotifier(notifier);
        viewer.loadDocumentFromFile(pdf);
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, (Fragment) viewer).commitNow();
        waitFor(() -> !notifier.loaded.isEmpty());
        return viewer;
    }

    /** Runs the main looper (and gives the viewer's worker threads time) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /** Runs what is due on the main looper, then lets one frame (16 ms) pass so views lay out and draw. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** All views below the viewer's root that are of the given class. */
    public static <T extends View> List<T> views(STSignoViewer viewer, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(((Fragment) viewer).requireView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }
}
