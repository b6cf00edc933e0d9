package de.melrobex.mobile.signosign.viewer.toolbar

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * The footer button for adding images. It knows whether images come from the gallery or the
 * camera, which decides its icon.
 */
class AddImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

    var isGalleryActive: Boolean = false
}
