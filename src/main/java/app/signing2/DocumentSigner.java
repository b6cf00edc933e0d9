/*
 * Signs a PDF through a PdfEngine sign process. Callers first set the document provider, key data,
 * renderer, pen and field infos (and the captured points, for captured signing). Then signField,
 * signWithDefaults or signCaptured builds a signature image and, optionally, biometric bytes, and
 * each path ends in runSigningProcess. That method checks the inputs and opens an engine sign
 * process identified by an int id. It writes the field, image, metadata and encrypted biometric
 * data, lets the engine serialize the document, and writes a hex signature over the signed byte
 * ranges into the document field. Every outcome is returned as a SigningResult built from an
 * internal code.
 */
package app.signing2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import de.melrobex.signoapi.api.STSignatureFieldInfoDTO;
import de.melrobex.signoapi.common.STSignatureCaptureException;

import app.annotation.Annotation;
import app.error.CertificateException2;
import app.error.ReadException;
import app.error.SignatureException;
import app.error.TextFieldException;
import app.error.WriteException;
import app.imageutil.DisplayInfo;
import app.imageutil.FrameUtils;
import app.util.DeviceUtils;
import app.util.PdfaDetector.PdfaLevel;
import biometric.BiometricEncryptor;
import form.SignatureFormField;
import licence.ColorValidator;
import pdf.engine.PdfEngine;

import app.base.BiometricDataException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.spongycastle.asn1.ASN1GeneralizedTime;
import org.spongycastle.util.encoders.Hex;

import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

/**
 * DocumentSigner serves as the core signing engine for PDF documents.
 * <p>
 * It handles:
 * <ul>
 *     <li>Rendering the signature image onto the document</li>
 *     <li>Encrypting biometric data</li>
 *     <li>Adding biometric metadata to the PDF annotations</li>
 *     <li>Signing the document with a digital certificate</li>
 * </ul>
 */
public class DocumentSigner {
    private final static Logger logger = Logger.getLogger("global");

    /**
     * The current software version.
     */
    private final String softwareVersion;

    /**
     * The maximum allowed size for the signature in bytes.
     */
    private int maxSignatureSize;

    /**
     * Handle to the PDF engine.
     */
    private PdfEngine pdfDocument;

    /**
     * The full document data bytes.
     */
    private byte[] document;

    /**
     * A provider for document data.
     */
    private DocumentProvider documentProvider;

    /**
     * Passed to BiometricEncryptor.buildPayload for captured signatures; release sets it to null.
     */
    private DisplayInfo renderer;

    /**
     * Interface for providing document data.
     */
    public interface DocumentProvider {
        /**
         * A non-empty array replaces the bytes passed to the signing call, and an empty array
         * keeps them; runSigningProcess calls this on every run that passes validation, so a
         * provider must be set first.
         */
        byte[] getData();
    }

    /**
     * Manages the certificates and keys for signing.
     */
    private CertificateManagerBridge keyStore = new CertificateManagerBridge();

    /**
     * Renders the signature image.
     */
    private de.melrobex.signoapi.signing.ixvinex.SignatureImageRenderer signatureCapture;

    /**
     * Signature field infos by name.
     */
    private final Map fieldInfoByName;

    /**
     * Signature field infos by field reference.
     */
    private final Map fieldInfoByReference;

    /**
     * Captured points and strokes read by isSignatureTooShort and signCapturedSignature; release
     * clears it, so it must be set again before the next captured signing.
     */
    private de.melrobex.signoapi.signing.ixvinex.SignaturePoints ixviNex;

    public DocumentSigner(Context context, PdfEngine pdfEngine) {
        signatureCapture = new de.melrobex.signoapi.signing.ixvinex.SignatureImageRenderer();

        softwareVersion = getVersionName(context);

        // Default limit of 5000 bytes for the hex signature, until setMaxSignatureSize changes it.
        maxSignatureSize = 5000;

        pdfDocument = pdfEngine;

        fieldInfoByReference = new HashMap();
        fieldInfoByName = new HashMap();
    }

    /**
     * Sets a provider that returns the current data of the document to be signed.
     *
     * @param provider the provider to return the current state of the document
     */
    public void setDocumentProvider(DocumentProvider provider) {
        documentProvider = provider;
    }

    /**
     * Sets the transparency option of the signature image renderer.
     *
     * @param captureOption the option passed to the renderer
     */
    public void setCaptureOption(boolean captureOption) {
        signatureCapture.setTransparent(captureOption);
    }

