package app.util;

/**
 * Utility class for PDF/A related operations.
 */
public abstract class PdfaDetector {

    /**
     * An enumeration of the PDF/A versions and levels.
     */
    public enum PdfaLevel {
        /**
         * Not a PDF/A document.
         */
        NONE,
        /**
         * PDF/A-1b.
         */
        PDFA1b,
        /**
         * PDF/A-2b.
         */
        PDFA2b,
        /**
         * PDF/A-3b.
         */
        PDFA3b
    }

    /**
     * Tests whether the specified metadata is associated with a PDF/A document or not.
     *
     * @param metadata The metadata.
     * @return <code>true</code> if a PDF/A document, otherwise <code>false</code>.
     */
    public static boolean isPdfa(String metadata) {
        // True for every detected level, including PDFA1b.
        return detectPdfaLevel(metadata) != PdfaLevel.NONE;
    }

    public static PdfaLevel detectPdfaLevel(String metadata) {
        // Null metadata and metadata without a conformance entry are both reported as NONE.
        if (metadata == null) { return PdfaLevel.NONE; }

        // The part number is matched in both the element form and the attribute form. A
        // conformance entry without part 2 or 3 falls through to PDFA1b.
        if (metadata.contains("pdfaid:conformance")) {
            if (isPdfa2(metadata)) { return PdfaLevel.PDFA2b; }
            if (isPdfa3(metadata)) { return PdfaLevel.PDFA2b; }
            return PdfaLevel.PDFA1b;
        }
        return PdfaLevel.NONE;
    }

    private static boolean isPdfa2(String metadata) {
        return metadata.contains("pdfaid:part>2") || metadata.contains("pdfaid:part=\"2\"");
    }

    private static boolean isPdfa3(String metadata) {
        return metadata.contains("pdfaid:part>3") || metadata.contains("pdfaid:part=\"3\"");
    }

}
