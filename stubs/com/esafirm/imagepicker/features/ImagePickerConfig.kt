// Stand-in for the picker configuration of the image picker library com.esafirm.imagepicker
// (android-image-picker, not served by Maven Central). Only the members the app sets.
package com.esafirm.imagepicker.features

enum class ImagePickerMode {
    SINGLE,
    MULTIPLE
}

enum class ReturnMode {
    NONE
}

class ImagePickerSavePath(val path: String, val isRelative: Boolean = true)

/**
 * The settings of one pick. The stand-in hands the pick on to Android's document picker, which
 * honours mode and limit; the other values style the library's own screen and are kept as set.
 */
class ImagePickerConfig {
    var mode: ImagePickerMode = ImagePickerMode.MULTIPLE
    var limit: Int = Int.MAX_VALUE
    var imageTitle: String? = null
    var language: String? = null
    var theme: Int = 0
    var returnMode: ReturnMode = ReturnMode.NONE
    var arrowColor: Int = 0
    var doneButtonText: String? = null
    var showDoneButtonAlways: Boolean = false
    var showCamera: Boolean = true
    var savePath: ImagePickerSavePath = ImagePickerSavePath("Camera")
}

fun ImagePickerConfig(builder: ImagePickerConfig.() -> Unit): ImagePickerConfig {
    return ImagePickerConfig().apply(builder)
}