    /**
     * Sets the maximum signature size.
     *
     * @param maxSignatureSize the size in bytes.
     */
    public void setMaxSignatureSize(int maxSignatureSize) {
        this.maxSignatureSize = maxSignatureSize;
    }

    /**
     * Sets the pen of the signature image to the specified value.
     * Invalid colours fall back to black.
     *
     * @param penColor the colour for the signature image.
     */
    public void setPenColor(int penColor) {
        if (ColorValidator.isValid(penColor)) {
            signatureCapture.setColor(penColor);
        } else {
            signatureCapture.setColor(0xFF000000);
        }
    }

    /**
     * Returns the renderer's bitmaps to the pool.
     */
    public void clearCapture() {
        if (signatureCapture != null) {
            signatureCapture.returnBitmapsToPool();
        }
    }

    /**
     * Recycles the renderer's bitmaps.
     */
    public void resetCapture() {
        if (signatureCapture != null) {
            signatureCapture.recycleBitmaps();
        }
    }

    /**
     * Returns true, if the captured signature is too short.
     *
     * @return if signature is too short, return true
     */
    private boolean isSignatureTooShort() {
        // Reads ixviNex, so setIxviNex must have been called before; startSigning asks only when
        // there is captured biometric data.
        de.melrobex.signoapi.signing.ixvinex.SignaturePoints points = ixviNex;
        // Example: if estimateFrameRate returns 97, then 97 * 0.2 = 19.4, and the int cast
        // truncates it to 19.
        int minlength = (int) (FrameUtils.estimateFrameRate(points.getPoints()) * 0.2); // 0.2: min 200 ms signature time
        int pointcount = points.getPoints().size();
        // Uses <=, so a capture with exactly minlength points still counts as too short; with
        // minlength 19, 19 points fail and 20 pass.
        return (pointcount <= minlength);
    }

    /**
     * Sets the format for the date and time string of the signature image.
     *
     * @param format the {@link DateFormat} to use
     */
    public void setDateFormat(DateFormat format) {
        signatureCapture.setDateFormat(format);
    }

    /**
     * Silently ignores null or unnamed infos, and stores the info only in the by-name map, which
     * signField and updateAnnotation read.
     */
    public void addFieldInfo(STSignatureFieldInfoDTO fieldInfo) {
        if (!isValidFieldInfo(fieldInfo)) {
            return;
        }
        putFieldInfoByName(fieldInfo.getName(), fieldInfo);
    }

    public void setCaptureEnabled(boolean captureEnabled) {
        // Without an enabled (licensed) capture the renderer draws the watermark.
        signatureCapture.setSmoothing(!captureEnabled);
    }

    /**
     * The key container is only stored here; runSigningProcess later checks it for a certificate
     * (code 1009) and a private key (code 1005).
     */
    public void setKeyData(byte[] keyData, String password, byte [] keyNo) {
        keyStore.setCertificates(keyData, password, keyNo);
    }

    public void setRenderer(DisplayInfo renderer) {
        this.renderer = renderer;
    }

    /**
     * Signs a field with pre-captured signature data and image.
     *
     * @param fieldName The name of the signature field.
     * @param signData  The biometric signature data.
     * @param signImage The signature image.
     * @param document  The document to sign.
     * @return The signing result.
     */
    public SigningResult signField(String fieldName, byte[] signData, byte[] signImage, byte[] document, PdfaLevel pdfaLevel) {
        // The document argument is not checked here; a null document is rejected later by
        // runSigningProcess with code 11.
        if ((pdfDocument == null) || (fieldName == null) || (signData == null) || (signImage == null)) {
            logger.log(WARNING, "No valid parameters.");
            return new SigningResult(11, document);
        }

        if (!pdfDocument.hasSignatureFieldTitled(fieldName)) {
            logger.log(WARNING, "There is no signature field with this name.: {0}", fieldName);
            // SigningResult has no case for -190, so callers receive its default code -150.
            return new SigningResult(-190, document);
        }

        logger.log(FINEST, String.format("The name of the signature field is %s.", fieldName));
        logger.log(FINEST, String.format("The signData size is %s.", signData.length));
        logger.log(FINEST, String.format("The image size is %s.", signImage.length));

        String reason = "";
        String location = "";

        // Without a registered info for this name, reason and location stay empty strings.
        STSignatureFieldInfoDTO field = getFieldInfoByName(fieldName);
        if (field != null) {
            reason = field.getReason();
            location = field.getLocation();
        }

        // The supplied image is used as the background that signWithData renders over, inside the
        // field bounds.
        SigningResult result = signWithData(document, fieldName, reason, location, signData, signImage, pdfaLevel);
        // Runs after every outcome, returning the renderer's bitmaps to the pool whether or not
        // signing succeeded.
        clearCapture();
        return result;
    }


