/*
 * Drives STSignoViewer as the app does: inside a Robolectric-built activity, with a recording
 * notifier and certificates installed fresh before each test. open loads the PDF before attaching
 * the fragment and waits for documentLoaded(0). The helpers then create a field, open the capture
 * dialog under the field's name, feed synthetic pen strokes and press a button. waitFor pumps the
 * paused main looper until the Notifier shows the expected event. Results are checked by reading
 * the viewer's output with PDFBox and, in one test, by decrypting the embedded biometric data.
 * @After releases the viewer so the next test starts from a new instance.
 */
package app.signing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.signing2.SigningTestSupport;

import de.melrobex.signoapi.R;
import de.melrobex.signoapi.api.STCertificateManager;
import de.melrobex.signoapi.api.STFormFieldInfoDTO;
import de.melrobex.signoapi.api.STFormFieldType;
import de.melrobex.signoapi.api.STImageDTO;
import de.melrobex.signoapi.api.STLicenceError;
import de.melrobex.signoapi.api.STRectDTO;
import de.melrobex.signoapi.api.STSignatureCaptureConfig;
import de.melrobex.signoapi.api.STSignatureFieldInfoDTO;
import de.melrobex.signoapi.api.STSignoViewer;
import de.melrobex.signoapi.api.STSignoViewerCreator;
import de.melrobex.signoapi.api.STSignoViewerNotifier;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

import pdf.engine.ShadowLicensedEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The signing jobs through the calls the app makes on the viewer (STSignoViewer), hosted in an
 * activity built by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicensedEngine.class, application = android.app.Application.class)
public class ViewerSigningTest {

