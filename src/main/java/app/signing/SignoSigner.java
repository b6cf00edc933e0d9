/*
 * Wraps a PDF engine and a loaded document behind the STSignoSigner interface, and delegates the
 * actual signing to a DocumentSigner. The constructor creates the engine and the signing helper
 * once. loadDocumentFromFile then builds the document wrapper, page list and field cache,
 * re-creates the parsed signature fields and checks the licence. Most editing calls first rewrite
 * the document, then use a helper created on first use, then save. unloadDocument drops every
 * per-document helper, and release also closes the engine and the signing helper, so most methods
 * need a document to be loaded first.
 */
package app.signing;

import licence.LicenceManager;
import licence.LicenceManager2;
import licence.CheckResult;

import android.content.Context;
import android.util.Size;

import annotation.PageAnnotations;

import app.annotation.Annotation;

import app.error.EncodingException;
import app.error.InternalSignException;
import app.error.SignatureException;

import app.field.FormField;
import app.field.FormFieldCache;

import app.form.FormFieldCollector;
import app.form.FormFieldSource;

import app.imageutil.DisplayInfo;

import app.signing2.DocumentSigner;
import app.signing2.SigningResult;

import de.melrobex.signoapi.api.STFormFieldInfoDTO;
import de.melrobex.signoapi.api.STFormFieldType;
import de.melrobex.signoapi.api.STImageDTO;
import de.melrobex.signoapi.api.STSignatureFieldInfoDTO;
import de.melrobex.signoapi.api.STSignoSigner;
import de.melrobex.signoapi.api.STSignoSignerException;
import de.melrobex.signoapi.api.STSignoSignerNotifier;
import de.melrobex.signoapi.api.STSignoViewerNotifier;

import de.melrobex.signoapi.signing.ixvinex.SignaturePoints;

import form.SignatureFormField;

import messages.ErrorMessages;

import pdf.engine.PdfEngine;
import pdf.engine.PdfEngineLoader;

import signature.AnnotationSaver;
import signature.FormFieldCreator;
import signature.ImagePlacer;
import signature.SignatureFieldRequest;
import signature.TextSearchOptions;
import signature.TextSearcher;

