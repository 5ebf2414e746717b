/*
 * Full-screen container that lets the user drag a badge view, clamped to the screen, and then
 * either drop it on a delete button or let it snap to the left or right edge. The DraggableView
 * child reports touches through the Listener callbacks in the order start, dragging, end. Start
 * records the finger-to-view offset that dragging then uses. Crossing the horizontal midpoint asks
 * the subclass to flip direction, and moveBadgeToEdge animates the view to leftEdgeX or
 * rightEdgeX.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.content.res.Resources
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RelativeLayout
import com.minevel.aiqua.sdk.Coordinator
import com.minevel.aiqua.sdk.InAppManager
import com.minevel.aiqua.sdk.inapp.InvalidResourceException
import com.minevel.common.MinevelLogger
import org.json.JSONException
import org.json.JSONObject

abstract class DraggableLayout @Throws(InvalidResourceException::class) constructor(
    context: Context,
    protected val actionListener: InAppManager.InAppActionListener
) :
        RelativeLayout(context), DraggableView.Listener {
    /**
     * Offset from the finger's raw position to the view's position, captured at drag start so the
     * view keeps its grip point while it moves.
     */
    private var dX = 0f
    private var dY = 0f
    protected val deleteButton = DeleteButton(context)
    var viewWidth = context.resources.displayMetrics.widthPixels
    protected var viewHeight = context.resources.displayMetrics.heightPixels
    /**
     * Horizontal translation targets for each side; moveBadgeToEdge uses whichever one matches
     * direction.
     */
    protected var leftEdgeX = 0f
    protected var rightEdgeX = 0f
    protected val dimension: Dimension = Dimension(context)
    protected abstract val draggableView: DraggableView
    protected abstract fun changeDirection()
    protected val direction: Direction
        get() = draggableView.direction

    override fun onDragBadgeStart(rawX: Float, rawY: Float) {
        dX = draggableView.x - rawX
        dY = draggableView.y - rawY
    }

    override fun onDraggingBadge(rawX: Float, rawY: Float, downX: Float, downY: Float) {
        // The bounds keep the badge, not the whole view, inside the screen with badgeMargin
        // padding; for example, width 1080, badgeSize 56, margin 8 and badgeView.x 0 give x in [8,
        // 1016].
        val xMin: Float = -draggableView.badgeView.x + dimension.badgeMargin
        val xMax: Float = viewWidth - dimension.badgeSize - draggableView.badgeView.x - dimension.badgeMargin
        val yMin = dimension.badgeMargin
        val yMax: Float = viewHeight - dimension.badgeSize - dimension.badgeMargin

        // coerceIn throws when max is below min, so on a degenerate or empty range the raw
        // position is used and an exception record is logged instead.
        draggableView.x = if (xMax > xMin) (rawX + dX).coerceIn(xMin, xMax) else (rawX + dX).also { logCoerceInException() }
        draggableView.y = if (yMax > yMin) (rawY + dY).coerceIn(yMin, yMax) else (rawY + dY).also { logCoerceInException() }

        deleteButton.visibility = VISIBLE
        val badgeCenterX = draggableView.x + draggableView.badgeView.x + dimension.badgeSize / 2
        // With viewWidth 1080, a badge center of 540 gives 0.5 and LEFT, while 541 gives RIGHT.
        val newDirection = if (badgeCenterX / viewWidth <= 0.5) Direction.LEFT else Direction.RIGHT
        if (direction != newDirection) {
            changeDirection()
        }
    }

    override fun onDragBadgeEnd() {
        // These are the badge's top-left corner in layout coordinates, and they are compared with
        // the delete button's top-left corner.
        val badgeCenterX = draggableView.x + draggableView.badgeView.x
        val badgeCenterY = draggableView.y + draggableView.badgeView.y
        val distance = Math.sqrt((Math.pow((badgeCenterX - deleteButton.x).toDouble(), 2.0) +
                Math.pow((badgeCenterY - deleteButton.y).toDouble(), 2.0))).toInt()
        if (distance < dimension.deleteDistance) {
            actionListener.onClosed()
        } else {
            moveBadgeToEdge()
        }
        deleteButton.visibility = GONE
    }

    fun moveBadgeToEdge(noAnimation: Boolean = false) {
        if (draggableView.isDragging) {
            return
        }
        val translationX: Float = when (direction) {
            Direction.LEFT -> leftEdgeX
            Direction.RIGHT -> rightEdgeX
        }

        val translationYMin = dimension.badgeMargin
        // draggableView must be a Badge here or the cast throws; an expanded view taller than the
        // screen minus both margins is pinned to the top margin.
        val translationYMax: Float = if ((draggableView as Badge).expanded) {
            if (draggableView.height >= viewHeight - 2 * dimension.badgeMargin) {
                dimension.badgeMargin
            } else {
                (viewHeight - draggableView.height - dimension.badgeMargin)
            }
        } else {
            viewHeight - dimension.badgeSize - dimension.badgeMargin
        }
        // The vertical position is clamped rather than reset, so the badge keeps its current
        // height unless it would run off the top or bottom.
        val translationY = when {
            draggableView.y > translationYMax -> {
                translationYMax
            }
            draggableView.y < translationYMin -> {
                translationYMin
            }
            else -> {
                draggableView.y
            }
        }
        if (noAnimation) {
            draggableView.translationX = translationX
            draggableView.translationY = translationY
        } else {
            draggableView.animate().apply {
                translationX(translationX)
                translationY(translationY)
                setDuration(200L)
                setInterpolator(AccelerateDecelerateInterpolator())
                start()
            }
        }
    }

    /**
     * Sends a small JSON record through Coordinator; only a JSONException raised while building it
     * is caught.
     */
    private fun logCoerceInException() {
        try {
            val exceptionInfo = JSONObject().apply {
                put("cause", "coerceIn")
                put("filename", "DraggableLayout")
                put("density", Resources.getSystem().displayMetrics.density)
            }
            Coordinator.getInstance(context).logException(exceptionInfo)
        } catch (e: JSONException) {
            MinevelLogger.Loggers.e(e)
        }
    }
}
