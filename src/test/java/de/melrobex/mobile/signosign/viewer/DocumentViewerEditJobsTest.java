/*
 * Drives the document viewer's editing actions under Robolectric. Each test opens contract.pdf,
 * made in setUp under a temporary Inbox folder, in MainActivity through the ViewerJobsSupport
 * helpers. It then clicks toolbar buttons and answers pickers, popups and dialogs. Results are
 * checked in the viewer's document bytes, page count, form fields or shared preferences. The
 * signing tests first put a signing certificate into the key store. signField chains addField,
 * startSigning and captureAndConfirm, and PDFBox reads the returned bytes back to count or inspect
 * signature dictionaries. Every wait is an idleUntil on a condition, and drawFrame gives the
 * capture dialog the drawn frames it waits for.
 */
package de.melrobex.mobile.signosign.viewer;

import app.signing2.SigningTestSupport;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import de.melrobex.mobile.signosign.FolderDocumentsProvider;
import de.melrobex.mobile.signosign.MainActivity;
import de.melrobex.mobile.signosign.R;
import de.melrobex.mobile.signosign.ShellTestSupport;
import de.melrobex.mobile.signosign.cert.CertCreateDTO;
import de.melrobex.mobile.signosign.cert.CertificateManager;
import de.melrobex.mobile.signosign.settings.PreferenceActivity;
import de.melrobex.signoapi.api.STFormFieldInfoDTO;
import de.melrobex.signoapi.api.STFormFieldType;
import de.melrobex.signoapi.api.STSignatureFieldInfoDTO;
import hoststubs.AndroidKeyStoreProvider;
import pdf.engine.ShadowLicensedEngine;

import static de.melrobex.mobile.signosign.viewer.ViewerJobsSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The viewer's editing jobs from MainActivity started with VIEW of a PDF: signing (new field by
 * rectangle, signing options and capture, automatic fields and signing, location, signer name),
 * images from gallery and camera, and notes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicensedEngine.class)
public class DocumentViewerEditJobsTest {

