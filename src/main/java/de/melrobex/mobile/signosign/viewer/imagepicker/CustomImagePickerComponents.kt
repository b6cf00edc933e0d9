/*
 * Gives the image picker the application context and an image loader that is fixed at
 * construction: the grayscale loader when useGrayScale is set, otherwise the library default.
 */
package de.melrobex.mobile.signosign.viewer.imagepicker

import android.content.Context
import com.esafirm.imagepicker.features.ImagePickerComponents
import com.esafirm.imagepicker.features.imageloader.DefaultImageLoader
import com.esafirm.imagepicker.features.imageloader.ImageLoader

/**
 * The picker's components with the image loader chosen by useGrayScale.
 */
class CustomImagePickerComponents(context: Context, useGrayScale: Boolean) : ImagePickerComponents {
    override val appContext: Context = context.applicationContext
    override val imageLoader: ImageLoader = if (useGrayScale) GrayscaleImageLoader() else DefaultImageLoader()
}