    /**
     * A later call with the same name replaces the earlier entry.
     */
    public void putFieldInfoByName(String name, STSignatureFieldInfoDTO field) {
        if (fieldInfoByName != null) {
            fieldInfoByName.put(name, field);
        }
    }

    /**
     * Needs ixviNex to be set; the check below rejects it with code 1000 when it has no points or
     * no strokes. The field's off and on values are passed as reason and location, and its
     * alignment as the page number given to setSignProcessFieldPage.
     */
    private SigningResult signCapturedSignature(SignatureFormField field, byte[] pdfDocument, PdfaLevel pdfaLevel) {
        logger.log(FINEST, "Called startSigningProcessInternallyAndGetResult");
        try {
            if (!ixviNex.getPoints().isEmpty() && !ixviNex.getStrokes().isEmpty()) {
                byte[] imageData;
                // The same Date is drawn into the image and later written as the M entry, so the
                // visible time and the metadata agree.
                Date signingTime = new Date();
                imageData = signatureCapture.renderSignatureImage(ixviNex, field.getRect(),
                        this.pdfDocument.getFieldPageRotation(field.getFieldName()), signingTime);
                // The biometric payload is built from the same points that were just rendered,
                // together with the renderer, the finished flag and the canvas size.
                byte[] signData = BiometricEncryptor.buildPayload(ixviNex.getPoints(), renderer, ixviNex.isFinished(), ixviNex.getCanvasSize());

                return startSigning(pdfDocument, field.getFieldName(), field.getOffValue(), field.getOnValue(), signData, imageData, field.getAlignment(), true, signingTime, pdfaLevel);
            } else {
                // Error Code 1000
                logger.log(SEVERE, "The captured signature is too short.");
                return new SigningResult(1000, pdfDocument);
            }
        } catch (STSignatureCaptureException e) {
            // Error Code 1002
            logger.log(SEVERE, e.getMessage(), e);
            // A capture failure while rendering maps to 1002, which SigningResult reports as -137.
            return new SigningResult(1002, pdfDocument);
        }
    }

    /**
     * Looks the info up in the by-reference map under the field name and changes the stored object
     * in place; the on value becomes the location and the off value becomes the reason.
     */
    public void updateFieldInfo(SignatureFormField formField) {
        STSignatureFieldInfoDTO apiField = (STSignatureFieldInfoDTO) fieldInfoByReference.get(formField.getFieldName());

        if (!isValidFieldInfo(apiField)) {
            return;
        }
        apiField.setLocation(formField.getOnValue());
        apiField.setReason(formField.getOffValue());
    }

    /**
     * Needs a valid entry for the name in both maps, but copies location and reason from the
     * by-name entry into the annotation's label and description.
     */
    public void updateAnnotation(Annotation annotation) {
        STSignatureFieldInfoDTO fieldInfo = getFieldInfoByName(annotation.getName());
        if (fieldInfo == null) {
            return;
        }

        STSignatureFieldInfoDTO apiField = (STSignatureFieldInfoDTO) fieldInfoByReference.get(annotation.getName());
        if (!isValidFieldInfo(apiField)) {
            return;
        }
        annotation.setLabel(fieldInfo.getLocation());
        annotation.setDescription(fieldInfo.getReason());
    }

    private boolean isValidFieldInfo(STSignatureFieldInfoDTO field) {
        // Valid means non-null with a non-null, non-empty name.
        return field != null && field.getName() != null && !field.getName().isEmpty();
    }


    private STSignatureFieldInfoDTO getFieldInfoByName(String name) {
        return (STSignatureFieldInfoDTO) fieldInfoByName.get(name);
    }

    /**
     * Fills the by-reference map that updateFieldInfo and updateAnnotation read.
     */
    public void putFieldInfo(String name, STSignatureFieldInfoDTO field) {
        if (fieldInfoByReference != null) {
            fieldInfoByReference.put(name, field);
        }
    }


