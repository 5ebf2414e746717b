/*
 * Loads an image from a URL into a drawable and draws it centre-cropped into a view, either as a
 * plain scaled image or clipped to a circle with a drop shadow. loadUrl fetches and decodes the
 * file off the main thread, then stores its size and calls prepareBitmap. prepareBitmap works out
 * the scale and offsets from both the view and drawable sizes, and onSizeChanged repeats that
 * step. The host view calls drawImage from its own draw pass. start and stop toggle the running
 * flag, which controls whether animated images play and whether drawImage schedules the next frame
 * through the weakly held callback.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.minevel.common.MinevelLogger
import com.minevel.internal.util.ImageCache
import com.syleza.qg.R
import java.io.File
import java.lang.ref.WeakReference
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CircularImageLoader {
    companion object;

    var drawable: Drawable? = null
        private set

    /**
     * Held weakly so the loader does not keep the callback alive; once it is collected,
     * invalidation and scheduling quietly do nothing.
     */
    private var callbackRef: WeakReference<Drawable.Callback>? = null

    /**
     * Changed only by start and stop; it decides whether animations play and whether drawImage
     * schedules further frames.
     */
    private var running = false

    private var drawableWidth = 0
    private var drawableHeight = 0

    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * A scale of 0 means sizes are not yet known, and drawImage then draws nothing.
     */
    private var scale = 0f
    private var offsetX = 0f
    private var offsetY = 0f

    /**
     * A positive value selects circular drawing with a shadow; zero or a negative value draws the
     * plain scaled image.
     */
    private var diameter = 0

    private var bitmap: Bitmap? = null
    private var canvas: Canvas? = null
    private var imagePaint: Paint? = null
    private var shadowPaint: Paint? = null

    /**
     * Posted by drawImage; invalidating the drawable makes the callback redraw, which calls
     * drawImage again and drives the animation loop.
     */
    private val invalidateTask: Runnable = Runnable {
        val drawable = drawable ?: return@Runnable
        callbackRef?.get()?.invalidateDrawable(drawable)
    }

    private fun startAnimation() {
        // A drawable that loads while stopped stays still until start() sets running and calls
        // this again.
        if (!running) return

        val drawable = drawable
        if (drawable is MovieDrawable) {
            drawable.start()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && drawable is AnimatedImageDrawable) {
            drawable.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
            drawable.start()
        }
    }

    private fun stopAnimation() {
        // stop() clears running before calling this, so the guard lets it through only in that
        // case.
        if (running) return

        val drawable = drawable
        if (drawable is MovieDrawable) {
            drawable.stop()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && drawable is AnimatedImageDrawable) {
            drawable.stop()
        }
    }

    private fun loadDrawable(cacheFile: File): Drawable? {
        // On older platforms a Movie decode is tried first so animated files can play; if it
        // fails, decoding falls back to createFromStream.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            loadMovie(cacheFile)?.let { return it }
        }
        // Read or decode errors are logged and turned into null, which loadUrl reports through
        // errorRunnable.
        return runCatching {
            cacheFile.inputStream().use {
                Drawable.createFromStream(
                        it,
                        null
                )
            }
        }.onFailure {
            MinevelLogger.d(it, "load drawable failed: %s", cacheFile)
        }.getOrNull()
    }

    private fun loadMovie(cacheFile: File): MovieDrawable? {
        val movie = runCatching {
            cacheFile.inputStream().use { Movie.decodeStream(it) }
        }.onFailure {
            MinevelLogger.d(it, "load movie failed: %s", cacheFile)
        }.getOrNull()
        return movie?.let { MovieDrawable(it) }
    }

    private fun prepareBitmap(context: Context) {
        // Before layout, or before a drawable has loaded, the sizes are zero; clearing scale makes
        // drawImage skip drawing.
        if (viewWidth == 0 || viewHeight == 0 || drawableWidth == 0 || drawableHeight == 0) {
            scale = 0f
            offsetX = 0f
            offsetY = 0f
            return
        }

        // Centre-crop: a 200x100 drawable in a 100x100 view gives ratios 2 and 1, so the scale is
        // 1, offsetX is (100-200)/2 = -50 and offsetY is 0.
        scale = 1f / min(
                drawableWidth.toFloat() / viewWidth,
                drawableHeight.toFloat() / viewHeight
        )
        offsetX = (viewWidth - drawableWidth * scale) / 2
        offsetY = (viewHeight - drawableHeight * scale) / 2
        MinevelLogger.d(
                "draw information: %f, %fx%f, %dx%d, %dx%d",
                scale,
                offsetX,
                offsetY,
                viewWidth,
                viewHeight,
                drawableWidth,
                drawableHeight
        )

        // The plain drawing mode needs no offscreen bitmap or paints.
        if (diameter <= 0) return

        // A new bitmap the size of the view is created on every call to this method with a known
        // size.
        val newBitmap = Bitmap.createBitmap(
                viewWidth,
                viewHeight,
                Bitmap.Config.ARGB_8888
        )

        val metrics = BubbleMetrics(context)

        canvas = Canvas(newBitmap)

        // The shader samples the offscreen bitmap, so a circle filled with this paint shows the
        // image cut to that circle.
        imagePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(
                    newBitmap,
                    Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP
            )
        }

        // The transparent fill means only the shadow layer of this circle is visible.
        shadowPaint = Paint().apply {
            color = Color.TRANSPARENT
            setShadowLayer(
                    metrics.shadowRadius(),
                    metrics.shadowDx(),
                    metrics.shadowDy(),
                    ContextCompat.getColor(context, R.color.inapp_shadow)
            )
        }

        MinevelLogger.d(
                "diameter: %d, %f, %f, %f",
                diameter,
                metrics.shadowRadius(),
                metrics.shadowDx(),
                metrics.shadowDy()
        )

        bitmap = newBitmap
    }

    private fun isAnimated(drawable: Drawable): Boolean {
        if (drawable is MovieDrawable) return true
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            drawable is AnimatedImageDrawable
        } else false
    }

    fun loadUrl(
            context: Context,
            url: String,
            callback: Drawable.Callback,
            diameter: Int,
            loadedRunnable: Runnable?,
            errorRunnable: Runnable?
    ) {
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            MinevelLogger.d("load: %s, %d", url, diameter)

            // The coroutine runs on Main, so these fields are written on the same thread that
            // draws.
            callbackRef = WeakReference(callback)
            this@CircularImageLoader.diameter = diameter

            // the file is fetched and decoded off the main thread
            val newDrawable = withContext(Dispatchers.IO) {
                // The result is null when fetchFile returns null or when decoding fails.
                ImageCache.instance.fetchFile(context, url)?.let { loadDrawable(it) }
            }

            drawable = newDrawable
            drawable?.run {
                // Bounds use the intrinsic size, so the drawable paints in its own coordinates and
                // drawImage maps them to the view with translate and scale.
                drawableWidth = intrinsicWidth
                drawableHeight = intrinsicHeight
                setBounds(
                        0,
                        0,
                        drawableWidth,
                        drawableHeight
                )
            }

            // The view may already have been measured, so the scale is computed here too and not
            // only in onSizeChanged.
            prepareBitmap(context)

            if (drawable != null) {
                MinevelLogger.d("load url success: %b, %s, %s", running, drawable, url)
                startAnimation()
                loadedRunnable?.run()
            } else {
                MinevelLogger.d("load url failed: %s", url)
                errorRunnable?.run()
            }
        }
    }

    fun start() {
        if (running) return

        MinevelLogger.d("start")
        running = true
        startAnimation()
    }

    fun stop() {
        if (!running) return

        MinevelLogger.d("stop")
        running = false
        stopAnimation()
    }

    fun drawImage(canvas: Canvas) {
        val drawable = drawable ?: return
        if (scale == 0f) return

        if (diameter > 0) {
            val bitmap = bitmap ?: return
            val imageCanvas = this.canvas ?: return
            val paint = imagePaint ?: return
            val shadow = shadowPaint ?: return
            // Clearing the bitmap stops transparent areas from keeping pixels from the previous
            // frame.
            bitmap.eraseColor(Color.TRANSPARENT)
            imageCanvas.save()
            imageCanvas.translate(offsetX, offsetY)
            imageCanvas.scale(scale, scale)
            drawable.draw(imageCanvas)
            imageCanvas.restore()
            // The shadow circle is drawn first so the image circle with the same centre and radius
            // covers it and leaves only the offset shadow showing.
            canvas.drawCircle(
                    viewWidth / 2f,
                    viewHeight / 2f,
                    diameter / 2f,
                    shadow
            )
            canvas.drawCircle(
                    viewWidth / 2f,
                    viewHeight / 2f,
                    diameter / 2f,
                    paint
            )
        } else {
            canvas.save()
            canvas.translate(offsetX, offsetY)
            canvas.scale(scale, scale)
            drawable.draw(canvas)
            canvas.restore()
        }

        if (running && isAnimated(drawable)) {
            // Unscheduling first leaves one pending invalidate per frame, which is then posted 30
            // ms later, roughly 33 frames per second.
            callbackRef?.get()?.unscheduleDrawable(drawable, invalidateTask)
            callbackRef?.get()?.scheduleDrawable(
                    drawable,
                    invalidateTask,
                    SystemClock.uptimeMillis() + 30L
            )
        }
    }

    fun onSizeChanged(context: Context, newWidth: Int, newHeight: Int) {
        // Equal sizes keep the current bitmap and scale, so no new bitmap is created.
        if (viewWidth != newWidth || viewHeight != newHeight) {
            MinevelLogger.d(
                    "size changed: %dx%d -> %dx%d",
                    viewWidth,
                    viewHeight,
                    newWidth,
                    newHeight
            )
            this.viewWidth = newWidth
            this.viewHeight = newHeight
            prepareBitmap(context)
        }
    }
}
