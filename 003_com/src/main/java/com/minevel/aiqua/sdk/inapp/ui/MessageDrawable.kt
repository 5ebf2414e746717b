/*
 * Draws a speech bubble: a shadowed rounded box, a small triangle pointer on the left or right
 * edge, and text wrapped with StaticLayout. The constructor fixes the size once. Width is the
 * single-line text width plus padding and triangle margin, capped at maxWidth. The text then wraps
 * to what remains, and height follows from the wrapped layout. Paints and the triangle path are
 * built in init in a set order. The text paint comes first because measuring depends on it, and
 * height comes before the path because the pointer position depends on it. draw() only places this
 * geometry against the bounds kept by onBoundsChange.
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

class MessageDrawable(
    context: Context,
    private val text: String,
    maxWidth: Float,
    private val direction: Direction
) : Drawable() {

    private val textPaint = TextPaint()
    private val trianglePaint = Paint()
    private val trianglePath = Path()
    private val rectShadowPaint = Paint()
    private val rectPaint = Paint()
    /**
     * Copy of the current bounds, empty until onBoundsChange runs.
     */
    private val rectF = RectF()
    /**
     * Supplies the shadow size and offsets and the badge size used for the pointer position.
     */
    private val dimension = Dimension(context)

    private val textPadding = context.resources.getDimension(R.dimen.message_padding)
    private val cornerRadius = context.resources.getDimension(R.dimen.message_corner_radius)
    private val triangleSize = context.resources.getDimension(R.dimen.message_box_triangle_size)
    private val triangleMargin = context.resources.getDimension(R.dimen.message_box_triangle_margin)
    private val textSize = context.resources.getDimension(R.dimen.message_text_size)
    private val textColor = ContextCompat.getColor(context, R.color.message_text)
    private val backgroundColor = ContextCompat.getColor(context, R.color.message_background)
    private val shadowColor = ContextCompat.getColor(context, R.color.inapp_shadow)

    private val width: Int
    private val textLayout: StaticLayout
    private val height: Int

    init {
        // Must run before getDrawableWidth, since measureText uses the text size set here.
        setTextPaint()
        width = getDrawableWidth(maxWidth)

        // Wrap width excludes the triangle margin and both paddings: with width 300, margin 8 and
        // padding 10, lines wrap at 272.
        textLayout = StaticLayout(
            text, textPaint,
            width - triangleMargin.toInt() - 2 * textPadding.toInt(),
            Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false
        )

        // Wrapped text height plus top and bottom padding; the pointer position is derived from
        // this.
        height = textLayout.height + 2 * textPadding.toInt()

        setRectPaint()
        setRectShadowPaint()
        setTrianglePaint()
        setTrianglePath()
    }

    private fun getDrawableWidth(maxWidth: Float): Int {
        // Single-line width: text measuring 100 with padding 10 and margin 8 gives 128, and with
        // maxWidth 120 the result is 120; toInt truncates fractions.
        val width = textPaint.measureText(text) + 2 * textPadding + triangleMargin
        return if (width <= maxWidth) width.toInt() else maxWidth.toInt()
    }

    private fun setTextPaint(): TextPaint {
        textPaint.apply {
            isAntiAlias = true
            color = textColor
            textAlign = Paint.Align.LEFT
            textSize = this@MessageDrawable.textSize
        }
        return textPaint
    }

    private fun setRectPaint(): Paint {
        rectPaint.apply {
            isAntiAlias = true
            isDither = true
            color = backgroundColor
        }
        return rectPaint
    }

    private fun setRectShadowPaint(): Paint {
        rectShadowPaint.apply {
            isAntiAlias = true
            isDither = true
            color = backgroundColor
            setShadowLayer(dimension.shadowSize, dimension.shadowShiftX, dimension.shadowShiftY, shadowColor)
        }
        return rectShadowPaint
    }

    private fun setTrianglePaint(): Paint {
        trianglePaint.apply {
            // FILL_AND_STROKE with a 4px stroke paints 2px beyond the path on every side.
            strokeWidth = 4f
            color = backgroundColor
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
            setShadowLayer(dimension.shadowSize, dimension.shadowShiftX, dimension.shadowShiftY, shadowColor)
        }
        return trianglePaint
    }

    private fun setTrianglePath() {
        val trianglePoints = getTrianglePoints()
        trianglePath.apply {
            fillType = Path.FillType.EVEN_ODD
            // Starts at the third point and visits points 0, 1 and 2, so the outline runs base,
            // tip, base and back.
            moveTo(trianglePoints[2].first, trianglePoints[2].second)
            for (i in 0 until trianglePoints.size) {
                lineTo(trianglePoints[i].first, trianglePoints[i].second)
            }
            close()
        }
    }

    private fun getTrianglePoints(): Array<Pair<Float, Float>> {
        // The pointer is centred at the smaller of half the height and half the badge size: height
        // 80 and badge 48 put it at 24.
        val triangleMiddlePoint = minOf(height.toFloat() / 2, dimension.badgeSize / 2)
        val pointsLeftAlignment = arrayOf(
            Pair(0f, triangleMiddlePoint),
            Pair(triangleSize, triangleMiddlePoint - triangleSize / 2),
            Pair(triangleSize, triangleMiddlePoint + triangleSize / 2)
        )

        if (direction == Direction.LEFT) {
            return pointsLeftAlignment
        }

        // Mirrors each x as width minus x: with width 200 and triangle size 10, the tip moves from
        // 0 to 200 and the base from 10 to 190.
        val pointsRightAlignment = ArrayList<Pair<Float, Float>>()
        for (point in pointsLeftAlignment) {
            pointsRightAlignment.add(Pair(width - point.first, point.second))
        }
        return pointsRightAlignment.toTypedArray()
    }

    override fun draw(canvas: Canvas) {
        // The box leaves out the triangle margin on the pointer side so the triangle has room
        // beside it.
        val rect = when (direction) {
            Direction.LEFT -> RectF(
                rectF.left + triangleMargin, rectF.top, rectF.right, rectF.bottom
            )
            Direction.RIGHT -> RectF(
                rectF.left, rectF.top, rectF.right - triangleMargin, rectF.bottom
            )
        }

        // box shadow
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, rectShadowPaint)

        // triangle
        canvas.drawPath(trianglePath, trianglePaint)

        // box
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, rectPaint)

        // text
        canvas.save()
        // Text starts after the padding, plus the triangle margin when the pointer is on the left.
        val translateX: Float = when (direction) {
            Direction.LEFT -> triangleMargin + textPadding
            Direction.RIGHT -> textPadding
        }

        canvas.translate(translateX, textPadding)
        textLayout.draw(canvas)
        canvas.restore()
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        rectF.set(bounds)
    }

    override fun setAlpha(alpha: Int) {
        // Only the shadow paint's alpha is checked, because all four paints are always set
        // together.
        if (rectShadowPaint.alpha != alpha) {
            rectShadowPaint.alpha = alpha
            rectPaint.alpha = alpha
            trianglePaint.alpha = alpha
            textPaint.alpha = alpha
            invalidateSelf()
        }
    }

    override fun setColorFilter(cf: ColorFilter?) {
        rectShadowPaint.colorFilter = cf
        rectPaint.colorFilter = cf
        trianglePaint.colorFilter = cf
        textPaint.colorFilter = cf
        invalidateSelf()
    }

    @Suppress("deprecation")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun getIntrinsicWidth(): Int {
        return width
    }

    override fun getIntrinsicHeight(): Int {
        return height
    }

    /**
     * Bitmap filtering and dithering are changed on the shadow paint only.
     */
    override fun setFilterBitmap(filter: Boolean) {
        rectShadowPaint.isFilterBitmap = filter
        invalidateSelf()
    }

    @Suppress("deprecation")
    override fun setDither(dither: Boolean) {
        rectShadowPaint.isDither = dither
        invalidateSelf()
    }
}
