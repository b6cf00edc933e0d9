/*
 * Shows a popup for choosing a drawing color from a saturation/value square, a hue strip and an
 * optional alpha strip, together with seek bars for line width and opacity. Callers chain the
 * setters and then call show(anchor), which derives the HSV state from the starting color, places
 * the popup above the anchor, attaches the touch listeners and sets up both seek bars. Each
 * accepted touch writes into the shared currentColorsHSV array or the alpha field, and updateColor
 * then rebuilds selectedColor, repaints the previews, tracks and thumbs, and notifies the
 * listener. Cursor positions need measured sizes, so they are first placed in onGlobalLayout.
 * Dismissing the popup reports the final color once more.
 */
package de.melrobex.mobile.signosign.viewer.dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat

import com.cysania.colorpicker.ColorPickerView
import com.cysania.colorpicker.util.ColorUtil

import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.util.CommonUtils

/**
 * The visible content is dialogView inside a PopupWindow; this object acts as the global-layout
 * listener and touch listener for that content.
 */
class AdvancedColorPickerDialog(private val context: Context) : View(context), ViewTreeObserver.OnGlobalLayoutListener, View.OnTouchListener {

    /**
     * Inflated without a parent, so its size comes from the PopupWindow created in show.
     */
    private val dialogView: View =
        LayoutInflater.from(context).inflate(R.layout.advanced_colorpicker_layout, null, false)
    private val alphaOverlay: View
    private val viewOldColor: View
    private val viewNewColor: View
    private val cursorColorPicker: AppCompatImageView
    private val colorPickerView: ColorPickerView
    private val colorPickerRelLayout: RelativeLayout
    /**
     * Nullable, but show and the cursor methods dereference both with !!, so the layout must
     * contain these views.
     */
    private val hueImageView: AppCompatImageView?
    private val alphaImageView: AppCompatImageView?
    private val cursorHue: AppCompatImageView
    private val cursorAlpha: AppCompatImageView
    /**
     * A new PopupWindow is created on every call to show.
     */
    private var popupWindow: PopupWindow? = null

    private var showAlpha = true
    /**
     * Integer.MAX_VALUE marks "no default color set"; show replaces it with the color of the
     * initial HSV values. A default equal to 0x7FFFFFFF is treated the same as unset.
     */
    private var selectedColor = Integer.MAX_VALUE
    /**
     * Alpha is kept apart from the HSV array, which has no alpha slot; its range is 0 to 255.
     */
    private var alpha = 255
    /**
     * Holds hue in degrees and saturation and value in 0..1; every touch handler, cursor method
     * and the alpha overlay read or write this one array.
     */
    private val currentColorsHSV = floatArrayOf(1f, 1f, 1f)

    private var lineWidthSeekBar: AppCompatSeekBar? = null
    private var opacitySeekBar: AppCompatSeekBar? = null
    /**
     * Seek bar progress p maps to width p / 2 + 0.5, so the default max of 16 allows widths 0.5 to
     * 8.5.
     */
    private var lineWidthProgressMax = 16
    private var lineWidth = 0f
    /**
     * Stored as progress + 1 and divided by 10 for the opacity factor; progress 4 gives 5 and a
     * factor of 0.5.
     */
    private var lineOpacity = 0
    private var opacityProgressMax = 10
    /**
     * The tinted layer of each track is kept so that updateColor can recolor it without looking it
     * up again.
     */
    private var lineWidthProgressDrawable: Drawable? = null
    private var opacityProgressDrawable: Drawable? = null

    /**
     * GradientDrawables
     */
    private var lineWidthSeekBarThumb: GradientDrawable? = null
    private var opacitySeekBarThumb: GradientDrawable? = null
    /**
     * Used both as the popup width and to compute its x position; it stays 0 unless setPopupWidth
     * is called.
     */
    private var popupWidth = 0

    /**
     * Listener
     */
    private var lineStyleDialogListener: OnLineStyleDialogListener? = null

