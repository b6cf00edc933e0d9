/*
 * Previews the current line style on a footer button. setLineStyle stores the colours and width
 * and invalidates the view. onDraw then paints a filled dot and a round-capped line on top of the
 * normal button drawing.
 */
package de.melrobex.mobile.signosign.viewer.toolbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import de.melrobex.mobile.signosign.util.CommonUtils

/**
 * The footer button that shows the current line style: a dot in the plain line colour and a
 * stroke in the colour with its opacity, as thick as the line.
 */
class ColorButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

    var lineColor: Int = Color.BLACK
        private set
    var lineOpacityColor: Int = Color.BLACK
        private set
    var lineWidth: Float = 1.0f
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setLineStyle(color: Int, opacityColor: Int, width: Float) {
        lineColor = color
        lineOpacityColor = opacityColor
        lineWidth = width
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerY = height / 2f
        // With radius r, the dot's centre sits 2r right of the left padding, and the line runs
        // from 5r to 2r before the right padding. For example, with r = 10 px, no padding and a
        // width of 200, the dot is centred at x 20 and the line runs from 50 to 180.
        val dotRadius = CommonUtils.convertDpToPixelF(5f)
        paint.style = Paint.Style.FILL
        paint.color = lineColor
        canvas.drawCircle(paddingLeft + dotRadius * 2, centerY, dotRadius, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        // lineWidth is treated as dp and converted to pixels, like the dot radius.
        paint.strokeWidth = CommonUtils.convertDpToPixelF(lineWidth)
        paint.color = lineOpacityColor
        canvas.drawLine(paddingLeft + dotRadius * 5, centerY, width - paddingRight - dotRadius * 2, centerY, paint)
    }
}
