/*
 * Moves a DraggableView under the finger and decides what happens when the drag ends.
 * DraggableView reports touch events through its Listener interface. The drag-start call records
 * the offset between view and finger. Each drag call clamps the badge inside the measured area and
 * switches direction when the badge centre crosses the horizontal midpoint. On release, the
 * listener is told the badge was closed if it was dropped near the delete button; otherwise the
 * view animates to the edge for its direction. Subclasses supply the view, the two edge positions
 * and the direction change.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.content.res.Resources
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RelativeLayout
import com.minevel.aiqua.sdk.e
import com.minevel.aiqua.sdk.inapp.InAppActionListener
import com.minevel.common.MinevelLogger
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.pow
import kotlin.math.sqrt

abstract class DraggableLayout(context: Context, protected val actionListener: InAppActionListener) :
    RelativeLayout(context), DraggableView.Listener {
    protected abstract val draggableView: DraggableView
    protected abstract val leftEdgeX: Float
    protected abstract val rightEdgeX: Float
    /**
     * These hold the offset from the touch point to the view's top-left corner, set at drag start.
     * Keeping it stops the view from jumping so its corner sits under the finger.
     */
    private var dX = 0f
    private var dY = 0f
    protected val dimension = Dimension(context)
    /**
     * These start as the screen size, and onMeasure replaces them with the measured size used for
     * clamping and the midpoint test.
     */
    protected var viewWidth = context.resources.displayMetrics.widthPixels
    protected var viewHeight = context.resources.displayMetrics.heightPixels
    protected val deleteButton = DeleteButton(context)

    val direction: Direction
        get() = draggableView.direction

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        viewHeight = MeasureSpec.getSize(heightMeasureSpec)
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
    }

    override fun onDragBadgeStart(rawX: Float, rawY: Float) {
        dX = draggableView.x - rawX
        dY = draggableView.y - rawY
    }

    override fun onDraggingBadge(rawX: Float, rawY: Float, downX: Float, downY: Float) {
        // The bounds apply to the badge, not the whole view, so the badge's inner offset is
        // subtracted. For example, with badgeView.x 100 and badgeMargin 16, minX is -84, which
        // puts the badge's left edge at 16.
        val minX = -draggableView.badgeView.x + dimension.badgeMargin
        val maxX = viewWidth - dimension.badgeSize - draggableView.badgeView.x - dimension.badgeMargin
        val minY = dimension.badgeMargin
        val maxY = viewHeight - dimension.badgeSize - dimension.badgeMargin
        // coerceIn throws when its minimum exceeds its maximum. When the range is empty or a
        // single point, the raw position is used unclamped and the case is logged.
        val newX = if (maxX > minX) {
            (rawX + dX).coerceIn(minX, maxX)
        } else {
            logCoerceInException("DraggableLayout")
            rawX + dX
        }
        draggableView.x = newX
        val newY = if (maxY > minY) {
            (rawY + dY).coerceIn(minY, maxY)
        } else {
            logCoerceInException("DraggableLayout")
            rawY + dY
        }
        draggableView.y = newY
        deleteButton.visibility = VISIBLE
        // The badge centre is compared with the half width. With viewWidth 1080 and the centre at
        // 540, the ratio is exactly 0.5, which counts as LEFT.
        val isLeft =
            (draggableView.x + draggableView.badgeView.x + dimension.badgeSize / 2) / viewWidth <= 0.5
        val draggingDirection = if (isLeft) Direction.LEFT else Direction.RIGHT
        // changeDirection runs only when the side actually changes, not on every move.
        if (direction != draggingDirection) {
            changeDirection()
        }
    }

    override fun onDragBadgeEnd() {
        val badgeX = draggableView.x + draggableView.badgeView.x
        val badgeY = draggableView.y + draggableView.badgeView.y
        // The distance is measured between the top-left corners of the badge and the delete
        // button, in pixels.
        val distanceFromDeleteButton = sqrt((badgeX - deleteButton.x).toDouble().pow(2) + (badgeY - deleteButton.y).toDouble().pow(2)).toInt()
        if (distanceFromDeleteButton < dimension.deleteDistance) {
            actionListener.onClosed()
        } else {
            val leftEdgeX = leftEdgeX
            val rightEdgeX = rightEdgeX
            draggableView.animate().apply {
                val directionX = when (direction) {
                    Direction.LEFT -> leftEdgeX
                    Direction.RIGHT -> rightEdgeX
                }
                // The animation sets translationX to the chosen edge value over 200 ms.
                translationX(directionX)
                duration = 200
                interpolator = AccelerateDecelerateInterpolator()
                start()
            }
        }
        // The delete button is hidden after both outcomes.
        deleteButton.visibility = GONE
    }

    protected abstract fun changeDirection()

    /**
     * Records the empty-bounds case with the file name and screen density. A JSONException is
     * logged and then ignored.
     */
    protected fun logCoerceInException(filename: String) {
        try {
            val json = JSONObject()
            json.put("cause", "coerceIn")
            json.put("filename", filename)
            json.put("density", Resources.getSystem().displayMetrics.density)
            e.a(context).d(json)
        } catch (e: JSONException) {
            MinevelLogger.Loggers.e(e)
        }
    }
}
