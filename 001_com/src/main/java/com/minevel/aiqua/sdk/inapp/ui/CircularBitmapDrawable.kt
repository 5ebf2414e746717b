/*
 * Draws a bitmap clipped to a circle, with an optional drop shadow under it. The constructor crops
 * the source bitmap to its centre square and scales it to `diameter`. It then installs the result
 * as a clamped shader on `bitmapPaint`, so drawing an oval over the stored bounds paints only the
 * circular part of the image. When `hasShadow` is set, a second paint that carries a shadow layer
 * draws the same oval first. `onBoundsChange` must have run before `draw` gives a visible shape,
 * because the oval uses the copied bounds.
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

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import com.syleza.qg.R

@Suppress("DEPRECATION")
internal class CircularBitmapDrawable(
    context: Context,
    bitmap: Bitmap,
    private val diameter: Int,
    private val hasShadow: Boolean): Drawable() {

    private val bitmapPaint = Paint()
    private val shadowPaint = Paint()

    private val bounds: RectF = RectF()
    private val shadowMetrics = BubbleMetrics(context)

    @ColorInt
    private val shadowColor: Int = ContextCompat.getColor(context, R.color.inapp_shadow)

    init {
        // The shader is built from the scaled square, so cropping must come before the shader is
        // created.
        val squareBitmap = cropToSquare(bitmap)
        val shader = BitmapShader(squareBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        applyShader(shader)

        if (hasShadow) {
            initShadowPaint()
        }
    }

    // Crops the centre square of the bitmap and scales it to the diameter.
    private fun cropToSquare(bitmap: Bitmap): Bitmap {
        // Example: a 300x200 bitmap gives dim 200, x 50 and y 0, so the middle 200x200 block is
        // kept.
        val dim = minOf(bitmap.width, bitmap.height)
        val x = (bitmap.width  - dim) / 2
        val y = (bitmap.height - dim) / 2
        val croppedBitmap = Bitmap.createBitmap(bitmap, x, y, dim, dim)
        // Passing true turns on filtering while scaling, which smooths the result when the square
        // is shrunk or enlarged to the diameter.
        return Bitmap.createScaledBitmap(croppedBitmap, diameter, diameter, true)
    }

    private fun applyShader(bitmapShader: BitmapShader): Paint {
        bitmapPaint.apply {
            isAntiAlias = true
            isDither = true
            shader = bitmapShader
        }
        return bitmapPaint
    }

    private fun initShadowPaint(): Paint {
        shadowPaint.apply {
            // The oval fill itself adds no colour; the paint exists for its shadow layer settings.
            color = Color.TRANSPARENT
            setShadowLayer(shadowMetrics.shadowRadius(), shadowMetrics.shadowDx(), shadowMetrics.shadowDy(), shadowColor)
        }
        return shadowPaint
    }

    override fun draw(canvas: Canvas) {
        if (hasShadow) {
            // The shadow oval goes first so that the image oval is painted on top of it.
            canvas.drawOval(bounds, shadowPaint)
        }
        canvas.drawOval(bounds, bitmapPaint)
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        this.bounds.set(bounds)
    }

    override fun setAlpha(alpha: Int) {
        // Redrawing is requested only when the alpha actually changes.
        if (bitmapPaint.alpha != alpha) {
            bitmapPaint.alpha = alpha
            invalidateSelf()
        }
    }

    override fun setColorFilter(cf: ColorFilter?) {
        bitmapPaint.colorFilter = cf
    }

    override fun getOpacity(): Int {
        // Translucent is reported because the pixels outside the circle are left transparent.
        return PixelFormat.TRANSLUCENT
    }

    override fun getIntrinsicWidth(): Int {
        return diameter
    }

    override fun getIntrinsicHeight(): Int {
        return diameter
    }

    override fun setFilterBitmap(filterBitmap: Boolean) {
        bitmapPaint.isFilterBitmap = filterBitmap
        invalidateSelf()
    }

    override fun setDither(dither: Boolean) {
        bitmapPaint.isDither = dither
        invalidateSelf()
    }
}
