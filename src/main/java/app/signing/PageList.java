/*
 * Builds one PageInfo per page of a PdfEngine document when constructed, with each page's rotation
 * and media box loaded up front. The list is indexed from zero while page numbers start at one.
 * getPageInfo and getPageInfoAt take a list index, while getPageBox, rotateRect and toPageRect
 * take a page number and subtract one. rotateRect maps a field rectangle through the document
 * rotation. toPageRect converts an image rectangle to points and then scales and shifts it with
 * the offsets stored on the page. After clear the list is null, so any later lookup throws.
 */
package app.signing;

import android.graphics.RectF;

import de.melrobex.signoapi.api.STImageDTO;
import de.melrobex.signoapi.api.STRectDTO;

import java.util.ArrayList;
import java.util.List;

import pdf.engine.PdfEngine;

public class PageList {

    private boolean modified = false;

    private final PdfEngine nativeDocument;
    /**
     * Raw list that holds only PageInfo objects, so every read casts.
     */
    private List pages;
    private int rotation;

    public PageList(PdfEngine nativeDocument) {
        this.nativeDocument = nativeDocument;
        // The number of pages read equals getPageCount(). Pages are numbered from 1 to that
        // count.
        int pageCount = nativeDocument.getPageCount();
        // Pages are read eagerly; each one selects its page in the engine and queries its boxes.
        this.pages = readPages(pageCount);
    }

    private List readPages(int pageCount) {
        List<PageInfo> tmpPages = new ArrayList<>();
        for (int i = 1; i <= pageCount; i++) {
            PageInfo page = new PageInfo(i, nativeDocument.getPageRotation(i));
            page.loadMediaBox(nativeDocument);
            tmpPages.add(page);
        }
        return tmpPages;
    }

    public PageInfo getPageInfo(int at) {
        return (PageInfo) pages.get(at);
    }

    /**
     * Returns the live list, so changes made by callers affect this object.
     */
    public List getPages() {
        return pages;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Only compares the argument with the value stored by setRotation and never stores it. With a
     * stored 0, passing 90 sets modified to true, and a later call with 0 sets it back to false.
     */
    public void setRotationChanged(int rotation) {
        modified = this.rotation != rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public RectF rotateRect(RectF rect, int pageNumber) {
        float fieldLeft = rect.left;
        float fieldTop = rect.top;
        float fieldRight = rect.right;
        float fieldBottom = rect.bottom;

        // Uses the document-wide rotation, not the per-page rotation kept in PageInfo.
        int rotation = nativeDocument.getRotation();
        PageInfo info = (PageInfo) pages.get(pageNumber - 1);
        RectF mediaBox = info.getMediaBox();
        float mediaBoxWidth = mediaBox.width();
        float mediaBoxHeight = mediaBox.height();
        float rotatedTop;
        float rotatedRight;
        float rotatedBottom;
        float rotatedLeft;
        // The axes are swapped. With media box height 800 and a field at left 100, top 200, right
        // 300, bottom 250, the result is left 200, top 500, right 250, bottom 700.
        if (rotation == 90 || rotation == -270) {
            rotatedLeft = fieldTop;
            rotatedTop = mediaBoxHeight - fieldRight;
            rotatedRight = fieldBottom;
            rotatedBottom = mediaBoxHeight - fieldLeft;
        } else if (rotation == 180 || rotation == -180) {
            rotatedTop = mediaBoxHeight - fieldBottom;
            rotatedRight = mediaBoxWidth - fieldLeft;
            rotatedBottom = mediaBoxHeight - fieldTop;
            rotatedLeft = mediaBoxWidth - fieldRight;
        } else if (rotation == 270 || rotation == -90) {
            rotatedLeft = mediaBoxWidth - fieldBottom;
            rotatedTop = fieldLeft;
            rotatedRight = mediaBoxWidth - fieldTop;
            rotatedBottom = fieldRight;
        } else {
            rotatedTop = fieldTop;
            rotatedLeft = fieldLeft;
            rotatedRight = fieldRight;
            rotatedBottom = fieldBottom;
        }
        return new RectF(rotatedLeft, rotatedTop, rotatedRight, rotatedBottom);
    }

    public RectF getPageBox(int pageNumber) {
        PageInfo page = (PageInfo) pages.get(pageNumber - 1);
        return page.getMediaBox();
    }

    public PageInfo getPageInfoAt(int index) {
        return (PageInfo) pages.get(index);
    }

    public RectF toPageRect(STImageDTO dto) {
        RectF nativeRect = dto.getRectDTO().getRectangle();
        RectF pageRect = convertUnits(nativeRect, dto.getRectDTO().getUnit());

        double pageOffsetX = ((PageInfo) pages.get(dto.getPage() - 1)).getOffsetX();
        double pageOffsetY = ((PageInfo) pages.get(dto.getPage() - 1)).getOffsetY();
        // The zoom is the ratio of offsetX to the rotation-aware page width. For example, offsetX
        // 1190 on a 595-point page gives 2. If the offsets were never set, both are 0 and every
        // edge collapses to 0.
        double autoZoom = pageOffsetX / ((PageInfo) pages.get(dto.getPage() - 1)).getWidth();

        float left = pageRect.left;
        float top = pageRect.top;
        float right = pageRect.right;
        float bottom = pageRect.bottom;
        // Horizontal edges are scaled and then shifted by offsetY, while vertical edges are only
        // scaled. With zoom 2, offsetY 10 and left 50, the new left is 110.
        return new RectF((float) (pageOffsetY + left * autoZoom), (float) (top * autoZoom),
                (float) (pageOffsetY + right * autoZoom), (float) (bottom * autoZoom));
    }

    public RectF convertUnits(RectF coordinates, STRectDTO.Unit coordinateUnit) {
        float left = coordinates.left;
        float top = coordinates.top;
        float right = coordinates.right;
        float bottom = coordinates.bottom;
        RectF result;
        switch (coordinateUnit) {
            case UnitMillimetres:
                // Millimetres are converted to points through inches, so 25.4 mm gives 72 points.
                result = new RectF(left / 25.4f * 72.0f, top / 25.4F * 72.0f, right / 25.4f * 72.0f, bottom / 25.4f * 72.0f);
                break;
            case UnitInches:
                result = new RectF(left * 72.0f, top * 72.0f, right * 72.0f, bottom * 72.0f);
                break;
            // Any other unit is returned unchanged.
            default:
                result = new RectF(left, top, right, bottom);
                break;
        }
        return result;
    }

    public void clear() {
        if (pages != null) {
            pages.clear();
            pages = null;
        }
    }
}
