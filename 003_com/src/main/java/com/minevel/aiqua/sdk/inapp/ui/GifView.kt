/*
 * A view that hands its drawing to a GifPlayer created on first load, and starts or stops that
 * player as the view's attachment, screen state, visibility and size change. loadUrl passes this
 * view as the drawable callback, so the drawable's invalidate and scheduling requests become view
 * redraws and posted runnables. Every lifecycle hook records its state and then re-checks through
 * handleVisibilityChanged, which is also handed to the player as a callback.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import com.minevel.common.MinevelLogger

class GifView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Null until loadUrl is first called; every use is null-safe, so draws and lifecycle events
     * before that do nothing.
     */
    private var player: GifPlayer? = null

    override fun onDraw(canvas: Canvas) {
        player?.onDraw(canvas)
    }

    override fun invalidateDrawable(drawable: Drawable) {
        invalidate()
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
        // The drawable gives an absolute uptime, and postDelayed wants a delay: when=5100 at
        // uptime 5000 posts the runnable after 100 ms.
        postDelayed(what, `when` - SystemClock.uptimeMillis())
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        removeCallbacks(what)
    }

    /**
     * Treated as on until onScreenStateChanged reports otherwise.
     */
    private var screenState = SCREEN_STATE_ON
    private var attachedToWindow = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachedToWindow = true
        handleVisibilityChanged()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attachedToWindow = false
        handleVisibilityChanged()
    }

    override fun onScreenStateChanged(screenState: Int) {
        super.onScreenStateChanged(screenState)
        this.screenState = screenState
        handleVisibilityChanged()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        handleVisibilityChanged()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        handleVisibilityChanged()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Passes the size measured from the edges: left 10 and right 210 give a width of 200.
        player?.onCanvasSizeChanged(context, right - left, bottom - top)
        handleVisibilityChanged()
    }

    fun loadUrl(url: String, diameter: Int, errorCallback: Runnable) {
        // An existing player is reused, so a later call loads into the same player.
        if (player == null) {
            player = GifPlayer()
            MinevelLogger.Loggers.d("create player: %s, %d", player, diameter)
        }
        player?.loadUrl(
            context,
            url,
            this as Drawable.Callback,
            diameter,
            { handleVisibilityChanged() },
            { errorCallback.run() }
        )
    }

    // Animates only while the view is attached, shown and laid out with a non-empty size.
    private fun handleVisibilityChanged() {
        if (attachedToWindow &&
            screenState == SCREEN_STATE_ON &&
            visibility == VISIBLE &&
            windowVisibility == VISIBLE &&
            width > 0 && height > 0
        ) {
            player?.start()
            // Requests a redraw on the next animation frame, so onDraw runs with the started
            // player.
            postInvalidateOnAnimation()
        } else {
            player?.stop()
        }
    }
}