    /**
     * Signs the document using the default empty signature image.
     *
     * @param fieldName The name of the field to sign.
     * @param document  The document data.
     * @return The signing result.
     */
    public SigningResult signWithDefaults(String fieldName, byte[] document, PdfaLevel pdfaLevel) {
        logger.log(FINEST, "Called startSigningProcessAndGetResult1");
        Date signingTime = new Date();
        byte[] signImage = signatureCapture.emptyImageBytes();
        // With null signData, no too-short check and no biometric step take place. With
        // withSignData false, the field bounds are set to zeros, and the page number is fixed at
        // 1.
        return startSigning(document, fieldName, "", "", null, signImage, 1, false, signingTime, pdfaLevel);
    }

    /**
     * Signs the document using a captured signature.
     *
     * @param field    The signature field.
     * @param document The document data.
     * @return The signing result.
     */
    public SigningResult signCaptured(SignatureFormField field, byte[] document, PdfaLevel pdfaLevel) {
        logger.log(FINEST, "Called startSigningProcessAndGetResult2");
        return signCapturedSignature(field, document, pdfaLevel);
    }

    private SigningResult startSigning(byte[] document, String fieldName, String reason, String location, byte[] signData,
                                       byte[] signImage, int pageNumber, boolean withSignData, Date signingTime, PdfaLevel pdfaLevel) {
        logger.log(FINEST, "Called startSigningProcessAndGetResult3");
        // isSignatureTooShort is reached only when signData is non-null, so signWithDefaults works
        // without ixviNex.
        boolean signatureTooShort = signData != null && isSignatureTooShort();
        return runSigningProcess(document, fieldName, reason, location, signData, signImage, pageNumber, withSignData,
                signatureTooShort, true, signingTime, pdfaLevel);
    }

    /**
     * Signs the document with explicit data.
     *
     * @param document   The document data.
     * @param fieldName  The field name.
     * @param reason     The signing reason.
     * @param location   The signing location.
     * @param signData   The biometric data bytes.
     * @param backGround The background image for the signature appearance.
     * @return The signing result.
     */
    public SigningResult signWithData(byte[] document, String fieldName, String reason, String location,
                                      byte[] signData, byte[] backGround, PdfaLevel pdfaLevel) {
        logger.log(FINEST, "Called startSigningProcess1");
        Date signingTime = new Date();
        // Renders the supplied background into the field's bounds and page rotation, with the
        // signing time.
        byte[] signatureImage = signatureCapture.renderOverImage(backGround, pdfDocument.getSignatureFieldBounds(fieldName),
                pdfDocument.getFieldPageRotation(fieldName), signingTime);
        int pageNumber = pdfDocument.getFormFieldPageByTitle(fieldName);

        // Passes signatureTooShort true but ignoreSmallSignature false, so the too-short rejection
        // in runSigningProcess never applies on this path.
        return runSigningProcess(document, fieldName, reason, location, signData, signatureImage, pageNumber, true,
                true, false, signingTime, pdfaLevel);

    }

    /**
     * Returns an internal code: 0 on success, 11 when hashing yields nothing, 1004 when the
     * signature is too large, or the code that errorCodeOf chooses.
     */
    private int hashAndInsertSignature(int docId) {
        try {
            byte[] docHash = keyStore.signDocumentHash(extractSignedRanges(docId));
            if (docHash == null) {
                logger.log(SEVERE, "Error while hashing document.");
                return 11;
            }

            // Hex encoding doubles the length: a 256-byte result becomes 512 ASCII bytes, so the
            // default limit of 5000 fits raw results of up to 2500 bytes.
            byte[] signature = Hex.toHexString(docHash).getBytes(StandardCharsets.UTF_8);

            if (signature.length > maxSignatureSize) {
                String message = "The size of the digital signature: " + signature.length;
                logger.log(SEVERE, message);
                return 1004;
            }
            // Byte-range entry 2 is the length of the first signed range; the signature is written
            // starting one byte past that position, inside the document returned by the engine.
            int annotationCount = pdfDocument.getSignProcessByteRange(docId, 2);

            System.arraycopy(signature, 0, document, annotationCount + 1, signature.length);
            return 0;
        } catch (BiometricDataException e) {

            logger.log(SEVERE, e.getLocalizedMessage(), e);
            return errorCodeOf(e);
        }
    }