import signature2.SignatureFieldParser;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SignoSigner implements STSignoSigner {

    /**
     * Raw list of STFormFieldInfoDTO entries supplied through setFormFields and read only by
     * disableFormFields; null means there is nothing to make read-only.
     */
    private List formFields;
    private PdfEngine pdfDocument;
    private FormFieldSource formFieldScanner;
    /**
     * Holds the loaded bytes; it is null before loadDocumentFromFile and after unloadDocument, and
     * the many methods that dereference it without a check need it set.
     */
    private PdfDocument2 document;
    private FormFieldCreator signatureFieldCreator;
    private ImagePlacer imageInserter;
    /**
     * Maps field names to engine field ids; built and initialised in loadDocumentFromFile and
     * released, with its entries, by unloadDocument.
     */
    private FormFieldCache fieldIndex;
    private DocumentSigner signingHelper;
    private PageList structure;
    private AnnotationSaver noteSaver;
    private Context context;
    private STSignoSignerNotifier notifier;
    private String licenseKey;
    /**
     * Starts true in the constructor and is replaced by the outcome of checkLicence on each load;
     * applySigningSettings forwards it to the signing helper as the capture switch.
     */
    private boolean licenceValid;
    /**
     * Kept apart from formFieldScanner and used only by getSignatureInfo, so each of the two scans
     * has its own collector.
     */
    private FormFieldSource signatureInfoScanner;
    private TextSearcher textSearcher;
    /**
     * Changed only through setDocumentLoading; within this class it is only ever cleared, by
     * unloadDocument and notifyDocumentLoaded.
     */
    private boolean documentLoading;

    private static final Logger logger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

    /**
     * Package-private, so instances come from create; licenceValid stays true until the first load
     * runs the licence check.
     */
    SignoSigner(final Context context) throws STSignoSignerException {
        super();
        try {
            licenceValid = true;
            this.context = context;
            documentLoading = false;

            pdfDocument = PdfEngineLoader.create().getEngine();

            signingHelper = new DocumentSigner(context, pdfDocument);
            // Supplies the document bytes only if disabling the form fields changed the document
            signingHelper.setDocumentProvider(() -> {
                // disableFormFields runs every time the signer asks for bytes, so this call also
                // sets the read-only flags in the engine as a side effect.
                if (disableFormFields()) {
                    return document.exportBytes();
                } else {
                    // An empty array rather than null marks "no change"; the bytes are exported
                    // only when at least one field was switched to read-only.
                    return new byte[0];
                }
            });
            logger.log(Level.FINEST, "An instance of STSignoSigner is created.");
        } catch (final EncodingException | SignatureException e) {
            // Either failure is logged and rethrown as STSignoSignerException carrying only the
            // original message, so the cause's type and stack are not passed on.
            final String errorMessage = ErrorMessages.noInstanceMessage("STSignoSigner", e.getMessage());
            logger.log(Level.SEVERE, errorMessage);
            throw new STSignoSignerException(e.getMessage());
        }
    }

    public static STSignoSigner create(final Context context) throws STSignoSignerException {
        return new SignoSigner(context);
    }

    /**
     * Only detaches the document and keeps the reference; unloadDocumentFile later flushes it and
     * sets the field to null.
     */
    private void disposeDocument() {
        if (document != null) {
            document.detach();
        }
    }

    private void releasePdfDocument() {
        if (pdfDocument != null) {
            pdfDocument.close();
            pdfDocument = null;
        }
    }

    private void releaseSigningHelper() {
        if (signingHelper != null) {
            signingHelper.dispose();
            signingHelper = null;
        }
    }

    private boolean hasNotifier() {
        return notifier != null;
    }

    private void releaseFieldIndex() {
        if (fieldIndex != null) {
            fieldIndex.releaseAll();
            fieldIndex = null;
        }
    }

    private void releaseFormFieldScanner() {
        if (formFieldScanner != null) {
            formFieldScanner.reset();
            formFieldScanner = null;
        }
    }

    private void releaseNoteSaver() {
        if (noteSaver != null) {
            noteSaver.clear();
            noteSaver = null;
        }
    }

    private void unloadDocumentFile() {
        if (document != null) {
            document.flush();
            document = null;
        }
    }

    private void releaseImageInserter() {
        if (imageInserter != null) {
            imageInserter.clear();
            imageInserter = null;
        }
    }

    private void releaseStructure() {
        if (structure != null) {
            structure.clear();
            structure = null;
        }
    }

    private void releaseSignatureFieldCreator() {
        if (signatureFieldCreator != null) {
            signatureFieldCreator.clear();
            signatureFieldCreator = null;
        }
    }

    private void releaseSignatureInfoScanner() {
        if (signatureInfoScanner != null) {
            signatureInfoScanner.reset();
            signatureInfoScanner = null;
        }
    }

    private void resetSigningHelper() {
        if (signingHelper != null) {
            signingHelper.release();
        }
    }

    /**
     * Asks only for text, button and choice fields, so registerSignatureFields is not triggered
     * here, and an empty result is turned into null for callers.
     */
    List findEditableFormFields() {
        logger.log(Level.FINEST, "Started getFormFieldsInfo.");

        final EnumSet<STFormFieldType> filter = EnumSet.of(STFormFieldType.TEXT, STFormFieldType.BUTTON, STFormFieldType.CHOICE);
        List result = getFormFields(filter);
        if (result.isEmpty()) {
            result = null;
        }
        logger.log(Level.FINEST, "Finished getFormFieldsInfo.");
        return result;
    }

    public void finishDocument() {
        document.refresh();
    }

    @Override
    public int addImages(final List structs) {
        logger.log(Level.FINEST, "Called addImages.");

        if (structs == null) {
            return -161;
        }
        try {
            document.rewrite();
        } catch (InternalSignException e) {
            logger.log(Level.SEVERE, "Internal Error.");
            return -160;
        }
        for (final STImageDTO i : (List<STImageDTO>) structs) {
            final int code = insertImage(i);
            if (code != 0)
                return code;
        }
        document.saveAfterImage();
        return 0;
    }

    /**
     * Switches every non-signature field listed in formFields that the field cache knows to
     * read-only, and reports whether any flag actually changed. Example: field A with read-only 0
     * and field B with read-only 1 gives A set to 1 and true; a second call then finds nothing at
     * 0 and returns false.
     */
    public boolean disableFormFields() {
        logger.log(Level.FINEST, "Called disableFormFields.");

        final List formFieldsInfo = formFields;
        if (formFieldsInfo == null) {
            return false;
        }
        boolean modified = false;

        for (STFormFieldInfoDTO dto : (List<STFormFieldInfoDTO>) formFieldsInfo) {
            if (dto.getFormFieldType() == STFormFieldType.SIGNATURE) {
                continue;
            }
            // Names the cache does not know return -1 and are skipped; fieldIndex must be set
            // whenever formFields holds non-signature entries.
            int fieldId = fieldIndex.getFieldIdByName(dto.getName());

            if (fieldId == -1) {
                continue;
            }

            // A field counts as a change only when getFormFieldReadOnly returns 0 for it.
            if (pdfDocument.getFormFieldReadOnly(fieldId) == 0) {
                modified = true;
                pdfDocument.setFormFieldReadOnly(fieldId, 1);
            }
        }
        if (modified) {
            logger.log(Level.FINEST, "The document is changed by disableFormFields.");
        }
        logger.log(Level.FINEST, "Finished disableFormFields.");
        return modified;
    }

    /**
     * The engine and signing helper are released first, so the resetSigningHelper and
     * clearSignatureState steps inside unloadDocument find a null helper and do nothing.
     */
    public void release() {
        context = null;
        releasePdfDocument();
        releaseSigningHelper();
        disposeDocument();
        unloadDocument();
    }

    @Override
    public int createNewSignatureField(final STSignatureFieldInfoDTO info) {
        logger.log(Level.FINEST, "Called createNewSignatureField.");
        try {
            document.rewrite();
        } catch (InternalSignException e) {
            logger.log(Level.SEVERE, "Internal Error.");
            return -110;
        }

        // The creator is bound to the current structure and engine; unloadDocument discards it, so
        // the next document gets a fresh one tied to its own page list.
        if (signatureFieldCreator == null) {
            signatureFieldCreator = new FormFieldCreator(structure, pdfDocument);
        }
        final SignatureFieldRequest params = new SignatureFieldRequest(info, document.getBytes(),
                document.isPdfA());
        final int errorCode = signatureFieldCreator.createSignatureField(params);
        if (errorCode == 0) {
            document.saveAfterSignature();
        }
        return errorCode;
    }

    FormFieldCache getFieldIndex() {
        return fieldIndex;
    }

    @Override
    public byte[] getDocumentAsFile() {
        logger.log(Level.FINEST, "Called getDocumentAsFile.");
        return document.getBytes();
    }

    @Override
    public String getDocumentMetaData() {
        logger.log(Level.FINEST, "Called getDocumentMetaData.");
        return pdfDocument.getDocumentMetaData();
    }

    @Override
    public List getFormFields(final EnumSet filter) {
        logger.log(Level.FINEST, "Started getFormFields.");

        if (formFieldScanner == null) {
            formFieldScanner = new FormFieldCollector(pdfDocument);
        }

        if (pdfDocument != null && document != null) {
            try {
                pdfDocument.openDocument(document.getBytes(), "");
            } catch (InternalSignException e) {
                logger.log(Level.SEVERE, "Internal Error.");
                // An open failure yields a new mutable empty list, while a missing collector or
                // field cache yields the immutable Collections.emptyList.
                return new ArrayList();
            }
        }
        List result = Collections.emptyList();
        if (formFieldScanner != null && fieldIndex != null) {
            result = formFieldScanner.collectFields(filter, fieldIndex.getFieldMap());
            // Any signature fields found are also registered by name with the signing helper, so a
            // later signSignatureField can find their settings.
            if (filter.contains(STFormFieldType.SIGNATURE)) {
                registerSignatureFields(result);
            }
        }
        logger.log(Level.FINEST, "Finished getFormFields.");
        return result;
    }

    @Override
    public int getPageCount() {
        logger.log(Level.FINEST, "Called getPageNumbers.");
        return pdfDocument.getPageCount();
    }

    @Override
    public Size getPageDimension(final int pageId) {
        logger.log(Level.FINEST, "Called getPageDimension.");
        return pdfDocument.getPageDimension(pageId);
    }

    @Override
    public List getSignatureInfo() {
        logger.log(Level.FINEST, "Started getSignatureInfo.");

        if (signatureInfoScanner == null) {
            signatureInfoScanner = new FormFieldCollector(pdfDocument);
        }
        try {
            pdfDocument.openDocument(document.getBytes(), "");
        } catch (InternalSignException e) {
            logger.log(Level.SEVERE, "Internal Error.");
            return null;
        }

        final List result = signatureInfoScanner.collectFields(EnumSet.of(STFormFieldType.SIGNATURE), fieldIndex.getFieldMap());
        registerSignatureFields(result);
        logger.log(Level.FINEST, "Finished getSignatureInfo.");
        if (result.isEmpty()) {
            return null;
        }
        return result;
    }

    PdfDocument2 getDocument() {
        return document;
    }

    PageList getStructure() {
        return structure;
    }

    @Override
    public boolean isDocumentModified() {
        logger.log(Level.FINEST, "Called isDocumentModified.");

        return document.isModified();
    }

    PdfEngine getPdfDocument() {
        return pdfDocument;
    }

    /**
     * The stored notifier is cast on each call, so a listener that is only an
     * STSignoSignerNotifier causes a ClassCastException here and in notifyDocumentLoaded.
     */
    public STSignoViewerNotifier getViewerNotifier() {
        return (STSignoViewerNotifier) notifier;
    }

    boolean isDocumentLoading() {
        return documentLoading;
    }

    @Override
    public int loadDocumentFromFile(final byte[] document) {
        logger.log(Level.FINEST, "Called loadDocumentFromFile.");
        try {
            this.document = new PdfDocument2(pdfDocument, document);
            // The order matters: the page list must exist before the field cache, and the cache
            // must be initialised before createSignatureFields, whose calls use document,
            // structure and the engine.
            structure = new PageList(pdfDocument);
            fieldIndex = new FormFieldCache(pdfDocument, structure.getPages());
            fieldIndex.init();
            createSignatureFields();
            // Uses whatever key setLicenseKey stored before this call; a key set later is not
            // checked until the next load.
            checkLicence(licenseKey);
            logger.log(Level.FINEST, String.format("The document is loaded. The document size: %s.", document.length));
        } catch (InternalSignException e) {
            logger.log(Level.SEVERE, e.getMessage());
            // Only InternalSignException is mapped to -1; objects already built stay assigned, and
            // error codes from the re-created signature fields are not reflected in the result.
            return -1;
        }
        return 0;
    }

    boolean isLicenceValid() {
        return licenceValid;
    }

    /**
     * Capture is enabled only with a valid licence, and the capture option is turned off for PDF/A
     * documents; without a document only the first setting is applied.
     */
    void applySigningSettings() {
        if (signingHelper == null) {
            return;
        }
        signingHelper.setCaptureEnabled(licenceValid);
        if (document != null) {
            signingHelper.setCaptureOption(!document.isPdfA());
        }
    }

    void clearSignatureState() {
        if (signingHelper != null) {
            signingHelper.resetCapture();
        }
    }

    @Override
    public void setCertificates(final byte[] chain, final String serial, final byte[] key) {
        logger.log(Level.FINEST, "Called setCertificates.");
        signingHelper.setKeyData(chain, serial, key);
    }

    @Override
    public void setDigitalSignatureMaxLength(final int length) {
        logger.log(Level.FINEST, "Called setDigitalSignatureMaxLength.");
        signingHelper.setMaxSignatureSize(length);
    }

    @Override
    public void setLicenseKey(final String licenseKey) {
        logger.log(Level.FINEST, "Called setLicenseKey.");

        this.licenseKey = licenseKey;
    }

    @Override
    public void setSignatureFieldInfo(STSignatureFieldInfoDTO info) {
        logger.log(Level.FINEST, "Called setSignatureFieldInfo.");

        signingHelper.addFieldInfo(info);
    }

    @Override
    public void setSignatureTimeStampFormat(DateFormat dateFormat) {
        logger.log(Level.FINEST, "Called setSignatureTimeStampFormat.");

        signingHelper.setDateFormat(dateFormat);
    }

    @Override
    public void setSignoSignerNotifier(STSignoSignerNotifier listener) {
        logger.log(Level.FINEST, "Called setSignoSignerNotifier.");
        this.notifier = listener;
    }

    @Override
    public void setTimeStampColor(int color) {
        logger.log(Level.FINEST, "Called setTimeStampColor.");

        signingHelper.setPenColor(color);
    }

    @Override
    public int signSignatureField(final String fieldName, final byte[] imageData, final byte[] signatureData) {
        logger.log(Level.FINEST, "Started signSignatureField.");

        // Settings are applied right before signing so a licence check from a newer load is taken
        // into account.
        applySigningSettings();
        SigningResult result = signingHelper.signField(fieldName, imageData, signatureData, document.getBytes(),
                document.getConformance());
        // The signed bytes are stored before updateBytes; if updateBytes throws, the stored bytes
        // stay and the signer's error code is still returned.
        document.setBytes(result.getDocument());
        try {
            document.updateBytes(result.getDocument());
        } catch (InternalSignException e) {
            logger.log(Level.SEVERE, "Called signSignatureField.");
        }
        logger.log(Level.SEVERE, "Finished signSignatureField.");
        return result.getErrorCode();
    }

    @Override
    public List startTextSearch(final String s, final int page, final boolean matchCase, final boolean wholeWord) {
        logger.log(Level.FINEST, "Called startTextSearch.");

        // The searcher is created on first use and dropped by unloadDocument, so a new document
        // gets a new searcher.
        if (textSearcher == null) {
            textSearcher = new TextSearcher(pdfDocument);
        }
        final TextSearchOptions options = new TextSearchOptions(s, page, matchCase, wholeWord);
        return textSearcher.search(options);
    }

    @Override
    public void unloadDocument() {
        logger.log(Level.FINEST, "Called unloadDocument.");

        textSearcher = null;
        setDocumentLoading(false);
        unloadDocumentFile();
        releaseStructure();
        releaseSignatureFieldCreator();
        releaseFieldIndex();
        releaseImageInserter();
        resetSigningHelper();
        releaseSignatureInfoScanner();
        releaseFormFieldScanner();
        releaseNoteSaver();
        clearSignatureState();
    }

    int insertImage(final STImageDTO dto) {
        if (imageInserter == null) {
            imageInserter = new ImagePlacer(structure, pdfDocument);
        }
        // Passes the current page count and conformance to the placer on every call, so both
        // follow the loaded document.
        return imageInserter.placeImage(dto, getPageCount(), document.getConformance());
    }

    /**
     * Same steps as createNewSignatureField, including -110 on a failed rewrite, but it calls the
     * viewer variant and never runs saveAfterSignature.
     */
    int createSignatureFieldInViewer(final STSignatureFieldInfoDTO info) {
        logger.log(Level.FINEST, "Called createNewSignatureFieldInViewer.");
        try {
            document.rewrite();
        } catch (InternalSignException e) {
            logger.log(Level.SEVERE, "Internal Error.");
            return -110;
        }

        if (signatureFieldCreator == null) {
            signatureFieldCreator = new FormFieldCreator(structure, pdfDocument);
        }
        final SignatureFieldRequest params = new SignatureFieldRequest(info, document.getBytes(),
                document.isPdfA());
        return signatureFieldCreator.createSignatureFieldForViewer(params);
    }

    /**
     * Only entries that really are STSignatureFieldInfoDTO are passed on, keyed by field name;
     * nothing is done when the signing helper has been released.
     */
    private void registerSignatureFields(final List fields) {
        if (signingHelper != null) {
            for (STFormFieldInfoDTO dto : (List<STFormFieldInfoDTO>) fields) {
                if (dto instanceof STSignatureFieldInfoDTO) {
                    signingHelper.putFieldInfo(dto.getName(), (STSignatureFieldInfoDTO) dto);
                }
            }
        }
    }

    /**
     * Each signature field parsed from the engine goes through createNewSignatureField, whose
     * return codes are ignored here.
     */
    private void createSignatureFields() {
        final List fields = SignatureFieldParser.parseFields(pdfDocument);
        for (Object field : fields) {
            createNewSignatureField((STSignatureFieldInfoDTO) field);
        }
    }

    void setFormFields(List formFields) {
        this.formFields = formFields;
    }

    void setSignatureAppearance(SignatureFormField signatureField) {
        signingHelper.updateFieldInfo(signatureField);
    }

    void setSigningListener(Annotation annotation) {
        signingHelper.updateAnnotation(annotation);
    }

    /**
     * Only code 0 counts as a valid licence; the notifier is told only on failure and only when
     * one was set.
     */
    private void checkLicence(final String licenseKey) {
        logger.log(Level.FINEST, "Called checkLicence.");

        final LicenceManager licenceManager = LicenceManager.getInstance(context);
        final CheckResult result = licenceManager.verifyLicence(licenseKey, LicenceManager2.ProductType.SIGNO_PDF_SIGNER);
        licenceValid = isSuccessCode(result.getCode());
        if (!licenceValid && hasNotifier()) {
            notifier.notifyLicenceStatus(result.getLicenceError());
        }
    }

    private boolean isSuccessCode(final int code) {
        return code == 0;
    }

    /**
     * Clears the loading flag before telling the viewer, so the listener already sees loading as
     * finished.
     */
    public void notifyDocumentLoaded(final int errorCode) {
        setDocumentLoading(false);
        final STSignoViewerNotifier viewerNotifier = getViewerNotifier();
        if (viewerNotifier != null) {
            viewerNotifier.documentLoaded(errorCode);
        }
    }

    void setDocumentLoading(boolean documentLoading) {
        this.documentLoading = documentLoading;
    }

    /**
     * Unlike signSignatureField, this stores the new bytes with setBytes only and does not call
     * updateBytes.
     */
    SigningResult signField(final String fieldName, final byte[] signatureData) {
        final SigningResult result = signingHelper.signWithDefaults(fieldName, signatureData, document.getConformance());
        document.setBytes(result.getDocument());
        return result;
    }

    void setIxviNex(SignaturePoints points) {
        signingHelper.setIxviNex(points);
    }

    /**
     * Like signField, it keeps only the bytes returned by the helper and leaves the result's error
     * code for the caller to check.
     */
    SigningResult signAppearanceField(final SignatureFormField field, final byte[] signatureData) {
        final SigningResult result = signingHelper.signCaptured(field, signatureData, document.getConformance());
        document.setBytes(result.getDocument());
        return result;
    }

    /**
     * The saver is created on first use from the current engine and page list and is dropped by
     * unloadDocument.
     */
    boolean saveNote(PageAnnotations annotations) {
        logger.log(Level.FINEST, "Called saveNote.");

        if (noteSaver == null) {
            noteSaver = new AnnotationSaver(pdfDocument, structure);
        }
        return noteSaver.saveAnnotation(annotations);
    }

    void setTimeStampConfig(final DisplayInfo renderer) {
        signingHelper.setRenderer(renderer);
    }

    /**
     * The page number goes to the field cache unchanged, so the caller must use the base the
     * parameter name states.
     */
    FormField getFieldPlacement(final STSignatureFieldInfoDTO fieldInfo, final int pageNumberStartingFromZero) {
        return fieldIndex.createSignatureField(fieldInfo, pageNumberStartingFromZero);
    }

}
