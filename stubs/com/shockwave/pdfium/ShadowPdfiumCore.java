/*
 * Stand-in for the native part of pdfium-android 1.9.0 (libjniPdfium and the pdfium libraries it loads),
 * which has no build for this host. A Robolectric shadow of the natives that com.shockwave.pdfium.PdfiumCore
 * calls on the project's paths (open from memory, page count, load/close page, page size in pixels, render
 * into a Bitmap, close document). The PDF work is done by Apache PDFBox: pages are rendered with PDFRenderer
 * and the pixels copied into the android Bitmap. Registered in src/test/resources/robolectric.properties.
 */
package com.shockwave.pdfium;

import android.graphics.Bitmap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(PdfiumCore.class)
public class ShadowPdfiumCore {

    /** An open document and its renderer. */
    private static final class Doc {
        final PDDocument document;
        final PDFRenderer renderer;

        Doc(PDDocument document) {
            this.document = document;
            this.renderer = new PDFRenderer(document);
        }
    }

    /** A loaded page: its document and 0-based index. */
    private static final class Page {
        final Doc doc;
        final int index;

        Page(Doc doc, int index) {
            this.doc = doc;
            this.index = index;
        }
    }

    private static final AtomicLong HANDLES = new AtomicLong(1);
    private static final Map<Long, Doc> DOCS = new ConcurrentHashMap<>();
    private static final Map<Long, Page> PAGES = new ConcurrentHashMap<>();

    @Implementation
    protected long nativeOpenMemDocument(byte[] data, String password) throws IOException {
        System.setProperty("java.awt.headless", "true");
        PDDocument document;
        try {
            document = password == null ? Loader.loadPDF(data) : Loader.loadPDF(data, password);
        } catch (InvalidPasswordException e) {
            throw new PdfPasswordException(e.getMessage());
        }
        long handle = HANDLES.getAndIncrement();
        DOCS.put(handle, new Doc(document));
        return handle;
    }

    @Implementation
    protected void nativeCloseDocument(long docPtr) {
        Doc doc = DOCS.remove(docPtr);
        if (doc != null) {
            PAGES.values().removeIf(page -> page.doc == doc);
            try {
                doc.document.close();
            } catch (IOException ignored) {
                // nothing left to free
            }
        }
    }

    @Implementation
    protected int nativeGetPageCount(long docPtr) {
        Doc doc = DOCS.get(docPtr);
        return doc == null ? 0 : doc.document.getNumberOfPages();
    }

    @Implementation
    protected long nativeLoadPage(long docPtr, int pageIndex) {
        Doc doc = DOCS.get(docPtr);
        if (doc == null || pageIndex < 0 || pageIndex >= doc.document.getNumberOfPages()) {
            return 0;
        }
        long handle = HANDLES.getAndIncrement();
        PAGES.put(handle, new Page(doc, pageIndex));
        return handle;
    }

    @Implementation
    protected void nativeClosePage(long pagePtr) {
        PAGES.remove(pagePtr);
    }

    @Implementation
    protected int nativeGetPageWidthPixel(long pagePtr, int dpi) {
        Page page = PAGES.get(pagePtr);
        return page == null ? 0 : (int) (pointSize(page)[0] * dpi / 72f);
    }

    @Implementation
    protected int nativeGetPageHeightPixel(long pagePtr, int dpi) {
        Page page = PAGES.get(pagePtr);
        return page == null ? 0 : (int) (pointSize(page)[1] * dpi / 72f);
    }

    /**
     * Renders the page scaled to drawSizeX x drawSizeY at (startX, startY) into the bitmap: the page area
     * is filled white first, as pdfium does; pixels outside it keep their content.
     */
    @Implementation
    protected void nativeRenderPageBitmap(long pagePtr, Bitmap bitmap, int dpi, int startX, int startY,
                                          int drawSizeX, int drawSizeY, boolean renderAnnot) {
        Page page = PAGES.get(pagePtr);
        if (page == null || bitmap == null || bitmap.isRecycled() || drawSizeX <= 0 || drawSizeY <= 0) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setColor(Color.WHITE);
            graphics.fillRect(startX, startY, drawSizeX, drawSizeY);
            // PDFBox clears the page area with the background colour before drawing
            graphics.setBackground(Color.WHITE);
            graphics.translate(startX, startY);
            float[] size = pointSize(page);
            synchronized (page.doc) {
                page.doc.renderer.renderPageToGraphics(page.index, graphics,
                        drawSizeX / size[0], drawSizeY / size[1]);
            }
        } catch (IOException e) {
            throw new IllegalStateException("page " + page.index + " could not be rendered", e);
        } finally {
            graphics.dispose();
        }
        image.getRGB(0, 0, width, height, pixels, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** Page width and height in points as displayed (crop box, turned by the page rotation). */
    private static float[] pointSize(Page page) {
        PDPage pdPage = page.doc.document.getPage(page.index);
        PDRectangle box = pdPage.getCropBox();
        int rotation = ((pdPage.getRotation() % 360) + 360) % 360;
        if (rotation == 90 || rotation == 270) {
            return new float[]{box.getHeight(), box.getWidth()};
        }
        return new float[]{box.getWidth(), box.getHeight()};
    }
}