    /**
     * The order of the checks decides which code wins: null document (11), missing certificate
     * (1009), missing key (1005), empty signData (11), missing image (1002), too short (1000).
     * After the sign process opens, every return path releases docId.
     */
    private SigningResult runSigningProcess(byte[] document, String fieldName, String reason, String location, byte[] signData,
                                            byte[] signatureImage, int pageNumber, boolean withSignData, boolean signatureTooShort,
                                            boolean ignoreSmallSignature, Date signingTime, PdfaLevel pdfaLevel) {

        logger.log(FINEST, "Called startSigningProcess2");
        // Stored before validation, so the early error results carry the caller's bytes.
        this.document = document;

        if (document == null) {
            logger.log(SEVERE, "No document data found.");
            return new SigningResult(11, this.document);
        }

        try {
            if (keyStore.isSigningCertMissing()) {
                logger.log(SEVERE, "No signing certificate found.");
                return new SigningResult(1009, this.document);
            }
        } catch (BiometricDataException e) {
            logger.log(SEVERE, e.getLocalizedMessage());
            return new SigningResult(1009, this.document);
        }

        try {
            if (keyStore.isSigningKeyMissing()) {
                logger.log(SEVERE, "No signing private key found.");
                return new SigningResult(1005, this.document);
            }
        } catch (BiometricDataException e) {
            logger.log(SEVERE, e.getLocalizedMessage());
            return new SigningResult(1005, this.document);
        }

        // Null signData is allowed and means signing without biometric data; only an empty array
        // is rejected.
        if ((signData != null) && (signData.length == 0)) {
            logger.log(SEVERE, "No SignData found.");
            return new SigningResult(11, this.document);
        }

        if (signatureImage == null) {
            logger.log(SEVERE, "No signature image found.");
            return new SigningResult(1002, this.document);
        }

        // Example: with signData present, ignoreSmallSignature true and too few points, the result
        // is 1000, which SigningResult reports as -132.
        if ((signData != null) && ignoreSmallSignature && signatureTooShort) {
            logger.log(SEVERE, "The captured signature is too short.");
            return new SigningResult(1000, this.document);
        }

        byte[] providedDocument = documentProvider.getData();
        boolean documentChanged = providedDocument.length > 0;

        if (documentChanged) {
            this.document = providedDocument;
        }
        logger.log(FINEST, String.format("Is document changed: %b", documentChanged));
        logger.log(FINEST, String.format("Document data size: %s", this.document.length));

        // A copy taken before the engine touches the data. It is put back when the biometric step
        // fails or when the engine result is not 1.
        byte[] documentBackup = Arrays.copyOf(this.document, this.document.length);

        // Opens the engine sign process; the returned id identifies it in every later engine call
        // and must be passed to releaseSignProcess on each exit.
        int docId = pdfDocument.newSignProcessFromString(this.document, "");

        if (!withSignData) {
            logger.log(FINEST, "Without SignData!!");
            // Without biometric data the field bounds are set to zeros.
            pdfDocument.setSignProcessFieldBounds(docId, 0.0, 0.0, 0.0, 0.0);
        }

        // Null reason or location becomes an empty string before it is written into the note
        // annotation.
        reason = reason == null ? "" : reason;
        location = location == null ? "" : location;
        pdfDocument.setSignProcessInfo(docId, reason, location, "info@vendor.example");

        pdfDocument.setSignProcessFieldPage(docId, pageNumber);

        pdfDocument.setSignProcessField(docId, fieldName);

        pdfDocument.setSignProcessFieldImageFromString(docId, signatureImage, 6);

        pdfDocument.setSignProcessSubFilter(docId, 2);

        // The value passed here is the same maxSignatureSize that later caps the hex signature.
        pdfDocument.setSignProcessPassthrough(docId, maxSignatureSize);

        // Only add the biometric data to our signature field when chosen,
        // we will only create the signature otherwise
        if (withSignData) {
            try {
                String deviceID = DeviceUtils.getDeviceId();

                // Encrypts with the biometric public key from the key container, over the document
                // bytes as they are before serialization, the signData and the device id.
                byte[] biometricData = BiometricEncryptor.encrypt(keyStore.getBiometricPublicKey(), this.document,
                        signData, deviceID);

                addSignatureMetadata(docId, deviceID, signingTime);
                addBiometricData(docId, biometricData, pdfaLevel);
            } catch (BiometricDataException | IOException | NoSuchAlgorithmException | NoSuchPaddingException
                     | InvalidKeyException | BadPaddingException | IllegalBlockSizeException ex) {
                logger.log(SEVERE, ex.getMessage(), ex);
                // Any encryption or metadata failure restores the backup, releases the process and
                // reports 1003 (-131).
                this.document = documentBackup;
                pdfDocument.releaseSignProcess(docId);
                return new SigningResult(1003, this.document);
            }
        }

        byte[] result = pdfDocument.endSignProcessToString(docId);
        // From here on, extractSignedRanges and hashAndInsertSignature work on the serialized
        // engine output.
        this.document = result;

        int ft = pdfDocument.getSignProcessResult(docId);
        // Any value other than 1 is passed on as the internal code, so engine codes such as 13 or
        // 15 map to their own SigningResult messages.
        if (ft != 1) {
            // any error here stops the process
            String message;
            message = "The signing process result of ft is: " + ft;
            logger.log(SEVERE, message);
            this.document = documentBackup;
            pdfDocument.releaseSignProcess(docId);
            return new SigningResult(ft, this.document);
        }

        int bc = hashAndInsertSignature(docId);
        // On this path the document field keeps the serialized engine output, which is returned in
        // the result.
        if (bc != 0) {
            // any error here stops the process
            String message;
            message = "The signing process result of bc is: " + bc;
            logger.log(SEVERE, message);
            pdfDocument.releaseSignProcess(docId);
            return new SigningResult(bc, this.document);
        }

        pdfDocument.releaseSignProcess(docId);
        logger.log(FINEST, "The document was signed successfully.");
        return new SigningResult(0, this.document);
    }

