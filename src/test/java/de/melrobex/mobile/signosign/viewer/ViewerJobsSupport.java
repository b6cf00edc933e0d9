package de.melrobex.mobile.signosign.viewer;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.melrobex.mobile.signosign.FolderDocumentsProvider;
import de.melrobex.mobile.signosign.MainActivity;
import de.melrobex.mobile.signosign.R;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers of the viewer jobs: the app started with VIEW of a PDF, waiting, files. */
final class ViewerJobsSupport {

    private ViewerJobsSupport() {
    }

    /** Working folders and privacy confirmed, footer toolbar on, as a set-up device has them. */
    static SharedPreferences configured(File storage) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("privacy_statement", true)
                .putString("documentfolder", FolderDocumentsProvider.treeUri(new File(storage, "Documents")).toString())
                .putString("templatefolder", FolderDocumentsProvider.treeUri(new File(storage, "Templates")).toString())
                .putString("achivefolder", FolderDocumentsProvider.treeUri(new File(storage, "Archive")).toString())
                .putBoolean("showToolbar", true)
                .commit();
        return prefs;
    }

    /**
     * MainActivity started with VIEW of the file ("open with"), waited until the viewer has loaded it.
     * Frames come only as the test clock advances (the viewer's progress bar animates while it works).
     */
    static MainActivity openWith(File pdf) {
        MainActivity activity = start(pdf);
        DocumentViewer viewer = viewer(activity);
        idleUntil("document loaded", () -> viewer.getSignoViewer() != null && viewer.getSignoViewer().getPageCount() > 0
                && viewer.getFooterToolbar() != null && viewer.getFooterToolbar().getSignButton().isEnabled());
        return activity;
    }

    /** MainActivity started with VIEW of the file, waited until the viewer is on screen. */
    static MainActivity start(File pdf) {
        // granted at install on a device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        ShadowChoreographer.setPaused(true);
        clearFileProviderRoots();
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(FolderDocumentsProvider.documentUri(pdf), "application/pdf");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idleUntil("viewer on screen", () -> viewer(activity) != null);
        return activity;
    }

    /**
     * FileProvider keeps the roots it resolved in a static cache; each Robolectric test has other
     * data folders, so the cache of an earlier test in the same JVM is dropped.
     */
    static void clearFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static DocumentViewer viewer(MainActivity activity) {
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return top instanceof DocumentViewer ? (DocumentViewer) top : null;
    }

    static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void back(MainActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app does work on Dispatchers.Default). */
    static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for: " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static Dialog awaitDialog(Dialog previous) {
        idleUntil("a dialog", () -> showingDialog() != null && showingDialog() != previous);
        return showingDialog();
    }

    static void clickButton(Dialog dialog, int which) {
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A PDF with one page per text, each text written near the top of its page. */
    static File pdf(File file, String... pageTexts) throws Exception {
        file.getParentFile().mkdirs();
        try (PDDocument doc = new PDDocument()) {
            for (String text : pageTexts) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    cs.newLineAtOffset(72, 700);
                    cs.showText(text);
                    cs.endText();
                }
            }
            doc.save(file);
        }
        return file;
    }

    static int pageCount(byte[] pdf) throws Exception {
        try (PDDocument doc = org.apache.pdfbox.Loader.loadPDF(pdf)) {
            return doc.getNumberOfPages();
        }
    }

    /** A small JPEG photo of one colour. */
    static File jpeg(File file, int width, int height, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The confirm button of the rectangle the viewer shows for placing a field or an image. */
    static ImageButton rectConfirmButton(View root) {
        return findImageButton(root, de.melrobex.signoapi.R.drawable.signoapi_rect_confirm);
    }

    private static ImageButton findImageButton(View view, int backgroundRes) {
        if (view instanceof ImageButton && view.getBackground() != null
                && shadowOf(view.getBackground()).getCreatedFromResId() == backgroundRes) {
            return (ImageButton) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageButton found = findImageButton(group.getChildAt(i), backgroundRes);
                if (found != null) return found;
            }
        }
        return null;
    }

}
