/*
 * Draws a bitmap as a circle of a given diameter, optionally with a drop shadow. The constructor
 * centre-crops the bitmap to a square and scales it to diameter × diameter. It then wraps the
 * result in a BitmapShader whose paint fills an oval matching the bounds from onBoundsChange. When
 * hasShadow is set, a transparent paint carrying only a shadow layer draws the same oval first,
 * beneath the image. The intrinsic width and height are both the diameter.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.syleza.qg.R

internal class RoundDrawable(
    context: Context,
    bitmap: Bitmap,
    private val diameter: Int,
    private val hasShadow: Boolean
) : Drawable() {

    private val paint = Paint()
    private val shadowPaint = Paint()
    private val rectF = RectF()

    private val dimension = Dimension(context)
    private val shadowColor = ContextCompat.getColor(context, R.color.inapp_shadow)

    init {
        // CLAMP repeats the edge pixels if the oval extends past the scaled bitmap.
        setPaint(BitmapShader(getSquaredBitmap(bitmap), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP))
        if (hasShadow) {
            setShadowPaint()
        }
    }

    // Crops the bitmap to a centered square and scales it to the diameter.
    private fun getSquaredBitmap(bitmap: Bitmap): Bitmap {
        val size = Math.min(bitmap.width, bitmap.height)
        // Offsets centre the square. A 300×200 bitmap gives size 200, x 50 and y 0.
        val x = (bitmap.width - size) / 2
        val y = (bitmap.height - size) / 2
        val squaredBitmap = Bitmap.createBitmap(bitmap, x, y, size, size)
        // The last argument turns on filtering, which smooths the scaling.
        return Bitmap.createScaledBitmap(squaredBitmap, diameter, diameter, true)
    }

    private fun setPaint(bitmapShader: BitmapShader): Paint {
        paint.isAntiAlias = true
        paint.isDither = true
        paint.shader = bitmapShader
        return paint
    }

    private fun setShadowPaint(): Paint {
        // With a transparent colour, only the shadow layer is visible from this paint.
        shadowPaint.color = Color.TRANSPARENT
        shadowPaint.setShadowLayer(
            dimension.shadowSize,
            dimension.shadowShiftX,
            dimension.shadowShiftY,
            shadowColor
        )
        return shadowPaint
    }

    override fun draw(canvas: Canvas) {
        if (hasShadow) {
            // Drawn before the image oval so the shadow sits beneath it.
            canvas.drawOval(rectF, shadowPaint)
        }
        canvas.drawOval(rectF, paint)
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        rectF.set(bounds)
    }

    override fun setAlpha(alpha: Int) {
        // Only the image paint takes the alpha; the shadow paint keeps its own.
        if (paint.alpha != alpha) {
            paint.alpha = alpha
            invalidateSelf()
        }
    }

    override fun setColorFilter(cf: ColorFilter?) {
        paint.setColorFilter(cf)
    }

    override fun getOpacity() = PixelFormat.TRANSLUCENT

    /**
     * Matches the scaled bitmap, so at intrinsic size the shader covers the oval without clamping.
     */
    override fun getIntrinsicWidth() = diameter

    override fun getIntrinsicHeight() = diameter

    override fun setFilterBitmap(filter: Boolean) {
        paint.isFilterBitmap = filter
        invalidateSelf()
    }

    override fun setDither(dither: Boolean) {
        paint.isDither = dither
        invalidateSelf()
    }
}
