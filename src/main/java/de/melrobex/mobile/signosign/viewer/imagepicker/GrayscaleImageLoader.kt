/*
 * Lets the image picker library draw its images through Glide as bitmaps with a cross-fade,
 * applying the same GrayscaleTransformation to each image it loads.
 */
package de.melrobex.mobile.signosign.viewer.imagepicker

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.esafirm.imagepicker.features.imageloader.ImageLoader
import com.esafirm.imagepicker.features.imageloader.ImageType
import com.esafirm.imagepicker.model.Image

class GrayscaleImageLoader : ImageLoader {

    companion object {
        /**
         * Built once and shared by all loads, so each request reuses the same options object
         * instead of creating a new transformation for every thumbnail.
         */
        private val REQUEST_OPTIONS = RequestOptions().transform(GrayscaleTransformation()) as RequestOptions
    }

    override fun loadImage(
            image: Image,
            imageView: ImageView,
            imageType: ImageType
    ) {
        Glide.with(imageView)
                .asBitmap()
                .load(image.path)
                .transition(
                        BitmapTransitionOptions.withCrossFade()
                )
                .apply(
                        REQUEST_OPTIONS
                )
                .into(imageView)
    }
}
