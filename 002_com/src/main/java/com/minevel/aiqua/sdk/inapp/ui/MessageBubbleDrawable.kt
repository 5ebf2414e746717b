/*
 * Draws a speech bubble of wrapped text with a triangular tail on the side given by direction. The
 * constructor does all measuring: it sizes the bubble from the text, lays the text out, fixes the
 * intrinsic size and builds the tail path. draw then only paints a rounded rectangle, the tail and
 * the text within the current bounds. triangleMargin is the strip kept free beside the rectangle
 * for the tail.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.core.content.ContextCompat

import com.syleza.qg.R

import kotlin.math.min

@Suppress("SameParameterValue")
internal class MessageBubbleDrawable(context: Context, private val text: String, maxWidth: Float, private val direction: Side) : Drawable() {

    private val padding = context.resources.getDimension(R.dimen.message_padding)
    private val cornerRadius = context.resources.getDimension(R.dimen.message_corner_radius)
    private val triangleSize = context.resources.getDimension(R.dimen.message_box_triangle_size)
    private val triangleMargin = context.resources.getDimension(R.dimen.message_box_triangle_margin)
    private val textSize = context.resources.getDimension(R.dimen.message_text_size)
    private val textColor = ContextCompat.getColor(context, R.color.message_text)
    private val backgroundColor = ContextCompat.getColor(context, R.color.message_background)
    private val shadowColor = ContextCompat.getColor(context, R.color.inapp_shadow)
    private val shadow = Dimensions(context)


    private val intrinsicWidth: Int
    private val intrinsicHeight: Int
    private val textPaint = TextPaint()
    private val textLayout: StaticLayout
    private val tailPath = Path()
    private val fillPaint = Paint()
    private val shadowPaint = Paint()
    private val strokePaint = Paint()
    private val boundsRect = RectF()

    /**
     * Order matters here. The text paint needs its size before measuring, and the tail path reads
     * intrinsicWidth and intrinsicHeight, so it must come after both are set. Every property used
     * is declared above this block, so it is initialised before the block runs.
     */
    init {
        setupTextPaint()
        intrinsicWidth = measureWidth(maxWidth)
        // The layout width is the bubble width less the tail margin and both paddings. Text wider
        // than that wraps onto more lines, which raises intrinsicHeight.
        textLayout = StaticLayout(text, textPaint, intrinsicWidth - (triangleMargin.toInt()) - (padding.toInt() * 2), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        intrinsicHeight = textLayout.height + (padding.toInt() * 2)
        setupFillPaint()
        setupShadowPaint()
        setupStrokePaint()
        buildTailPath()
    }

    /**
     * Single-line text width plus both paddings and the tail margin, capped at maxWidth. For
     * example, text 100, padding 8 and margin 6 give 122; with maxWidth 100 the result is 100,
     * leaving 78 for the layout.
     */
    private fun measureWidth(maxWidth: Float): Int = (textPaint.measureText(text) + 2 * padding + triangleMargin).let { if (it <= maxWidth) it.toInt() else maxWidth.toInt() }

    private fun setupTextPaint() = textPaint.apply {
        isAntiAlias = true
        color = textColor
        textAlign = Paint.Align.LEFT
        // Qualified because inside apply a bare textSize would mean the TextPaint's own property.
        textSize = this@MessageBubbleDrawable.textSize
    }

    private fun setupFillPaint() = fillPaint.apply {
        isAntiAlias = true
        isDither = true
        color = backgroundColor
    }

    private fun setupShadowPaint() = shadowPaint.apply {
        isAntiAlias = true
        isDither = true
        color = backgroundColor
        setShadowLayer(shadow.shadowSize, shadow.shadowShiftX, shadow.shadowShiftY, shadowColor)
    }

    private fun setupStrokePaint() = strokePaint.apply {
        strokeWidth = 4f
        color = backgroundColor
        style = Paint.Style.FILL_AND_STROKE
        isAntiAlias = true
        setShadowLayer(shadow.shadowSize, shadow.shadowShiftX, shadow.shadowShiftY, shadowColor)
    }

    /**
     * Starts at the third point, then lines through all three and closes, tracing the triangle
     * once.
     */
    private fun buildTailPath() {
        val tailPoints = tailPoints()
        tailPath.apply {
            fillType = Path.FillType.EVEN_ODD
            moveTo(tailPoints[2].first, tailPoints[2].second)
            tailPoints.indices.forEach { lineTo(tailPoints[it].first, tailPoints[it].second) }
            close()
        }
    }


    /**
     * The tail's centre is half the bubble height, capped at half the badge size. For example,
     * centre 20 and triangleSize 10 give (0, 20), (10, 15) and (10, 25), with the tip on the outer
     * edge. For RIGHT, x is mirrored against intrinsicWidth. The points are in intrinsic
     * coordinates, not bounds.
     */
    private fun tailPoints() = min(intrinsicHeight / 2f, shadow.badgeSize / 2f).let {
        val point1 = 0f to it
        val point2 = triangleSize to it - triangleSize / 2
        val point3 = triangleSize to it + triangleSize / 2
        val points = arrayOf(point1, point2, point3)
        when (direction) {
            Side.LEFT -> points
            Side.RIGHT -> points.map { (x, y) -> intrinsicWidth - x to y }.toTypedArray()
        }
    }

    override fun draw(canvas: Canvas) {
        val bubbleRect = when (direction) {
            Side.LEFT -> boundsRect.run { RectF(left + triangleMargin, top, right, bottom) }
            Side.RIGHT -> boundsRect.run { RectF(left, top, right - triangleMargin, bottom) }
        }
        // Shadowed rectangle first, then the tail with its own shadow, then a plain fill of the
        // rectangle that covers any tail shadow falling on the bubble.
        canvas.drawRoundRect(bubbleRect, cornerRadius, cornerRadius, shadowPaint)
        canvas.drawPath(tailPath, strokePaint)
        canvas.drawRoundRect(bubbleRect, cornerRadius, cornerRadius, fillPaint)
        canvas.save()
        // Text starts inside the padding and, for a left tail, past the tail margin. save and
        // restore keep the translation off the caller's canvas.
        val offsetX = when (direction) {
            Side.LEFT -> triangleMargin + padding
            Side.RIGHT -> padding
        }
        canvas.translate(offsetX, padding)
        textLayout.draw(canvas)
        canvas.restore()
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        boundsRect.set(bounds)
    }

    /**
     * Alpha and color filter apply to every paint; only the shadow paint follows bitmap filtering
     * and dither.
     */
    override fun setAlpha(alpha: Int) {
        // All paints are kept at the same alpha, so checking the shadow paint alone tells whether
        // anything changes.
        if (shadowPaint.alpha != alpha) {
            shadowPaint.alpha = alpha
            fillPaint.alpha = alpha
            strokePaint.alpha = alpha
            textPaint.alpha = alpha
            invalidateSelf()
        }
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        shadowPaint.colorFilter = colorFilter
        fillPaint.colorFilter = colorFilter
        strokePaint.colorFilter = colorFilter
        textPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun getIntrinsicWidth(): Int = intrinsicWidth
    override fun getIntrinsicHeight(): Int = intrinsicHeight
    override fun setFilterBitmap(filter: Boolean) {
        shadowPaint.isFilterBitmap = filter
        invalidateSelf()
    }

    override fun setDither(dither: Boolean) {
        shadowPaint.isDither = dither
        invalidateSelf()
    }
}
