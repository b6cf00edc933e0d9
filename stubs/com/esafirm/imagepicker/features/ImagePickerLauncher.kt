// Stand-in for the launcher of the image picker library com.esafirm.imagepicker
// (android-image-picker, not served by Maven Central). It hands the pick on to Android's document
// picker (ACTION_OPEN_DOCUMENT for images) and returns the picked images, each copied to a file in
// the cache folder so that it has a readable path.
package com.esafirm.imagepicker.features

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.esafirm.imagepicker.model.Image
import java.io.File

typealias ImagePickerCallback = (List<Image>) -> Unit

class ImagePickerLauncher internal constructor(
    private val singleLauncher: ActivityResultLauncher<Array<String>>,
    private val multipleLauncher: ActivityResultLauncher<Array<String>>
) {
    internal var limit: Int = Int.MAX_VALUE

    fun launch(config: ImagePickerConfig = ImagePickerConfig()) {
        limit = if (config.mode == ImagePickerMode.SINGLE) 1 else config.limit
        if (config.mode == ImagePickerMode.SINGLE) {
            singleLauncher.launch(arrayOf("image/*"))
        } else {
            multipleLauncher.launch(arrayOf("image/*"))
        }
    }
}

/**
 * Must be called while the fragment is created, like every activity result registration.
 */
fun Fragment.registerImagePicker(
    context: () -> Context = { requireContext() },
    callback: ImagePickerCallback
): ImagePickerLauncher {
    lateinit var launcher: ImagePickerLauncher
    val single = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        callback(toImages(context(), listOfNotNull(uri), launcher.limit))
    }
    val multiple = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        callback(toImages(context(), uris, launcher.limit))
    }
    launcher = ImagePickerLauncher(single, multiple)
    return launcher
}

private fun toImages(context: Context, uris: List<Uri>, limit: Int): List<Image> {
    val folder = File(context.cacheDir, "imagepicker").apply { mkdirs() }
    return uris.take(limit).mapIndexed { index, uri ->
        val name = displayName(context, uri) ?: "image$index"
        val file = File(folder, "$index-$name")
        // An image that cannot be read is still returned; reading it later fails as it would
        // for a gallery entry whose file is gone.
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
        } catch (e: Exception) {
            file.delete()
        }
        Image(index.toLong(), name, file.path, uri)
    }
}

private fun displayName(context: Context, uri: Uri): String? {
    if (uri.scheme == "file") return uri.lastPathSegment
    return try {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: uri.lastPathSegment
    } catch (e: Exception) {
        uri.lastPathSegment
    }
}
