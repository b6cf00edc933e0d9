/*
 * Exercises the viewer's jobs besides editing through the shared ViewerJobsSupport helpers. Each
 * test opens contract.pdf from a temporary Inbox folder in MainActivity and then clicks share or
 * archive or presses back. It checks the started intents, the files in Archive and Documents, the
 * dialogs and, for mail dispatch, what a GreenMail server received. The duplicate-name tests first
 * place an older one-page contract.pdf in the target folder, so the one-page and two-page counts
 * tell the files apart. changeDocument adds a signature field, so that leaving has unsaved changes
 * to ask about.
 */
package de.melrobex.mobile.signosign.viewer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import de.melrobex.mobile.signosign.DocumentManager;
import de.melrobex.mobile.signosign.FolderDocumentsProvider;
import de.melrobex.mobile.signosign.MainActivity;
import de.melrobex.mobile.signosign.R;
import hoststubs.AndroidKeyStoreProvider;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import pdf.engine.ShadowLicensedEngine;

import static de.melrobex.mobile.signosign.viewer.ViewerJobsSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The document viewer's jobs, each from MainActivity started with VIEW of a PDF ("open with"):
 * opening, sharing, archiving (with duplicates and e-mail) and leaving with unsaved changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicensedEngine.class)
public class DocumentViewerJobsTest {

