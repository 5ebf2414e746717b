/*
 * Draws a speech bubble: a rounded rectangle holding wrapped message text, with a small triangular
 * pointer on the `direction` side. The constructor reads dimensions and colours from resources and
 * sets up the text paint. It then measures the width, lays out the text to get the height, and
 * finally builds the paints and the triangle path, which depends on both width and height. `draw`
 * shrinks the bounds by `triangleMargin` on the pointer side. It paints the shadowed bubble, the
 * triangle, and a plain fill, then draws the text offset by the padding. The alpha and colour
 * filter are applied together to the four paints.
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

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import com.syleza.qg.R

import kotlin.math.min

internal class SpeechBubbleDrawable(
    context: Context,
    private val message: String,
    maxWidth: Float,
    private val direction: BadgePosition
) : Drawable() {

    /**
     * This is the triangle's stroke width. With `FILL_AND_STROKE`, it grows the pointer by half
     * this value all around its outline.
     */
    private val triangleThickness = 4f

    private val padding: Float
    private val cornerRadius: Float
    private val triangleSize: Float
    private val triangleMargin: Float
    private val textSize: Float

    @ColorInt private val textColor: Int
    @ColorInt private val backgroundColor: Int
    @ColorInt private val shadowColor: Int

    private val textPaint = TextPaint()
    private val textLayout: StaticLayout
    private val width: Int
    private val height: Int

    private val trianglePaint = Paint()
    private val trianglePath = Path()

    private val bubblePaint = Paint()
    private val fillPaint = Paint()

    private val bounds = RectF()
    private val bubbleMetrics: BubbleMetrics

    init {
        bubbleMetrics = BubbleMetrics(context)
        padding = context.resources.getDimension(R.dimen.message_padding)
        cornerRadius = context.resources.getDimension(R.dimen.message_corner_radius)
        triangleSize = context.resources.getDimension(R.dimen.message_box_triangle_size)
        triangleMargin = context.resources.getDimension(R.dimen.message_box_triangle_margin)
        textSize = context.resources.getDimension(R.dimen.message_text_size)
        textColor = ContextCompat.getColor(context, R.color.message_text)
        backgroundColor = ContextCompat.getColor(context, R.color.message_background)
        shadowColor = ContextCompat.getColor(context, R.color.inapp_shadow)

        // The text paint must carry `textSize` before `measureWidth` calls `measureText`.
        initTextPaint()
        width = measureWidth(maxWidth)

        // The wrap width leaves room for the pointer margin and the padding on both sides.
        // Example: width 300, margin 10 and padding 12 give 300 - 10 - 24 = 266.
        textLayout = StaticLayout(
            message,
            textPaint,
            width - triangleMargin.toInt() - padding.toInt() * 2,
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            0.0f, false)
        // The height is the wrapped text height plus the padding above and below.
        height = textLayout.height + padding.toInt() * 2

        initFillPaint()
        initShadowPaint()
        initTrianglePaint()
        // The path depends on `width` and `height`, so it has to be built after both are set.
        buildTrianglePath()
    }

    private fun measureWidth(maxWidth: Float): Int {
        // The message is measured as a single line. Example: text 200 plus padding 12*2 plus
        // margin 10 gives 234, and a `maxWidth` of 180 caps the result at 180.
        val width = textPaint.measureText(message) + padding * 2 + triangleMargin
        return if (width <= maxWidth) width.toInt() else maxWidth.toInt()
    }

    private fun initTextPaint(): TextPaint {
        textPaint.apply {
            isAntiAlias = true
            color = textColor
            textAlign = Paint.Align.LEFT
            textSize = this@SpeechBubbleDrawable.textSize
        }
        return textPaint
    }

    private fun initFillPaint(): Paint {
        fillPaint.apply {
            isAntiAlias = true
            isDither = true
            color = backgroundColor
        }
        return fillPaint
    }

    private fun initShadowPaint(): Paint {
        bubblePaint.apply {
            isAntiAlias = true
            isDither = true
            color = backgroundColor
            setShadowLayer(bubbleMetrics.shadowRadius(), bubbleMetrics.shadowDx(), bubbleMetrics.shadowDy(), shadowColor)
        }

        return bubblePaint
    }

    private fun initTrianglePaint(): Paint {
        trianglePaint.apply {
            strokeWidth = triangleThickness
            color = backgroundColor
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
            setShadowLayer(bubbleMetrics.shadowRadius(), bubbleMetrics.shadowDx(), bubbleMetrics.shadowDy(), shadowColor)
        }
        return trianglePaint
    }

    private fun buildTrianglePath() {
        val trianglePoints = computeTrianglePoints()

        trianglePath.apply {
            fillType = Path.FillType.EVEN_ODD
            // The path starts at the last point and then visits points 0, 1 and 2. This traces the
            // tip and both base corners before closing.
            moveTo(trianglePoints[2].first, trianglePoints[2].second)
            (0..2).forEach { lineTo(trianglePoints[it].first, trianglePoints[it].second) }
            close()
        }
    }

    // Triangle points for a bubble pointing left; mirrored horizontally for the right side.
    private fun computeTrianglePoints(): Array<Pair<Float,Float>> {
        // The pointer is centred on half the bubble height or half the `BubbleMetrics` height,
        // whichever is smaller. Example: height 100 and metrics height 60 put the tip at y 30.
        val triangleMid = min(height / 2f, bubbleMetrics.height() / 2f)
        val trianglePoints = arrayOf(
            Pair(0f, triangleMid),
            Pair(triangleSize, triangleMid - triangleSize / 2),
            Pair(triangleSize, triangleMid + triangleSize / 2))

        return if (direction == BadgePosition.LEFT) {
            trianglePoints
        } else {
            val reversedTriangle = mutableListOf<Pair<Float, Float>>()
            for ((x, y) in trianglePoints) {
                // Mirroring uses width - x. Example: width 300 and `triangleSize` 8 move the tip
                // to x 300 and the base to x 292.
                reversedTriangle.add(Pair(width - x, y))
            }
            reversedTriangle.toTypedArray()
        }
    }

    override fun draw(canvas: Canvas) {
        // The rectangle leaves `triangleMargin` free on the pointer's side so that the triangle
        // sits in that gap.
        val left = when (direction) {
            BadgePosition.LEFT -> bounds.left + triangleMargin
            BadgePosition.RIGHT -> bounds.left
        }
        val right = when (direction) {
            BadgePosition.LEFT -> bounds.right
            BadgePosition.RIGHT -> bounds.right - triangleMargin
        }
        val rect = RectF(left, bounds.top, right, bounds.bottom)

        // The shadowed bubble and the triangle go first. The shadowless fill is drawn over the
        // rectangle afterwards and covers any triangle shadow that falls on the bubble body.
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, bubblePaint)
        canvas.drawPath(trianglePath, trianglePaint)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint)

        canvas.save()
        val translationX = when (direction) {
            // On the left side the text also skips the pointer margin. On the right side the
            // margin lies past the text, so only the padding applies.
            BadgePosition.LEFT -> triangleMargin + padding
            BadgePosition.RIGHT -> padding
        }
        canvas.translate(translationX, padding)
        textLayout.draw(canvas)
        canvas.restore()
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        this.bounds.set(bounds)
    }

    override fun setAlpha(alpha: Int) {
        // All four paints are set together, so checking one of them is enough to detect a change.
        if (bubblePaint.alpha != alpha) {
            bubblePaint.alpha = alpha
            fillPaint.alpha = alpha
            trianglePaint.alpha = alpha
            textPaint.alpha = alpha
            invalidateSelf()
        }
    }

    override fun setColorFilter(cf: ColorFilter?) {
        bubblePaint.colorFilter = cf
        fillPaint.colorFilter = cf
        trianglePaint.colorFilter = cf
        textPaint.colorFilter = cf
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun getIntrinsicWidth(): Int {
        return width
    }

    override fun getIntrinsicHeight(): Int {
        return height
    }

    override fun setFilterBitmap(filterBitmap: Boolean) {
        bubblePaint.isFilterBitmap = filterBitmap
        invalidateSelf()
    }

    override fun setDither(dither: Boolean) {
        bubblePaint.isDither = dither
        invalidateSelf()
    }
}
