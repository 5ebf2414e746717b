/*
 * Hosts one draggable Badge for an in-app campaign. It builds the badge from the campaign's badge
 * payload and places it at the campaign margin. It also serves as the badge's action listener: for
 * type 1 campaigns it handles clicks itself, and it forwards every other event to the outer
 * listener. Each size change rebuilds the message drawable, recomputes the left and right edge
 * positions, then snaps the badge to an edge.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import com.minevel.aiqua.sdk.InAppManager.InAppActionListener
import com.minevel.aiqua.sdk.InAppManager.InAppError
import com.minevel.aiqua.sdk.inapp.displayDeepLink
import com.minevel.aiqua.sdk.inapp.getDirectionFromPayload
import com.minevel.aiqua.sdk.inapp.isBadgeDeepLink
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.common.MinevelLogger

@SuppressLint("ViewConstructor", "ClickableViewAccessibility")
class BadgeLayout(
    context: Context,
    val campaign: InAppContent,
    actionListener: InAppActionListener,
    triggeredByCondition: Boolean
) : DraggableLayout(context, actionListener), InAppActionListener {

    private val type: Int = campaign.type
    override val draggableView: DraggableView

    init {
        val direction = getDirectionFromPayload(campaign.badge)
        // This layout is passed as two of the Badge's arguments, so the listener overrides below
        // sit between the badge and the outer actionListener.
        draggableView = Badge(context, campaign, false, direction, this, this)
        (draggableView as Badge).translationY = campaign.margin.toFloat()
        // Edges are computed from the current viewWidth here and again in onSizeChanged once the
        // new width is stored.
        refreshBadgeXTranslation()

        clipChildren = false

        // The delete button is added first, so the badge is drawn above it.
        addView(deleteButton)
        addView(draggableView)

        // Only type 1 campaigns flagged expanded start toggled, and triggeredByCondition is passed
        // through to the toggle.
        if (type == 1 && campaign.expanded) {
            (draggableView as Badge).toggle(triggeredByCondition, false)
        }

        // The snap is posted, so it runs after the constructor has finished.
        post {
            moveBadgeToEdge(true)
        }
    }

    val topMargin: Int get() = draggableView.y.toInt()

    val expanded: Boolean get() = (draggableView as Badge).expanded

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The stored viewWidth and viewHeight still hold the old values here, because they are
        // assigned only below.
        MinevelLogger.d("onSizeChanged: %dx%d -> %dx%d (%dx%d)", oldw, oldh, w, h, viewWidth, viewHeight)
        viewWidth = w
        viewHeight = h
        // The order matters: the message drawable is rebuilt for the new width before the edges,
        // which read badge.messageWidth, are recomputed and the badge is snapped.
        post {
            (draggableView as Badge).setupMessageDrawable(viewWidth)
            refreshBadgeXTranslation()
            moveBadgeToEdge(true)
        }
    }

    override fun onBadgeClicked() {
        if (type == 1) {
            val expanded = (draggableView as Badge).expanded
            // The deep link opens only if the badge was already expanded before this click's
            // toggle.
            if (expanded && isBadgeDeepLink(campaign)) {
                displayDeepLink(context, campaign)
            }
            (draggableView as Badge).toggle(true, false)
        } else {
            actionListener.onBadgeClicked()
        }
        // Both branches end by snapping to an edge.
        moveBadgeToEdge()
    }

    override fun onCampaignDisplayed() {
        actionListener.onCampaignDisplayed()
    }

    override fun onClosed(error: InAppError?, errorProperties: Map<String, Any>?) {
        actionListener.onClosed(error, errorProperties)
    }

    override fun onError(throwable: Throwable?) {
        actionListener.onError(throwable)
    }

    override fun changeDirection() {
        // The payload align is rewritten along with the badge direction so the two stay
        // consistent; any other direction is ignored.
        when (direction) {
            Direction.RIGHT -> {
                (draggableView as Badge).setBadgeDirection(Direction.LEFT)
                campaign.badge?.align = "topLeft"
            }
            Direction.LEFT -> {
                (draggableView as Badge).setBadgeDirection(Direction.RIGHT)
                campaign.badge?.align = "topRight"
            }
            else -> {}
        }
    }

    // Edge positions the badge snaps to, leaving room for the message beside it
    private fun refreshBadgeXTranslation() {
        val badge = draggableView as Badge
        // For example, messageWidth 200, messageStartMargin 8, badgeMargin 16 gives leftEdgeX =
        // -200 - 8 + 16 = -192.
        leftEdgeX = -badge.messageWidth - dimension.messageStartMargin + dimension.badgeMargin
        // With viewWidth 1080 and badgeSize 56 as well, rightEdgeX = 1080 - 16 - 56 - 200 - 8 =
        // 800.
        rightEdgeX = viewWidth - dimension.badgeMargin - dimension.badgeSize - badge.messageWidth -
                dimension.messageStartMargin
    }
}
