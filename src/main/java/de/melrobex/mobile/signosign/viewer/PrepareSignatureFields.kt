package de.melrobex.mobile.signosign.viewer

import android.graphics.Rect

import de.melrobex.signoapi.api.STSignatureFieldInfoDTO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// create new signature fields
internal suspend fun DocumentViewer.prepareSignatureFields(
    pageCount: Int,
    searchValue: String,
    signDTOs: MutableList<STSignatureFieldInfoDTO>,
    fieldNr: Int
) {
    var fieldNrInner = fieldNr
    // search the text in all pages of the document
    for (pageIndex in 1..pageCount) {
        // Pages are 1-based, and a pageCount of 0 skips the search entirely.
        val rectList = signoViewer?.startTextSearch(searchValue, pageIndex, 0, false, false)
        // when there are pieces of text to insert signature fields, proceed
        if (!rectList.isNullOrEmpty()) {
            for (rectCoords in rectList) {
                // The counter is incremented before use, so numbering continues after fieldNr;
                // from 2, the first field is _3.
                fieldNrInner++
                val dto = STSignatureFieldInfoDTO()
                dto.setName("signoSignSignature_$fieldNrInner")
                dto.setPage(pageIndex)
                // calculate signature field dimensions
                val x1 = rectCoords.left
                // The field is 150 x 50 and sits above the found text. With top 700 and height 12,
                // y1 = 643 and y2 = 693.
                val y1 = rectCoords.top + 5 - rectCoords.height() - 50
                val x2 = x1 + 150
                val y2 = y1 + 50
                dto.setRectangle(Rect(x1, y1, x2, y2))
                signDTOs.add(dto)
            }
        }
    }
    // Field creation and the progress bar update run on the main thread.
    withContext(Dispatchers.Main) {
        createSignatureFields(signDTOs, fieldNrInner)
    }
}
