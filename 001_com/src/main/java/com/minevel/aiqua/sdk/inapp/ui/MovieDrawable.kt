/*
 * Plays a `Movie` as a `Drawable` by choosing the movie time from the clock on each `draw` call.
 * `start` records the uptime, `draw` maps the elapsed time into the movie's duration, and `stop`
 * clears the start time so that later draws leave the time unchanged. `draw` does not schedule
 * itself, so the host must keep invalidating to animate. While alpha is below 255 or a colour
 * filter is set, each frame is rendered into an offscreen ARGB bitmap and then painted through
 * `bitmapPaint`, so those effects apply. When both effects are cleared, the buffer is dropped.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock

import com.minevel.common.MinevelLogger

@Suppress("DEPRECATION")
internal class MovieDrawable(private val movie: Movie) : Drawable() {
    private val duration: Int = movie.duration()
    private var startTime: Long = 0
    private var frameBitmap: Bitmap? = null
    private var frameCanvas: Canvas? = null
    private var bitmapPaint: Paint? = null

    // Offscreen buffer, only needed while an alpha or color filter is applied.
    private fun ensureFrameBuffer() {
        // The buffer is built once and only for a movie with positive size. Otherwise
        // `bitmapPaint` stays null and the alpha and filter setters do nothing.
        if (frameBitmap == null && movie.width() > 0 && movie.height() > 0) {
            val bitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888)
            frameCanvas = Canvas(bitmap)
            bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            }
            frameBitmap = bitmap
        }
    }

    private fun releaseFrameBuffer() {
        val paint = bitmapPaint
        // The buffer is kept while either effect is still active. Example: after `setAlpha(128)`
        // followed by `setColorFilter(null)`, the alpha is still 128, so nothing is released.
        if (paint == null || paint.alpha != 255 || paint.colorFilter != null) {
            return
        }
        frameCanvas = null
        frameBitmap = null
        bitmapPaint = null
    }

    fun start() {
        MinevelLogger.d("start: %d", duration)
        // A start time of zero means "not running", and `draw` relies on that.
        startTime = SystemClock.uptimeMillis()
    }

    fun stop() {
        MinevelLogger.d("stop")
        startTime = 0
    }

    override fun draw(canvas: Canvas) {
        if (startTime > 0 && duration > 0) {
            // Example: started at 1000 ms, drawn at 3500 ms, with a duration of 1000 gives a movie
            // time of 500. The `duration > 0` check keeps the modulo from dividing by zero.
            val diff = ((SystemClock.uptimeMillis() - startTime) % duration).toInt()
            movie.setTime(diff)
        }

        val paint = bitmapPaint
        if (paint != null) {
            // Clearing first stops the previous frame's pixels from showing through the
            // transparent areas of the new frame.
            frameBitmap?.eraseColor(Color.TRANSPARENT)
            movie.draw(frameCanvas, 0f, 0f)
            // The shader maps the buffer at the origin, so the rectangle covers exactly the
            // movie's own size.
            canvas.drawRect(0f, 0f, movie.width().toFloat(), movie.height().toFloat(), paint)
        } else {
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
        if (alpha >= 0xFF) {
            // The alpha is set before the release check, because the release happens only once the
            // paint reads 255.
            bitmapPaint?.alpha = alpha
            releaseFrameBuffer()
        } else {
            ensureFrameBuffer()
            bitmapPaint?.alpha = alpha
        }
    }

    override fun getAlpha(): Int {
        // Once the buffer has been released, or if it was never made, this falls back to the base
        // `Drawable` value.
        return bitmapPaint?.alpha ?: super.getAlpha()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        if (colorFilter == null) {
            bitmapPaint?.colorFilter = null
            releaseFrameBuffer()
        } else {
            ensureFrameBuffer()
            bitmapPaint?.colorFilter = colorFilter
        }
    }

    override fun getColorFilter(): ColorFilter? {
        return bitmapPaint?.colorFilter ?: super.getColorFilter()
    }

    @Deprecated("Deprecated in Java",
        ReplaceWith("PixelFormat.TRANSLUCENT", "android.graphics.PixelFormat"))
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
