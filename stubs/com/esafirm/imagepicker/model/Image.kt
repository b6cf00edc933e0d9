// Stand-in for the image model of the image picker library com.esafirm.imagepicker
// (android-image-picker, not served by Maven Central). Only the members the app uses.
package com.esafirm.imagepicker.model

import android.net.Uri

/**
 * A picked image: its content uri, a readable file path and its display name.
 */
data class Image(
    val id: Long,
    val name: String,
    val path: String,
    val uri: Uri
)