    /**
     * The inflated layout must provide every id looked up here.
     */
    init {
        alphaOverlay = dialogView.findViewById(R.id.alpha_overlay)
        viewOldColor = dialogView.findViewById(R.id.viewOldColor)
        viewNewColor = dialogView.findViewById(R.id.viewNewColor)
        cursorColorPicker = dialogView.findViewById(R.id.cursor_colorpicker)
        colorPickerView = dialogView.findViewById(R.id.colorPickerView)
        colorPickerRelLayout = dialogView.findViewById(R.id.colorPickerRelLayout)
        hueImageView = dialogView.findViewById(R.id.hueImageView)
        alphaImageView = dialogView.findViewById(R.id.alphaImageView)
        cursorHue = dialogView.findViewById(R.id.cursor_hue)
        cursorAlpha = dialogView.findViewById(R.id.cursor_alpha)
        lineWidthSeekBar = dialogView.findViewById(R.id.lineWidthSeekBar)
        opacitySeekBar = dialogView.findViewById(R.id.opacitySeekBar)
    }

    fun show(view: View) {
        if (selectedColor == Integer.MAX_VALUE) {
            selectedColor = Color.HSVToColor(currentColorsHSV)
        }
        if (!showAlpha) {
            alphaImageView!!.visibility = View.GONE
            alphaOverlay.visibility = View.GONE
            cursorAlpha.visibility = View.GONE
            selectedColor = selectedColor or -0x1000000
        } else {
            // With alpha enabled, the starting alpha comes from the default color so the alpha
            // cursor starts there.
            alpha = Color.alpha(selectedColor)
        }
        // colorToHSV ignores alpha, which is why alpha is stored separately just above.
        Color.colorToHSV(selectedColor, currentColorsHSV)
        viewNewColor.setBackgroundColor(selectedColor)
        // Both previews start with the same color, and only viewNewColor is updated during
        // picking, so the old one stays as a reference.
        viewOldColor.setBackgroundColor(selectedColor)
        colorPickerView.setHue(hue)

        /**
         * Get Parameters to position the Color Picker
         */
        val marginFromEdge = ColorUtil.dpToPixel(context, 10.0f)
        // Puts the popup's right edge marginFromEdge from the display's right edge; display 1080,
        // popupWidth 600 and margin 30 give x = 450.
        val x: Int =
            ColorUtil.getDisplayWidth(context) - popupWidth - marginFromEdge

        /**
         * Create PopupWindow
         */
        popupWindow = PopupWindow(dialogView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        // The popup is WRAP_CONTENT in height, so the content is measured unconstrained here to
        // learn its natural height before it is shown.
        dialogView.measure(
            View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED
            ), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val height: Int = dialogView.getMeasuredHeight()
        val margin = ColorUtil.dpToPixel(context, 4.0f)
        popupWindow!!.animationStyle = R.style.PopupAnimation
        val location = IntArray(2)
        view.getLocationOnScreen(location) // Get coordinates of the anchor

        // Places the popup's bottom edge margin pixels above the anchor's top edge on screen.
        val y = location[1] - height - margin

        // Gravity 0 makes x and y offsets from the top-left corner.
        popupWindow!!.showAtLocation(view, 0, x, y)
        // The final color is reported on every dismissal, even if nothing was changed.
        popupWindow!!.setOnDismissListener {
            if (lineStyleDialogListener != null) {
                lineStyleDialogListener!!.onColorSelected(selectedColor)
            }
        }


        // Cursors cannot be placed before the views are measured; onGlobalLayout positions them
        // and then removes this listener.
        dialogView.viewTreeObserver.addOnGlobalLayoutListener(this)
        colorPickerView.setOnTouchListener(this)
        hueImageView!!.setOnTouchListener(this)
        alphaImageView!!.setOnTouchListener(this)

        /**
         * Configure LineWidth SeekBar
         */
        configLineWidthSeekBar()

        /**
         * Configure Opacity SeekBar
         */
        configOpacitySeekBar()
    }

    private fun configLineWidthSeekBar() {
        // Inverse of the width formula in onProgressChanged: width 3.0 gives 5.5, truncated to 5,
        // and progress 5 maps back to 3.0.
        lineWidthSeekBar?.progress = (lineWidth * 2.0f - 0.5f).toInt()
        lineWidthSeekBar?.max = lineWidthProgressMax

        // Mutating keeps the tint below from changing other seek bars that share this drawable's
        // state.
        lineWidthSeekBar?.progressDrawable?.mutate()

        // The progress drawable must be a LayerDrawable with at least three layers: layer 0 is
        // tinted grey and layer 2 takes the chosen color.
        val layerDrawable = lineWidthSeekBar?.progressDrawable as LayerDrawable

        val drawable1 = layerDrawable.getDrawable(0)
        lineWidthProgressDrawable = layerDrawable.getDrawable(2)

        drawable1.setTint(Color.GRAY)
        lineWidthProgressDrawable?.setTint(selectedColor)

        configSeekBarThumbColor(selectedColor)

        // The listener is attached after progress and max are set, so that setup does not report a
        // width change.
        lineWidthSeekBar?.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                changeLineWidthSeekBarThumbColor(selectedColor)
                lineWidth = (progress.toFloat()) / 2 + 0.5f
                lineStyleDialogListener?.onLineWidthChanged(lineWidth)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }

        })
    }

    private fun configSeekBarThumbColor(color: Int) {

        // The line-width thumb is created once and reused on later calls to show.
        if (lineWidthSeekBarThumb == null) {
            lineWidthSeekBarThumb = GradientDrawable()
        }

        lineWidthSeekBarThumb?.shape = GradientDrawable.OVAL
        lineWidthSeekBarThumb?.setColor(color)
        // Produces a 20 dp circle filled with the current color.
        lineWidthSeekBarThumb?.setSize(CommonUtils.convertDpToPixel(20f), CommonUtils.convertDpToPixel(20f))
        lineWidthSeekBar?.thumb = lineWidthSeekBarThumb
    }

    private fun changeLineWidthSeekBarThumbColor(color: Int) {
        lineWidthSeekBarThumb?.setColor(color)
        lineWidthSeekBar?.thumb = lineWidthSeekBarThumb
    }

    private fun changeOpacitySeekBarThumbColor(color: Int) {
        opacitySeekBarThumb?.setColor(color)
        opacitySeekBar?.thumb = opacitySeekBarThumb
    }

    private fun configOpacitySeekBar() {
        // Inverse of lineOpacity = progress + 1; the default lineOpacity of 0 gives -1, which the
        // seek bar clamps to 0.
        opacitySeekBar?.progress = lineOpacity - 1
        opacitySeekBar?.max = opacityProgressMax

        // Unlike the line-width thumb, the opacity thumb is rebuilt on every show.
        opacitySeekBarThumb = GradientDrawable()
        opacitySeekBarThumb!!.shape = GradientDrawable.OVAL
        opacitySeekBarThumb?.setColor(selectedColor)
        opacitySeekBarThumb?.setSize(CommonUtils.convertDpToPixel(20f), CommonUtils.convertDpToPixel(20f))
        opacitySeekBar?.thumb = opacitySeekBarThumb

        opacitySeekBar?.progressDrawable = ContextCompat.getDrawable(context, R.drawable.color_opacity_seekbar)

        val layerDrawable = opacitySeekBar?.progressDrawable as LayerDrawable
        // Captured by the listener below and overwritten on each progress change.
        var color = CommonUtils.applyOpacityToColor(selectedColor, lineOpacity / 10f)
        opacityProgressDrawable = layerDrawable.getDrawable(2)
        opacityProgressDrawable?.setTint(color)

        opacitySeekBar?.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The track shows the color at the chosen opacity; progress 4 applies a factor of
                // 0.5.
                color = CommonUtils.applyOpacityToColor(selectedColor, (progress + 1) / 10f)
                opacityProgressDrawable?.setTint(color)
                lineOpacity = progress + 1
                lineStyleDialogListener?.onOpacityChanged(lineOpacity)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }

        })

    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Returning true for ACTION_DOWN keeps the following move and up events coming to this
        // view.
        if (v === colorPickerView && isRequiredMotionEvent(event)) {
            var scX = event.x
            var scY = event.y
            // Touches outside the square are clamped to its bounds, for example x = -5 becomes
            // 0.01.
            if (scX < 0f) {
                scX = 0.01f
            }
            if (scX > colorPickerView.measuredWidth) {
                scX = colorPickerView.measuredWidth.toFloat()
            }
            if (scY < 0f) {
                scY = 0.01f
            }
            if (scY > colorPickerView.measuredHeight) {
                scY = colorPickerView.measuredHeight.toFloat()
            }
            // Left to right maps saturation 0 to 1, and top to bottom maps value 1 to 0; at width
            // 300 and height 200, a touch at (150, 50) gives s = 0.5 and v = 0.75.
            val s: Float = 1f / colorPickerView.measuredWidth * scX
            val v1: Float = 1 - 1f / colorPickerView.measuredHeight * scY
            saturation = s
            value = v1
            moveCursorColorPicker()
            updateColor()
            return true
        } else if (hueImageView != null && v === hueImageView && isRequiredMotionEvent(event)) {
            // Clamping to 0.01 and height - 0.01 keeps the hue inside the strip's range.
            var scY = event.y
            if (scY < 0f) {
                scY = 0.01f
            }
            if (scY > hueImageView.measuredHeight) {
                scY = hueImageView.measuredHeight - 0.01f
            }
            // The top of the strip is 360 and the bottom is near 0; at height 360, y = 90 gives
            // hue 270.
            var hue: Float = 360f - 360f / hueImageView.measuredHeight * scY
            // 360 is the same hue as 0, so it is wrapped to stay in 0 up to 360.
            if (hue == 360f) {
                hue = 0f
            }
            // The hue setter also redraws the alpha overlay when alpha is shown.
            this.hue = hue
            colorPickerView.setHue(hue)
            updateColor()
            moveCursorHue()
            updateAlphaOverlay()
            return true
        } else if (showAlpha && alphaImageView != null && v === alphaImageView && isRequiredMotionEvent(event)) {
            var scY = event.y
            if (scY < 0f) {
                scY = 0.01f
            }
            if (scY > alphaImageView.measuredHeight) {
                scY = alphaImageView.measuredHeight - 0.01f
            }
            // The top of the strip is opaque and the bottom is transparent; at height 255, y = 55
            // gives alpha 200.
            alpha = Math.round(255f - 255f / alphaImageView.measuredHeight * scY)
            // Keeps the RGB from the HSV state and replaces only the alpha byte.
            selectedColor = alpha shl 24 or (currentColor and 0x00ffffff)
            moveCursorAlpha()
            updateColor()
            return true
        }
        return false
    }

    /**
     * Runs after every accepted touch, so the listener gets a color for each move event during a
     * drag.
     */
    private fun updateColor() {
        // The currentColor getter sets selectedColor to the opaque HSV color as a side effect, so
        // selectedColor is reassigned from its result to keep the chosen alpha.
        selectedColor = currentColor
        viewNewColor.setBackgroundColor(selectedColor)
        lineStyleDialogListener?.onColorSelected(selectedColor)

        lineWidthProgressDrawable?.setTint(selectedColor)
        // The opacity track previews the new color at the current opacity factor.
        opacityProgressDrawable?.setTint(CommonUtils.applyOpacityToColor(selectedColor, lineOpacity / 10f))

        lineWidthSeekBarThumb?.setColor(selectedColor)
        changeLineWidthSeekBarThumbColor(selectedColor)
        changeOpacitySeekBarThumbColor(selectedColor)
    }

    /**
     * Runs once after the first layout, when measured sizes exist, and then unregisters itself.
     */
    override fun onGlobalLayout() {
        moveCursorHue()
        if (showAlpha) {
            moveCursorAlpha()
            updateAlphaOverlay()
        }
        moveCursorColorPicker()
        dialogView.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

    private fun moveCursorColorPicker() {
        // Reverses the mapping in onTouch. Margins are offsets inside the parent RelativeLayout,
        // so its padding is subtracted and half the cursor size is removed to center the cursor on
        // the point.
        val xPos = saturation * colorPickerView.measuredWidth
        val yPos = (1.0f - value) * colorPickerView.measuredHeight
        val layoutParams = cursorColorPicker.layoutParams as RelativeLayout.LayoutParams
        layoutParams.leftMargin = (colorPickerView.getLeft() + xPos - Math.ceil((cursorColorPicker.measuredWidth / 2.0f).toDouble())
                - colorPickerRelLayout.paddingLeft).toInt()
        layoutParams.topMargin = (colorPickerView.getTop() + yPos - Math.ceil((cursorColorPicker.measuredHeight / 2.0f).toDouble())
                - colorPickerRelLayout.paddingTop).toInt()
        cursorColorPicker.layoutParams = layoutParams
    }

    private fun moveCursorHue() {
        // Hue 90 on a 360-pixel strip gives y = 270. Hue 0 would land at the bottom, so it is
        // moved to the top, matching onTouch, where the top edge yields 360, wrapped to 0.
        var yPos = (hueImageView!!.measuredHeight
                - hue * hueImageView.measuredHeight / 360f)
        if (yPos == hueImageView.measuredHeight.toFloat()) {
            yPos = 0.1f
        }
        val layoutParams = cursorHue.layoutParams as RelativeLayout.LayoutParams
        // Horizontally, the cursor is centered on the hue strip's left edge.
        layoutParams.leftMargin = (hueImageView.left - Math.ceil((cursorHue.measuredWidth / 2.0f).toDouble())
                - colorPickerRelLayout.paddingLeft).toInt()
        layoutParams.topMargin = (hueImageView.top + yPos - Math.ceil((cursorHue.measuredHeight / 2.0f).toDouble())
                - colorPickerRelLayout.paddingTop).toInt()
        cursorHue.layoutParams = layoutParams
    }

    private fun moveCursorAlpha() {
        val height = alphaImageView!!.measuredHeight
        // Alpha 255 puts the cursor at the top and alpha 0 at the bottom, matching onTouch.
        val yPos = (height
                - alpha * height / 255f)
        val layoutParams = cursorAlpha.layoutParams as RelativeLayout.LayoutParams
        layoutParams.leftMargin = (alphaImageView.left - Math.floor((cursorAlpha.measuredWidth / 2.0f).toDouble())
                - colorPickerRelLayout.paddingLeft).toInt()
        layoutParams.topMargin = (alphaImageView.top + yPos - Math.floor((cursorAlpha.measuredHeight / 2.0f).toDouble())
                - colorPickerRelLayout.paddingTop).toInt()
        cursorAlpha.layoutParams = layoutParams
    }

    private fun updateAlphaOverlay() {
        // Fades from the opaque current color at the top to fully transparent at the bottom,
        // matching the alpha strip's direction.
        val gradientDrawable = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
                Color.HSVToColor(currentColorsHSV),
                0x00000000
            )
        )
        alphaOverlay.background = gradientDrawable
    }

    private val currentColor: Int
        get() {
            selectedColor = Color.HSVToColor(currentColorsHSV)
            // Alpha 128 combined with an HSV state that gives pure red yields 0x80FF0000.
            return alpha shl 24 or (selectedColor and 0x00ffffff)
        }

    /**
     * Setting the hue also refreshes the alpha overlay, which depends on it.
     */
    private var hue: Float
        get() = currentColorsHSV[0]
        set(value) {
            currentColorsHSV[0] = value
            if (showAlpha) {
                updateAlphaOverlay()
            }
        }

    private var saturation: Float
        get() = currentColorsHSV[1]
        set(value) {
            currentColorsHSV[1] = value
        }

    private var value: Float
        get() = currentColorsHSV[2]
        set(value) {
            currentColorsHSV[2] = value
        }

    /**
     * Cancel and other actions return false and are not handled.
     */
    private fun isRequiredMotionEvent(event: MotionEvent): Boolean {
        return event.action == MotionEvent.ACTION_DOWN
                || event.action == MotionEvent.ACTION_UP
                || event.action == MotionEvent.ACTION_MOVE
    }

    /**
     * Each setter returns this for chaining. show reads the stored values, so they must be set
     * before show to take effect.
     */
    fun setOnLineStyleDialogListener(colorSelectedListener: OnLineStyleDialogListener?): AdvancedColorPickerDialog {
        lineStyleDialogListener = colorSelectedListener
        return this
    }

    fun setLineWidthProgressMax(progressMax: Int): AdvancedColorPickerDialog {
        lineWidthProgressMax = progressMax
        return this
    }

    fun setOpacityProgressMax(progressMax: Int): AdvancedColorPickerDialog {
        opacityProgressMax = progressMax
        return this
    }

    fun setLineWidth(lineWidth: Float): AdvancedColorPickerDialog {
        this.lineWidth = lineWidth
        return this
    }

    fun setLineOpacity(lineOpacity: Int): AdvancedColorPickerDialog {
        this.lineOpacity = lineOpacity
        return this
    }

    /**
     * With alpha enabled, this color's alpha becomes the starting alpha.
     */
    fun setDefaultColor(defaultColor: Int): AdvancedColorPickerDialog {
        selectedColor = defaultColor
        return this
    }

    /**
     * show only hides the alpha views when this is false; it never makes them visible again.
     */
    fun setShowAlpha(showAlpha: Boolean): AdvancedColorPickerDialog {
        this.showAlpha = showAlpha
        return this
    }

    fun setPopupWidth(popupWidth: Int): AdvancedColorPickerDialog {
        this.popupWidth = popupWidth
        return this
    }

    /**
     * Dismissing runs the dismiss listener set in show, which reports selectedColor.
     */
    fun dismiss() {
        if (popupWindow != null) {
            if (popupWindow!!.isShowing) {
                popupWindow!!.dismiss()
            }
        }
    }
}