    /**
     * A fresh folder per test keeps archived and saved files from reaching the next test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File storage;
    private SharedPreferences prefs;
    private File contract;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        FolderDocumentsProvider.register();
        storage = tmp.newFolder("storage");
        prefs = configured(storage);
        contract = pdf(new File(storage, "Inbox/contract.pdf"), "Contract between A and B", "Signature:");
    }

    @Test
    public void openedDocumentShowsItsNameAsTitleAndTheFooterToolbar() {
        MainActivity activity = openWith(contract);
        DocumentViewer viewer = viewer(activity);

        TextView title = viewer.requireView().findViewById(R.id.page_title);
        // The title is the file name without its .pdf extension.
        assertEquals("contract", title.getText().toString());
        assertEquals(View.VISIBLE, viewer.requireView().findViewById(R.id.footerToolbarId).getVisibility());
        // The test PDF opens as two pages.
        assertEquals(2, viewer.getSignoViewer().getPageCount());
    }

    @Test
    public void shareSendsThePdfThroughTheFileProvider() throws Exception {
        MainActivity activity = openWith(contract);

        click(activity.findViewById(R.id.shareBttn));
        idleUntil("share chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The SEND intent travels inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The stream is a content URI of the app's provider; reading it through the content
        // resolver must still give the two-page PDF.
        assertEquals("de.melrobex.mobile.signosign.provider", stream.getAuthority());
        assertEquals(2, pageCount(readAll(activity, stream)));
    }

    @Test
    public void archiveMovesACopyIntoTheArchiveFolderAndLeavesTheViewer() throws Exception {
        MainActivity activity = openWith(contract);

        click(activity.findViewById(R.id.archiveBttn));

        File archived = new File(storage, "Archive/contract.pdf");
        idleUntil("archived", archived::exists);
        idleUntil("back at the document manager", () -> top(activity) instanceof DocumentManager);
        assertEquals(2, pageCount(Files.readAllBytes(archived.toPath())));
    }

    @Test
    public void archiveWithADuplicateNameAsksAndKeepsBoth() throws Exception {
        pdf(new File(storage, "Archive/contract.pdf"), "older contract");
        MainActivity activity = openWith(contract);

        click(activity.findViewById(R.id.archiveBttn));
        Dialog ask = awaitDialog(null);
        // Neutral keeps both files: the new one gets the suffix (1), and the older one-page file
        // stays as it was.
        clickButton(ask, DialogInterface.BUTTON_NEUTRAL);

        File copy = new File(storage, "Archive/contract(1).pdf");
        // the copy is created before it is written, so the wait is for its whole content
        idleUntil("archived as a second file", () -> hasPages(copy, 2));
        assertEquals(1, pageCount(Files.readAllBytes(new File(storage, "Archive/contract.pdf").toPath())));
    }

    @Test
    public void archiveWithADuplicateNameCanOverwrite() throws Exception {
        pdf(new File(storage, "Archive/contract.pdf"), "older contract");
        MainActivity activity = openWith(contract);

        click(activity.findViewById(R.id.archiveBttn));
        // Positive overwrites: contract.pdf becomes the two-page version and no (1) copy appears.
        clickButton(awaitDialog(null), DialogInterface.BUTTON_POSITIVE);

        File archived = new File(storage, "Archive/contract.pdf");
        idleUntil("archive overwritten", () -> hasPages(archived, 2));
        assertFalse(new File(storage, "Archive/contract(1).pdf").exists());
    }

    @Test
    public void archivedDocumentIsSentByEmailWhenDispatchIsOn() throws Exception {
        // A server of its own for this test, on a free port; finally stops it even when an
        // assertion fails.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            mail.setUser("office@example.org", "clerk", "secret");
            // email_use_smtp switches on dispatch after archiving; the login and password match
            // the user just registered.
            prefs.edit().putBoolean("email_use_smtp", true)
                    .putString("email_username", "clerk").putString("email_password", "secret")
                    .putString("email_sender", "office@example.org").putString("email_receiver", "files@example.org")
                    .putString("email_subject", "Signed contract").putString("email_message_text", "Please file it.")
                    .putString("email_smtp_server", "127.0.0.1")
                    .putString("email_port", String.valueOf(mail.getSmtp().getPort()))
                    .putBoolean("email_use_ssl", false).commit();
            MainActivity activity = openWith(contract);

            click(activity.findViewById(R.id.archiveBttn));

            // One archive must produce exactly one mail.
            idleUntil("mail received", () -> mail.getReceivedMessages().length == 1);
            MimeMessage message = mail.getReceivedMessages()[0];
            assertEquals("Signed contract", message.getSubject());
            assertEquals("files@example.org", message.getAllRecipients()[0].toString());
            assertEquals("office@example.org", message.getFrom()[0].toString());
            MimeMultipart parts = (MimeMultipart) message.getContent();
            // Body part 1, the second part, carries the attachment named after the archived file.
            assertEquals("contract.pdf", parts.getBodyPart(1).getFileName());
            // Sending the mail does not replace archiving: the file is in Archive as well.
            assertTrue(new File(storage, "Archive/contract.pdf").exists());
        } finally {
            mail.stop();
        }
    }

    @Test
    public void leavingWithChangesAsksAndSaves() throws Exception {
        MainActivity activity = openWith(contract);
        changeDocument(activity);

        back(activity);
        // Neutral saves; the later tests use positive to discard and negative to cancel.
        clickButton(awaitDialog(null), DialogInterface.BUTTON_NEUTRAL);

        // Saving puts the file under Documents, not back into Inbox.
        File saved = new File(storage, "Documents/contract.pdf");
        idleUntil("saved into the documents folder", saved::exists);
        idleUntil("back at the document manager", () -> top(activity) instanceof DocumentManager);
    }

    @Test
    public void savingUnderADuplicateNameWaitsForTheReplaceQuestion() throws Exception {
        pdf(new File(storage, "Documents/contract.pdf"), "older contract");
        // Runs once with the question and once with autoSave. Both passes must stop at the replace
        // question while Documents/contract.pdf exists.
        for (boolean autoSave : new boolean[]{false, true}) {
            prefs.edit().putBoolean("autoSave", autoSave).commit();
            MainActivity activity = openWith(contract);
            changeDocument(activity);

            back(activity);
            Dialog replace = awaitDialog(null);
            // Without autoSave the save question comes first and neutral answers it; the replace
            // question follows.
            if (!autoSave) {
                clickButton(replace, DialogInterface.BUTTON_NEUTRAL);
                replace = awaitDialog(replace);
            }
            // The viewer must still be open while the replace question waits for an answer.
            assertNotNull("the viewer waits for the answer", viewer(activity));
            clickButton(replace, DialogInterface.BUTTON_NEUTRAL);

            // The suffix depends on the pass. The first pass saves contract(1).pdf, and the
            // autoSave pass then finds both files in the same folder and gets contract(2).pdf.
            File copy = new File(storage, autoSave ? "Documents/contract(2).pdf" : "Documents/contract(1).pdf");
            idleUntil("saved as a second file", copy::exists);
            idleUntil("back at the document manager", () -> top(activity) instanceof DocumentManager);
        }
    }

    @Test
    public void leavingWithChangesCanDiscardThem() throws Exception {
        MainActivity activity = openWith(contract);
        changeDocument(activity);

        back(activity);
        clickButton(awaitDialog(null), DialogInterface.BUTTON_POSITIVE);

        idleUntil("back at the document manager", () -> top(activity) instanceof DocumentManager);
        // Discarding writes nothing into Documents.
        assertFalse(new File(storage, "Documents/contract.pdf").exists());
    }

    @Test
    public void leavingWithChangesCanBeCancelled() throws Exception {
        MainActivity activity = openWith(contract);
        changeDocument(activity);

        back(activity);
        clickButton(awaitDialog(null), DialogInterface.BUTTON_NEGATIVE);

        assertNotNull("the viewer stays", viewer(activity));
        // Cancelling keeps the viewer and writes nothing into Documents.
        assertFalse(new File(storage, "Documents/contract.pdf").exists());
    }

    @Test
    public void autoSaveSavesWithoutAsking() throws Exception {
        prefs.edit().putBoolean("autoSave", true).commit();
        MainActivity activity = openWith(contract);
        changeDocument(activity);

        back(activity);

        File saved = new File(storage, "Documents/contract.pdf");
        idleUntil("saved into the documents folder", saved::exists);
        // autoSave must leave no dialog showing.
        assertNull(showingDialog());
    }

    /** False while the file is missing or not yet readable as a whole PDF. */
    private static boolean hasPages(File pdf, int pages) {
        try {
            // Reading or parsing a partly written file throws, and that counts as not ready.
            return pageCount(Files.readAllBytes(pdf.toPath())) == pages;
        } catch (Exception e) {
            return false;
        }
    }

    /** Adds a signature field through the viewer, which changes the document. */
    private static void changeDocument(MainActivity activity) {
        DocumentViewer viewer = viewer(activity);
        // 0 is taken as success; the field on page 1 spans 60 to 260 across and 600 to 680 down,
        // so it is 200 by 80.
        assertEquals(0, viewer.getSignoViewer().createNewSignatureField(
                new de.melrobex.signoapi.api.STSignatureFieldInfoDTO("Buyer", 1, new android.graphics.Rect(60, 600, 260, 680))));
    }

    private static byte[] readAll(MainActivity activity, Uri uri) throws Exception {
        // try-with-resources closes the stream once all bytes are read.
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }
}
