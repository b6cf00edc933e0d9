/*
 * Opens a PDF document with Pdfium from a byte array held in memory, passing the same array each
 * time openDocument runs.
 */
package pdfview;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.IOException;

public class BytesDocumentLoader implements DocumentLoader {

    private final byte[] data;

    BytesDocumentLoader(byte[] data) {
        this.data = data;
    }

    @Override
    public PdfDocument openDocument(PdfiumCore core, String password) throws IOException {
        return core.newDocument(data, password);
    }
}
