/*
 * Hosts a delete button and a draggable Badge, and acts as that badge's close and drag listener,
 * forwarding opened, closed and error events to its own actionListener. The badge is built
 * collapsed; for type 1 campaigns marked expanded it is expanded at once, with animation only when
 * triggeredByCondition is true. On each size change the container stores the new width and height,
 * then, after a post, rebuilds the bubble drawables, recomputes the drag edges from the new
 * messageWidth and shows the view. The edges depend on the bubble width, so this order matters.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import com.minevel.aiqua.sdk.CampaignError
import com.minevel.aiqua.sdk.CloseListener
import com.minevel.aiqua.sdk.inapp.isBadgeDeepLink
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.aiqua.sdk.inapp.parseBadgePosition
import com.minevel.aiqua.sdk.inapp.showCampaign
import com.minevel.common.MinevelLogger

internal class BadgeContainer(
    context: Context, val campaign: InAppContent,
    actionListener: CloseListener,
    triggeredByCondition: Boolean
) : BaseContainer(context, actionListener), CloseListener {

    private val layoutMode = campaign.type
    private val badge: Badge
    val topMargin: Int
        get() = draggableView.y.toInt()
    val expanded: Boolean
        get() = (draggableView as Badge).expanded

    init {
        val direction: BadgePosition = parseBadgePosition(campaign.badge)
        badge = Badge(context, campaign, false, direction, this, this)
        draggableView.translationY = campaign.margin
        updateEdges()

        clipChildren = false
        addView(deleteButton)
        addView(draggableView)

        if (layoutMode == 1 && campaign.expanded) {
            badge.updateExpansion(triggeredByCondition, false)
        }

        // Deferred with post, so the fade-in runs after construction has finished.
        post({ onAttached(this) })
    }

    override fun getDraggableView(): BaseBadge {
        return badge
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        MinevelLogger.Loggers.d("onSizeChanged: %dx%d -> %dx%d (%dx%d)", oldw, oldh, w, h)

        viewWidth = w
        viewHeight = h

        post({ onLayoutChanged(this) })
    }

    /**
     * The badge is given the side opposite to the container's direction, and the campaign's badge
     * alignment is rewritten to match.
     */
    override fun applyDirection() {
        when (direction) {
            BadgePosition.LEFT -> {
                badge.setBadgeDirection(BadgePosition.RIGHT)
                campaign.badge?.setAlign("topRight")
            }
            BadgePosition.RIGHT -> {
                badge.setBadgeDirection(BadgePosition.LEFT)
                campaign.badge?.setAlign("topLeft")
            }
        }
    }

    private fun updateEdges() {
        // The left limit puts messageWidth plus messageSpacing off screen and keeps the margin:
        // width 300, spacing 8 and margin 16 give -292. With a view width of 1080 and a badge of
        // 120, the right limit is 636.
        leftEdgeX = -badge.messageWidth - dimension.messageSpacing + dimension.margin
        rightEdgeX =
            viewWidth.toFloat() - dimension.margin - dimension.badgeSize - badge.messageWidth - dimension.messageSpacing
    }

    override fun onDismissed() {
        if (layoutMode == 1) {
            // Only an expanded bubble with a badge deep link opens the campaign; the badge is
            // toggled in either case.
            if (badge.expanded && campaign.isBadgeDeepLink()) {
                showCampaign(context, campaign)
            }

            // Toggle the message with animation
            badge.updateExpansion(true, false)
        } else {
            actionListener.onDismissed()
        }

        animateVisibility()
    }

    override fun onOpened() {
        actionListener.onOpened()
    }

    override fun onClosed(error: CampaignError?, errorProperties: Map<String, Any>?) {
        actionListener.onClosed(error, errorProperties)
    }

    override fun onError(throwable: Throwable?) {
        actionListener.onError(throwable)
    }

    companion object {
        private fun onAttached(container: BadgeContainer) {
            container.animateVisibility(true)
        }

        private fun onLayoutChanged(container: BadgeContainer) {
            // The drawables are rebuilt before updateEdges so the edges use the new messageWidth.
            container.badge.setupMessageDrawable(container.viewWidth)
            container.updateEdges()
            container.animateVisibility(true)
        }
    }
}
