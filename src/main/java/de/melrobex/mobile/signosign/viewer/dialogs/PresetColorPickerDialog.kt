/*
 * Shows a popup anchored above a given view that holds a grid of preset colors, a line-width seek
 * bar, an opacity seek bar and a button that switches to the advanced picker. Callers chain the
 * setters to configure colors, shape, sizes and starting values, then call show(). show() builds
 * the color adapter, places the popup, and only then configures both seek bars from the current
 * values. The selected color in defaultColor, lineWidth and lineOpacity are shared by the grid
 * clicks and both seek bars. Every change is reported through the optional
 * OnLineStyleDialogListener.
 */
package de.melrobex.mobile.signosign.viewer.dialogs

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cysania.colorpicker.ColorAdapter
import com.cysania.colorpicker.ColorPaletteItemModel
import com.cysania.colorpicker.listeners.OnColorItemClickListener
import com.cysania.colorpicker.util.ColorItemShape
import com.cysania.colorpicker.util.ColorUtil
import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.util.CommonUtils

/**
 * Acts as the click listener for its own color grid, so each tapped position arrives back in
 * onColorItemClick and indexes colorsList.
 */
class PresetColorPickerDialog(
    private val context: Context?,
    private val relativeView: View,
) :
    OnColorItemClickListener {
    /**
     * Inflated once per instance, so the grid, both seek bars and the advanced button keep their
     * state across repeated show() calls on the same object.
     */
    private val bottomSheetDialogView: View =
        LayoutInflater.from(context).inflate(R.layout.preset_colorpicker_layout, null, false)

    /**
     * White counts as "not customised": show() passes the tick color to the adapter only when it
     * differs from white.
     */
    private var tickColor: Int = Color.WHITE

    /**
     * Filled by the setColors overloads, which append, so calling several of them combines their
     * colors in call order.
     */
    private val colorsList: ArrayList<ColorPaletteItemModel> = ArrayList()

    /**
     * @param lineStyleDialogListener is a listener which provides color and line style
     * as callback to client.
     */
    private var lineStyleDialogListener: OnLineStyleDialogListener? = null

    /**
     * With the step formula in the width listener, the default maximum of 16 maps to a width of 16
     * / 2 + 0.5 = 8.5.
     */
    private var lineWidthProgressMax: Int = 16

    /**
     * Zero means no preselected color: show() skips setDefaultColor on the adapter when this is 0.
     */
    internal var defaultColor: Int = 0
    /**
     * Opacity in tenths; it is divided by 10 to get the alpha fraction, so 5 gives 0.5.
     */
    internal var lineOpacity: Int = 0
    private var columns: Int = 5

    private val recyclerViewColors: RecyclerView
    internal var opacityProgressDrawable: Drawable? = null
    /**
     * Keys and values are both the color to highlight, so it works as a set of colors that get the
     * custom tick color.
     */
    private var colorItems: HashMap<Int, Int>? = null
    private var cardViewDimen: Float = 0f
    private var tickSizeDimen: Float = 0f
    /**
     * Zero means no custom drawable, and show() then builds the adapter from colorShape instead.
     */
    private var itemDrawableRes: Int = 0
    private var popupWindow: PopupWindow? = null

    private var lineWidthSeekBar: AppCompatSeekBar? = null
    private var colorShape: ColorItemShape = ColorItemShape.SQUARE
    private var popupWidth: Int = 0

    private var opacitySeekBar: AppCompatSeekBar? = null
    /**
     * These flags tell show() whether the dp sizes below were set, so an unset size leaves the
     * adapter's own default in place.
     */
    private var cardSizeChanged = false
    private var tickSizeChanged = false

    private var lineWidth: Float = 0f

    private var opacityProgressMax = 10

    init {
        recyclerViewColors = bottomSheetDialogView.findViewById(R.id.recyclerViewColors)
        val parent = bottomSheetDialogView.findViewById<View>(R.id.advancedColorPickerBtn)
        lineWidthSeekBar = bottomSheetDialogView.findViewById(R.id.lineWidthSeekBar)
        opacitySeekBar = bottomSheetDialogView.findViewById(R.id.opacitySeekBar)

        // Closes this popup first, then opens the advanced picker with the current color, width,
        // opacity and limits, so changes made here carry over.
        parent.setOnClickListener {
            dismiss()

            AdvancedColorPickerDialog(context!!)
                .setShowAlpha(false)
                .setPopupWidth(popupWidth)
                .setDefaultColor(defaultColor)
                .setOpacityProgressMax(opacityProgressMax)
                .setLineWidthProgressMax(lineWidthProgressMax)
                .setLineWidth(lineWidth)
                .setLineOpacity(lineOpacity)
                .setOnLineStyleDialogListener(lineStyleDialogListener)
                .show(relativeView)
        }
    }

    private var lineWidthProgressDrawable: Drawable? = null

    private fun configLineWidthSeekBar() {
        // Inverse of the listener's formula: width w gives progress 2w - 1 for widths in steps of
        // 0.5, for example 2.0 becomes 3.5, which truncates to 3 and maps back to 2.0. Progress is
        // set before the listener is attached, so this initial position is not reported to the
        // client.
        lineWidthSeekBar?.progress = ((lineWidth * 2) - 0.5f).toInt()
        lineWidthSeekBar?.max = lineWidthProgressMax
        // mutate() gives this seek bar its own drawable state, so the tints below do not spread to
        // other views that share the same resource.
        lineWidthSeekBar?.progressDrawable?.mutate()

        // Layer 0 is tinted gray and layer 2 takes the selected color. The cast fails if the bar's
        // progress drawable is not a LayerDrawable.
        val progressDrawable = (lineWidthSeekBar?.progressDrawable as LayerDrawable)
        val drawable: Drawable = progressDrawable.getDrawable(0)
        lineWidthProgressDrawable = progressDrawable.getDrawable(2)

        drawable.setTint(Color.GRAY)
        lineWidthProgressDrawable?.setTint(defaultColor)

        configSeekBarThumbColor(defaultColor)

        lineWidthSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                changeLineWidthSeekBarThumbColor(defaultColor)

                // Each progress step adds 0.5 to the line width.
                lineWidth = (progress * 2) / 4f + 0.5f

                lineStyleDialogListener?.onLineWidthChanged(lineWidth = lineWidth)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Do nothing
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Do nothing
            }
        })
    }

    private var lineWidthSeekBarThumb: GradientDrawable? = null
    private var opacitySeekBarThumb: GradientDrawable? = null

    /**
     * To configure the thumb of seekbar.
     */
    private fun configSeekBarThumbColor(color: Int) {
        // The thumb drawable is reused on later calls, and only its color is changed, as in
        // changeLineWidthSeekBarThumbColor.
        if (lineWidthSeekBarThumb == null) lineWidthSeekBarThumb = GradientDrawable()
        lineWidthSeekBarThumb?.shape = GradientDrawable.OVAL
        lineWidthSeekBarThumb?.setColor(color)
        lineWidthSeekBarThumb?.setSize(
            CommonUtils.convertDpToPixel(20f),
            CommonUtils.convertDpToPixel(20f)
        )
        lineWidthSeekBar?.thumb = lineWidthSeekBarThumb
    }

    private fun changeLineWidthSeekBarThumbColor(color: Int) {
        lineWidthSeekBarThumb?.setColor(color)
        lineWidthSeekBar?.thumb = lineWidthSeekBarThumb
    }

    /**
     * Assigning the thumb again after recoloring makes the seek bar pick up the changed drawable.
     */
    private fun changeOpacitySeekBarThumbColor(color: Int) {
        opacitySeekBarThumb?.setColor(color)
        opacitySeekBar?.thumb = opacitySeekBarThumb
    }

    /**
     * To configure the opacity seekbar.
     */
    private fun configOpacitySeekBar() {

        // Progress is one less than the opacity, so opacity 10 is progress 9, which maps back to a
        // fraction of 1.0.
        opacitySeekBar?.progress = lineOpacity - 1
        opacitySeekBar?.max = opacityProgressMax

        opacitySeekBarThumb = GradientDrawable()
        opacitySeekBarThumb?.shape = GradientDrawable.OVAL
        opacitySeekBarThumb?.setColor(defaultColor)
        opacitySeekBarThumb?.setSize(
            CommonUtils.convertDpToPixel(20f),
            CommonUtils.convertDpToPixel(20f)
        )
        opacitySeekBar?.thumb = opacitySeekBarThumb

        // Replaces the progress drawable with a fresh copy of the opacity resource on every show,
        // and the track is then tinted with the selected color at the current opacity.
        opacitySeekBar?.progressDrawable = ContextCompat.getDrawable(context!!, R.drawable.color_opacity_seekbar)
        val progressDrawable = (opacitySeekBar?.progressDrawable as LayerDrawable)

        // Example: red at lineOpacity 4 is tinted with red at 0.4 opacity.
        var colorWithOpacity: Int = CommonUtils.applyOpacityToColor(defaultColor, lineOpacity / 10f)
        opacityProgressDrawable = progressDrawable.getDrawable(2)
        opacityProgressDrawable?.setTint(colorWithOpacity)

        opacitySeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The fraction follows the reported opacity, so progress 0 gives 0.1.
                colorWithOpacity = CommonUtils.applyOpacityToColor(defaultColor, (progress + 1) / 10f)
                opacityProgressDrawable?.setTint(colorWithOpacity)

                // Kept in step with the tint above, so onColorItemClick and the advanced picker
                // later see the same opacity.
                lineOpacity = progress + 1
                lineStyleDialogListener?.onOpacityChanged(lineOpacity)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Do nothing
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Do nothing
            }
        })
    }

    /**
     * @param position of click
     */
    override fun onColorItemClick(position: Int) {
        // COLOR IS SELECTED
        if (lineStyleDialogListener != null) {
            // Without a listener this block is skipped, so a tap then neither changes defaultColor
            // nor recolors the seek bars.
            defaultColor = colorsList[position].color
            lineStyleDialogListener?.onColorSelected(defaultColor)

            // Recolors the width track, the opacity track at the current opacity, and both thumbs,
            // so the controls show the new color.
            lineWidthProgressDrawable?.setTint(defaultColor)
            opacityProgressDrawable?.setTint(CommonUtils.applyOpacityToColor(defaultColor, lineOpacity / 10f))
            lineWidthSeekBarThumb?.setColor(defaultColor)

            changeLineWidthSeekBarThumbColor(defaultColor)
            changeOpacitySeekBarThumbColor(defaultColor)

        }
    }

    /**
     * To display the dialog
     */
    fun show() {
        // Without a context nothing is built or shown, and the seek bars stay unconfigured.
        if (context == null) return

        // Falls back to the library's default palette only when no setColors overload has added
        // colors.
        if (colorsList.isEmpty()) setColors()

        val colorAdapter: ColorAdapter = if (itemDrawableRes != 0) ColorAdapter(
            colorsList,
            context,
            itemDrawableRes,
            this
        )
        else ColorAdapter(
            colorsList,
            context,
            colorShape,
            this
        )
        //if any item is to be highlighted
        if (colorItems != null) colorAdapter.customTickMarkColorForSomeColors(
            tickColor,
            colorItems!!
        )
        //to set default selected color
        if (defaultColor != 0) colorAdapter.setDefaultColor(defaultColor)
        //to set tick color
        if (tickColor != Color.WHITE) colorAdapter.setTickMarkColor(tickColor)
        //if size of tick is to be customized
        if (tickSizeChanged) colorAdapter.customTickSize(tickSizeDimen)
        //if size of item is to customized
        if (cardSizeChanged) {
            colorAdapter.customCardSize(cardViewDimen)
        }
        // The grid has one column per configured count and wraps the colors into rows, for example
        // 12 colors in 5 columns give 3 rows.
        recyclerViewColors.layoutManager = GridLayoutManager(context, columns)
        recyclerViewColors.adapter = colorAdapter

        // The popup's right edge sits 10 dp from the screen's right edge. For example, display
        // width 1080, popup width 600 and a 30 px margin give x = 450.
        val mRightDelta = ColorUtil.dpToPixel(context, 10f)

        // Move X and Y axis as per designed layout
        val x: Int = ColorUtil.getDisplayWidth(context) - popupWidth - mRightDelta

        // Set dialog custom layout
        popupWindow = PopupWindow(bottomSheetDialogView, popupWidth, WindowManager.LayoutParams.WRAP_CONTENT, true)


        // The popup is not laid out yet, so the content is measured with unspecified specs to get
        // its natural height for placing it.
        bottomSheetDialogView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val dialogHeight: Int = bottomSheetDialogView.measuredHeight

        val extraYSpacing: Int = ColorUtil.dpToPixel(context, 4F)


        // Set an animation
        popupWindow!!.animationStyle = R.style.PopupAnimation

        val location = IntArray(2)
        relativeView.getLocationOnScreen(location)
        val viewY: Int = location[1]

        // The popup's bottom ends 4 dp above the top of relativeView. For example, a view at y
        // 1500, a dialog 700 high and 12 px spacing give y = 788.
        val y: Int = viewY - dialogHeight - extraYSpacing


        // Display the popup window
        popupWindow!!.showAtLocation(relativeView, Gravity.NO_GRAVITY, x, y)



        // The seek bars are set up after the popup is shown, each time show() runs, from the
        // current color, width and opacity.
        configLineWidthSeekBar()
        configOpacitySeekBar()
    }


    /**
     * To get callback if any color is selected
     */
    fun setOnLineStyleDialogListener(colorSelectedListener: OnLineStyleDialogListener?): PresetColorPickerDialog {
        // Also handed on to the advanced picker when the user switches to it.
        this.lineStyleDialogListener = colorSelectedListener
        return this
    }

    fun setPopupWidth(popupWidth: Int): PresetColorPickerDialog {
        this.popupWidth = popupWidth;
        return this;
    }

    /**
     * add predefined colors list
     */
    fun setColors(): PresetColorPickerDialog {
        if (context == null) return this
        // Entries that are not colors read as 0 through the fallback argument of getColor.
        val colors = context.resources.obtainTypedArray(com.cysania.colorpicker.R.array.default_colors)
        for (i in 0 until colors.length()) {
            val color = colors.getColor(i, 0)
            colorsList.add(ColorPaletteItemModel(color, false))

        }
        // TypedArray must be recycled after reading, so no values are read from colors after this
        // call.
        colors.recycle()
        return this
    }

    /**
     * add your colors list
     */
    fun setColors(resId: Int): PresetColorPickerDialog {
        if (context == null) return this
        val colors = context.resources.obtainTypedArray(resId)
        for (i in 0 until colors.length()) {
            val color = colors.getColor(i, 0)
            colorsList.add(ColorPaletteItemModel(color, false))

        }
        colors.recycle()
        return this
    }

    /**
     * @param colorsHexList should be list of colors in HEX string for ex: #343434
     */
    fun setColors(colorsHexList: ArrayList<String>): PresetColorPickerDialog {
        for (colorHex in colorsHexList) {
            // Color.parseColor throws IllegalArgumentException for strings it cannot parse. Colors
            // parsed before the bad entry stay in the list.
            val color = Color.parseColor(colorHex)
            colorsList.add(ColorPaletteItemModel(color, false))
        }
        return this
    }

    /**
     * @param colors should be list of integer(decimal) format of colors
     */
    fun setColors(vararg colors: Int): PresetColorPickerDialog {
        for (color in colors) colorsList.add(
            ColorPaletteItemModel(color, false)
        )
        return this
    }

    /**
     * @param colorShape is shape in which colors to be displayed
     * can be one of - SQUARE, ROUNDED_SQUARE or CIRCLE
     */
    fun setColorItemShape(colorShape: ColorItemShape): PresetColorPickerDialog {
        this.colorShape = colorShape
        return this
    }

    /**
     * @param itemDrawable custom drawable for selected shape
     */
    fun setColorItemDrawable(itemDrawable: Int): PresetColorPickerDialog {
        itemDrawableRes = itemDrawable
        return this
    }

    fun setLineWidthProgressMax(progressMax: Int): PresetColorPickerDialog {
        lineWidthProgressMax = progressMax
        return this
    }

    fun setOpacityProgressMax(progressMax: Int): PresetColorPickerDialog {
        opacityProgressMax = progressMax
        return this
    }


    fun setLineWidth(lineWidth: Float): PresetColorPickerDialog {
        this.lineWidth = lineWidth
        return this
    }

    fun setLineOpacity(lineOpacity: Int): PresetColorPickerDialog {
        this.lineOpacity = lineOpacity
        return this
    }

    fun setColumns(columns: Int): PresetColorPickerDialog {
        this.columns = columns
        return this
    }

    /**
     * Sets the grid's preselected color as well as the initial tint of both seek bars and their
     * thumbs.
     */
    fun setDefaultSelectedColor(defaultColor: Int): PresetColorPickerDialog {
        this.defaultColor = defaultColor
        return this
    }

    fun setDefaultSelectedColor(defaultColor: String): PresetColorPickerDialog {
        // Throws the same IllegalArgumentException as parseColor for a malformed color string.
        this.defaultColor = Color.parseColor(defaultColor)
        return this
    }

    fun setTickColor(tickColor: Int): PresetColorPickerDialog {
        this.tickColor = tickColor
        return this
    }

    /**
     * To highlight any specific items
     *
     * @param tickColor should be color if which item is be highlighted
     * @param colorItems should be colors which to be highlighted
     */
    fun setTickColor(tickColor: Int, vararg colorItems: Int): PresetColorPickerDialog {
        // Replaces any earlier highlight set rather than adding to it. Duplicate colors collapse
        // into one map entry.
        this.tickColor = tickColor
        this.colorItems = HashMap()
        for (item in colorItems) this.colorItems!![item] = item
        return this
    }

    fun setColorItemDimenInDp(dimen: Int): PresetColorPickerDialog {
        cardSizeChanged = true
        // Stored in dp and passed to the adapter at show() as is.
        cardViewDimen = dimen.toFloat()
        return this
    }

    fun setTickDimenInDp(dimen: Int): PresetColorPickerDialog {
        tickSizeChanged = true
        tickSizeDimen = dimen.toFloat()
        return this
    }

    fun dismiss() {
        // Does nothing if show() was never called or the popup is already hidden.
        if (popupWindow != null) {
            if (popupWindow!!.isShowing)
                popupWindow!!.dismiss()
        }
    }

}
