/*
 * Checks that appending pages to a one-page PDF puts each given image only on the newly added
 * pages. Each test builds the source with SigningTestSupport.pdf, calls STSignoUtils.appendPage or
 * appendPages with an A4 rect in points and image DTOs that carry a 1-based page number, then
 * reloads the result with PDFBox and counts images page by page. imagesOn counts both images
 * placed straight in a page's resources and images inside its annotations' normal appearances, so
 * an image is found either way the code under test places it.
 */
package de.melrobex.signoapi.api;

import android.graphics.Color;
import android.graphics.RectF;

import app.signing2.SigningTestSupport;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import pdf.engine.ShadowLicensedEngine;

import static org.junit.Assert.assertEquals;

/** STSignoUtils.appendPage and appendPages put the given images on the new pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicensedEngine.class, application = android.app.Application.class)
public class SignoUtilsImagesTest {

    /**
     * A4 in points (595 by 842), handed as the first argument of every append call.
     */
    private static final STRectDTO A4 = new STRectDTO(new RectF(0, 0, 595, 842), STRectDTO.Unit.UnitPoints);

    /**
     * Every image is the same 40 by 20 solid blue bitmap; only the 1-based target page and the
     * rect in points differ.
     */
    private static STImageDTO image(int page, RectF rect) {
        return new STImageDTO(page, new STRectDTO(rect, STRectDTO.Unit.UnitPoints),
                SigningTestSupport.solidBitmap(40, 20, Color.BLUE));
    }

    /** Counts the images shown on the page: in its resources and in its annotations' appearances. */
    private static int imagesOn(PDPage page) throws Exception {
        // Images in the page's own resources; images() returns 0 when the page has none.
        int count = images(page.getResources());
        // Annotations with no normal appearance add nothing to the count.
        for (PDAnnotation annotation : page.getAnnotations()) {
            PDAppearanceStream appearance = annotation.getNormalAppearanceStream();
            if (appearance != null) {
                count += images(appearance.getResources());
            }
        }
        return count;
    }

    private static int images(PDResources resources) throws Exception {
        int count = 0;
        if (resources != null) {
            // Only image XObjects count; a form XObject is not opened, so an image nested inside
            // one is not counted.
            for (COSName name : resources.getXObjectNames()) {
                if (resources.getXObject(name) instanceof PDImageXObject) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void appendPagePutsTheImageOnTheNewPage() throws Exception {
        // One source page plus one appended page, with the image aimed at page 2, which is the new
        // page.
        byte[] result = STSignoUtils.appendPage(A4, SigningTestSupport.pdf(1, null),
                Collections.singletonList(image(2, new RectF(100, 100, 300, 200))));

        try (PDDocument doc = Loader.loadPDF(result)) {
            assertEquals(2, doc.getNumberOfPages());
            assertEquals(0, imagesOn(doc.getPage(0)));
            assertEquals(1, imagesOn(doc.getPage(1)));
        }
    }

    @Test
    public void appendPagesPutsEachImageOnItsNewPage() throws Exception {
        // Two pages appended to one gives three; images aimed at pages 2 and 3 should each land on
        // their page.
        byte[] result = STSignoUtils.appendPages(A4, SigningTestSupport.pdf(1, null), 2,
                Arrays.asList(image(2, new RectF(50, 50, 250, 150)), image(3, new RectF(50, 300, 250, 400)),
                        image(1, new RectF(50, 50, 250, 150))));

        try (PDDocument doc = Loader.loadPDF(result)) {
            assertEquals(3, doc.getNumberOfPages());
            // page 1 is no new page: its image is refused
            assertEquals(0, imagesOn(doc.getPage(0)));
            assertEquals(1, imagesOn(doc.getPage(1)));
            assertEquals(1, imagesOn(doc.getPage(2)));
        }
    }
}
