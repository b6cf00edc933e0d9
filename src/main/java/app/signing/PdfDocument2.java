/*
 * Holds the current bytes of a PDF next to a PdfEngine that has them open, and keeps the two in
 * step. Construction opens the bytes and records their length as the original size. It then lets
 * updateAppearances possibly replace the stored bytes with a fresh save, and caches the PDF/A
 * level. Later saves pull bytes back from the engine, either with appendToString(0) in refresh and
 * exportBytes or with saveToString in refreshBytes; saveAfterImage and saveAfterSignature pick
 * between the two. rewrite and applyChange go the other way and reopen the engine from the stored
 * bytes.
 */
package app.signing;

import app.error.InternalSignException;
import app.util.PdfaDetector;

import form.FormWidgetManager;

import pdf.engine.PdfEngine;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PdfDocument2 {
    private static final Logger logger = Logger.getLogger("global");
    private PdfaDetector.PdfaLevel conformance;

    private byte[] bytes;

    private PdfEngine nativeDocument;
    private int originalSize;

    PdfDocument2(PdfEngine nativeDoc,
                 byte[] document) throws InternalSignException {
        this.nativeDocument = nativeDoc;
        load(document);
    }

    /**
     * @throws InternalSignException if the document cannot be opened.
     */
    private void load(byte[] document) throws InternalSignException {
        // The engine must open the document before updateAppearances and getPdfaLevel query it.
        // setBytes must run before updateAppearances, because that step may overwrite the bytes.
        // The original size always comes from the input bytes.
        updateBytes(document);
        setBytes(document);
        originalSize = document.length;
        logger.log(Level.FINEST, MessageFormat.format("Document size: {0} ", document.length));
        // check and update appearances
        updateAppearances();
        PdfaDetector.PdfaLevel conformance = nativeDocument.getPdfaLevel();
        this.conformance = conformance;
        logger.log(Level.FINEST, MessageFormat.format("PdfAConformity: {0} ", conformance
                .toString()));
    }

    private void updateAppearances() {
        int needAppearances = nativeDocument.getNeedAppearances();
        logger.log(Level.FINEST, MessageFormat.format("GetNeedAppearances: {0} ", needAppearances));
        // Only for the returned codes 101 and 102 is setNeedAppearances(-1) called.
        if (needAppearances == 101 || needAppearances == 102) {
            needAppearances = nativeDocument.setNeedAppearances(-1);
            logger.log(Level.FINEST, MessageFormat.format("SetNeedAppearances: {0} ",
                    needAppearances));
            // When the result is 1 on an unsigned document, the stored bytes become a full save,
            // and isModified will then report true if the length changed. Signed documents keep
            // their input bytes.
            if (!isSigned() && needAppearances == 1) {
                bytes = nativeDocument.saveToString();
            }
        }
    }

    private void applyPendingChanges() {
        int pageNumber = nativeDocument.getSelectedDocument();
        // A selected document is removed before another one is opened, or on flush. Zero means
        // nothing is removed.
        if (pageNumber != 0) {
            nativeDocument.removeDocument(pageNumber);
        }
    }

    public void updateBytes(byte[] document) throws InternalSignException {
        applyPendingChanges();
        nativeDocument.openDocument(document, "");
    }


    /**
     * Set / update the document content
     */
    public void setBytes(byte[] document) {
        // Only logs when the lengths differ. The assignment happens in every case, including null.
        if ((bytes != null) && (document != null) && (bytes.length != document.length)) {
            logger.log(Level.INFO, "The document ist updated.");
        }
        this.bytes = document;
    }

    /**
     * Get the current document content.
     *
     * @return document content as byte field
     */
    public byte[] getBytes() {
        return bytes;
    }

    public boolean isModified() {
        // Compares lengths only, so a same-length content change reports false. It throws if the
        // bytes were set to null.
        boolean modified = this.originalSize != this.bytes.length;
        logger.log(Level.FINEST, MessageFormat.format("isDocumentModified: {0} ", modified));
        return modified;
    }

    boolean isSigned() {
        return nativeDocument.hasSignatureFieldWithValue();
    }

    boolean isPdfA() {
        return conformance != PdfaDetector.PdfaLevel.NONE;
    }

    boolean isPdfA1b() {
        return conformance == PdfaDetector.PdfaLevel.PDFA1b;
    }

    void flush() {
        if (nativeDocument != null) {
            // Removes the selected document but does not save anything into the stored bytes.
            applyPendingChanges();
        }
    }

    void refreshBytes() {
        if (nativeDocument != null) {
            setBytes(nativeDocument.saveToString());
        }
    }

    void rewrite() throws InternalSignException {
        // Reopens the engine from the stored bytes, so edits made in the engine but not yet pulled
        // back with refresh or refreshBytes are absent from the reopened document.
        updateBytes(bytes);
    }

    void saveAfterImage() {
        logger.log(Level.FINEST, "Called saveDocumentAfterAddingImage.");
        // PDF/A or signed documents take their bytes from appendToString(0); the rest use
        // saveToString().
        if (isPdfA() || isSigned()) {
            logger.log(Level.FINEST, "The document has PDF/A conformant: " + isPdfA());
            // Each of these log lines queries the engine again through isSigned.
            logger.log(Level.FINEST, "The document is signed: " + isSigned());
            logger.log(Level.FINEST, "Called appendToString.");
            refresh();
        } else {
            logger.log(Level.FINEST, "The document has not PDF/A conformant: " + isPdfA());
            logger.log(Level.FINEST, "The document is not signed: " + isSigned());
            logger.log(Level.FINEST, "Called saveToString.");
            refreshBytes();
        }
    }

    void saveAfterSignature() {
        logger.log(Level.FINEST, "Called saveDocumentAfterAddingSignaature.");
        // Unlike saveAfterImage, PDF/A state is ignored here; only the signature state chooses the
        // save path.
        if (isSigned()) {
            logger.log(Level.FINEST, "The document is signed: " + isSigned());
            logger.log(Level.FINEST, "Called appendToString.");
            refresh();
        } else {
            logger.log(Level.FINEST, "The document is not signed: " + isSigned());
            logger.log(Level.FINEST, "Called saveToString.");
            refreshBytes();
        }
    }

    void detach() {
        // Afterwards flush, refresh, refreshBytes and exportBytes do nothing, while updateBytes,
        // rewrite and isSigned would dereference null.
        this.nativeDocument = null;
    }

    public void applyChange(FormWidgetManager formWidgetManager) {
        try {
            rewrite();
        } catch (InternalSignException e) {
            logger.log(Level.WARNING, "The document could not be reopened from the stored bytes.", e);
            // If the reopen fails, the refresh is skipped, so saveWithChanges returns the bytes as
            // they were.
            return;
        }
        if (formWidgetManager == null) {
            return;
        }
        // Only a read-only document triggers refresh, which replaces the bytes with
        // appendToString(0) output.
        if (formWidgetManager.isReadOnlyDocument()) {
            logger.log(Level.FINEST, "The document is changed");
            refresh();
        }
    }


    public PdfaDetector.PdfaLevel getConformance() {
        return conformance;
    }


    public byte[] saveWithChanges(FormWidgetManager formWidgetManager) {
        applyChange(formWidgetManager);
        // Returns the same array this object holds.
        return this.bytes;
    }

    public void refresh() {
        if (nativeDocument != null) {
            setBytes(nativeDocument.appendToString(0));
        }
    }

    /**
     * Get the current document content.
     *
     * @return document content as byte field
     */
    public byte[] exportBytes() {
        // When detached, it returns an empty array and leaves the stored bytes untouched.
        byte[] raw = new byte[0];
        if (nativeDocument != null) {
            raw = nativeDocument.appendToString(0);
            setBytes(raw);
        }
        return raw;
    }

}
