/*
 * Plays a Movie as a looping Drawable. start records a start time, and each draw seeks the movie
 * to the elapsed time modulo its duration. Frames are drawn straight to the canvas until a
 * non-opaque alpha or a colour filter is set. Then each frame is rendered into an offscreen bitmap
 * and drawn through a paint carrying those effects, and the buffer is dropped once both are
 * cleared.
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

import com.minevel.common.MinevelLogger.Loggers.d

internal class MovieDrawable(private val movie: Movie) : Drawable() {

    private val duration: Int = movie.duration()

    private var startTime: Long = 0
    private var paint: Paint? = null
    private var buffer: Bitmap? = null
    private var bufferCanvas: Canvas? = null

    private fun ensureBuffer() {
        if (buffer != null) return
        // With no positive size there is no buffer or paint, so alpha and colour filter calls have
        // no effect.
        if (movie.width() <= 0 || movie.height() <= 0) return
        buffer = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888)
        bufferCanvas = Canvas(buffer!!)
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // draw fills only the movie's rect with this shader, so CLAMP never repeats edge pixels.
        paint!!.shader = BitmapShader(buffer!!, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }

    private fun releaseBuffer() {
        // The buffer is kept while either effect is still in use; releasing it sends draw back to
        // the direct path.
        if (paint != null && paint!!.alpha == 255 && paint!!.colorFilter == null) {
            paint = null
            buffer = null
            bufferCanvas = null
        }
    }

    fun start() {
        d("start: %d", duration)
        startTime = SystemClock.uptimeMillis()
    }

    fun stop() {
        d("stop")
        // A zero start time stops the seeking in draw, so the last frame set stays shown.
        startTime = 0
    }

    override fun draw(canvas: Canvas) {
        // For example, 2500 ms after start with a 1000 ms duration, the movie is set to 500. A
        // zero duration is skipped, avoiding a modulo by zero. Nothing here schedules another
        // draw, so frames advance only when the drawable is redrawn.
        if (startTime > 0 && duration > 0) {
            movie.setTime(((SystemClock.uptimeMillis() - startTime) % duration).toInt())
        }
        if (paint != null) {
            // Cleared each frame so transparent pixels in the new frame don't show the previous
            // one.
            buffer?.eraseColor(Color.TRANSPARENT)
            movie.draw(bufferCanvas, 0f, 0f)
            canvas.drawRect(0f, 0f, movie.width().toFloat(), movie.height().toFloat(), paint!!)
        } else {
            movie.draw(canvas, 0f, 0f)
        }
    }

    override fun getIntrinsicWidth(): Int = movie.width()
    override fun getIntrinsicHeight(): Int = movie.height()


    override fun setAlpha(alpha: Int) {
        if (alpha >= 255) {
            paint?.alpha = alpha
            releaseBuffer()
        } else {
            ensureBuffer()
            paint?.alpha = alpha
        }
    }

    override fun getAlpha(): Int {
        return paint?.alpha ?: super.getAlpha()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        if (colorFilter == null) {
            paint?.colorFilter = null
            releaseBuffer()
        } else {
            ensureBuffer()
            paint?.colorFilter = colorFilter
        }
    }

    override fun getColorFilter(): ColorFilter? {
        return paint?.colorFilter ?: super.getColorFilter()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
