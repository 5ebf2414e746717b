/*
 * Shows a badge image and turns its raw touch events into either a click or a drag, which it
 * reports to a Listener. setBadgeView loads and rounds the icon and only then attaches the touch
 * handler. It throws InvalidResourceException for a blank or "null" URL, or when no bitmap comes
 * back. handleTouch keeps the down point and isDragging across a gesture. Moves beyond the touch
 * slop become drag calls, and UP ends the drag or reports a badge click.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import com.minevel.aiqua.sdk.f
import com.minevel.aiqua.sdk.inapp.InAppActionListener
import com.minevel.aiqua.sdk.inapp.InvalidResourceException
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import kotlin.math.hypot

@SuppressLint("ClickableViewAccessibility")
abstract class DraggableView(
    context: Context,
    protected val campaign: InAppContent,
    direction: Direction,
    protected val actionListener: InAppActionListener,
    private val dragListener: Listener,
) : RelativeLayout(context) {
    abstract val badgeView: AppCompatImageView
    protected val notificationId = campaign.notificationId
    protected val dimension = Dimension(context)
    private var downX = 0f
    private var downY = 0f
    /**
     * DraggableLayout reads this to choose which edge the view snaps to and to decide when to call
     * changeDirection.
     */
    var direction = direction
    var isDragging = false

    interface Listener {
        fun onDragBadgeStart(rawX: Float, rawY: Float)
        fun onDraggingBadge(
            rawX: Float,
            rawY: Float,
            downX: Float,
            downY: Float
        )

        fun onDragBadgeEnd()
    }

    protected fun setBadgeView(campaign: InAppContent) {
        val imageUrl = campaign.icon
        // The literal text "null" is treated the same as an empty URL.
        if (imageUrl.isNotEmpty() && imageUrl != "null") {
            val bitmap = f.b(context, imageUrl, "qginapp")
            if (bitmap != null) {
                val icon = RoundDrawable(context, bitmap, dimension.badgeSize.toInt(), true)
                badgeView.setImageDrawable(icon)
                // Without a valid bitmap no touch handler is attached, so the badge can't be
                // dragged or clicked.
                badgeView.setOnTouchListener { _, event -> handleTouch(event) }
            } else {
                throw InvalidResourceException("Invalid bitmap")
            }
        } else {
            throw InvalidResourceException("Invalid image URL")
        }
    }

    private fun handleTouch(event: MotionEvent): Boolean = when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            downX = event.rawX
            downY = event.rawY
            dragListener.onDragBadgeStart(downX, downY)
            true
        }

        MotionEvent.ACTION_MOVE -> {
            // The distance is measured from the down point, not from the last move, so once past
            // the slop every later move is forwarded. For example, with a slop of 8, a move of (6,
            // 8) has a distance of 10 and starts the drag.
            val moveDistance = hypot(event.rawX - downX, event.rawY - downY)
            val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
            if (moveDistance > touchSlop) {
                isDragging = true
                dragListener.onDraggingBadge(event.rawX, event.rawY, downX, downY)
            }
            true
        }

        MotionEvent.ACTION_UP -> {
            if (isDragging) {
                isDragging = false
                dragListener.onDragBadgeEnd()
                true
            } else {
                actionListener.onBadgeClicked()
                false
            }
        }

        MotionEvent.ACTION_CANCEL -> {
            // A cancel ends an active drag the same way a release does, but it never reports a
            // click.
            if (isDragging) {
                isDragging = false
                dragListener.onDragBadgeEnd()
            }
            true
        }

        else -> false
    }
}
