/*
 * Drives the PDF viewer under Robolectric with native graphics, through the same STSignoViewer
 * calls the app makes. Each test opens a generated PDF with ViewerTestSupport.openViewer and a
 * Notifier that records the viewer's callbacks (load results, confirmed and cancelled rects). It
 * then acts through the viewer's API or through synthetic touch events, waits with
 * ViewerTestSupport.idle or waitFor, and checks the view tree, the rendered page bitmaps or the
 * saved PDF rendered again by PDFBox. The helpers at the end build gestures (note strokes,
 * single-finger drags, two-finger pinches), read a page's bitmap and count pixels by colour. Notes
 * tests call startNotes, and must see it succeed, before they fetch the note canvas and draw on
 * it.
 */
package de.melrobex.signoapi.main.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.melrobex.signoapi.R;
import de.melrobex.signoapi.api.STNotesConfig;
import de.melrobex.signoapi.api.STSignoViewer;
import de.melrobex.signoapi.api.STViewerRectDTO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import pdf.engine.ShadowLicensedEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The viewer's jobs through the calls the app makes (STSignoViewerCreator.newInstance, as MainViewModelLiveData). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicensedEngine.class, application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerJobsTest {

    /**
     * JUnit creates a new instance for each test, so each test starts with empty notifier lists.
     */
    private final ViewerTestSupport.Notifier notifier = new ViewerTestSupport.Notifier();

    @Test
    public void loadShowsOnePageViewPerPageWithRenderedBitmaps() throws Exception {
        // Three pages, one word each; openViewer returns only once loading has finished.
        STSignoViewer viewer = ViewerTestSupport.openViewer(ViewerTestSupport.pdf("one", "two", "three"), notifier);

        // Exactly one load report, with code 0 for success; a failed load reports -100 instead, as
        // documentThatIsNoPdfIsReportedAsLoadFailure shows.
        assertEquals(List.of(0), notifier.loaded);
        assertEquals(3, viewer.getPageCount());
        List<PageView> pages = ViewerTestSupport.views(viewer, PageView.class);
        assertEquals(3, pages.size());
        for (int i = 0; i < pages.size(); i++) {
            // Page views are in document order and their page numbers are 1-based.
            assertEquals(i + 1, pages.get(i).getPageNr());
            Bitmap bitmap = pageBitmap(pages.get(i));
            assertNotNull(bitmap);
            // the page is white with the word drawn in black
            assertTrue(countPixels(bitmap, Color.WHITE) > 0);
        }
        // the first page, shown at full size: the word drawn in black
        assertTrue(countDarkPixels(pageBitmap(pages.get(0))) > 0);
        // pages follow each other without gaps
        assertEquals(pages.get(0).getPageViewEndHeight(), pages.get(1).getPageViewStartHeight(), 0.5f);
    }

    @Test
    public void viewerWithItsOwnToolbarLoadsAndShowsTheViewerMenu() throws Exception {
        // The trailing true opens the variant this test names, the viewer with its own toolbar.
        STSignoViewer viewer = ViewerTestSupport.openViewer(ViewerTestSupport.pdf("one"), notifier, true);

        assertEquals(List.of(0), notifier.loaded);
        // The viewer is a Fragment, so its toolbar is looked up in the fragment's own view.
        androidx.appcompat.widget.Toolbar toolbar = ((androidx.fragment.app.Fragment) viewer).requireView().findViewById(R.id.tToolbar);
        assertNotNull(toolbar);
        android.view.Menu menu = toolbar.getMenu();
        assertNotNull(menu.findItem(R.id.sign_button));
        assertNotNull(menu.findItem(R.id.sign_summary_button));
        assertNotNull(menu.findItem(R.id.save_button));
        // the viewport sits below the toolbar
        ZoomableViewport viewport = ViewerTestSupport.views(viewer, ZoomableViewport.class).get(0);
        assertEquals(toolbar.getBottom(), viewport.getTop());
    }

    @Test
    public void scrollToPageMovesThePageStartToTheTopAndRendersIt() throws Exception {
        STSignoViewer viewer = ViewerTestSupport.openViewer(ViewerTestSupport.pdf("one", "two", "three"), notifier);
        List<PageView> pages = ViewerTestSupport.views(viewer, PageView.class);
        STSignoScrollView scrollView = ViewerTestSupport.views(viewer, STSignoScrollView.class).get(0);
        // The first page's bitmap width at zoom 1 is the full-size width; later checks compare
        // against it.
        int fitWidth = pageBitmap(pages.get(0)).getWidth();

        viewer.scrollToPage(2, false);
        // The wait covers the scroll and also page 3's bitmap reaching the full-size width,
        // because the assert below needs page 3 rendered at full size.
        ViewerTestSupport.waitFor(() -> scrollView.getScrollY() > 0 && pageBitmap(pages.get(2)).getWidth() == fitWidth);

        // Page 2 is pages.get(1); its start height, cut to an int, must be exactly the new scroll
        // offset.
        assertEquals((int) pages.get(1).getPageViewStartHeight(), scrollView.getScrollY());
        // the pages near page 2 are rendered at full size, page 3 included
        assertEquals(fitWidth, pageBitmap(pages.get(2)).getWidth());
    }

    @Test
    public void pinchZoomsInAndOutAndRerendersTheVisiblePages() throws Exception {
        STSignoViewer viewer = ViewerTestSupport.openViewer(ViewerTestSupport.pdf("one", "two"), notifier);
        ZoomableViewport viewport = ViewerTestSupport.views(viewer, ZoomableViewport.class).get(0);
        PageView first = ViewerTestSupport.views(viewer, PageView.class).get(0);
        int fitWidth = pageBitmap(first).getWidth();

        // The fingers spread from 180 to 300 px apart, about 1.67 times; the test asks only for a
        // zoom above 1.2.
        pinch(viewport, 180, 300);
        // A wider bitmap shows that the visible page was rendered again at the new zoom.
        ViewerTestSupport.waitFor(() -> pageBitmap(first).getWidth() > fitWidth);

        assertTrue(viewport.getZoom() > 1.2f);
        assertTrue(pageBitmap(first).getWidth() > fitWidth);
        View content = viewport.getChildAt(0);
        // The zoom is applied as a scale on the viewport's first child, the content view.
        assertEquals(viewport.getZoom(), content.getScaleX(), 0.001f);

        // Halving the span would drop below 1 from any zoom under 2, so the asserts below expect
        // the zoom to stop at exactly 1 and the bitmap to go back to full size.
        pinch(viewport, 300, 150);
        ViewerTestSupport.waitFor(() -> pageBitmap(first).getWidth() == fitWidth);

        assertEquals(1f, viewport.getZoom(), 0.001f);
        assertEquals(fitWidth, pageBitmap(first).getWidth());
    }

    @Test
    public void confirmedViewerRectIsReportedInPageCoordinates() throws Exception {
        STSignoViewer viewer = ViewerTestSupport.openViewer(ViewerTestSupport.pdf("one", "two"), notifier);
        // A 100 by 50 px rect given in screen pixels.
        int id = viewer.createViewerRect(new STViewerRectDTO(new Rect(60, 100, 160, 150),
                STViewerRectDTO.STViewerRectUnit.PX, Color.RED, Color.TRANSPARENT, null));
        ViewerTestSupport.idle();
        // Accepted rects get a positive id; refusals come back as negative codes (-1 and -200
        // below).
        assertTrue(id > 0);
        RectViewOverlay overlay = ViewerTestSupport.views(viewer, RectViewOverlay.class).get(0);
        ViewGroup parent = (ViewGroup) overlay.getParent();
        int at = parent.indexOfChild(overlay);
        // The overlay's controls are its next siblings in the parent: +1 confirm, +2 cancel, +3
        // move.
        View confirm = parent.getChildAt(at + 1);
        View move = parent.getChildAt(at + 3);

        // drag the move button by (+20, +30)
        float centre = move.getLayoutParams().width / 2f;
        // The press and the release are in the move button's own coordinates; only the +20, +30
        // difference moves the rect.
        touch(move, MotionEvent.ACTION_DOWN, centre, centre);
        touch(move, MotionEvent.ACTION_MOVE, centre + 20, centre + 30);
        touch(move, MotionEvent.ACTION_UP, centre + 20, centre + 30);
        ViewerTestSupport.idle();
        confirm.performClick();
        ViewerTestSupport.idle();

        assertEquals(1, notifier.rectsConfirmed.size());
        // Each confirmed entry is an array: [0] the rect in page points, [1] the 1-based page
        // number, [2] the rect's id.
        Rect pageRect = (Rect) notifier.rectsConfirmed.get(0)[0];
        assertEquals(1, notifier.rectsConfirmed.get(0)[1]);
        assertEquals(id, notifier.rectsConfirmed.get(0)[2]);
        // the view rect (80, 130, 180, 180) in points of page 1, whose image starts at the page margin
        PageView page = ViewerTestSupport.views(viewer, PageView.class).get(0);
        ImageView image = page.findViewById(R.id.page_image_view_id);
        // scale is image pixels per page point; for example, with 2 px per point and the image's
        // left edge at 10 px, the moved left edge at 80 px maps to (80 - 10) / 2 = 35 pt.
        float scale = image.getWidth() / ViewerTestSupport.PAGE_WIDTH;
        // The tolerance of 1.5 pt absorbs the rounding into the int Rect.
        assertEquals((80 - image.getLeft()) / scale, pageRect.left, 1.5f);
        assertEquals((130 - image.getTop()) / scale, pageRect.top, 1.5f);
        assertEquals(100 / scale, pageRect.width(), 1.5f);
        assertEquals(50 / scale, pageRect.height(), 1.5f);
        // Confirming also removes the overlay from the window.
        assertFalse(overlay.isAttachedToWindow());
    }

    @Test
    public void viewerRectOnAZoomedViewerIsMappedToThePage() throws Exception {
        STSignoViewer viewer = ViewerTestSupport.openViewer(ViewerTestSupport.pdf("one", "two"), notifier);
        ZoomableViewport viewport = ViewerTestSupport.views(viewer, ZoomableViewport.class).get(0);
        // Only idle, not waitFor: this test reads the zoom value and does not need the pages
        // rendered again.
        pinch(viewport, 180, 300);
        ViewerTestSupport.idle();
        View content = viewport.getChildAt(0);
        float zoom = viewport.getZoom();
        assertTrue(zoom > 1.2f);
        viewer.createViewerRect(new STViewerRectDTO(new Rect(60, 100, 160, 150),
                STViewerRectDTO.STViewerRectUnit.PX, Color.RED, Color.TRANSPARENT, null));
        ViewerTestSupport.idle();
        RectViewOverlay overlay = ViewerTestSupport.views(viewer, RectViewOverlay.class).get(0);
        ViewGroup parent = (ViewGroup) overlay.getParent();
        // Confirm at once, with no drag, so the rect is exactly the one created.
        parent.getChildAt(parent.indexOfChild(overlay) + 1).performClick();
        ViewerTestSupport.idle();

        assertEquals(1, notifier.rectsConfirmed.size());
        Rect pageRect = (Rect) notifier.rectsConfirmed.get(0)[0];
        ImageView image = ViewerTestSupport.views(viewer, PageView.class).get(0).findViewById(R.id.page_image_view_id);
        float scale = image.getWidth() / ViewerTestSupport.PAGE_WIDTH;
        // the screen rect (60, 100, 160, 150) seen through the zoom: content = (screen - pan) / zoom
        float left = (60 - content.getTranslationX()) / zoom;
        float top = (100 - content.getTranslationY()) / zoom;
        assertEquals((left - image.getLeft()) / scale, pageRect.left, 1.5f);
        assertEquals((top - image.getTop()) / scale, pageRect.top, 1.5f);
        // The size shrinks by both factors; for example, with zoom 1.5 and scale 2, the 100 px
        // width becomes 100 / 1.5 / 2 ≈ 33 pt.
        assertEquals(100 / zoom / scale, pageRect.width(), 1.5f);
        assertEquals(50 / zoom / scale, pageRect.height(), 1.5f);
    }

    @Test
    public void viewerRectLargerThanTheScreenOrInNotesModeIsRefused() throws Exception {
        STSignoViewer viewer = ViewerTestSupport.openViewer(ViewerTestSupport.pdf("one"), notifier);

        // 5000 px is far wider than the screen, which gives -1.
        assertEquals(-1, viewer.createViewerRect(new STViewerRectDTO(new Rect(0, 0, 5000, 50),
                STViewerRectDTO.STViewerRectUnit.PX, Color.RED, Color.TRANSPARENT, null)));
        // While notes mode is active, the same call is refused with -200 even for a rect of normal
        // size.
        startNotes(viewer, new STNotesConfig());
        assertEquals(-200, viewer.createViewerRect(new STViewerRectDTO(new Rect(60, 100, 160, 150),
                STViewerRectDTO.STViewerRectUnit.PX, Color.RED, Color.TRANSPARENT, null)));
        // Neither refused call left an overlay in the view tree.
        assertTrue(ViewerTestSupport.views(viewer, RectViewOverlay.class).isEmpty());
    }

    @Test
    public void documentThatIsNoPdfIsReportedAsLoadFailure() throws Exception {
        // Bytes that are not a PDF: one load report of -100, no page views, and a page count of
        // -1.
        STSignoViewer viewer = ViewerTestSupport.openViewer("no pdf".getBytes(), notifier);

        assertEquals(List.of(-100), notifier.loaded);
        assertTrue(ViewerTestSupport.views(viewer, PageView.class).isEmpty());
        assertEquals(-1, viewer.getPageCount());
    }

    @Test
    public void cancelledViewerRectIsReportedAndRemoved() throws Exception {
        STSignoViewer viewer = ViewerTestSupport.openViewer(ViewerTestSupport.pdf("one"), notifier);
        int id = viewer.createViewerRect(new STViewerRectDTO(new Rect(60, 100, 160, 150),
                STViewerRectDTO.STViewerRectUnit.PX, Color.RED, Color.TRANSPARENT, null));
        ViewerTestSupport.idle();
        RectViewOverlay overlay = ViewerTestSupport.views(viewer, RectViewOverlay.class).get(0);
        ViewGroup parent = (ViewGroup) overlay.getParent();
        // The sibling two after the overlay is the cancel button.
        View cancel = parent.getChildAt(parent.indexOfChild(overlay) + 2);

        cancel.performClick();
        ViewerTestSupport.idle();

        // The cancel report carries the id that createViewerRect returned, and no confirm is
        // reported.
        assertEquals(List.of(id), notifier.rectsCancelled);
        assertTrue(notifier.rectsConfirmed.isEmpty());
        assertTrue(ViewerTestSupport.views(viewer, RectViewOverlay.class).isEmpty());
    }

    @Test
    public void savedNotesAreInTheDocumentAndUndoRedoWork() throws Exception {
        STSignoViewer viewer = ViewerTestSupport.openViewer(ViewerTestSupport.pdf("one"), notifier);
        // The first stroke is drawn blue, 3 wide.
        startNotes(viewer, new STNotesConfig().withStrokeColor(Color.BLUE).withStrokeWidth(3));
        STNoteCanvasView canvas = ViewerTestSupport.views(viewer, STNoteCanvasView.class).get(0);

        stroke(canvas, 60);
        // The config changes mid-session, so the second stroke is drawn red, 4 wide.
        viewer.changeNotesConfig(new STNotesConfig().withStrokeColor(Color.RED).withStrokeWidth(4));
        stroke(canvas, 160);
        // Undo removes the red stroke and redo brings it back, so the saved page must hold both
        // colours.
        viewer.undoNote();
        viewer.redoNote();
        // Exactly one answer, and it means saved.
        assertEquals(List.of(true), saveNotes(viewer));
        // getDocumentAsFile returns the document bytes, which now include the saved notes.
        BufferedImage saved = renderFirstPage(viewer.getDocumentAsFile());
        assertTrue(countColour(saved, Color.BLUE) > 0);
        assertTrue(countColour(saved, Color.RED) > 0);
    }

    @Test
    public void undoneStrokeIsNotSaved() throws Exception {
        STSignoViewer viewer = ViewerTestSupport.openViewer(ViewerTestSupport.pdf("one"), notifier);
        startNotes(viewer, new STNotesConfig().withStrokeColor(Color.BLUE).withStrokeWidth(3));
        STNoteCanvasView canvas = ViewerTestSupport.views(viewer, STNoteCanvasView.class).get(0);

        stroke(canvas, 60);
        stroke(canvas, 160);
        viewer.undoNote();
        assertEquals(List.of(true), saveNotes(viewer));
        BufferedImage saved = renderFirstPage(viewer.getDocumentAsFile());
        // Rendering is at one pixel per point, so the test expects the strokes at canvas heights
        // 60 and 160 to fall in these row bands; only the first band may hold blue.
        assertTrue(countColour(saved, Color.BLUE, 40, 80) > 0);
        assertEquals(0, countColour(saved, Color.BLUE, 130, 180));
    }

    @Test
    public void cancelledNotesLeaveTheDocumentUnchanged() throws Exception {
        byte[] pdf = ViewerTestSupport.pdf("one");
        STSignoViewer viewer = ViewerTestSupport.openViewer(pdf, notifier);
        // Snapshot taken before notes mode, compared at the end.
        byte[] before = viewer.getDocumentAsFile();
        startNotes(viewer, new STNotesConfig().withStrokeColor(Color.BLUE).withStrokeWidth(3));
        STNoteCanvasView canvas = ViewerTestSupport.views(viewer, STNoteCanvasView.class).get(0);

        stroke(canvas, 60);
        viewer.cancelNotesMode();
        ViewerTestSupport.idle();

        // No blue anywhere, and the same byte length, shows that the cancelled stroke never
        // reached the document.
        assertEquals(0, countColour(renderFirstPage(viewer.getDocumentAsFile()), Color.BLUE));
        assertEquals(before.length, viewer.getDocumentAsFile().length);
    }

    @Test
    public void textSearchFindsTheWordOnlyOnTheAskedPage() throws Exception {
        STSignoViewer viewer = ViewerTestSupport.openViewer(ViewerTestSupport.pdf("alpha", "Signature here"), notifier);

        // as PrepareSignatureFields asks: page by page, end page 0, not case sensitive, not whole phrase
        List<?> onPage1 = viewer.startTextSearch("Signature", 1, 0, false, false);
        // Page numbers are 1-based; the word exists only on page 2.
        List<?> onPage2 = viewer.startTextSearch("Signature", 2, 0, false, false);

        assertTrue(onPage1.isEmpty());
        assertEquals(1, onPage2.size());
        Rect found = (Rect) onPage2.get(0);
        // the word starts 50 pt from the left; its baseline is 100 pt below the top
        assertEquals(50, found.left, 3);
        // The hit rect is in page points measured from the top, so it must straddle the area just
        // above the 100 pt baseline.
        assertTrue(found.top < 100 && found.bottom > 85);
    }

    // ---------------------------------------------------------------------------------------------

    private static void startNotes(STSignoViewer viewer, STNotesConfig config) throws InterruptedException {
        // Collects 0 for a start, or the failure code; the assert that follows turns a failed
        // start into a failed test.
        List<Integer> started = new ArrayList<>();
        viewer.startNotesMode(config, new STSignoViewer.STNotesStartCallback() {
            @Override public void onNotesModeStarted() { started.add(0); }
            @Override public void onNotesModeFailedToStart(int code) { started.add(code); }
        });
        ViewerTestSupport.waitFor(() -> !started.isEmpty());
        assertEquals(List.of(0), started);
    }

    /** Saves the notes and waits for the viewer's answers (true for saved). */
    private static List<Boolean> saveNotes(STSignoViewer viewer) throws InterruptedException {
        // onFailure is recorded as false, so a failure and an unsaved finish look the same to the
        // caller.
        List<Boolean> finished = new ArrayList<>();
        viewer.saveAndFinishNotesMode(new STSignoViewer.STNotesFinishCallback() {
            @Override public void onFinish(boolean saved) { finished.add(saved); }
            @Override public void onFailure(int code) { finished.add(false); }
        });
        ViewerTestSupport.waitFor(() -> !finished.isEmpty());
        return finished;
    }

    /** A horizontal stroke across the canvas at the given height (canvas coordinates). */
    private static void stroke(View canvas, float y) {
        // One gesture: down at x 40, moves from 50 to 200 in steps of 10 (16 moves), up at 200,
        // each event timed x ms after the down.
        long down = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 40, y, 0));
        for (int x = 50; x <= 200; x += 10) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, 200, y, 0));
        // Lets the canvas handle the gesture before the next step of the test.
        ViewerTestSupport.idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, so the view sees each call as a fresh event.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Two fingers on a horizontal line through the viewport's centre, moving from one distance apart to another. */
    private static void pinch(View viewport, float fromSpan, float toSpan) {
        // Centre of the viewport; both fingers stay on this horizontal line, symmetric around it.
        float cx = viewport.getWidth() / 2f;
        float cy = viewport.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Two fingers with ids 0 and 1, so the moves are read as one two-pointer gesture.
        props[0].id = 0;
        props[1].id = 1;
        props[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
        props[1].toolType = MotionEvent.TOOL_TYPE_FINGER;
        // Only the first finger is down; with a count of 1, the second pointer's zero coordinates
        // are ignored.
        viewport.dispatchTouchEvent(event(down, 0, MotionEvent.ACTION_DOWN, props, 1, cx - fromSpan / 2, cy, 0, 0));
        // The pointer index 1 is shifted into the action, so this is the second finger going down.
        viewport.dispatchTouchEvent(event(down, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                props, 2, cx - fromSpan / 2, cy, cx + fromSpan / 2, cy));
        for (int step = 1; step <= 10; step++) {
            // A linear step; for 180 to 300, step 5 gives 180 + 120 * 5 / 10 = 240 px apart.
            float span = fromSpan + (toSpan - fromSpan) * step / 10f;
            viewport.dispatchTouchEvent(event(down, 10 + step * 20, MotionEvent.ACTION_MOVE, props, 2,
                    cx - span / 2, cy, cx + span / 2, cy));
        }
        // The second finger lifts first, then the first finger ends the gesture with ACTION_UP.
        viewport.dispatchTouchEvent(event(down, 260, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                props, 2, cx - toSpan / 2, cy, cx + toSpan / 2, cy));
        viewport.dispatchTouchEvent(event(down, 280, MotionEvent.ACTION_UP, props, 1, cx - toSpan / 2, cy, 0, 0));
    }

    private static MotionEvent event(long down, long offset, int action, MotionEvent.PointerProperties[] props, int count,
                                     float x0, float y0, float x1, float y1) {
        // Two coords are always built; the pointer count decides how many the event uses.
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[0].pressure = 1;
        coords[0].size = 1;
        coords[1].x = x1;
        coords[1].y = y1;
        coords[1].pressure = 1;
        coords[1].size = 1;
        // After the coords: meta state 0, button state 0, x and y precision 1, then device id,
        // edge flags, source and flags all 0.
        return MotionEvent.obtain(down, down + offset, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static Bitmap pageBitmap(PageView page) {
        ImageView image = page.findViewById(R.id.page_image_view_id);
        // Null when the image does not hold a BitmapDrawable.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    private static int countPixels(Bitmap bitmap, int colour) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Exact match on the whole colour value, alpha included, so for WHITE only fully
                // opaque white pixels count.
                if (bitmap.getPixel(x, y) == colour) {
                    count++;
                }
            }
        }
        return count;
    }

    private static int countDarkPixels(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // Dark means all three channels below 100; lighter anti-aliased edges are not
                // counted.
                if (Color.red(p) < 100 && Color.green(p) < 100 && Color.blue(p) < 100) {
                    count++;
                }
            }
        }
        return count;
    }

    private static BufferedImage renderFirstPage(byte[] pdf) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // Scale 1 renders one pixel per point, which the row bands in the note tests rely on.
            return new PDFRenderer(doc).renderImage(0, 1f);
        }
    }

    private static int countColour(BufferedImage image, int colour) {
        return countColour(image, colour, 0, image.getHeight());
    }

    /** Pixels close to the colour (red or blue dominant) in the given rows, in points from the page top. */
    private static int countColour(BufferedImage image, int colour, int fromRow, int toRow) {
        int count = 0;
        // The rows are clamped to the image, so out-of-range bounds are safe.
        for (int y = Math.max(0, fromRow); y < Math.min(toRow, image.getHeight()); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int p = image.getRGB(x, y);
                // getRGB gives packed ARGB; the shifts pull out the red, green and blue channels.
                int r = (p >> 16) & 0xff;
                int g = (p >> 8) & 0xff;
                int b = p & 0xff;
                // Blue is checked when asked for; any other colour is treated as red, with the
                // same thresholds.
                boolean match = colour == Color.BLUE ? b > 150 && r < 120 && g < 120 : r > 150 && g < 120 && b < 120;
                if (match) {
                    count++;
                }
            }
        }
        return count;
    }
}
