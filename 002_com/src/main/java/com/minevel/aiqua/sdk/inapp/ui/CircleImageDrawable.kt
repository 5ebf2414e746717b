/*
 * Draws a bitmap as a circle of a fixed diameter. The constructor crops the centre square out of
 * the bitmap, scales it to diameter pixels and wraps it in a clamped BitmapShader. draw then
 * paints an oval over the current bounds with that shader. When hasShadow is set, a shadow paint
 * is drawn first, so the image lands on top of its shadow.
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

import kotlin.math.min

@Suppress("SameParameterValue")
internal class CircleImageDrawable(context: Context, bitmap: Bitmap, private val diameter: Int, private val hasShadow: Boolean) : Drawable() {
    private val imagePaint = Paint()
    private val boundsRect = RectF()
    private val shadowPaint = Paint()
    private val shadow = Dimensions(context)
    private val shadowColor = ContextCompat.getColor(context, R.color.inapp_shadow)

    init {
        val croppedBitmap = bitmap.cropAndScale()
        applyShader(BitmapShader(croppedBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP))
        if (hasShadow) configureShadowPaint()
    }

    /**
     * Takes the largest centred square and scales it to diameter x diameter with filtering. For
     * example, 300x200 gives newSize 200 and a crop starting at (50, 0). The shader has no matrix,
     * so the image lines up with the oval when the bounds are diameter square at the canvas
     * origin.
     */
    private fun Bitmap.cropAndScale(): Bitmap {
        val newSize = min(width, height)
        val croppedBitmap = Bitmap.createBitmap(this, (width - newSize) / 2, (height - newSize) / 2, newSize, newSize)
        return Bitmap.createScaledBitmap(croppedBitmap, diameter, diameter, true)
    }

    private fun applyShader(bitmapShader: BitmapShader) = imagePaint.apply {
        this.isAntiAlias = true
        this.isDither = true
        this.shader = bitmapShader
    }

    private fun configureShadowPaint() = shadowPaint.apply {
        // The paint's own colour is transparent; what it adds is its shadow layer, built from the
        // Dimensions values and the inapp_shadow colour.
        this.color = Color.TRANSPARENT
        this.setShadowLayer(shadow.shadowSize, shadow.shadowShiftX, shadow.shadowShiftY, shadowColor)
    }

    override fun draw(canvas: Canvas) {
        if (hasShadow) canvas.drawOval(boundsRect, shadowPaint)
        canvas.drawOval(boundsRect, imagePaint)
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        boundsRect.set(bounds)
    }

    /**
     * Only the image paint takes alpha, so the shadow keeps its strength; the check skips
     * invalidation when nothing changes.
     */
    override fun setAlpha(alpha: Int) {
        if (imagePaint.alpha != alpha) {
            imagePaint.alpha = alpha
            invalidateSelf()
        }
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        imagePaint.colorFilter = colorFilter
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun getIntrinsicWidth(): Int = diameter
    override fun getIntrinsicHeight(): Int = diameter
    override fun setFilterBitmap(filter: Boolean) {
        imagePaint.isFilterBitmap = filter
        invalidateSelf()
    }

    override fun setDither(dither: Boolean) {
        imagePaint.isDither = dither
        invalidateSelf()
    }
}
