/*
 * Downloads an image through ImageCache, decodes it into a Drawable and paints it center-cropped
 * into a view's area, optionally clipped to a circle with a drop shadow. Before API 28 it tries a
 * Movie decode first. loadImage supplies the drawable's size and onSizeChanged supplies the view's
 * size, and both call updateScale. The scale and the circle bitmap therefore exist only once both
 * sizes are known. start and stop set the playing flag, and while it is set, draw keeps animated
 * frames moving through the host's Drawable.Callback.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock

import androidx.core.content.ContextCompat

import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.internal.util.ImageCache
import com.syleza.qg.R

import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CircularImageDrawable {
    companion object

    var drawable: Drawable? = null
        private set
    /**
     * Held weakly so a pending redraw does not keep the host view alive. Once the view is gone,
     * redraws stop.
     */
    private var callbackRef: WeakReference<Drawable.Callback?>? = null
    /**
     * Changed only by start and stop, so an image that loads before start stays still.
     */
    private var playing = false

    private var width = 0
    private var height = 0
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * Zero means not ready, and draw paints nothing until updateScale computes a real scale.
     */
    private var scale = 0f
    private var offsetX = 0f
    private var offsetY = 0f

    /**
     * A positive value renders through circleBitmap and clips to a circle. Zero or less draws the
     * plain rectangle.
     */
    private var diameter = 0
    private var circleBitmap: Bitmap? = null
    private var circleCanvas: Canvas? = null
    private var bitmapPaint: Paint? = null
    private var shadowPaint: Paint? = null

    private val invalidateTask: Runnable = Runnable {
        val d = drawable
        val callback = callbackRef?.get()

        if (d != null && callback != null) {
            callback.invalidateDrawable(d)
        }
    }

    /**
     * On API 28+, AnimatedImageDrawable is set to loop forever before it starts.
     */
    private fun startAnimation() {
        if (!playing) {
            return
        }

        val d = drawable
        if (d is MovieDrawable) {
            d.start()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (d is AnimatedImageDrawable) {
                d.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                d.start()
            }
        }
    }

    /**
     * Does its work only after stop has cleared playing. A call made while playing returns at
     * once.
     */
    private fun stopAnimation() {
        if (playing) {
            return
        }

        val d = drawable
        if (d is MovieDrawable) {
            d.stop()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (d is AnimatedImageDrawable) {
                d.stop()
            }
        }
    }

    /**
     * Before API 28, anything Movie cannot read falls through to Drawable.createFromStream. A
     * failed read is logged and gives null.
     */
    private fun loadDrawable(cacheFile: File): Drawable? {
        var dr: Drawable? = null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            dr = decodeMovie(cacheFile)
        }

        return dr ?: run {
            try {
                FileInputStream(cacheFile).use { fis ->
                    Drawable.createFromStream(fis, null)
                }
            } catch (t: Throwable) {
                MinevelLogger.Loggers.d(t, "load drawable failed: %s", cacheFile)
                null
            }
        }
    }

    private fun decodeMovie(cacheFile: File): MovieDrawable? {
        val movie: Movie? = try {
            FileInputStream(cacheFile).use { fis ->
                Movie.decodeStream(fis)
            }
        } catch (t: Throwable) {
            MinevelLogger.Loggers.d(t, "load movie failed: %s", cacheFile)
            null
        }

        return movie?.let { MovieDrawable(it) }
    }

    private fun updateScale(context: Context) {
        // Any unknown size resets scale to zero, so draw skips painting.
        if (viewWidth == 0 || viewHeight == 0 || width == 0 || height == 0) {
            scale = 0f
            offsetX = 0f
            offsetY = 0f
            return
        }

        val scaleX = width.toFloat() / viewWidth
        val scaleY = height.toFloat() / viewHeight

        // Scale so the drawable fills the view, centered (center crop)
        scale = 1f / min(scaleX, scaleY)
        // For a 200x100 drawable in a 100x100 view, scaleX is 2 and scaleY is 1, so scale is 1.
        // offsetX is (100 - 200) / 2 = -50 and offsetY is 0, which crops 50 pixels from each side.
        offsetX = (viewWidth - width * scale) / 2
        offsetY = (viewHeight - height * scale) / 2
        Loggers.d("draw information: %f, %fx%f, %dx%d, %dx%d", scale, offsetX, offsetY, viewWidth, viewHeight, width, height)

        // The offscreen bitmap matches the view size, and the shader samples it at the same
        // coordinates. A circle drawn with bitmapPaint therefore shows the part of the image
        // beneath it.
        if (diameter > 0) {
            val bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)

            val dimensions = Dimensions(context)
            circleCanvas = Canvas(bitmap)

            bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                .also { paint ->
                    paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                }

            // Color 0 makes the paint transparent, so drawing with it leaves only the shadow.
            shadowPaint = Paint()
                .also { paint ->
                    paint.color = 0
                    paint.setShadowLayer(
                        dimensions.shadowSize,
                        dimensions.shadowShiftX,
                        dimensions.shadowShiftY,
                        ContextCompat.getColor(context, R.color.inapp_shadow)
                    )
                }
            Loggers.d("diameter: %d, %f, %f, %f", diameter, dimensions.shadowSize, dimensions.shadowShiftX, dimensions.shadowShiftY)

            circleBitmap = bitmap
        }
    }

    private fun isAnimated(drawable: Drawable): Boolean {
        return if (drawable is MovieDrawable) {
            true
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            drawable is AnimatedImageDrawable
        } else {
            false
        }
    }

    /**
     * Downloads and decodes on the IO dispatcher, then writes state back on the main thread.
     * loadedRunnable runs once a drawable is decoded. errorRunnable runs when download or decode
     * yields nothing.
     */
    fun loadImage(context: Context, url: String, callback: Drawable.Callback, diameter: Int, loadedRunnable: Runnable?, errorRunnable: Runnable?) {
        CoroutineScope(Dispatchers.Main).launch {
            Loggers.d("load: %s, %d", url, diameter)

            callbackRef = WeakReference(callback)

            // Stored before updateScale so the circle bitmap is built for this diameter.
            this@CircularImageDrawable.diameter = diameter
            drawable = withContext(Dispatchers.IO) {
                val cacheFile: File? = ImageCache.loader.downloadFile(context, url)
                cacheFile?.let { loadDrawable(cacheFile) }
            }

            drawable?.let {
                width = it.intrinsicWidth
                height = it.intrinsicHeight
                it.setBounds(0, 0, width, height)
            }

            // Covers the case where onSizeChanged ran before the image arrived.
            updateScale(context)

            if (drawable != null) {
                Loggers.d("load url success: %b, %s, %s", playing, drawable, url)
                startAnimation()

                loadedRunnable?.run()
            } else {
                Loggers.d("load url failed: %s", url)
                errorRunnable?.run()
            }
        }
    }

    fun start() {
        if (playing) {
            return
        }
        Loggers.d("start")

        playing = true
        startAnimation()
    }

    fun stop() {
        if (!playing) {
            return
        }
        Loggers.d("stop")

        playing = false
        stopAnimation()
    }

    /**
     * In circle mode the scaled image goes into circleBitmap, then the shadow circle and the image
     * circle are drawn at the view center. Otherwise the image is painted straight onto the
     * canvas.
     */
    fun draw(canvas: Canvas) {
        val drawable = drawable
        if (drawable == null || scale == 0f) {
            return
        }

        if (diameter > 0) {
            val bitmap = circleBitmap
            val c = circleCanvas
            val p = bitmapPaint
            val shadowPaint = shadowPaint
            // These stay null until updateScale runs with a positive diameter and both sizes
            // known.
            if (bitmap == null || c == null || p == null || shadowPaint == null) {
                return
            }

            // Clears the previous frame so stale pixels do not show through transparent areas.
            bitmap.eraseColor(0)

            c.save()
            c.translate(offsetX, offsetY)
            c.scale(scale, scale)
            drawable.draw(c)
            c.restore()

            // The shadow is drawn first so the image circle covers its inner part.
            canvas.drawCircle(viewWidth / 2f, viewHeight / 2f, diameter / 2f, shadowPaint)
            canvas.drawCircle(viewWidth / 2f, viewHeight / 2f, diameter / 2f, p)
        } else {
            canvas.save()
            canvas.translate(offsetX, offsetY)
            canvas.scale(scale, scale)

            drawable.draw(canvas)
            canvas.restore()
        }

        // Keep animated drawables redrawing while playing
        if (playing) {
            if (isAnimated(drawable)) {
                // Unscheduling first keeps a single pending invalidateTask, so each draw queues
                // only the next redraw, about 30 ms later.
                callbackRef?.get()?.also { callback ->
                    callback.unscheduleDrawable(drawable, invalidateTask)
                    callback.scheduleDrawable(drawable, invalidateTask, SystemClock.uptimeMillis() + 30)
                }
            }
        }
    }

    fun onSizeChanged(context: Context, newWidth: Int, newHeight: Int) {
        // An unchanged size skips rebuilding the scale and the offscreen bitmap.
        if (viewWidth == newWidth && viewHeight == newHeight) {
            return
        }
        Loggers.d("size changed: %dx%d -> %dx%d", viewWidth, viewHeight, newWidth, newHeight)

        viewWidth = newWidth
        viewHeight = newHeight

        updateScale(context)
    }
}