    /**
     * Releases only the capture state (bitmaps, points and renderer); unlike dispose, the engine,
     * key container and renderer object stay usable.
     */
    public void release() {

        if (signatureCapture != null) {
            signatureCapture.returnBitmapsToPool();
        }

        ixviNex = null;
        renderer = null;
    }

    /**
     * Maps a subclass of BiometricDataException to an internal code, for example
     * TextFieldException to 1006 (-125); any other subclass gives 11.
     */
    private int errorCodeOf(BiometricDataException e) {
        if (e instanceof TextFieldException) {
            return 1006;
        } else if (e instanceof ReadException) {
            return 1007;
        } else if (e instanceof WriteException) {
            return 1008;
        } else if (e instanceof CertificateException2) {
            return 1001;
        } else if (e instanceof SignatureException) {
            return 1009;
        } else {
            return 11;
        }
    }

    /**
     * Entries 1 to 4 of the byte range are read as two offset and length pairs; entries 5 to 8
     * must all be zero or positive-free, or the method throws, which errorCodeOf maps to 11.
     * Example: (0, 1000, 6000, 500) copies bytes 0 to 999 and 6000 to 6499, giving 1500 bytes.
     */
    private byte[] extractSignedRanges(int docId) throws BiometricDataException {
        int high = pdfDocument.getSignProcessByteRange(docId, 1);
        int low = pdfDocument.getSignProcessByteRange(docId, 2);
        int high2 = pdfDocument.getSignProcessByteRange(docId, 3);
        int low2 = pdfDocument.getSignProcessByteRange(docId, 4);
        int high3 = pdfDocument.getSignProcessByteRange(docId, 5);
        int low3 = pdfDocument.getSignProcessByteRange(docId, 6);
        int high4 = pdfDocument.getSignProcessByteRange(docId, 7);
        int low4 = pdfDocument.getSignProcessByteRange(docId, 8);

        if (high3 > 0 || low3 > 0 || high4 > 0 || low4 > 0) {
            throw new BiometricDataException(
                    "The signature could " + "not be applied. 64 bit file positions are currently not supported.");
        }

        byte[] part1 = Arrays.copyOfRange(document, high, high + low);
        byte[] part2 = Arrays.copyOfRange(document, high2, high2 + low2);
        byte[] combined = new byte[part1.length + part2.length];

        System.arraycopy(part1, 0, combined, 0, part1.length);
        System.arraycopy(part2, 0, combined, part1.length, part2.length);
        return combined;
    }