    /**
     * Each test gets a fresh folder, so files written by one test never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The folder passed to configured; the test PDF is created under its Inbox subfolder and the
     * gallery images under Pictures.
     */
    private File storage;
    /**
     * Preferences returned by configured; tests commit feature switches here before the document
     * is opened.
     */
    private SharedPreferences prefs;
    private File contract;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Installed before anything touches keys, since signingCertificate and the settings
        // activity store certificates in the Android key store, which a plain JVM does not have.
        AndroidKeyStoreProvider.install();
        FolderDocumentsProvider.register();
        app = RuntimeEnvironment.getApplication();
        storage = tmp.newFolder("storage");
        prefs = configured(storage);
        // Its text contains "Signature:", the search term the automatic-field tests set; the
        // page-count checks treat the opened document as two pages.
        contract = pdf(new File(storage, "Inbox/contract.pdf"), "Contract between A and B", "Signature:");
    }

    @Test
    public void signWithoutFieldPlacesARectangleAndCreatesTheField() {
        MainActivity activity = openWith(contract);
        DocumentViewer viewer = viewer(activity);

        click(activity.findViewById(R.id.signBttn));
        // The confirm button is looked up again after the wait, since it only exists once the
        // rectangle overlay is shown.
        idleUntil("rectangle shown", () -> rectConfirmButton(activity.getWindow().getDecorView()) != null);
        click(rectConfirmButton(activity.getWindow().getDecorView()));

        idleUntil("field created", () -> signatureFieldNames(viewer).contains("Signature1"));
    }

    @Test
    public void signOnAFieldGoesThroughSigningOptionsAndCaptureToASignedDocument() throws Exception {
        signingCertificate();
        MainActivity activity = openWith(contract);

        // signField only returns once the viewer's document holds exactly one signature
        // dictionary, so this count reads the bytes at that point.
        assertEquals(1, signatureCount(signField(activity)));
    }

    @Test
    public void signatureFieldsAreCreatedFromTheSearchTerm() {
        // createSignField with a searchTerm has the viewer add a signature field where the text is
        // found; the first such field is named signoSignSignature_1.
        prefs.edit().putBoolean("createSignField", true).putString("searchTerm", "Signature:").commit();
        MainActivity activity = openWith(contract);

        assertTrue(signatureFieldNames(viewer(activity)).contains("signoSignSignature_1"));
    }

    @Test
    public void automaticSigningStartsTheCaptureAfterLoading() throws Exception {
        signingCertificate();
        prefs.edit().putBoolean("createSignField", true).putString("searchTerm", "Signature:")
                .putBoolean("startAutomaticSigning", true).commit();
        // There is no click on Sign here: with startAutomaticSigning on, the capture for the found
        // field must open by itself after loading.
        MainActivity activity = start(contract);

        // The capture dialog is tagged with the field name, so the generated name is the one to
        // wait for.
        captureAndConfirm(activity, "signoSignSignature_1");
        idleUntil("signed", () -> signatureCount(viewer(activity).getSignoViewer().getDocumentAsFile()) == 1);
    }

    @Test
    public void signingLocationIsTakenFromTheDeviceLocation() throws Exception {
        // The permission, the enabled GPS provider and the simulated fix are all set up before the
        // document is opened.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.55);
        here.setLongitude(9.99);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        prefs.edit().putBoolean("captureLocation", true).commit();

        signingCertificate();
        MainActivity activity = openWith(contract);

        DocumentViewer viewer = viewer(activity);
        // The viewer keeps the fix as latitude / longitude, 53.55 and 9.99 giving "53.55 / 9.99".
        // The same string must also end up as the location entry of the first signature
        // dictionary.
        idleUntil("location taken", () -> "53.55 / 9.99".equals(viewer.getDocumentViewerModel().getUserLocation()));
        try (PDDocument signed = Loader.loadPDF(signField(activity))) {
            assertEquals("53.55 / 9.99", signed.getSignatureDictionaries().get(0).getLocation());
        }
    }

    @Test
    public void licenceReminderStaysOffWhileTheLicenceIsRefused() throws Exception {
        signingCertificate();
        MainActivity activity = openWith(contract);
        addField(viewer(activity), "Buyer");

        startSigning(activity);
        android.view.ViewGroup capture = awaitCapture(activity, "Buyer").findViewById(de.melrobex.signoapi.R.id.sign_capture);
        // The reminder prefix is the string resource with an empty argument, cut to its first 20
        // characters, so the check matches the reminder whatever text follows. substring throws if
        // that text is shorter than 20 characters.
        String reminder = app.getString(R.string.Server_not_reachable, "").substring(0, 20);
        // Only the direct children of the capture view are checked, and each must not be a
        // TextView that starts with the reminder.
        for (int i = 0; i < capture.getChildCount(); i++) {
            View child = capture.getChildAt(i);
            assertFalse(child instanceof android.widget.TextView && ((android.widget.TextView) child).getText().toString().startsWith(reminder));
        }
    }

    @Test
    public void signerNameIsAskedBeforeTheCaptureAgainAfterACancelOrATooShortOne() throws Exception {
        signingCertificate();
        prefs.edit().putBoolean("insertNameToSignature", true).putBoolean("enableTimeStamp", true).commit();
        MainActivity activity = openWith(contract);
        DocumentViewer viewer = viewer(activity);
        addField(viewer, "Buyer");

        startSigning(activity);
        // The first dialog after Sign and start is the name prompt; its negative button cancels
        // the signing.
        android.app.Dialog cancelled = awaitDialog(null);
        clickButton(cancelled, android.content.DialogInterface.BUTTON_NEGATIVE);
        assertTrue("Sign works after a cancel", activity.findViewById(R.id.signBttn).isEnabled());

        startSigning(activity);
        // "Al" has two letters, which the app answers with its too-short message instead of the
        // capture; enterSignerName returns the prompt, which is then passed to awaitDialog.
        android.app.Dialog tooShort = awaitDialog(enterSignerName(awaitDialog(cancelled), "Al"));
        assertEquals(app.getString(R.string.signer_name_short_message),
                ((android.widget.TextView) tooShort.findViewById(android.R.id.message)).getText().toString());
        clickButton(tooShort, android.content.DialogInterface.BUTTON_NEGATIVE);
        assertTrue("Sign works again", activity.findViewById(R.id.signBttn).isEnabled());

        startSigning(activity);
        // A full name is accepted, so the capture dialog for Buyer follows.
        enterSignerName(awaitDialog(tooShort), "Ann Buyer");
        captureAndConfirm(activity, "Buyer");

        idleUntil("signed", () -> signatureCount(viewer.getSignoViewer().getDocumentAsFile()) == 1);
    }

    @Test
    public void firstStartSignsWithTheSigningCertificateCreatedInTheSettings() throws Exception {
        MainActivity activity = openWith(contract);
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        settings.createStoreSignCertToKeyStore(
                new CertCreateDTO("Ann Signer", "ann@example.org", "ACME", "Harbour", "Hamburg", "DE", "2", "2048"));
        // Reports the certificate creation as successful to the settings activity.
        settings.onSignCertCreationComplete(true);

        // The certificate is read from the key store by its alias, so the check compares against
        // what was actually stored.
        X509Certificate created = (X509Certificate) ShellTestSupport.androidKeyStore().getCertificate("signingCertAlias");
        SigningTestSupport.assertSignedBy(signField(activity), created);
    }

    @Test
    public void afterDeleteAndImportInTheSettingsTheImportedCertificateSigns() throws Exception {
        signingCertificate();
        MainActivity activity = openWith(contract);
        // A fresh RSA key pair with a self-signed certificate, packed into a PKCS#12 file with its
        // password.
        KeyPair keys = SigningTestSupport.rsaKeyPair();
        X509Certificate imported = SigningTestSupport.selfSigned(keys, "CN=Imported Signer");
        File p12 = ShellTestSupport.pkcs12(new File(storage, "signer.p12"), keys, imported, "s3cret");
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        // Deleting first and then importing: the signature made afterwards must come from the
        // imported certificate and not from the one signingCertificate stored.
        settings.deleteSigningCertificate();
        settings.storeSigningPKCS12ToKeyStoreAndGetCertInfo(new java.io.FileInputStream(p12), "s3cret");

        SigningTestSupport.assertSignedBy(signField(activity), imported);
    }

    @Test
    public void oneGalleryImageGoesOntoANewPage() throws Exception {
        // In these tests captureImages "2" goes with the gallery and "1" with the camera.
        // bringImages "2" goes with a new page and "1" with placing the image by rectangle.
        prefs.edit().putString("captureImages", "2").putString("bringImages", "2").commit();
        MainActivity activity = openWith(contract);
        DocumentViewer viewer = viewer(activity);
        File photo = jpeg(new File(storage, "Pictures/photo.jpg"), 400, 300, Color.RED);

        click(activity.findViewById(R.id.imgBttn));
        answerPicker(activity, Uri.fromFile(photo));

        // One image adds one page to the two-page contract: 2 + 1 = 3.
        idleUntil("page added", () -> viewer.getSignoViewer().getPageCount() == 3);
    }

    @Test
    public void severalGalleryImagesGoTwoPerNewPage() throws Exception {
        prefs.edit().putString("captureImages", "2").putString("bringImages", "2").commit();
        MainActivity activity = openWith(contract);
        DocumentViewer viewer = viewer(activity);
        File a = jpeg(new File(storage, "Pictures/a.jpg"), 400, 300, Color.RED);
        File b = jpeg(new File(storage, "Pictures/b.jpg"), 300, 400, Color.GREEN);
        File c = jpeg(new File(storage, "Pictures/c.jpg"), 300, 300, Color.BLUE);

        click(activity.findViewById(R.id.imgBttn));
        answerPicker(activity, Uri.fromFile(a), Uri.fromFile(b), Uri.fromFile(c));

        // Three images at two per page need two new pages: 2 + 2 = 4.
        idleUntil("two pages added", () -> viewer.getSignoViewer().getPageCount() == 4);
    }

    @Test
    public void galleryImagePlacedFreelyByARectangle() throws Exception {
        prefs.edit().putString("captureImages", "2").putString("bringImages", "1").commit();
        MainActivity activity = openWith(contract);
        DocumentViewer viewer = viewer(activity);
        File photo = jpeg(new File(storage, "Pictures/photo.jpg"), 400, 300, Color.RED);
        // The byte size before the image, so the check below can tell the image from small changes
        // to the document.
        int before = viewer.getSignoViewer().getDocumentAsFile().length;

        click(activity.findViewById(R.id.imgBttn));
        answerPicker(activity, Uri.fromFile(photo));
        idleUntil("image rectangle shown", () -> rectConfirmButton(activity.getWindow().getDecorView()) != null);
        click(rectConfirmButton(activity.getWindow().getDecorView()));

        // More than 1000 extra bytes is taken as the embedded image. The page count stays at 2
        // because the image lands on an existing page.
        idleUntil("image added", () -> viewer.getSignoViewer().getDocumentAsFile().length > before + 1000);
        assertEquals(2, viewer.getSignoViewer().getPageCount());
    }

    @Test
    public void cameraPhotoGoesOntoANewPage() throws Exception {
        prefs.edit().putString("captureImages", "1").putString("bringImages", "2").commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = openWith(contract);
        DocumentViewer viewer = viewer(activity);

        click(activity.findViewById(R.id.imgBttn));
        idleUntil("camera screen", () -> top(activity) instanceof CameraFragment);
        // The host has no camera picture: the run writes the photo the capture would have saved.
        CameraFragment camera = (CameraFragment) top(activity);
        File photo = jpeg(new File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "photo.jpg"), 640, 480, Color.BLUE);
        // photoFile is private, so reflection points it at the JPEG written above before accept is
        // clicked.
        Field photoFile = CameraFragment.class.getDeclaredField("photoFile");
        photoFile.setAccessible(true);
        photoFile.set(camera, photo);
        click(camera.requireView().findViewById(R.id.acceptButton));

        // The camera set-up started with the screen may end after it has closed: the host has no
        // camera to bind, and the closed screen can no longer report that.
        try {
            // The wait also covers the camera provider's future, so the camera set-up ends inside
            // this try.
            idleUntil("page added, camera set-up ended", () -> viewer.getSignoViewer().getPageCount() == 3
                    && androidx.camera.lifecycle.ProcessCameraProvider.getInstance(activity).isDone());
            // Runs what the ended set-up posted to the main looper while the try still catches its
            // failure.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (IllegalStateException noCameraOnHost) {
            // Only the "not attached" failure of the closed screen is accepted, and any other
            // IllegalStateException fails the test; the page must still be added.
            assertTrue(noCameraOnHost.getMessage(), noCameraOnHost.getMessage().contains("not attached"));
            idleUntil("page added", () -> viewer.getSignoViewer().getPageCount() == 3);
        }
    }

    @Test
    public void notesWithPencilMarkerColourUndoRedoAndConfirm() {
        MainActivity activity = openWith(contract);
        DocumentViewer viewer = viewer(activity);

        click(activity.findViewById(R.id.noteBttn));
        idleUntil("drawing toolbar", () -> activity.findViewById(R.id.drawingToolbarId).getVisibility() == View.VISIBLE);
        assertTrue(viewer.getViewerIsInNotesMode());
        click(activity.findViewById(R.id.drawingLineBttn));
        assertEquals("PENCIL", prefs.getString("selected_drawing_tool", ""));
        click(activity.findViewById(R.id.drawingMarkerBttn));
        assertEquals("MARKER", prefs.getString("selected_drawing_tool", ""));
        click(activity.findViewById(R.id.undoDrawingBttn));
        click(activity.findViewById(R.id.redoDrawingBttn));

        shadowOf(activity).clickMenuItem(R.id.drawingConfirm);
        idleUntil("base toolbar back", () -> activity.findViewById(R.id.baseToolbarId).getVisibility() == View.VISIBLE);
        assertFalse(viewer.getViewerIsInNotesMode());
    }

    @Test
    public void notesLineColourIsChosenFromThePalette() {
        MainActivity activity = openWith(contract);

        click(activity.findViewById(R.id.noteBttn));
        idleUntil("drawing toolbar", () -> activity.findViewById(R.id.drawingToolbarId).getVisibility() == View.VISIBLE);
        click(activity.findViewById(R.id.drawingLineColorId));
        PopupWindow palette = shadowOf(app).getLatestPopupWindow();
        // The palette list is measured and laid out by hand, 600 px wide and at most 600 px high,
        // so that it has child views to click.
        androidx.recyclerview.widget.RecyclerView colours = palette.getContentView().findViewById(R.id.recyclerViewColors);
        colours.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        colours.layout(0, 0, 600, 600);
        // The third child of the laid-out list.
        click(colours.getChildAt(2));

        // Blue is also the default read back when the key is missing, so any other stored colour
        // shows that the click was saved.
        assertNotEquals(Color.BLUE, prefs.getInt("drawing_marker_color", Color.BLUE));
    }

    @Test
    public void backInNotesModeCancelsTheNotes() {
        MainActivity activity = openWith(contract);
        DocumentViewer viewer = viewer(activity);
        click(activity.findViewById(R.id.noteBttn));
        idleUntil("drawing toolbar", () -> activity.findViewById(R.id.drawingToolbarId).getVisibility() == View.VISIBLE);

        back(activity);

        idleUntil("base toolbar back", () -> activity.findViewById(R.id.baseToolbarId).getVisibility() == View.VISIBLE);
        assertFalse(viewer.getViewerIsInNotesMode());
        assertNotNull(viewer(activity));
    }

    // ---------------------------------------------------------------------------------------

    /**
     * A signing certificate in the device key store, as the settings create it, and the default
     * biometric certificate, which the app stores in the background on its first start.
     */
    private void signingCertificate() {
        CertificateManager certificates = new CertificateManager(app);
        // Stored in the Android key store through CertificateManager directly, without opening the
        // settings screen.
        certificates.createStoreSignCertToKeyStore(
                new CertCreateDTO("Ann Signer", "ann@example.org", "ACME", "Harbour", "Hamburg", "DE", "2", "2048"));
        certificates.storeDefaultBioCertToKeyStore(app);
    }

    /** A new field "Buyer" signed through Sign → start → capture; returns the signed PDF. */
    private static byte[] signField(MainActivity activity) {
        // Needs a signing certificate in the key store first. The field is added directly through
        // the viewer, so Sign goes to the signing options and not to the rectangle.
        DocumentViewer viewer = viewer(activity);
        addField(viewer, "Buyer");
        startSigning(activity);
        captureAndConfirm(activity, "Buyer");
        // Waits on the viewer's current bytes, and getDocumentAsFile is called again to return
        // them in their signed state.
        idleUntil("signed", () -> signatureCount(viewer.getSignoViewer().getDocumentAsFile()) == 1);
        return viewer.getSignoViewer().getDocumentAsFile();
    }

    /** Types the name into the signer-name prompt, confirms it and returns the prompt. */
    private static android.app.Dialog enterSignerName(android.app.Dialog prompt, String name) {
        // The first EditText found in the prompt's view tree is taken as the name field.
        findEditText(prompt.getWindow().getDecorView()).setText(name);
        clickButton(prompt, android.content.DialogInterface.BUTTON_POSITIVE);
        return prompt;
    }

    /** Sign, then start in the signing options: the way to the capture on an existing field. */
    private static void startSigning(MainActivity activity) {
        click(activity.findViewById(R.id.signBttn));
        // The signing options popup is the application's latest popup window, the one the Sign
        // click opened.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.startSignBtnId));
    }

    private static void addField(DocumentViewer viewer, String name) {
        // A result of 0 from createNewSignatureField is taken as success. The rectangle on page 1
        // is 200 by 80, from 60 to 260 across and 400 to 480 down.
        assertEquals(0, viewer.getSignoViewer().createNewSignatureField(new STSignatureFieldInfoDTO(name, 1, new Rect(60, 400, 260, 480))));
        // Runs the main-thread work the new field posted before the next click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> signatureFieldNames(DocumentViewer viewer) {
        List<String> names = new ArrayList<>();
        // Asks for signature fields only, and each entry is cast to STFormFieldInfoDTO to read its
        // name.
        for (Object field : viewer.getSignoViewer().getFormFields(EnumSet.of(STFormFieldType.SIGNATURE))) {
            names.add(((STFormFieldInfoDTO) field).getName());
        }
        return names;
    }

    private static int signatureCount(byte[] pdf) {
        // try-with-resources closes the loaded document.
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            return doc.getSignatureDictionaries().size();
        } catch (Exception e) {
            // -1 stands for bytes PDFBox cannot load, so a wait for a count of 1 stays false
            // instead of throwing.
            return -1;
        }
    }

    /** Answers the document picker that the image picker started with the given images. */
    private static void answerPicker(MainActivity activity, Uri... images) {
        // peek leaves the started intent in the queue, so the get that follows takes the same one.
        idleUntil("picker started", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Intent result = new Intent();
        // One image is returned as the result's data URI. Several go as ClipData with the first as
        // its initial item and the rest appended, the form a multi-select document picker returns.
        if (images.length == 1) {
            result.setData(images[0]);
        } else {
            ClipData clip = ClipData.newRawUri("images", images[0]);
            for (int i = 1; i < images.length; i++) clip.addItem(new ClipData.Item(images[i]));
            result.setClipData(clip);
        }
        // Delivers RESULT_OK for the recorded intent, then idles so the activity handles the
        // result.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the capture dialog of the field (laid out), draws two strokes and confirms. */
    private static void captureAndConfirm(MainActivity activity, String field) {
        View dialog = awaitCapture(activity, field);
        View area = captureArea(activity, field);
        // All events share the down time of the first stroke; t moves on 10 ms per event, 1510 ms
        // per stroke.
        long down = SystemClock.uptimeMillis();
        long t = down;
        for (int stroke = 0; stroke < 2; stroke++) {
            // Stroke 0 runs at y 40 and stroke 1 at y 80.
            float y = 40 + stroke * 40;
            area.dispatchTouchEvent(SigningTestSupport.pen(down, t, MotionEvent.ACTION_DOWN, 20, y, 0.5f));
            // 150 moves of 5 px each take x from 25 to 770. y zigzags up to 36 px below the
            // stroke's line and pressure cycles from 0.3 to 0.7.
            for (int i = 1; i <= 150; i++) {
                t += 10;
                area.dispatchTouchEvent(SigningTestSupport.pen(down, t, MotionEvent.ACTION_MOVE, 20 + i * 5, y + (i % 10) * 4, 0.3f + (i % 5) * 0.1f));
            }
            t += 10;
            // The UP is at x 770, where the last move ended, with pressure 0.
            area.dispatchTouchEvent(SigningTestSupport.pen(down, t, MotionEvent.ACTION_UP, 770, y, 0f));
        }
        click(dialog.findViewById(de.melrobex.signoapi.R.id.confirmBtn));
    }

    /** Waits for the capture dialog of the field, laid out, and returns its view. */
    private static View awaitCapture(MainActivity activity, String field) {
        // Each check draws a frame first. The capture area must also have a width, since touches
        // need a laid-out view.
        idleUntil("capture dialog", () -> drawFrame(activity) && captureArea(activity, field) != null && captureArea(activity, field).getWidth() > 0);
        // The capture dialog fragment is tagged with the field name.
        return activity.getSupportFragmentManager().findFragmentByTag(field).getView();
    }

    /**
     * Draws the activity's views as a device does on each frame; the capture waits for the scroll
     * view's smooth scroll, which only moves on and ends in drawn frames.
     */
    private static boolean drawFrame(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap has the decor's size; createBitmap throws if the width or height is 0, so the
        // decor must already be laid out.
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // Always true, so it only adds a drawn frame to the condition it is chained into.
        return true;
    }

    private static View captureArea(MainActivity activity, String field) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(field);
        // Returns null until a dialog fragment with that tag exists and has a view.
        if (!(f instanceof DialogFragment) || f.getView() == null) return null;
        return f.getView().findViewById(de.melrobex.signoapi.R.id.sign_area);
    }

    private static android.widget.EditText findEditText(View view) {
        // Searches depth first, children in index order, and returns null when there is no
        // EditText.
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