    /** Hosts the viewer fragment as the app's document screen does. */
    public static class HostActivity extends AppCompatActivity {
        /**
         * The view id the viewer fragment is added to in open; it only has to match between setId
         * and the fragment transaction.
         */
        static final int CONTAINER = 0x7f0fff01;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompatActivity requires an AppCompat theme. Setting it before super.onCreate
            // makes it apply to the window being created.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
        }
    }

    /** Records what the viewer tells the host; lets every signing start. */
    static class Notifier implements STSignoViewerNotifier {
        /**
         * Events are kept in arrival order as "kind:name" strings, which the tests match exactly
         * or by prefix.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Stays null until documentLoaded is called; open polls for it.
         */
        Integer loaded;

        /**
         * Answers every start request with true, so each startSignature can go on to the capture
         * dialog.
         */
        @Override public void willStartSigning(String name, STStartSigningCallback callback) { events.add("will:" + name); callback.startSigning(true); }
        /**
         * An empty list is returned for the form fields.
         */
        @Override public List<STFormFieldInfoDTO> signingProcessStarted(String name) { events.add("started:" + name); return new ArrayList<>(); }
        @Override public void signingProcessConfirmed(String name) { events.add("confirmed:" + name); }
        @Override public void signingProcessCancelled(String name) { events.add("cancelled:" + name); }
        /**
         * Appends the code so a test can assert an exact failure such as "failed:Customer:-132".
         */
        @Override public void signingProcessFailed(String name, String message, String code) { events.add("failed:" + name + ":" + code); }
        @Override public boolean viewerRectConfirmed(Rect rect, int page, int id) { return true; }
        @Override public void viewerRectCancelled(int id) { }
        @Override public void documentLoaded(int code) { loaded = code; }
        @Override public void backButtonPressed() { }
        @Override public boolean documentSaved() { return true; }
        @Override public boolean signatureInfoPressed() { return true; }
        /**
         * Records the enum name, so the watermark test can look for the "licence:" prefix.
         */
        @Override public void notifyLicenceStatus(STLicenceError error) { events.add("licence:" + error); }
    }

    private AppCompatActivity activity;
    private STSignoViewer viewer;
    private Notifier notifier;
    private X509Certificate signingCert;
    private KeyPair bioKeys;

    @Before
    public void certificates() throws Exception {
        // New key pairs in every test. The signing pair and the biometric pair are separate, so
        // the biometric test can show which key decrypts the pen data.
        KeyPair keys = SigningTestSupport.rsaKeyPair();
        signingCert = SigningTestSupport.selfSigned(keys, "CN=Viewer Signer");
        bioKeys = SigningTestSupport.rsaKeyPair();
        X509Certificate bioCert = SigningTestSupport.selfSigned(bioKeys, "CN=Biometric Key");
        STCertificateManager manager = STCertificateManager.getCertificateManager();
        manager.setSigningCertificate(keys.getPrivate(), signingCert);
        // Only the encoded biometric certificate is handed over. Its private key stays in bioKeys
        // so the test can decrypt what the viewer encrypted.
        manager.setBiometricCertificate(bioCert.getEncoded());
    }

    @After
    public void close() {
        // Releases the viewer created by open, so state does not carry from one test into the
        // next.
        STSignoViewerCreator.releaseSignoViewer();
    }

    private void open(byte[] pdf) throws Exception {
        // setup moves the activity through create, start and resume, so the container view exists
        // before the fragment is added.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        viewer = STSignoViewerCreator.newInstance(activity);
        notifier = new Notifier();
        viewer.setSignoViewerNotifier(notifier);
        viewer.setSignatureCaptureConfig(new STSignatureCaptureConfig());
        // as the app does: the document first, then the fragment
        viewer.loadDocumentFromFile(pdf);
        // commitNow attaches the fragment synchronously instead of queueing the transaction.
        activity.getSupportFragmentManager().beginTransaction()
                .add(HostActivity.CONTAINER, (Fragment) viewer).commitNow();
        waitFor(() -> notifier.loaded != null);
        // Any code other than 0 means the document did not load, and every later step would be
        // meaningless.
        assertEquals(Integer.valueOf(0), notifier.loaded);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20-second deadline per wait.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            // On timeout, fails with the events and fragments seen so far, which shows how far the
            // flow got.
            assertTrue("timed out; notifier heard " + (notifier == null ? null : notifier.events)
                    + ", fragments " + activity.getSupportFragmentManager().getFragments(), System.currentTimeMillis() < end);
            // Robolectric's main looper is paused: idleFor advances its clock 10 ms and runs what
            // is due, while the sleep gives background threads real time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // One last idle runs tasks posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> signatureFieldNames() {
        List<String> names = new ArrayList<>();
        // getFormFields yields untyped objects, so each one is cast to read its name.
        for (Object field : viewer.getFormFields(EnumSet.of(STFormFieldType.SIGNATURE))) {
            names.add(((STFormFieldInfoDTO) field).getName());
        }
        return names;
    }

    private void createCustomerField() {
        // 0 means the field was created; the same name is reused by the tests below.
        assertEquals(0, viewer.createNewSignatureField(new STSignatureFieldInfoDTO("Customer", 1, new Rect(60, 600, 260, 680))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** startSignature on the field and wait for the capture dialog; returns its drawing view. */
    private DialogFragment startCapture(String name) throws InterruptedException {
        viewer.startSignature(name);
        // The capture dialog is found by a fragment tag equal to the field name. The wait also
        // requires its view, because the strokes and buttons are looked up inside it.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(name) instanceof DialogFragment
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(name)).getView() != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(name);
    }

    /** Draws two pen strokes with pressure onto the capture view. */
    private static void drawStrokes(View area) {
        drawStrokes(area, 2, 60);
    }

    /**
     * Every stroke shares one down time and steps 10 ms per event. With the defaults of 2 strokes
     * and 60 moves, each stroke sends 1 down, 60 moves and 1 up, so 124 events in total. The rows
     * sit at y=40 and y=80, and x runs 23..200.
     */
    private static void drawStrokes(View area, int strokes, int moves) {
        long down = SystemClock.uptimeMillis();
        long t = down;
        for (int stroke = 0; stroke < strokes; stroke++) {
            // The second stroke starts 40 px below the first, so the strokes do not overlap.
            float y = 40 + stroke * 40;
            area.dispatchTouchEvent(SigningTestSupport.pen(down, t, MotionEvent.ACTION_DOWN, 20, y, 0.5f));
            for (int i = 1; i <= moves; i++) {
                t += 10;
                // y wobbles by 0..18 px and pressure cycles 0.3, 0.4, 0.5, 0.6, 0.7, so the
                // strokes are not flat lines of constant pressure.
                area.dispatchTouchEvent(SigningTestSupport.pen(down, t, MotionEvent.ACTION_MOVE, 20 + i * 3, y + (i % 10) * 2, 0.3f + (i % 5) * 0.1f));
            }
            t += 10;
            // The up event ends at x=200 with zero pressure. With moves=3, x jumps from 29
            // straight to 200.
            area.dispatchTouchEvent(SigningTestSupport.pen(down, t, MotionEvent.ACTION_UP, 200, y, 0f));
        }
    }

    private void captureAndConfirm(String name) throws InterruptedException {
        DialogFragment dialog = startCapture(name);
        drawStrokes(dialog.getView().findViewById(R.id.sign_area));
        dialog.getView().findViewById(R.id.confirmBtn).performClick();
        // Also stops on any failure, so a refused signature ends the wait at once instead of
        // running to the 20-second timeout.
        waitFor(() -> notifier.events.contains("confirmed:" + name) || notifier.events.stream().anyMatch(e -> e.startsWith("failed:")));
    }

    @Test
    public void createNewSignatureFieldAddsFieldAndRefusesASecondWithTheSameName() throws Exception {
        open(SigningTestSupport.pdf(1, null));

        createCustomerField();

        assertTrue(signatureFieldNames().contains("Customer"));
        // A second field with an existing name is refused with -113, even though its rectangle
        // differs.
        assertEquals(-113, viewer.createNewSignatureField(new STSignatureFieldInfoDTO("Customer", 1, new Rect(60, 400, 260, 480))));
    }

    @Test
    public void signatureFieldsDeclaredByKeywordsShowUp() throws Exception {
        // The PDF text carries sgn keywords declaring one signature for signer Alice; the viewer
        // lists a field under that name.
        open(SigningTestSupport.pdf(1, "/sgnsignatures {1} /sgnsigner_1 {Alice} /sgnsignature_1 {1 1 50 600 250 680}"));

        assertTrue(signatureFieldNames().contains("Alice"));
    }

    @Test
    public void capturedSignatureIsConfirmedAndSignsTheDocument() throws Exception {
        open(SigningTestSupport.pdf(1, null));
        createCustomerField();
        // as the app does before signing: reading the signature fields registers them for the signer
        signatureFieldNames();
        viewer.setSignatureFieldInfo(new STSignatureFieldInfoDTO("Customer", "Hamburg", "Contract accepted"));
        // The test only checks below that the signing time entry exists, not how it is formatted.
        viewer.setSignatureTimeStampFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US));

        captureAndConfirm("Customer");

        // Only the last three events are compared, so any earlier ones, such as licence notices,
        // do not affect the assertion.
        assertEquals(Arrays.asList("will:Customer", "started:Customer", "confirmed:Customer"), notifier.events.subList(notifier.events.size() - 3, notifier.events.size()));
        PDSignature signature = SigningTestSupport.assertSignedBy(viewer.getDocumentAsFile(), signingCert);
        assertEquals("Contract accepted", signature.getReason());
        assertEquals("Hamburg", signature.getLocation());
        // M is the signing time entry of the PDF signature dictionary.
        assertNotNull(signature.getCOSObject().getString(COSName.M));
    }

    @Test
    public void biometricPenDataIsEncryptedWithTheBiometricCertificate() throws Exception {
        open(SigningTestSupport.pdf(1, null));
        createCustomerField();

        captureAndConfirm("Customer");

        byte[] signed = viewer.getDocumentAsFile();
        String bioData;
        try (PDDocument doc = Loader.loadPDF(signed)) {
            // The first signature dictionary carries the encrypted pen data as a Base64 string
            // under this key.
            bioData = doc.getSignatureDictionaries().get(0).getCOSObject().getString("bPRO_sigBioData");
        }
        byte[] encrypted = Base64.getDecoder().decode(bioData);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        StringBuilder xml = new StringBuilder();
        // Treats the ciphertext as consecutive 256-byte RSA blocks, which is the block size for a
        // 2048-bit key. Each block is decrypted on its own and the plaintexts are joined as UTF-8.
        for (int pos = 0; pos < encrypted.length; pos += 256) {
            cipher.init(Cipher.DECRYPT_MODE, bioKeys.getPrivate());
            xml.append(new String(cipher.doFinal(encrypted, pos, 256), StandardCharsets.UTF_8));
        }
        String text = xml.toString();
        assertTrue(text, text.contains("<BiometricData><biometric>"));
        assertTrue(text.contains("<docAlgorithm>SHA-256</docAlgorithm>"));
        // 11 is the length of "<biometric>", so the substring is just the Base64 payload between
        // the tags.
        String payload = text.substring(text.indexOf("<biometric>") + 11, text.indexOf("</biometric>"));
        byte[] header = Base64.getDecoder().decode(payload);
        // header: version 0x0a and 1 (four bytes each, little-endian), then 22 and 512 (two bytes each)
        assertEquals(0x0a, header[0]);
        // Index 4 is the low byte of the second four-byte little-endian field.
        assertEquals(1, header[4]);
        // Index 8 is the low byte of the first two-byte field.
        assertEquals(22, header[8]);
    }

    @Test
    public void cancelledCaptureReportsCancelAndLeavesTheDocumentUnsigned() throws Exception {
        open(SigningTestSupport.pdf(1, null));
        createCustomerField();

        DialogFragment dialog = startCapture("Customer");
        drawStrokes(dialog.getView().findViewById(R.id.sign_area));
        // Cancel is pressed after real strokes, so the test shows drawn ink alone does not sign
        // the document.
        dialog.getView().findViewById(R.id.cancelBtn).performClick();
        waitFor(() -> notifier.events.contains("cancelled:Customer"));

        try (PDDocument doc = Loader.loadPDF(viewer.getDocumentAsFile())) {
            // A cancelled capture must leave no signature dictionary.
            assertEquals(0, doc.getSignatureDictionaries().size());
        }
    }

    @Test
    public void tooShortCaptureFailsWithoutSigning() throws Exception {
        open(SigningTestSupport.pdf(1, null));
        createCustomerField();

        DialogFragment dialog = startCapture("Customer");
        // One stroke of 3 moves gives only 5 events, which is too little ink to sign.
        drawStrokes(dialog.getView().findViewById(R.id.sign_area), 1, 3);
        dialog.getView().findViewById(R.id.confirmBtn).performClick();
        waitFor(() -> notifier.events.stream().anyMatch(e -> e.startsWith("failed:")));

        // The exact failure code -132 is expected for this field.
        assertTrue(notifier.events.toString(), notifier.events.contains("failed:Customer:-132"));
        try (PDDocument doc = Loader.loadPDF(viewer.getDocumentAsFile())) {
            assertEquals(0, doc.getSignatureDictionaries().size());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unlicensedCaptureShowsTheWatermark() throws Exception {
        open(SigningTestSupport.pdf(1, null));
        createCustomerField();

        DialogFragment dialog = startCapture("Customer");
        View area = dialog.getView().findViewById(R.id.sign_area);
        // Waits for layout; creating a bitmap with zero width would throw.
        waitFor(() -> area.getWidth() > 0);
        Bitmap shown = Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888);
        area.draw(new Canvas(shown));

        // nothing is drawn yet: the only marks on the transparent capture area are the grey watermark text
        int grey = 0;
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                int pixel = shown.getPixel(x, y);
                // Counts visible pixels whose red, green and blue are equal.
                if (Color.alpha(pixel) > 0 && Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel)) {
                    grey++;
                }
            }
        }
        // The licence notice confirms the viewer is running unlicensed.
        assertTrue(notifier.events.stream().anyMatch(e -> e.startsWith("licence:")));
        assertTrue("watermark pixels: " + grey, grey > 0);
    }

    @Test
    public void addImagesPlacesTheImageInTheRectangle() throws Exception {
        open(SigningTestSupport.pdf(1, null));
        // A 200×100-point rectangle on page 1, given as 100,100 to 300,200 and filled by a 40×20
        // blue bitmap.
        STImageDTO image = new STImageDTO(1, new STRectDTO(new RectF(100, 100, 300, 200), STRectDTO.Unit.UnitPoints),
                SigningTestSupport.solidBitmap(40, 20, Color.BLUE));

        assertEquals(0, viewer.addImages(Collections.singletonList(image)));

        try (PDDocument doc = Loader.loadPDF(viewer.getDocumentAsFile())) {
            PDPage page = doc.getPage(0);
            PDAnnotation shown = null;
            for (PDAnnotation annotation : page.getAnnotations()) {
                PDAppearanceStream appearance = annotation.getNormalAppearanceStream();
                // Picks the annotation whose appearance uses an image XObject; if several do, the
                // last one found wins.
                for (COSName name : appearance.getResources().getXObjectNames()) {
                    if (appearance.getResources().getXObject(name) instanceof PDImageXObject) {
                        shown = annotation;
                    }
                }
            }
            assertNotNull(shown);
            // the viewer's rectangle has its origin at the top-left corner of the page
            PDRectangle rect = shown.getRectangle();
            float height = page.getMediaBox().getHeight();
            assertEquals(100, rect.getLowerLeftX(), 0.5);
            // Viewer y=100 measured from the top becomes the rectangle's upper edge at height-100
            // in PDF coordinates, whose origin is bottom-left.
            assertEquals(height - 100, rect.getUpperRightY(), 0.5);
            // 300-100 gives width 200 and 200-100 gives height 100, so the rectangle is kept as
            // given, in points.
            assertEquals(200, rect.getWidth(), 0.5);
            assertEquals(100, rect.getHeight(), 0.5);
        }
    }

    @Test
    public void signDocumentSignsWithoutCapture() throws Exception {
        open(SigningTestSupport.pdf(1, null));

        // Signs a field named Approval directly. No capture dialog or pen data is involved, and 0
        // means success.
        assertEquals(0, viewer.signDocument("Approval"));

        SigningTestSupport.assertSignedBy(viewer.getDocumentAsFile(), signingCert);
    }
}
