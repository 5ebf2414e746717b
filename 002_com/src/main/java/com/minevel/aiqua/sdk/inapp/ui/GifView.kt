/*
 * Plays an animated image by handing loading and drawing to a CircularImageDrawer, which exists
 * only after load is called. Before that, drawing and animation do nothing. The Drawable callback
 * overrides route invalidation and frame scheduling through this view's own invalidate and message
 * queue. Each lifecycle hook (attach, detach, screen state, visibility, window visibility and
 * layout) calls updateAnimation, which decides whether the player should run.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import com.minevel.common.MinevelLogger

/**
 * View that plays an animated image through a [CircularImageDrawer].
 */
class GifView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var player: CircularImageDrawer? = null
    private var screenState = SCREEN_STATE_ON
    private var attached = false

    /**
     * Runs only when the view is attached, the screen is on, the view and window are visible, and
     * the size is nonzero. A 0x0 view before layout stays stopped until onLayout checks again.
     */
    private fun updateAnimation() {
        when {
            attached && screenState == SCREEN_STATE_ON &&
                    visibility == VISIBLE &&
                    windowVisibility == VISIBLE &&
                    width > 0 && height > 0 -> {
                player?.start()
                postInvalidateOnAnimation()
            }

            else -> player?.stop()
        }
    }

    /**
     * The existing player is reused across calls, so a second load goes to the same drawer. On
     * success the animation conditions are checked again, and errors are forwarded to the given
     * runnable.
     */
    fun load(url: String, diameter: Int, errorCallback: Runnable) {
        if (player == null) {
            player = CircularImageDrawer()

            MinevelLogger.d("create player: %s, %d", player, diameter)
        }
        player?.loadImage(
            context,
            url,
            this,
            diameter,
            { updateAnimation() },
            { errorCallback.run() }
        )
    }

    override fun invalidateDrawable(drawable: Drawable) {
        invalidate()
    }

    /**
     * Turns the absolute uptime target into a delay from now. A target already in the past gives a
     * negative delay, which the handler treats as immediate.
     */
    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
        postDelayed(
            what,
            `when` - SystemClock.uptimeMillis()
        )
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        removeCallbacks(what)
    }

    override fun onDraw(canvas: Canvas) {
        player?.draw(canvas)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        updateAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached = false
        updateAnimation()
    }

    override fun onScreenStateChanged(screenState: Int) {
        super.onScreenStateChanged(screenState)
        this.screenState = screenState
        updateAnimation()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateAnimation()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updateAnimation()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Passes the laid-out size to the player, then checks again, because the first nonzero
        // size can allow animation to start.
        player?.onSizeChanged(context, right - left, bottom - top)
        updateAnimation()
    }
}
