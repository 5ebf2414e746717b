/*
 * Downloads an image by URL, decodes it into a Drawable off the main thread, and draws it scaled
 * to cover a host canvas, either plainly or clipped to a centered circle with a shadow. loadUrl
 * downloads and decodes on the IO dispatcher, then on the main thread stores the intrinsic size,
 * recomputes scale and offsets, and runs the loaded or error runnable. The host must report its
 * size through onCanvasSizeChanged and forward its draw pass to onDraw; until both sizes are
 * nonzero, scale stays 0 and nothing is drawn. While started, onDraw schedules an invalidate
 * through the weakly held Drawable.Callback every 30 ms, so start and stop gate both the
 * drawable's own playback and this redraw loop.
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
import androidx.annotation.MainThread
import androidx.core.content.ContextCompat
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.internal.util.DownloadUtil
import com.syleza.qg.R
import java.io.File
import java.lang.ref.WeakReference
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GifPlayer() {
    companion object {
        /**
         * Delay in milliseconds added to the current uptime when onDraw schedules the next
         * invalidate of an animated drawable.
         */
        private const val INVALIDATE_INTERVAL = 30L
    }

    var drawable: Drawable? = null
        private set
    /**
     * Held weakly so the player does not keep the host callback alive; once it is collected,
     * scheduling and invalidation quietly do nothing.
     */
    internal var callbackRef: WeakReference<Drawable.Callback>? = null
    /**
     * Changed only by start and stop, never by loading, so a loaded drawable plays only once start
     * has been called, whether before or after the load finishes.
     */
    internal var started = false

    internal var drawableWidth = 0
    internal var drawableHeight = 0
    private var canvasWidth = 0
    private var canvasHeight = 0

    private var scale = 0f
    private var translateX = 0f
    private var translateY = 0f

    /**
     * A value above 0 selects circular rendering in onDraw and updateDrawInformation; 0 selects
     * plain drawing.
     */
    internal var diameter = 0

    private var roundBitmap: Bitmap? = null
    private var roundCanvas: Canvas? = null
    private var roundPaint: Paint? = null
    private var roundShadowPaint: Paint? = null

    fun loadUrl(
        context: Context,
        url: String,
        callback: Drawable.Callback,
        loadedRunnable: Runnable? = null,
        errorRunnable: Runnable? = null
    ) {
        // Passes diameter 0, so images loaded through this overload are drawn without the circular
        // clip.
        this.loadUrl(context, url, callback, 0, loadedRunnable, errorRunnable)
    }

    fun loadUrl(
        context: Context,
        url: String,
        callback: Drawable.Callback,
        diameter: Int,
        loadedRunnable: Runnable? = null,
        errorRunnable: Runnable? = null
    ) {
        // Fields are only written on the main thread; only the download and decode run on IO.
        CoroutineScope(Dispatchers.Main).launch {
            Loggers.d("load: %s, %d", url, diameter)

            callbackRef = WeakReference(callback)
            this@GifPlayer.diameter = diameter

            var newDrawable: Drawable? = null
            withContext(Dispatchers.IO) {
                DownloadUtil.downloadFile(context, url)?.also {
                    newDrawable = loadDrawable(it)
                }
            }
            // A failed download or decode stores null here, replacing any earlier drawable.
            drawable = newDrawable

            drawable?.also{
                drawableWidth = it.intrinsicWidth
                drawableHeight = it.intrinsicHeight
                it.setBounds(0, 0, drawableWidth, drawableHeight)
            }

            // If the canvas size is still unknown, scale stays 0 until onCanvasSizeChanged
            // supplies it.
            updateDrawInformation(context)

            if (drawable != null) {
                Loggers.d("load url success: %b, %s, %s", started, drawable, url)
                // Has no effect unless start was called earlier; otherwise playback begins when
                // start is called.
                startDrawable()
                loadedRunnable?.run()
            } else {
                Loggers.d("load url failed: %s", url)
                errorRunnable?.run()
            }
        }
    }

    @MainThread
    fun start() {
        if (started) {
            return
        }

        Loggers.d("start")

        started = true
        startDrawable()
    }

    @MainThread
    fun stop() {
        if (!started) {
            return
        }

        Loggers.d("stop")

        started = false
        stopDrawable()
    }

    @MainThread
    fun onDraw(canvas: Canvas) {
        // Scale 0 means the canvas or drawable size is unknown, so there is nothing sensible to
        // draw.
        val drawable = drawable ?: return

        if (scale == 0f) {
            return
        }

        // Draws the frame into the offscreen bitmap that roundPaint uses as its shader, so
        // painting a circle with it shows only the circular part of the frame; the shadow circle
        // is drawn first so it lies underneath.
        if (diameter > 0) {
            val roundBitmap = roundBitmap ?: return
            val roundCanvas = roundCanvas ?: return
            val roundPaint = roundPaint ?: return
            val roundShadowPaint = roundShadowPaint ?: return

            // Clears the previous frame so transparent pixels in the new one do not show stale
            // content.
            roundBitmap.eraseColor(0)

            roundCanvas.save()
            roundCanvas.translate(translateX, translateY)
            roundCanvas.scale(scale, scale)
            drawable.draw(roundCanvas)
            roundCanvas.restore()

            canvas.drawCircle(
                canvasWidth / 2.0F,
                canvasHeight / 2.0F,
                diameter / 2.0F,
                roundShadowPaint
            )
            canvas.drawCircle(
                canvasWidth / 2.0F,
                canvasHeight / 2.0F,
                diameter / 2.0F,
                roundPaint
            )
        } else {
            canvas.save()
            canvas.translate(translateX, translateY)
            canvas.scale(scale, scale)
            drawable.draw(canvas)
            canvas.restore()
        }

        // Unscheduling first keeps a single pending invalidate however often onDraw runs; the
        // invalidate makes the host redraw, which calls onDraw again and forms the frame loop.
        if (started && isPlayableDrawable(drawable)) {
            callbackRef?.get()?.unscheduleDrawable(drawable, invalidateRunnable)
            callbackRef?.get()?.scheduleDrawable(
                drawable,
                invalidateRunnable,
                SystemClock.uptimeMillis() + INVALIDATE_INTERVAL
            )
        }
    }

    @MainThread
    fun onCanvasSizeChanged(context: Context, newWidth: Int, newHeight: Int) {
        // Only a real size change recomputes, which avoids reallocating the offscreen bitmap on
        // every layout.
        if (canvasWidth != newWidth || canvasHeight != newHeight) {
            Loggers.d(
                "size changed: %dx%d -> %dx%d",
                canvasWidth,
                canvasHeight,
                newWidth,
                newHeight
            )

            canvasWidth = newWidth
            canvasHeight = newHeight

            updateDrawInformation(context)
        }
    }

    internal fun startDrawable() {
        if (!started) {
            return
        }

        val drawable = drawable
        // A MovieDrawable is started on any API level, while AnimatedImageDrawable exists only
        // from API 28; any other drawable is left static.
        if (drawable is MovieDrawable) {
            drawable.start()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (drawable is AnimatedImageDrawable) {
                drawable.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                drawable.start()
            }
        }
    }

    private fun stopDrawable() {
        // stop clears started before calling here, so this runs only after playback has been
        // switched off.
        if (started) {
            return
        }

        drawable.also {
            if (it is MovieDrawable) {
                it.stop()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (it is AnimatedImageDrawable) {
                    it.stop()
                }
            }
        }
    }

    internal fun loadDrawable(cacheFile: File): Drawable? {
        var drawable: Drawable? = null

        // Below API 28 Movie is tried first; on newer versions, or when Movie decoding fails, the
        // generic stream decoder is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            drawable = loadMovieDrawable(cacheFile)
        }
        if (drawable == null) {
            try {
                // use closes the stream; any failure is logged and leaves the result null.
                drawable = cacheFile.inputStream().use { Drawable.createFromStream(it, null) }
            } catch (err: Throwable) {
                Loggers.d(err, "load drawable failed: %s", cacheFile)
            }
        }

        return drawable
    }

    private fun loadMovieDrawable(cacheFile: File): MovieDrawable? {
        val movie = try {
            cacheFile.inputStream().use{ Movie.decodeStream(it) }
        } catch (err: Throwable) {
            Loggers.d(err, "load movie failed: %s", cacheFile)
            null
        }
        return movie?.let{ MovieDrawable(it) }
    }

    // Scales the drawable to cover the canvas and centers it.
    internal fun updateDrawInformation(context: Context) {
        // A zero size anywhere resets scale to 0, which onDraw treats as draw nothing, and this
        // also avoids dividing by zero below.
        if (canvasWidth == 0 || canvasHeight == 0 ||
            drawableWidth == 0 || drawableHeight == 0
        ) {
            scale = 0.0F
            translateX = 0.0F
            translateY = 0.0F

            return
        }

        // The smaller ratio makes both sides fill the canvas; for example, a 300x200 canvas and a
        // 150x150 image give ratios 0.5 and 0.75, so scale is 2, the image becomes 300x300, and
        // the translation is 0 horizontally and -50 vertically.
        val scaleW = drawableWidth.toFloat() / canvasWidth
        val scaleH = drawableHeight.toFloat() / canvasHeight
        scale = 1.0F / min(scaleW, scaleH)

        translateX = (canvasWidth - (drawableWidth.toFloat() * scale)) / 2.0F
        translateY = (canvasHeight - (drawableHeight.toFloat() * scale)) / 2.0F

        Loggers.d(
            "draw information: %f, %fx%f, %dx%d, %dx%d",
            scale,
            translateX,
            translateY,
            canvasWidth,
            canvasHeight,
            drawableWidth,
            drawableHeight
        )

        if (diameter > 0) {
            // The bitmap matches the canvas size and is rebuilt on every call, and the shader
            // reads this same bitmap, so drawing into roundCanvas changes what roundPaint paints.
            val bmp = Bitmap.createBitmap(
                canvasWidth,
                canvasHeight,
                Bitmap.Config.ARGB_8888
            )

            val dimension = Dimension(context)

            roundCanvas = Canvas(bmp)
            roundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            }
            roundShadowPaint = Paint().apply {
                // The fill is fully transparent, so this circle contributes only its shadow layer.
                color = 0x00000000
                setShadowLayer(
                    dimension.shadowSize,
                    dimension.shadowShiftX,
                    dimension.shadowShiftY,
                    ContextCompat.getColor(context, R.color.inapp_shadow)
                )
            }

            Loggers.d(
                "diameter: %d, %f, %f, %f",
                diameter,
                dimension.shadowSize,
                dimension.shadowShiftX,
                dimension.shadowShiftY
            )

            // onDraw returns early while any of the four round objects is null.
            roundBitmap = bmp
        }
    }

    /**
     * Uses the same type tests as startDrawable, so redraws are scheduled only for drawables that
     * can be started.
     */
    private fun isPlayableDrawable(drawable: Drawable): Boolean {
        if (drawable is MovieDrawable) {
            return true
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return drawable is AnimatedImageDrawable
            }
        }

        return false
    }

    private val invalidateRunnable = object : Runnable {
        override fun run() {
            // Does nothing if the drawable has been cleared; otherwise it asks the host to redraw
            // the current frame.
            val drawable = drawable ?: return
            callbackRef?.get()?.invalidateDrawable(drawable)
        }
    }
}
