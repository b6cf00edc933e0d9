// Stand-in for the image loader types of the image picker library com.esafirm.imagepicker
// (android-image-picker, not served by Maven Central). Only the members the app uses.
package com.esafirm.imagepicker.features.imageloader

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.esafirm.imagepicker.model.Image

enum class ImageType {
    FOLDER,
    GALLERY
}

interface ImageLoader {
    fun loadImage(image: Image, imageView: ImageView, imageType: ImageType)
}

/**
 * Loads the image file into the view with Glide, unchanged.
 */
class DefaultImageLoader : ImageLoader {
    override fun loadImage(image: Image, imageView: ImageView, imageType: ImageType) {
        Glide.with(imageView).load(image.path).into(imageView)
    }
}
