/*
 * Builds the inputs the signing tests share and checks their signed output. It makes fresh
 * 2048-bit RSA key pairs and self-signed certificates with Spongy Castle, text-only PDFs with
 * PDFBox, solid PNGs from Android bitmaps, and single-pointer stylus MotionEvents. assertSignedBy
 * reloads a signed PDF and verifies its one CMS signature over the byte range. Every method is
 * static and no state is shared between calls.
 */
package app.signing2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Test data for the signing tests: keys and certificates, small PDFs, and the check of a PDF signature. */
public final class SigningTestSupport {

    /** OID of SHA-256. */
    public static final String SHA256 = "2.16.840.1.101.3.4.2.1";

    /**
     * Private constructor: the class only offers static helpers.
     */
    private SigningTestSupport() {
    }

    public static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Every call generates a new pair, which is why callers get distinct signing and biometric
        // keys.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Subject and issuer are both dn, and the certificate is signed with the pair's own private
     * key, so it is self-signed. The serial comes from System.nanoTime.
     */
    public static X509Certificate selfSigned(KeyPair keys, String dn) throws Exception {
        // Validity starts one hour back (3,600,000 ms), so the certificate is already valid when
        // it is created.
        Date from = new Date(System.currentTimeMillis() - 3600_000L);
        // 365L forces long arithmetic: 365 × 24 × 3,600,000 = 31,536,000,000 ms, which would
        // overflow an int.
        Date to = new Date(System.currentTimeMillis() + 365L * 24 * 3600_000L);
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(dn),
                BigInteger.valueOf(System.nanoTime()), from, to, new X500Name(dn), keys.getPublic());
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /** A PDF with the given number of A4 pages, one line of text each, and optional keywords. */
    public static byte[] pdf(int pages, String keywords) throws Exception {
        // Both the document and the stream are closed by try-with-resources; a pages value of 0
        // saves a PDF with no pages.
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    // Text starts 72 pt from the left and 750 pt up from the bottom, near the top
                    // of an A4 page, which is about 842 pt high.
                    content.newLineAtOffset(72, 750);
                    content.showText("Contract page " + i);
                    content.endText();
                }
            }
            // A null keywords value leaves the document information without keywords.
            if (keywords != null) {
                doc.getDocumentInformation().setKeywords(keywords);
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    public static Bitmap solidBitmap(int width, int height, int colour) {
        // ARGB_8888, and eraseColor fills every pixel with the one colour.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    public static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static byte[] solidPng(int width, int height) {
        // Always red; only the size varies between calls.
        return png(solidBitmap(width, height, Color.RED));
    }

    /**
     * Checks that the PDF holds exactly one signature whose /Contents is a detached PKCS#7 (CMS)
     * over the byte range, SHA-256, verifying with the given certificate. Returns the signature.
     */
    public static PDSignature assertSignedBy(byte[] pdf, X509Certificate cert) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            List<PDSignature> signatures = doc.getSignatureDictionaries();
            assertEquals(1, signatures.size());
            PDSignature signature = signatures.get(0);
            // A ByteRange is [start1, length1, start2, length2]. It must start at 0 and end at the
            // end of the file, so everything except the /Contents gap is covered. For a
            // 10,000-byte file, [0, 4000, 6000, 4000] passes because 6000 + 4000 = 10,000.
            int[] range = signature.getByteRange();
            assertEquals(0, range[0]);
            assertEquals(pdf.length, range[2] + range[3]);
            byte[] contents = signature.getContents(pdf);
            // Parsed on its own, a detached CMS has no encapsulated content, so getSignedContent
            // is null.
            assertNull("detached", new CMSSignedData(contents).getSignedContent());
            // Parsed again with the byte-range bytes as external content, so that verify hashes
            // exactly those bytes.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)), contents);
            // Only the first signer info is checked.
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            assertEquals(SHA256, signer.getDigestAlgOID());
            // Verification recomputes the digest of the signed bytes and checks the signature with
            // the certificate's public key.
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
            return signature;
        }
    }

    /** A stylus event with the given pressure, as a pen on the capture pad sends it. */
    public static MotionEvent pen(long down, long time, int action, float x, float y, float pressure) {
        // One pointer with id 0 and tool type stylus, so the event reads as a pen rather than a
        // finger.
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        properties.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.pressure = pressure;
        coords.size = 1;
        // Pointer count 1; the trailing arguments are metaState 0, buttonState 0, x and y
        // precision 1, and device, edge flags, source and flags all 0.
        return MotionEvent.obtain(down, time, action, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
