/*
 * Builds the image picker configuration for single or multiple selection. Before returning the
 * config, it registers CustomImagePickerComponents with useGrayScale = false in the library's
 * shared components holder.
 */
package de.melrobex.mobile.signosign.viewer.imagepicker

import android.content.Context
import android.os.Environment
import androidx.core.content.ContextCompat
import com.esafirm.imagepicker.features.ImagePickerComponentsHolder
import com.esafirm.imagepicker.features.ImagePickerConfig
import com.esafirm.imagepicker.features.ImagePickerMode
import com.esafirm.imagepicker.features.ImagePickerSavePath
import com.esafirm.imagepicker.features.ReturnMode
import de.melrobex.mobile.signosign.R
import java.util.Locale

class ImagePickerSettings {
    /**
     * Read once when the settings object is created, so a later change of the device locale is not
     * picked up by this instance.
     */
    private val localeLanguage: String = Locale.getDefault().language

    fun createConfig(context: Context, isSingleMode: Boolean): ImagePickerConfig {
        ImagePickerComponentsHolder.setInternalComponent(CustomImagePickerComponents(context, useGrayScale = false))
        return ImagePickerConfig {
            mode = if (isSingleMode) ImagePickerMode.SINGLE else ImagePickerMode.MULTIPLE
            // Single mode keeps a limit of 1 and the single title; multiple mode overrides them
            // with a limit of 36 images and the multiple title.
            limit = 1
            imageTitle = context.getString(R.string.image_picker_single_title)
            if (mode === ImagePickerMode.MULTIPLE) {
                limit = 36
                imageTitle = context.getString(R.string.image_picker_multiple_title)
            }
            language = localeLanguage
            theme = R.style.ImagePickerTheme
            returnMode = ReturnMode.NONE
            arrowColor = ContextCompat.getColor(context, R.color.app_color)
            doneButtonText = context.getString(R.string.image_picker_done)
            showDoneButtonAlways = false
            // Camera capture is turned off, so the picker offers only existing images.
            showCamera = false
            savePath = ImagePickerSavePath("Camera")
            savePath = ImagePickerSavePath(Environment.getExternalStorageDirectory().path,
                    isRelative = false)
        }
    }
}
