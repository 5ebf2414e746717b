/*
 * Base for the badge views that turn raw touches on badgeView into taps or drags. setBadgeView
 * loads the campaign icon and installs the touch listener. That listener forwards drag start,
 * movement and end to the Listener, and taps to the InAppActionListener. isDragging ties the move,
 * up and cancel steps together.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.RelativeLayout
import com.minevel.aiqua.sdk.InAppManager
import com.minevel.aiqua.sdk.inapp.InvalidResourceException
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import kotlin.math.hypot

@SuppressLint("ClickableViewAccessibility")
abstract class DraggableView(
    context: Context,
    protected val campaign: InAppContent,
    var direction: Direction,
    protected val actionListener: InAppManager.InAppActionListener,
    private val dragListener: Listener
) : RelativeLayout(context) {
    protected val notificationId: Long = campaign.notificationId
    abstract val badgeView: GifView
    private var downX = 0f
    private var downY = 0f
    var isDragging = false

    protected val dimension = Dimension(context)

    @Throws(InvalidResourceException::class)
    protected fun setBadgeView(campaign: InAppContent) {
        val imgUrl = campaign.icon
        if (!imgUrl.isNullOrEmpty() && imgUrl != "null") {
            badgeView.loadUrl(imgUrl, dimension.badgeSize.toInt()) {
                actionListener.onError(
                    InvalidResourceException(InAppManager.InAppError.INVALID_CAMPAIGN_ICON.reason)
                )
            }
            badgeView.setOnTouchListener label@{ _: View, event: MotionEvent ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = event.rawX
                        downY = event.rawY
                        dragListener.onDragBadgeStart(downX, downY)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Distance is measured from the down point, so a drag starts only after
                        // the finger moves more than the system touch slop; for a slop of 8, a
                        // move of 6 by 8 px gives 10 and starts a drag.
                        val movement = hypot((event.rawX - downX).toDouble(), (event.rawY - downY).toDouble()).toFloat()
                        val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
                        if (movement > touchSlop) {
                            isDragging = true
                            dragListener.onDraggingBadge(event.rawX, event.rawY, downX, downY)
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        if (isDragging) {
                            isDragging = false
                            dragListener.onDragBadgeEnd()
                        } else {
                            // Returning false for a tap leaves the up event unconsumed, so the
                            // view's own click handling can still run.
                            actionListener.onBadgeClicked()
                            return@label false
                        }
                    }
                    // A cancelled gesture ends a drag the same way a lift does, but it never
                    // counts as a tap.
                    MotionEvent.ACTION_CANCEL -> {
                        if (isDragging) {
                            isDragging = false
                            dragListener.onDragBadgeEnd()
                        }
                    }
                    else -> {
                        return@label false
                    }
                }
                return@label true
            }
        } else {
            throw InvalidResourceException(InAppManager.InAppError.INVALID_CAMPAIGN_ICON.reason)
        }
    }

    /**
     * onDragBadgeStart comes on every down, onDraggingBadge on each move past the slop, and
     * onDragBadgeEnd once on up or cancel, but only if a drag began.
     */
    interface Listener {
        fun onDragBadgeStart(rawX: Float, rawY: Float)
        fun onDraggingBadge(rawX: Float, rawY: Float, downX: Float, downY: Float)
        fun onDragBadgeEnd()
    }
}
