/*
 * Draws a bitmap clipped to a circle. The constructor center-crops the bitmap to a square, scales
 * it to `diameter` pixels, and puts it in a clamped `BitmapShader` on the main paint. `draw` fills
 * an oval spanning the bounds stored by `onBoundsChange` with that shader. When `hasShadow` is
 * set, it first draws the same oval with a transparent paint that carries a shadow layer. Alpha,
 * color filter, filtering and dither changes reach only the main paint.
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

class RoundDrawable(
    context: Context,
    bitmap: Bitmap,
    private val diameter: Int,
    private val hasShadow: Boolean
) :
    Drawable() {
    private val paint = Paint()
    private val shadowPaint = Paint()
    private val rectF = RectF()
    private val dimension = Dimension(context)
    private val shadowColor: Int = ContextCompat.getColor(context, R.color.inapp_shadow)

    init {
        val squaredBitmap = getSquaredBitmap(bitmap)
        val bitmapShader =
            BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        setPaint(bitmapShader)
        if (hasShadow)
            setShadowPaint()
    }

    /**
     * Example: a 400x300 bitmap gives a side of 300, an x offset of 50 and a y offset of 0, so the
     * middle 300x300 is cut out and then scaled with filtering to `diameter` on both axes.
     */
    private fun getSquaredBitmap(bitmap: Bitmap): Bitmap {
        val squaredWidth = minOf(bitmap.width, bitmap.height)
        val x = (bitmap.width - squaredWidth) / 2
        val y = (bitmap.height - squaredWidth) / 2
        val squaredBitmap = Bitmap.createBitmap(bitmap, x, y, squaredWidth, squaredWidth)
        return Bitmap.createScaledBitmap(squaredBitmap, diameter, diameter, true)
    }

    private fun setPaint(bitmapShader: BitmapShader) = paint.apply {
        isAntiAlias = true
        isDither = true
        shader = bitmapShader
    }

    /**
     * The paint color is transparent, so only its shadow layer shows beneath the image oval,
     * offset by the shift values.
     */
    private fun setShadowPaint() = shadowPaint.apply {
        color = Color.TRANSPARENT
        setShadowLayer(
            dimension.shadowSize,
            dimension.shadowShiftX,
            dimension.shadowShiftY,
            shadowColor
        )
    }

    override fun draw(canvas: Canvas) {
        if (hasShadow)
            canvas.drawOval(rectF, shadowPaint)
        canvas.drawOval(rectF, paint)
    }

    /**
     * Until bounds are set, `rectF` is empty and `draw` paints nothing; bounds that are not square
     * give an ellipse that stretches the image.
     */
    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        rectF.set(bounds)
    }

    /**
     * Invalidates only on a real change, and the shadow paint keeps its own alpha.
     */
    override fun setAlpha(alpha: Int) = paint.run {
        if (this.alpha != alpha) {
            this.alpha = alpha
            invalidateSelf()
        }
    }

    override fun setColorFilter(cf: ColorFilter?) = paint.run {
        colorFilter = cf
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int {
        return diameter
    }

    override fun getIntrinsicHeight(): Int {
        return diameter
    }

    override fun setFilterBitmap(filter: Boolean) {
        paint.isFilterBitmap = filter
        invalidateSelf()
    }

    override fun setDither(dither: Boolean) {
        paint.isDither = dither
        invalidateSelf()
    }
}
