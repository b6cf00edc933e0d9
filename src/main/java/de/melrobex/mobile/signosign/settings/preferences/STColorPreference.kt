/*
 * Shows a colour swatch beside a title in a custom layout. Callers set defaultColor and
 * drawableResourceId, and onBindViewHolder reads them, tints the chosen drawable with defaultColor
 * and puts it in the preview image. That image view is also stored in pencilColorImageView for
 * later access.
 */
package de.melrobex.mobile.signosign.settings.preferences

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.util.CommonUtils

class STColorPreference : Preference {

    /**
     * Null until the first bind; it then holds the preview view of the most recent holder.
     */
    var pencilColorImageView: ImageView? = null
    var defaultColor: Int = Color.BLACK
    /**
     * With the value 0, binding sets no image, so the layout's own preview content stays.
     */
    var drawableResourceId: Int = 0

    constructor(context: Context) : super(context) {
        layoutResource = R.layout.preference_color_picker
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        layoutResource = R.layout.preference_color_picker
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        layoutResource = R.layout.preference_color_picker
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        layoutResource = R.layout.preference_color_picker
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val category: TextView = holder.findViewById(R.id.title) as TextView
        category.text = title
        pencilColorImageView = holder.findViewById(R.id.color_preview) as ImageView
        // The solid circle is handled specially: it is drawn as a ring tinted with the
        // selection-ring colour, combined by CommonUtils.mergeDrawables with a solid circle tinted
        // with defaultColor.
        if (drawableResourceId == R.drawable.circle_solid) {
            val customColor: Int = ContextCompat.getColor(context, R.color.color_select_ring)
            val circleSolidDrawable: Drawable = CommonUtils.changeDrawableColor(ContextCompat.getDrawable(context, R.drawable.circle_solid)!!, defaultColor)!!
            val circleRingdrawable: Drawable = CommonUtils.changeDrawableColor(ContextCompat.getDrawable(context, R.drawable.circle_ring)!!, customColor)!!
            pencilColorImageView?.setImageDrawable(CommonUtils.mergeDrawables(context, circleRingdrawable, circleSolidDrawable))
        } else {
            // Resource identifiers are positive, so this test excludes the unset value 0.
            if (drawableResourceId > 0) {
                pencilColorImageView?.setImageDrawable(CommonUtils.changeDrawableColor(ContextCompat.getDrawable(context, drawableResourceId), defaultColor))
                println("die ResourceId für '$title' fehlt noch ")
            }

        }
    }
}
