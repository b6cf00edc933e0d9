/*
 * Reports through the ref whether folder holds a same-name file; a null documentHandler yields
 * false.
 */
package de.melrobex.mobile.signosign.viewer

import kotlin.jvm.internal.Ref

internal fun DocumentViewer.checkSameNameFileExists(
    result: Ref.BooleanRef,
    folder: String
) {
    result.element = documentHandler?.existsAFileWithSameNameIn(folder) == true
}