    private void addBiometricData(int docId, byte[] bioData, PdfaLevel pdfaLevel) {

        // NO_WRAP keeps the Base64 text on a single line without line breaks.
        String dataString = Base64.encodeToString(bioData, Base64.NO_WRAP);

        int biodataStringLength = dataString.length();
        int length = dataString.length();


        // Without PDF/A, the whole string goes into one entry, whatever its length.
        if (pdfaLevel == PdfaLevel.NONE) {
            addField(docId, "bPRO_sigBioData", dataString);
        } else {

            // Only PDF/A-1b and PDF/A-2b limit the chunk size
            int maxChunk = length;

            // Example for PDF/A-2b with 70000 characters: bPRO_sigBioData holds 0 to 32766,
            // bPRO_sigBioData1 holds 32767 to 65533, and bPRO_sigBioData2 holds the last 4466
            // characters. Other PDF/A levels keep maxChunk at the full length and use one entry.
            if (pdfaLevel == PdfaLevel.PDFA1b) {
                maxChunk = 65535;
            } else if (pdfaLevel == PdfaLevel.PDFA2b) {
                maxChunk = 32767;
            }

            int count = 1;
            if (biodataStringLength > maxChunk) {
                // Keep the first chunk
                addField(docId, "bPRO_sigBioData", dataString.substring(0, maxChunk));

                // Add remainder in chunks of maxChunk (or less for the last one)
                for (int i = maxChunk; i < length; i += maxChunk) {
                    int size = i + maxChunk;
                    if (size > length) {
                        size = length;
                    }
                    addField(docId, "bPRO_sigBioData" + count, dataString.substring(i, size));
                    count++;
                }
            } else {
                addField(docId, "bPRO_sigBioData", dataString);
            }
        }
    }

    /**
     * Writes the signing time and device and software details as custom entries, leaving out the
     * date and the device id when they are empty. getIssuerAndSerial may throw, and
     * runSigningProcess reports that as 1003.
     */
    private void addSignatureMetadata(int docId, String deviceId, Date signingTime) throws BiometricDataException {
        String signDate = formatSigningTime(signingTime);
        if ((signDate != null) && !signDate.isEmpty()) { //NOI18N
            addField(docId, "M", signDate); //NOI18N
        }
        addField(docId, "bPRO_sigDeviceModel", android.os.Build.MODEL); //NOI18N
        addField(docId, "bPRO_sigDeviceMaker", android.os.Build.MANUFACTURER); //NOI18N
        addField(docId, "bPRO_sigDeviceMakerContact", "https://www.android.com"); //NOI18N
        addField(docId, "bPRO_sigVersion", "2.5.0"); //NOI18N
        addField(docId, "bPRO_sigBioCertRef", keyStore.getIssuerAndSerial()); //NOI18N
        if ((deviceId != null) && !deviceId.isEmpty()) {
            addField(docId, "bPRO_sigDeviceId", deviceId); //NOI18N
        }
        addField(docId, "bPRO_sigSoftwareVersion", softwareVersion); //NOI18N
        addField(docId, "bPRO_sigSoftwareMakerContact", "https://www.vendor.example"); //NOI18N
        addField(docId, "bPRO_sigSoftwareMaker", "Vendor GmbH"); //NOI18N
    }

    private String formatSigningTime(Date signingTime) {
        // Formats the time as an ASN.1 GeneralizedTime string for the M entry.
        ASN1GeneralizedTime g = new ASN1GeneralizedTime(signingTime);
        return g.getTimeString();
    }

    private void addField(int docId, String name, String value) {

        pdfDocument.setSignProcessCustomDict(docId, name, value, 0);

    }

    /**
     * Needed before signCaptured. The signField and signWithDefaults paths do not read these
     * points.
     */
    public void setIxviNex(de.melrobex.signoapi.signing.ixvinex.SignaturePoints ixviNex) {
        this.ixviNex = ixviNex;
    }

    /**
     * Returns an empty string when there is no package manager, no package info, or the package is
     * not found; otherwise it returns the manifest's version name.
     */
    private String getVersionName(Context context) {

        String versionName = "";

        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return "";
        }
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo == null) {
                return "";
            }
            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            logger.log(SEVERE, String.format("Build Version Name not found: %s{}", e.getLocalizedMessage()));
        }

        return versionName;
    }

    /**
     * Sets the engine, key container and renderer to null, so any later signing call or renderer
     * setter would dereference null; a new instance is needed afterwards.
     */
    public void dispose() {
        if (signatureCapture != null) {
            signatureCapture.discardBitmaps();
        }
        pdfDocument = null;
        keyStore = null;
        signatureCapture = null;
    }
}
