package de.melrobex.signoapi.api;

import android.graphics.RectF;

import app.error.EncodingException;
import app.error.InternalSignException;
import app.error.PdfException;
import app.error.SignatureException;

import app.form.FormFieldCollector;

import app.imageutil.BitmapUtils;

import app.util.PdfaDetector;

import pdf.engine.PdfEngine;
import pdf.engine.PdfEngineLoader;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A collection of simple utility methods to operate on files like PDF files.
 */
public class STSignoUtils {
    /**
     * Shared static logger object.
     */
    private static final Logger LOGGER = Logger.getLogger(
            Logger.GLOBAL_LOGGER_NAME);

    /**
     * Creates a new file as pdf document.
     *
     * @param pageSize    size of pages
     * @param numberPages number of pdf pages
     * @return the created file or an empty array
     */
    public static byte[] createDocument(final STRectDTO pageSize,
                                        final int numberPages,
                                        final PdfACompliance pdfCompliance,
                                        final List<STImageDTO> images) {
        // Every early exit and every caught exception return this zero-length array.
        final var empty = new byte[0];

        try {

            // isValidSize is true when the size or its unit is missing, so creation stops before
            // an engine is fetched.
            if (isValidSize(pageSize)) {
                return empty;
            }

            // Zero or negative page counts produce no document.
            if (numberPages <= 0) {
                return empty;
            }

            final PdfEngine pdfEngine =
                    PdfEngineLoader.create().getEngine();

            if (pdfEngine == null) {
                return empty;
            }

            // For None, setPdfAMode returns true without touching the engine. A level the engine
            // rejects aborts creation.
            var bOk = setPdfAMode(pdfCompliance, pdfEngine);

            if (!bOk) {
                pdfEngine.close();
                return empty;
            }

            // The same origin value is set again before every image is added below.
            pdfEngine.setOrigin(5);

            // The unit is set before any resize, and again before every new page in the loop, so
            // each page's dimensions are applied with the caller's unit.
            pdfEngine.setMeasurementUnits(pageSize.getUnit().getValue());
            setCreatorInformations(pdfEngine);

            // Stays null until a resize succeeds. With no images, this null is what the method
            // returns.
            byte[] curFile = null;
            // The engine already holds page one here, so the loop only adds pages 2 to
            // numberPages. A null or empty rectangle counts as success and keeps the engine's
            // current page size.
            bOk = getPageResizedSuccess(pageSize, pdfEngine) == 1;
            if (bOk) {
                curFile = pdfEngine.saveToString();
            }

            // Starts at 1 because page one exists: numberPages 3 adds two pages. Each successful
            // resize snapshots the whole document, so curFile holds the latest resized page.
            for (var i = 1; i < numberPages; i++) {
                pdfEngine.setMeasurementUnits(pageSize.getUnit().getValue());
                int pageNumber = pdfEngine.newPage();
                // A page number of 0 means newPage failed. The whole creation is then abandoned
                // instead of returning fewer pages.
                if (pageNumber == 0) { // Add a new page to the current
                    // document if possible.
                    pdfEngine.close();
                    return empty;
                }
                if (pdfEngine.selectPage(pageNumber) == 0) {
                    pdfEngine.close();
                    return empty;
                }
                if (getPageResizedSuccess(pageSize, pdfEngine) == 1) {
                    curFile = pdfEngine.saveToString();
                }
            }

            if (images == null) {
                pdfEngine.close();
                return curFile;
            }

            // Image pages are checked against numberPages, so only pages 1 to numberPages are
            // accepted.
            curFile = appendImages(images, curFile, pdfEngine, numberPages);

            pdfEngine.close();

            return curFile;
        } catch (EncodingException | SignatureException e) {
            // Only these two checked exceptions are caught. Any other exception reaches the
            // caller.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        return empty;
    }

    /**
     * Appends a new page to the given pages.
     *
     * @param pageSize    the new page size
     * @param curFile     the PDF document whose pages are to be appended with
     *                    new pages
     * @return Returns the new PDF including the appended page, if possible.
     * Otherwise the given document is returned.
     */
    public static byte[] appendPage(final STRectDTO pageSize,
                                    final byte[] curFile,
                                    final List<STImageDTO> images) {
        // Every failure returns the input unchanged. Only a saved page replaces it.
        byte[] newFile = curFile;
        try {
            if (isValidSize(pageSize)) {
                return newFile;
            }

            final var pdfEngine =
                    PdfEngineLoader.create().getEngine();

            if (pdfEngine == null) {
                return newFile;
            }

            pdfEngine.openDocument(newFile, "");
            // Protected documents are rejected after loading, and the input is returned unchanged.
            if (pdfEngine.isProtected()) {
                LOGGER.log(Level.SEVERE,
                        "The document cannot be signed.");
                pdfEngine.close();
                return newFile;
            }

            // The unit is set before newPage so the new page and its resize use the caller's unit.
            pdfEngine.setMeasurementUnits(pageSize.getUnit().getValue());
            final var pageNumber = pdfEngine.newPage();
            // Add a new page to the current document if possible.
            if (pageNumber == 0) {
                pdfEngine.close();
                return newFile;
            }

            // Now select the new page.
            if (pdfEngine.selectPage(pageNumber) == 0) {
                pdfEngine.close();
                return newFile;
            }

            // Set the current page size to the specified value.
            if (getPageResizedSuccess(pageSize, pdfEngine) == 0) {
                pdfEngine.close();
                return newFile;
            }

            // saveDocument decides between a PDF/A save and a plain save from the metadata of the
            // bytes passed in.
            newFile = saveDocument(pdfEngine, newFile);

            if (images == null) {
                pdfEngine.close();
                return newFile;
            }

            for (STImageDTO image : images) {

                // The first image without a bitmap or with a missing or empty rectangle ends the
                // loop. Later images are not drawn; earlier ones are kept.
                if (isImageOrRectMissing(image)) {
                    break;
                }

                pdfEngine.setOrigin(5);
                int id = pdfEngine.addImageFromString(
                        BitmapUtils.compressAuto(image.getImage()),
                        BitmapUtils.getAlphaFlag(image.getImage()));

                // Image ids are positive. 0 or less means the data could not be added, and only
                // this image is skipped.
                if (id <= 0) {
                    continue;
                }

                int currentImageID = pdfEngine.selectImage(id);
                // Only a result of exactly 1 counts as a selected image.
                if (currentImageID != 1) {
                    continue;
                }

                // Each drawn image triggers a new save, so newFile holds every image drawn so far.
                if (insertImageToDocument(pdfEngine, image.getRectDTO().getRectangle(),
                        id, image.getPage()) == 1) {
                    newFile = saveDocument(pdfEngine, newFile);
                }

            }

            pdfEngine.close();
            return newFile;
        } catch (EncodingException | InternalSignException | SignatureException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        // On an exception the original input is returned, and pages or images saved into newFile
        // are dropped.
        return curFile;
    }

    /**
     * Appends new pages to the given pages.
     *
     * @param pageSize    the new page size
     * @param newFile     the PDF document whose pages are to be appended with
     *                    new pages
     * @param pagesToAdd  The number of pages to be appended to the document.
     * @param images      A list of the images
     * @return Returns the new PDF including the appended pages, if possible.
     */
    public static byte[] appendPages(final STRectDTO pageSize,
                                     final byte[] newFile,
                                     final int pagesToAdd,
                                     final List<STImageDTO> images) {
        LOGGER.log(Level.FINEST,
                "Called " + "appendPages method");
        // Failures inside the page loop return curFile, which already holds the pages saved in
        // earlier iterations.
        byte[] curFile = newFile;
        try {
            PdfEngine pdfEngine =
                    PdfEngineLoader.create().getEngine();
            if (pdfEngine == null) {
                LOGGER.log(Level.SEVERE,
                        "Internal error.");
                return curFile;
            }

            int numberPages = pagesToAdd;
            if (numberPages <= 0) {
                LOGGER.log(Level.SEVERE,
                        MessageFormat.format("Invalid number of "
                                + "pages- {0} ", numberPages));
                pdfEngine.close();
                return curFile;
            }

            if (isValidSize(pageSize)) {
                LOGGER.log(Level.SEVERE,
                        "Invalid page size.");
                pdfEngine.close();
                return curFile;
            }

            // A document still selected in the engine from an earlier call is removed before
            // loading. Its result codes are only logged.
            int oldPage = pdfEngine.getSelectedDocument();

            if (oldPage != 0) {

                int result = pdfEngine.removeDocument(oldPage);

                if (result == 0) {
                    LOGGER.log(Level.FINEST,
                            "The old document could not be removed or no "
                                    + "document exists to remove.");
                } else if (result == 1) {
                    LOGGER.log(Level.FINEST,
                            "The old document was removed successfully.");
                }
            }

            pdfEngine.openDocument(curFile, "");
            if (pdfEngine.isProtected()) {
                LOGGER.log(Level.SEVERE,
                        "The document cannot be signed.");
                pdfEngine.close();
                return curFile;
            }

            // The document selected after loading is recorded so that it can be removed on each
            // failure in the loop and at the end.
            int startNumberPages = pdfEngine.getSelectedDocument();

            pdfEngine.setMeasurementUnits(pageSize.getUnit().getValue());
            // Page count before appending. Images are only accepted for the appended pages: with 3
            // existing pages and pagesToAdd 2, only pages 4 and 5 pass.
            int lastNumberOfPages = pdfEngine.getPageCount();
            for (var i = 0; i < numberPages; i++) {
                // Add a new page to the current document if possible.
                int pageNumber = pdfEngine.newPage();
                if (pageNumber == 0) {
                    LOGGER.log(Level.SEVERE,
                            "The page could not be added.");
                    pdfEngine.removeDocument(startNumberPages);
                    pdfEngine.close();
                    return curFile;
                }

                // Now select the new page.
                if (pdfEngine.selectPage(pageNumber) == 0) {
                    LOGGER.log(Level.SEVERE,
                            "The specified page could not be found.");
                    pdfEngine.removeDocument(startNumberPages);
                    pdfEngine.close();
                    return curFile;
                }

                // Set the actual page size to the specified value.
                if (getPageResizedSuccess(pageSize, pdfEngine) == 0) {
                    LOGGER.log(Level.SEVERE,
                            "The page size could not be set.");
                    pdfEngine.removeDocument(startNumberPages);
                    pdfEngine.close();
                    return curFile;
                }
                // Saved after every page, so a later failure returns the pages added so far.
                curFile = saveDocument(pdfEngine, curFile);
            }
            // Upper bound for image pages, taken after all pages were added.
            int pageCount = pdfEngine.getPageCount();
            // Logged as an error, but the appended document is still returned.
            if (images == null) {
                LOGGER.log(Level.SEVERE,
                        "No images found.");
                pdfEngine.close();
                return curFile;
            }
            for (STImageDTO image : images) {
                // Computed before the null checks, but only used after them.
                boolean validPage = image.getPage() > lastNumberOfPages
                        && image.getPage() <= pageCount;
                if (image.getImage() == null) {
                    LOGGER.log(Level.WARNING,
                            "No image found.");
                    continue;
                }
                if (image.getRectDTO() == null) {
                    LOGGER.log(Level.WARNING,
                            "Invalid image size.");
                    continue;
                }
                if (image.getRectDTO().getRectangle() == null
                        || image.getRectDTO().getRectangle().isEmpty()) {
                    LOGGER.log(Level.WARNING,
                            "Invalid image size.");
                    continue;
                }
                if (!validPage) {
                    LOGGER.log(Level.WARNING,
                            MessageFormat.format("Invalid page number for image-"
                                    + " {0} ", image.getPage()));
                    continue;
                }

                pdfEngine.setOrigin(
                        5);
                int id = pdfEngine.addImageFromString(
                        BitmapUtils.compressAuto(image.getImage()),
                        BitmapUtils.getAlphaFlag(image.getImage()));
                // Unlike appendPage, only an id of exactly 0 counts as failure here.
                if (id == 0) {
                    LOGGER.log(Level.WARNING,
                            "The image data is invalid or"
                                    + " the image is in an unsupported format.");
                    continue;
                }
                int currentImageID = pdfEngine.selectImage(id);
                if (currentImageID == 0) {
                    LOGGER.log(Level.WARNING,
                            "The specified ID could not be found.");
                    continue;
                }
                if (
                        insertImageToDocument(pdfEngine, image.getRectDTO().getRectangle(), id,
                                image.getPage()) == 0
                ) {
                    LOGGER.log(Level.WARNING,
                            "No image was selected.");
                    continue;
                }
                // Saved after each image, so every image drawn so far survives a later skip.
                curFile = saveDocument(pdfEngine, curFile);
            }
            // The loaded document is removed before release, so the engine keeps no document from
            // this call.
            pdfEngine.removeDocument(startNumberPages);
            pdfEngine.close();
        } catch (EncodingException | InternalSignException | SignatureException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        LOGGER.log(Level.FINEST, "Finished appendPages method");
        return curFile;
    }

    /**
     * Extracts all Meta Data from the given PDF file and returns them as
     * one JSON string containing a key value pair for every extracted Meta Data.
     *
     * @param fileToGetMetaDataFrom the file the Meta Data should be get from
     * @return all extracted Meta Data as JSON, or an empty string if extraction
     * failed.
     */
    public static String getDocumentMetaDataFromFile(
            final byte[] fileToGetMetaDataFrom) {

        LOGGER.log(Level.FINEST,
                "Started getDocumentMetaDataFromFile().");

        // Declared outside the try so that the catch block can release the engine.
        PdfEngine pdfEngine = null;
        try {
            pdfEngine = PdfEngineLoader.create().getEngine();
            pdfEngine.openDocument(fileToGetMetaDataFrom, "");

            final String docMeta = pdfEngine.getDocumentMetaData();
            pdfEngine.close();
            LOGGER.log(Level.FINEST,
                    "Finished getDocumentMetaDataFromFile().");
            return docMeta;
        } catch (SignatureException | EncodingException | InternalSignException e) {
            if (pdfEngine != null) {
                pdfEngine.close();
            }
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        // Returned on any caught failure. saveDocument passes this value on to PdfaDetector.
        return "";
    }

    /**
     * Returns information about a documents form fields.
     *
     * @param types     The type of the form fields to get the information about
     * @param inputFile A document containing 0..n form fields
     * @return Information about all form fields with the specified types, or an
     * empty list
     */

    public static <T extends STFormFieldInfoDTO> List<T> getFormFieldsFromFile(
            Set<STFormFieldType> types,
            final byte[] inputFile) {

        LOGGER.log(Level.FINEST,
                "Started getFormFields().");

        // The caller gets this empty list when loading or collecting fails.
        List<T> formFields = new ArrayList<>();
        PdfEngine pdfEngine = null;

        try {
            pdfEngine = PdfEngineLoader.create().getEngine();
            pdfEngine.openDocument(inputFile, "");

            FormFieldCollector ffc = new FormFieldCollector(pdfEngine);
            formFields = ffc.collectFields(types);

        } catch (EncodingException | SignatureException | InternalSignException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        // Released after the catch, so it runs on both the success path and the failure path.
        if (pdfEngine != null) {
            pdfEngine.close();
        }

        LOGGER.log(Level.FINEST,
                "Finished getFormFields().");
        return formFields;

    }

    /**
     * Returns information about a file's form fields.
     *
     * @param file A file containing 0..n form fields
     * @return Information about all form fields, if any. Otherwise null.
     */

    @Deprecated
    public static List<STFormFieldInfoDTO> getFormFieldsInfoFromFile(
            final byte[] file) {

        LOGGER.log(Level.FINEST,
                "Started getFormFieldsInfoFromFile().");

        List<STFormFieldInfoDTO> formFieldsInfo = new ArrayList<>();
        PdfEngine pdfEngine = null;

        try {
            pdfEngine =
                    PdfEngineLoader.create().getEngine();
            pdfEngine.openDocument(file, "");

            FormFieldCollector ffc = new FormFieldCollector(pdfEngine);
            // Signature fields are not collected here. getSignatureInfoFromFile covers them.
            formFieldsInfo = ffc.collectFields(
                    EnumSet.of(
                            STFormFieldType.TEXT,
                            STFormFieldType.BUTTON,
                            STFormFieldType.CHOICE));

        } catch (EncodingException | SignatureException | InternalSignException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        if (pdfEngine != null) {
            pdfEngine.close();
        }

        LOGGER.log(Level.FINEST,
                "Finished getFormFieldsInfoFromFile().");

        // Unlike getFormFieldsFromFile, an empty result becomes null.
        return !formFieldsInfo.isEmpty() ? (formFieldsInfo) : null;
    }

    /**
     * Returns information about a file's signature form fields.
     *
     * @param file A file containing 0..n signature form fields
     * @return Information about all signature form fields, if any. Otherwise
     * null.
     */

    @Deprecated
    public static List<STSignatureFieldInfoDTO> getSignatureInfoFromFile(
            final byte[] file) {


        LOGGER.log(Level.FINEST,
                "Started getSignatureInfoFromFile().");

        List<STFormFieldInfoDTO> formSignatureFieldsInfo = new ArrayList<>();
        PdfEngine pdfEngine = null;

        try {
            pdfEngine =
                    PdfEngineLoader.create().getEngine();
            pdfEngine.openDocument(file, "");


            FormFieldCollector ffc = new FormFieldCollector(pdfEngine);
            formSignatureFieldsInfo = ffc.collectFields(EnumSet.of(STFormFieldType.SIGNATURE));

        } catch (EncodingException | SignatureException | InternalSignException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        if (pdfEngine != null) {
            pdfEngine.close();
        }

        LOGGER.log(Level.FINEST,
                "Finished getSignatureInfoFromFile().");

        // Unchecked cast through List<?>. It holds only if the collector returns
        // STSignatureFieldInfoDTO elements for the SIGNATURE type. No element is checked here.
        return !formSignatureFieldsInfo.isEmpty() ?
                (List<STSignatureFieldInfoDTO>) ((List<?>)
                        formSignatureFieldsInfo) : null;
    }

    /**
     * Sets new values for form fields in a document.
     *
     * @param formFields A List of the form fields indicating what
     *                   changed and their new values
     * @param inputFile  A document containing 0..n form fields
     * @return A Document with 0..n changed form fields or an empty array
     */


    public static byte[] setFormFieldsInfoToFile(
            List<STFormFieldInfoDTO> formFields,
            final byte[] inputFile) {

        LOGGER.log(Level.FINEST,
                "Started setFormFieldsInfoToFile().");

        // A null field list yields this empty array, not the input.
        byte[] outputFile = new byte[0];
        if (formFields == null) {
            return outputFile;
        }

        PdfEngine pdfEngine = null;
        boolean fieldValueChanged = false;
        try {

            pdfEngine = PdfEngineLoader.create().getEngine();
            pdfEngine.openDocument(inputFile, "");

            STFormFieldInfoDTO fieldInfo;
            STEditableFieldInfoDTO editableField;

            // Changes the caller's list: entries repeating an earlier name are removed, and the
            // first one wins. A list that cannot remove elements may throw
            // UnsupportedOperationException, which is not caught here.
            removeDuplicates(formFields);

            for (STFormFieldInfoDTO formField : formFields) {
                fieldInfo = formField;
                // Every entry must be an STEditableFieldInfoDTO. Otherwise a ClassCastException is
                // thrown, which the catch below does not cover.
                editableField = ((STEditableFieldInfoDTO) fieldInfo);
                // Field indices run from 1 to getFormFieldCount().
                int numberOfFormFields = pdfEngine.getFormFieldCount();
                for (int citerator = 1; citerator <= numberOfFormFields;
                     citerator++) {

                    // Signature fields are never changed. Every other field with the same name is
                    // updated, so fields sharing a name all receive the value.
                    if (isFormFieldASignField(pdfEngine, citerator)
                            || isNoFormFieldNameEquality(pdfEngine, fieldInfo,
                            citerator)) {
                        continue;
                    }
                    // The call comes before the ||, so every matching field is still processed
                    // after the flag is set.
                    fieldValueChanged = performFormFieldChanges(pdfEngine, editableField,
                            citerator) || fieldValueChanged;
                }
            }

            // The document is only saved again when something changed. Otherwise the same input
            // array is returned.
            if (fieldValueChanged) {
                outputFile = pdfEngine.appendToString(0);
            } else {
                outputFile = inputFile;
            }
            pdfEngine.close();

        } catch (SignatureException | EncodingException | InternalSignException
                | PdfException e) {
            // Any failure drops all changes made so far and returns an empty array.
            if (pdfEngine != null) {
                pdfEngine.close();
            }
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return new byte[0];
        }

        LOGGER.log(Level.FINEST,
                "Finished setFormFieldsInfoToFile().");
        return outputFile;
    }

    /**
     * Computes whether the form field in the document is a Signature.
     * Returns {code true} if this is a signature field or {code false}
     * if this is not a signature field
     *
     * @param pdfEngine      A {@link PdfEngine} instance
     * @param formFieldIndex The index of the form field to check
     * @return boolean indicating whether the form field is a signature field
     */
    private static boolean isFormFieldASignField(PdfEngine pdfEngine, int
            formFieldIndex) {
        return pdfEngine.isSignatureField(formFieldIndex);
    }

    /**
     * Computes whether the a field name in your document equals the
     * {@link STFormFieldInfoDTO STFormFieldInfoDTO}  name.
     * Returns {code true} if the field names dont equal or {code false}
     * if they equal.
     *
     * @param pdfEngine      A {@link PdfEngine} instance
     * @param fieldInfo      The form field that will be changed
     * @param formFieldIndex The index of the form field to check equality
     * @return boolean indicating whether the STFormFieldInfoDTO name and PdfEngine
     * name differ
     */
    private static boolean isNoFormFieldNameEquality(PdfEngine pdfEngine,
                                                     STFormFieldInfoDTO fieldInfo, int formFieldIndex) {
        // The DTO name must not be null. The comparison is exact and case-sensitive.
        return !fieldInfo.getName().equals(pdfEngine.getFormFieldTitle(formFieldIndex));
    }

    /**
     * Removes duplicates from list with formFields
     *
     * @param formFields A List of form fields
     */

    private static void removeDuplicates(List<STFormFieldInfoDTO> formFields) {
        Set<String> uniqueHashSet = new HashSet<>();
        // HashSet.add returns false for a name already seen, so the first occurrence and the list
        // order are kept. Null names count as one name.
        formFields.removeIf(formField -> !uniqueHashSet.add(formField.getName()));
    }

    /**
     * Checks the size of the viewer file.
     *
     * @param pageSize the size to check
     * @return true if the size or its unit is missing
     */
    private static boolean isValidSize(final STRectDTO pageSize) {
        // True means unusable. Callers exit when this returns true.
        return pageSize == null || pageSize.getUnit() == null;
    }

    /**
     * Checks for the image dto.
     *
     * @param numberPages the number of pages
     * @param image       image to be checked.
     * @return true if the image is invalid
     */
    private static boolean checkImageDto(final int numberPages,
                                         final STImageDTO image) {
        // Pages are 1-based. With numberPages 3, pages 1 to 3 pass, and 0 and 4 fail.
        final var isInvalid = image.getPage() <= 0 || image.getPage() > numberPages;
        return isImageOrRectMissing(image) || isInvalid;
    }


    /**
     * Checks whether the image or its rectangle is missing or empty.
     *
     * @param image image to be checked.
     * @return true if the image is invalid
     */
    private static boolean isImageOrRectMissing(final STImageDTO image) {
        // The order of the checks matters: each getter runs only after the previous value is known
        // to be non-null.
        return image.getImage() == null
                || image.getRectDTO() == null
                || image.getRectDTO().getRectangle() == null
                || image.getRectDTO().getRectangle().isEmpty();
    }

    /**
     * Sets the pdf/a mode and checks the result.
     *
     * @param pdfEngine The PdfEngine instance to set the pdf/a mode on.
     * @param pdfAMode  The pdf/a mode to be set.
     * @return true if the mode could not be set
     */
    private static boolean checkPdfAMode(final PdfEngine pdfEngine,
                                         final int pdfAMode) {
        final var result = pdfEngine.setPdfaMode(pdfAMode);

        // Only 1 means success, so true reports a failure.
        return result != 1;
    }

    /**
     * Applies the requested PDF/A compliance level to the engine.
     *
     * @param pdfCompliance the requested compliance level
     * @param pdfEngine     the PdfEngine instance
     * @return false if the compliance level could not be set
     */
    private static boolean setPdfAMode(
            final PdfACompliance pdfCompliance,
            final PdfEngine pdfEngine) {
        boolean bOk;
        // pdfCompliance must not be null. A switch on a null enum throws NullPointerException,
        // which createDocument does not catch.
        switch (pdfCompliance) {
            case PdfA3b:
                bOk = !checkPdfAMode(pdfEngine, 301);
                break;
            case PdfA1b:
                bOk = !checkPdfAMode(pdfEngine, 2);
                break;
            // None leaves the engine's PDF/A mode untouched and counts as success.
            default:
                bOk = true;
        }
        return bOk;
    }

    /**
     * Inserts the given images into the document.
     *
     * @param images      the images to insert
     * @param curFile     the current document
     * @param pdfEngine   the PdfEngine instance
     * @param numberPages the number of pages of the document
     * @return the document including the inserted images
     */
    private static byte[] appendImages(List<STImageDTO> images,
                                       byte[] curFile,
                                       PdfEngine pdfEngine,
                                       int numberPages) {

        for (STImageDTO image : images) {

            // The first invalid image, including one with an out-of-range page, stops the loop.
            // Images already drawn are kept.
            if (checkImageDto(numberPages, image)) {
                break;
            }

            pdfEngine.setOrigin(5);
            int id = pdfEngine.addImageFromString(
                    BitmapUtils.compressAuto(image.getImage()),
                    BitmapUtils.getAlphaFlag(image.getImage()));
            if (id <= 0) {
                continue;
            }
            final var bOk = pdfEngine.selectImage(id) == 1;
            if (!bOk) {
                continue;
            }
            if (insertImageToDocument(pdfEngine, image.getRectDTO().getRectangle(),
                    id, image.getPage()) == 1) {
                // Saved with saveToBytes directly, without the PDF/A check in saveDocument.
                curFile = pdfEngine.saveToString();
            }
        }
        return curFile;
    }

    /**
     * Draws the selected image on the given page.
     *
     * @param pdfEngine       the PdfEngine instance
     * @param signatureBitmap the area the image is drawn into
     * @param id              the id of the image
     * @param imageOnPage     the page the image is drawn on
     * @return the result of drawing the image
     */
    private static int insertImageToDocument(
            final PdfEngine pdfEngine,
            final RectF signatureBitmap,
            int id,
            int imageOnPage) {

        pdfEngine.getSelectedPage();

        pdfEngine.selectPage(imageOnPage); // Select required page.

        // Called after the target page is selected, so it applies to the page the image is drawn
        // on.
        pdfEngine.normalizePage();

        // RectF width is right minus left and height is bottom minus top. For left 10, right 110,
        // top 20, bottom 70, the image is 100 by 50 at (10, 20).
        var signWidth = signatureBitmap.width();
        var signHeight = signatureBitmap.height();

        // Draw the image into the given rectangle.
        return pdfEngine.addWatermarkAnnotationFromImageId(
                signatureBitmap.left,
                signatureBitmap.top,
                signWidth,
                signHeight,
                id,
                0);
    }

    /**
     * Applies the value and the read-only flag of the given field.
     *
     * @param pdfEngine  the PdfEngine instance
     * @param field      the new form field info
     * @param titerator  the index of the form field
     * @return whether the field was changed
     * @throws PdfException if a change could not be applied
     */
    private static boolean performFormFieldChanges(
            final PdfEngine pdfEngine,
            final STEditableFieldInfoDTO field,
            int titerator) throws PdfException {
        // Editable form fields could be changed now
        boolean fieldValueChanged = setFormValue(pdfEngine, field,
                titerator);
        // Kept in its own statement so the read-only flag is applied even when the value changed.
        // One || expression would skip it.
        boolean fieldReadOnlyChanged = setReadOnlyFlag(pdfEngine, field,
                titerator);
        return fieldValueChanged || fieldReadOnlyChanged;
    }

    /**
     * Helper method to set a new value at the given form field.
     *
     * @param m_pPdfEngine  the PdfEngine instance
     * @param fieldInfo     the new form field info
     * @param formFieldPage the index of the form field
     * @return whether or not the field value was changed
     * @throws PdfException if the value could not be set
     */
    private static boolean setFormValue(final PdfEngine m_pPdfEngine,
                                        final STEditableFieldInfoDTO fieldInfo,
                                        int formFieldPage) throws PdfException {
        int result = 0;
        String fieldValue = fieldInfo.getValue();
        // A null value leaves the field untouched and returns false.
        if (fieldValue != null) {
            int formFieldType = m_pPdfEngine.getFormFieldType(formFieldPage);
            String newValue = fieldInfo.getValue();
            // For field types 1 and 7 the value is cut to the field's maximum length, and a
            // maximum of 0 means no cut. With a maximum of 5, "ABCDEFG" becomes "ABCDE".
            if (formFieldType == 1 || formFieldType == 7) {
                // Trim the value to the max length of the field if necessary
                int nMaxLen = m_pPdfEngine.getFormFieldMaxLen(formFieldPage);
                if (nMaxLen != 0
                        && fieldInfo.getValue().length() > nMaxLen) {
                    newValue = fieldInfo.getValue().substring(0, nMaxLen);
                }
            }
            if (formFieldType == 7) {
                // Type 7 is set by its name followed by "." instead of by index.
                result = m_pPdfEngine.setFormFieldValueByTitle(fieldInfo.getName() + ".", newValue);
            } else {
                result = m_pPdfEngine.setFormFieldValue(formFieldPage, newValue);
            }
            // Any result other than 1 throws. In setFormFieldsInfoToFile this aborts the whole
            // update.
            if (result != 1) {
                throw new PdfException(
                        "Error in setFormFieldValue() method for " +
                                "STFormFieldInfoDTO, Title: "
                                + fieldInfo.getName() + " Page: "
                                + fieldInfo.getPage());
            }
        }
        // True for every successful write, even when the new value equals the old one.
        return result == 1;
    }

    /**
     * Helper method to set readOnly attribute of the given form field.
     *
     * @param m_pPdfEngine   the PdfEngine instance
     * @param fieldInfo      the new form field info
     * @param formFieldIndex the index of the formfield that will be checked for readonly changes
     * @return whether or not the readonly attribute has been changed
     * @throws PdfException if the readonly attribute could not be set
     */
    private static boolean setReadOnlyFlag(final PdfEngine m_pPdfEngine,
                                           final STEditableFieldInfoDTO fieldInfo,
                                           int formFieldIndex) throws PdfException {
        int result = 0;
        boolean isFieldReadOnly = fieldInfo.isReadOnly();
        // The flag is only written when the engine's state differs, so a field that already
        // matches reports no change.
        if (isFieldReadOnly) {
            if (m_pPdfEngine.getFormFieldReadOnly(formFieldIndex) == 0) {
                result = m_pPdfEngine.setFormFieldReadOnly(formFieldIndex, 1);
                if (result != 1) {
                    throw new PdfException(
                            "Error in setFormFieldReadOnly() method for" +
                                    " STFormFieldInfoDTO, Title: "
                                    + fieldInfo.getName() + " Page: "
                                    + fieldInfo.getPage());
                }
            }
        } else {
            // Read-only values other than 0 or 1 cause no write.
            if (m_pPdfEngine.getFormFieldReadOnly(formFieldIndex) == 1) {
                result = m_pPdfEngine.setFormFieldReadOnly(formFieldIndex, 0);
                if (result != 1) {
                    throw new PdfException(
                            "Error in setFormFieldReadOnly() method for" +
                                    " STFormFieldInfoDTO, Title: "
                                    + fieldInfo.getName() + " Page: "
                                    + fieldInfo.getPage());
                }
            }
        }
        return result == 1;
    }

    /**
     * Helper method to get the page resized after adding rect(create new page)
     * @param pageSize the page size
     * @param pdfEngine the PdfEngine instance
     * @return 0 if page has not been resized correctly, 1 if resized correctly
     */
    private static int getPageResizedSuccess(final STRectDTO pageSize, PdfEngine pdfEngine) {
        // A null or empty rectangle returns 1 without a call, so the page keeps its current
        // dimensions.
        if (pageSize.getRectangle() != null && !pageSize.getRectangle().isEmpty()) {
            float height = pageSize.getRectangle().height();
            float width = pageSize.getRectangle().width();
            // Width comes first: a rectangle from (0,0) to (210,297) gives width 210 and height
            // 297.
            return pdfEngine.setPageDimensions(width, height);
        }
        return 1;
    }

    /**
     * Helper method to set the document creator informations
     * @param pdfEngine the PdfEngine instance
     */
    private static void setCreatorInformations (final PdfEngine pdfEngine){
        // Fixed strings written into every document made by createDocument.
        pdfEngine.setInformation(5, "Example API Android");
        pdfEngine.setInformation(6, "Example Company GmbH (https://www.company.example)");
    }

    /**
     * Saves a document and returns it as a byte[]
     * @param pdfEngine the PdfEngine instance
     * @param file the file we want to save. Needed to get the meta data
     * @return the saved document as byte[]
     */
    private static byte[] saveDocument(final PdfEngine pdfEngine, byte[] file){
        // PDF/A is detected from the bytes passed in, not from the engine's current state, so pass
        // the most recently saved version.
        final String metaData = STSignoUtils.getDocumentMetaDataFromFile(file);
        boolean pdfa = PdfaDetector.isPdfa(metaData);
        if(pdfa){
            // PDF/A documents are written with saveToBytesWithOptions(0), all others with
            // saveToBytes.
            return pdfEngine.appendToString(0);
        }
        else{
            return pdfEngine.saveToString();
        }
    }

    /**
     * Defines the PDF/A level of a document creation, signing or appending
     */
    public enum PdfACompliance {
        /**
         * None leaves the PDF/A mode untouched. Other values map to engine modes in setPdfAMode.
         */
        None,
        PdfA1b,
        PdfA3b
    }
}
