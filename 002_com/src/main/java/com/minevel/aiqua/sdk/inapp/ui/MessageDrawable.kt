/*
 * Draws a speech-bubble message: a rounded rectangle, a small triangular pointer on the LEFT or
 * RIGHT edge, and the text wrapped inside with padding. The constructor fixes everything up front,
 * and its order matters. The text paint is set first, so the text can be measured. That
 * measurement gives the width, the width sets the wrap width of the StaticLayout, and the layout's
 * height gives the drawable's height. Only then can the triangle path be built, since it needs
 * both sizes. draw() later reads the bounds stored by onBoundsChange, and the size is reported
 * through the intrinsic width and height.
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

internal class MessageDrawable(
    context: Context,
    private val text: String,
    maxWidth: Float,
    private val direction: Direction
) :
    Drawable() {

    private val textPaint = TextPaint()
    private val trianglePaint = Paint()
    private val trianglePath = Path()
    private val rectShadowPaint = Paint()
    private val rectPaint = Paint()
    private val rectF = RectF()
    private val dimension = Dimension(context)

    private val textPadding: Float = context.resources.getDimension(R.dimen.message_padding)
    private val cornerRadius = context.resources.getDimension(R.dimen.message_corner_radius)
    private val triangleSize = context.resources.getDimension(R.dimen.message_box_triangle_size)
    private val triangleMargin =
        context.resources.getDimension(R.dimen.message_box_triangle_margin)
    private val textSize = context.resources.getDimension(R.dimen.message_text_size)
    private val textColor = ContextCompat.getColor(context, R.color.message_text)
    private val backgroundColor = ContextCompat.getColor(context, R.color.message_background)
    private val shadowColor = ContextCompat.getColor(context, R.color.inapp_shadow)

    private val width: Int
    private val height: Int
    private val textLayout: StaticLayout

    init {
        // Must run before getDrawableWidth, because measureText depends on the text size set here.
        setTextPaint()
        width = getDrawableWidth(maxWidth)
        // Wrap width leaves out the triangle margin and the padding on both sides, so wrapped
        // lines fit inside the rounded rectangle.
        textLayout = StaticLayout(
            text,
            textPaint,
            width - triangleMargin.toInt() - textPadding.toInt() * 2,
            Layout.Alignment.ALIGN_NORMAL,
            1f,
            0f,
            false
        )
        // The height follows the wrapped text, so a long message that wraps onto more lines gives
        // a taller bubble.
        height = textLayout.height + textPadding.toInt() * 2

        // setTrianglePath must come after width and height are assigned, because getTrianglePoints
        // reads both.
        setRectPaint()
        setRectShadowPaint()
        setTrianglePaint()
        setTrianglePath()
    }

    private fun getDrawableWidth(maxWidth: Float): Int {
        // Single-line width plus padding and margin. For example, text measuring 200 with padding
        // 16 and margin 10 gives 242; if maxWidth is 180, the result is 180 and the text wraps.
        val width = textPaint.measureText(text) + textPadding * 2 + triangleMargin
        return if (width <= maxWidth) width.toInt() else maxWidth.toInt()
    }

    private fun setTextPaint(): TextPaint {
        with(textPaint) {
            isAntiAlias = true
            color = textColor
            textAlign = Paint.Align.LEFT
            textSize = this@MessageDrawable.textSize
        }
        return textPaint
    }

    private fun setRectPaint(): Paint {
        with(rectPaint) {
            isAntiAlias = true
            isDither = true
            color = backgroundColor
        }
        return rectPaint
    }

    private fun setRectShadowPaint(): Paint {
        with(rectShadowPaint) {
            isAntiAlias = true
            isDither = true
            color = backgroundColor
        }
        rectShadowPaint.setShadowLayer(
            dimension.shadowSize,
            dimension.shadowShiftX,
            dimension.shadowShiftY,
            shadowColor
        )
        return rectShadowPaint
    }

    private fun setTrianglePaint(): Paint {
        with(trianglePaint) {
            // With FILL_AND_STROKE, the 4px stroke is centred on the outline, so the triangle
            // grows about 2px beyond its points on every side.
            strokeWidth = 4.0f
            color = backgroundColor
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
        }
        trianglePaint.setShadowLayer(
            dimension.shadowSize,
            dimension.shadowShiftX,
            dimension.shadowShiftY,
            shadowColor
        )
        return trianglePaint
    }

    private fun setTrianglePath() {
        val points = getTrianglePoints()
        with(trianglePath) {
            fillType = Path.FillType.EVEN_ODD
            // Starts at the last point, so the loop's lines through points 0, 1 and 2 end back at
            // the start before close().
            moveTo(points[2].first, points[2].second)
            points.indices.forEach {
                lineTo(points[it].first, points[it].second)
            }
            close()
        }
    }

    // The triangle points left by default; for RIGHT it is mirrored horizontally.
    private fun getTrianglePoints(): Array<Pair<Float, Float>> {
        // The tip sits at half the height or half of dimension.badgeSize, whichever is smaller.
        // With height 120 and badgeSize 48, pivotY is 24.
        val pivotY = Math.min(height / 2f, dimension.badgeSize / 2f)
        val points: Array<Pair<Float, Float>> = arrayOf(
            Pair(0f, pivotY),
            Pair(triangleSize, pivotY - triangleSize / 2),
            Pair(triangleSize, pivotY + triangleSize / 2)
        )
        return when (direction) {
            Direction.LEFT -> points
            // x becomes width - x, so the tip lands at the right edge and the base at width -
            // triangleSize.
            Direction.RIGHT -> points.map { Pair(width - it.first, it.second) }.toTypedArray()
        }
    }

    override fun draw(canvas: Canvas) {
        // The triangleMargin strip on the pointer side is left outside the rectangle for the
        // triangle.
        val messageRect = when (direction) {
            Direction.LEFT -> {
                RectF(
                    rectF.left + triangleMargin,
                    rectF.top,
                    rectF.right,
                    rectF.bottom
                )
            }
            Direction.RIGHT -> {
                RectF(rectF.left, rectF.top, rectF.right - triangleMargin, rectF.bottom)
            }
        }
        // Layer order: the shadowed rectangle, then the triangle with its own shadow, then a plain
        // rectangle in the same colour. The last one paints over any triangle shadow that falls
        // onto the box.
        canvas.drawRoundRect(
            messageRect,
            cornerRadius,
            cornerRadius,
            rectShadowPaint
        )
        canvas.drawPath(trianglePath, trianglePaint)
        canvas.drawRoundRect(messageRect, cornerRadius, cornerRadius, rectPaint)

        // StaticLayout draws from the canvas origin. The translate moves it inside the padding,
        // and restore keeps that shift from affecting later drawing on this canvas.
        canvas.save()

        val shift = when (direction) {
            Direction.LEFT -> textPadding + triangleMargin
            Direction.RIGHT -> textPadding
        }
        canvas.translate(shift, textPadding)

        textLayout.draw(canvas)
        canvas.restore()
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // draw() builds the message rectangle from this copy. Until bounds are set, it stays
        // empty.
        rectF.set(bounds)
    }

    override fun setAlpha(alpha: Int) {
        // The shadow paint's alpha stands for all four paints, which are always set together, so
        // nothing is redrawn when the value has not changed.
        if (rectShadowPaint.alpha != alpha) {
            rectShadowPaint.alpha = alpha
            rectPaint.alpha = alpha
            trianglePaint.alpha = alpha
            textPaint.alpha = alpha
            invalidateSelf()
        }
    }

    override fun setColorFilter(cf: ColorFilter?) {
        rectShadowPaint.setColorFilter(cf)
        rectPaint.setColorFilter(cf)
        trianglePaint.setColorFilter(cf)
        textPaint.setColorFilter(cf)
        invalidateSelf()
    }

    /**
     * Rounded corners and shadows leave transparent pixels, so the drawable is never opaque.
     */
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    /**
     * Fixed in the constructor; changing the bounds does not re-wrap the text.
     */
    override fun getIntrinsicWidth() = width

    override fun getIntrinsicHeight() = height

    override fun setFilterBitmap(filter: Boolean) {
        rectShadowPaint.isFilterBitmap = filter
        invalidateSelf()
    }

    override fun setDither(dither: Boolean) {
        rectShadowPaint.isDither = dither
        invalidateSelf()
    }
}
