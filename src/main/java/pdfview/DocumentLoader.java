/*
 * Declares how a PDF document is opened with a given Pdfium core and password.
 */
package pdfview;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.IOException;

public interface DocumentLoader {

    PdfDocument openDocument(PdfiumCore core, String password) throws IOException;
}
