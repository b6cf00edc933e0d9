// Stand-in for the component holder of the image picker library com.esafirm.imagepicker
// (android-image-picker, not served by Maven Central). Only the members the app uses.
package com.esafirm.imagepicker.features

import android.content.Context
import com.esafirm.imagepicker.features.imageloader.ImageLoader

interface ImagePickerComponents {
    val appContext: Context
    val imageLoader: ImageLoader
}

/**
 * Holds the components (image loader) the picker uses for its thumbnails.
 */
object ImagePickerComponentsHolder {
    var internalComponents: ImagePickerComponents? = null
        private set

    fun setInternalComponent(components: ImagePickerComponents) {
        internalComponents = components
    }
}
