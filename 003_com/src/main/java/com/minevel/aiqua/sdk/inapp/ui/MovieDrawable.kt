/*
 * Plays a Movie as a looping Drawable. start() records an uptime origin, and each draw sets the
 * movie time to the elapsed milliseconds modulo the duration. stop() clears the origin so frames
 * stop advancing; draw never invalidates, so redraws must come from elsewhere. With no alpha
 * change or colour filter, frames draw straight onto the canvas. Otherwise an offscreen ARGB
 * bitmap and a shader paint are created, each frame is drawn into the bitmap and painted through
 * that paint. The offscreen pieces are dropped again once alpha is 255 and the filter is null.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock
import com.minevel.common.MinevelLogger

/**
 * Wrapper which is allowed to draw a gif image inside of view.
 **/
class MovieDrawable(private val movie: Movie) : Drawable() {
    private var paint: Paint? = null
    private var bitmap: Bitmap? = null
    private var bitmapCanvas: Canvas? = null
    /**
     * Duration in milliseconds; when it is 0, draw never sets a time.
     */
    private val duration: Int = movie.duration()
    private var startTime: Long = 0
    fun start() {
        MinevelLogger.d("start: %d", duration)
        startTime = SystemClock.uptimeMillis()
    }

    fun stop() {
        MinevelLogger.d("stop")
        startTime = 0
    }

    override fun draw(canvas: Canvas) {
        if (startTime > 0 && duration > 0) {
            // Started 2500 ms ago with a 1000 ms duration gives time 500, so playback loops.
            movie.setTime(((SystemClock.uptimeMillis() - startTime) % duration).toInt())
        }
        paint?.let { paint ->
            bitmap?.eraseColor(0)
            movie.draw(bitmapCanvas, 0f, 0f)
            canvas.drawRect(0f, 0f, movie.width().toFloat(), movie.height().toFloat(), paint)
        } ?: run {
            movie.draw(canvas, 0f, 0f)
        }
    }

    override fun getIntrinsicWidth(): Int {
        return movie.width()
    }

    override fun getIntrinsicHeight(): Int {
        return movie.height()
    }

    override fun setAlpha(alpha: Int) {
        // Full opacity frees the offscreen paint, but only if no colour filter is set either.
        if (alpha >= 255) {
            paint?.alpha = alpha
            releasePaintIfNecessary()
        } else {
            createPaintIfNecessary()
            paint?.alpha = alpha
        }
    }

    override fun getAlpha(): Int {
        return paint?.alpha ?: super.getAlpha()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        if (colorFilter == null) {
            paint?.colorFilter = null
            releasePaintIfNecessary()
        } else {
            createPaintIfNecessary()
            paint?.colorFilter = colorFilter
        }
    }

    override fun getColorFilter(): ColorFilter? {
        return paint?.colorFilter ?: super.getColorFilter()
    }

    @Deprecated("Deprecated in Java",
        ReplaceWith("PixelFormat.TRANSLUCENT", "android.graphics.PixelFormat"))
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    private fun createPaintIfNecessary() {
        // Nothing is created for a movie with zero width or height; paint then stays null and
        // alpha or filter changes have no effect.
        if (bitmap == null && movie.width() > 0 && movie.height() > 0) {
            bitmap =
                Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888).also {
                    bitmapCanvas = Canvas(it)
                }
            paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = BitmapShader(bitmap!!, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            }
        }
    }

    private fun releasePaintIfNecessary() {
        // Released only when neither alpha nor a colour filter still needs the offscreen path.
        paint?.takeIf { it.alpha == 255 && it.colorFilter == null }?.let {
            bitmapCanvas = null
            paint = null
            bitmap = null
        }
    }
}
