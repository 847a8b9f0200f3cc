/*
 * getSize reports the measured width of the spanned text, and draw fills a rounded rectangle over
 * that width and the full line height from top to bottom, then writes the text on baseline y. Both
 * colours go into the Paint that draw is given.
 */
package com.lanvino.common.uireusable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

/** Draws its text as a chip: on a rounded rectangle of one colour, in another (both colour resources). */
class RoundedBackgroundSpan(context: Context, backgroundColorRes: Int, textColorRes: Int) : ReplacementSpan() {

    private val backgroundColor = ContextCompat.getColor(context, backgroundColorRes)
    private val textColor = ContextCompat.getColor(context, textColorRes)
    /**
     * 8 dp in pixels: at density 2.0 the corner radius is 16 px.
     */
    private val radius = 8 * context.resources.displayMetrics.density

    /**
     * No padding is added, so the chip's sides touch the text; fm is left alone, so the line keeps
     * the font's height.
     */
    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        paint.measureText(text, start, end).roundToInt()

    override fun draw(
        canvas: Canvas, text: CharSequence?, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        val rect = RectF(x, top.toFloat(), x + paint.measureText(text, start, end), bottom.toFloat())
        paint.color = backgroundColor
        canvas.drawRoundRect(rect, radius, radius, paint)
        paint.color = textColor
        // With null text the rectangle is still drawn and only the text is skipped.
        canvas.drawText(text ?: return, start, end, x, y.toFloat(), paint)
    }
}
