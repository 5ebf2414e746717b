/*
 * Hosts a draggable in-app badge together with the delete button and keeps the badge snapped to a
 * screen edge. Edge positions come from the view width and the badge's message width, so they are
 * recomputed when the size changes. As the callback given to the badge, it intercepts dismissal.
 * In display mode 1 it opens the campaign deep link if the badge is expanded and has one, then
 * toggles expansion. In other modes it forwards to the outer listener. While attached, it also
 * repositions through InAppUtils.updateInsets when the controllable insets change.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.minevel.aiqua.sdk.InAppCallback
import com.minevel.aiqua.sdk.InAppError
import com.minevel.aiqua.sdk.inapp.InAppUtils
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.common.MinevelLogger

class BadgeLayout
constructor(
    context: Context,
    val campaign: InAppContent,
    actionListener: InAppCallback,
    triggeredByCondition: Boolean
) : BadgeDragLayout(context, actionListener), InAppCallback {
    private val displayMode = campaign.type
    // This is kept as a single instance so that onDetachedFromWindow can remove the same listener
    // it added.
    private val insetsListener =
        WindowInsetsControllerCompat.OnControllableInsetsChangedListener { _, _ ->
            InAppUtils.updateInsets(rootView, this, context)
        }
    private var insetsController: WindowInsetsControllerCompat? = null
    private val badge: DraggableBadgeView

    val topMargin: Int
        get() = draggableView.y.toInt()

    val expanded: Boolean
        get() = (draggableView as ExpandableBadgeView).expanded

    init {
        val side = InAppUtils.getSide(campaign.badge)
        // This must be assigned first, because the draggableView getter returns this field and the
        // lines below read it.
        badge = ExpandableBadgeView(context, campaign, false, side, this, this)
        draggableView.translationY = campaign.margin
        updateEdges()
        clipChildren = false
        addView(deleteButton)
        addView(draggableView)

        // The badge starts expanded only in display mode 1 and only when the campaign asks for it.
        if (displayMode == 1 && campaign.expanded)
            (draggableView as ExpandableBadgeView).toggleExpanded(triggeredByCondition, false)

        // Posting defers the snap to a later pass of the UI thread instead of running it during
        // construction.
        post {
            snapToEdge(true)
        }
    }

    // Computes the two resting x positions. For example, take width 1080, badgeMargin 16,
    // badgeSize 120, messageWidth 600 and messageStartMargin 20. This gives leftEdgeX = -600 - 20
    // + 16 = -604 and rightEdgeX = 1080 - 16 - 120 - 600 - 20 = 324.
    private fun updateEdges() {
        (draggableView as ExpandableBadgeView).let { msgBadge ->
            leftEdgeX =
                -msgBadge.messageWidth - dimension.messageStartMargin +
                dimension.badgeMargin
            rightEdgeX =
                viewWidth - dimension.badgeMargin - dimension.badgeSize -
                msgBadge.messageWidth - dimension.messageStartMargin
        }
    }

    // Stores the new size, then on a later pass rebuilds the message drawable for the new width.
    // It recomputes the edges afterwards so they use the resulting messageWidth, and then snaps.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        MinevelLogger.d("onSizeChanged: %dx%d -> %dx%d", oldw, oldh, w, h)
        viewWidth = w
        viewHeight = h
        post {
            (draggableView as ExpandableBadgeView).setupMessageDrawable(viewWidth)
            updateEdges()
            snapToEdge(true)
        }
    }

    override fun onDismissed() {
        if (displayMode == 1) {
            if ((draggableView as ExpandableBadgeView).expanded &&
                InAppUtils.hasDeepLink(campaign)) {
                InAppUtils.openDeepLink(context, campaign)
            }
            (draggableView as ExpandableBadgeView).toggleExpanded(true, false)
        } else actionListener.onDismissed()
        // In both branches the badge then snaps back to an edge.
        snapToEdge()
    }

    override fun onDisplayed() {
        actionListener.onDisplayed()
    }

    override fun onClosed(error: InAppError, errorProperties: Map<String, *>) {
        actionListener.onClosed(error, errorProperties)
    }

    override fun onError(e: Throwable) {
        actionListener.onError(e)
    }

    override val draggableView: DraggableBadgeView
        get() = badge

    // Records the new side on the campaign's badge alignment as well, which InAppUtils.getSide
    // reads when a layout is built from this campaign.
    override fun switchSide() {
        when (direction) {
            Side.RIGHT -> {
                (draggableView as ExpandableBadgeView).setBadgeDirection(Side.LEFT)
                campaign.badge?.align = "topLeft"
            }
            Side.LEFT -> {
                (draggableView as ExpandableBadgeView).setBadgeDirection(Side.RIGHT)
                campaign.badge?.align = "topRight"
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detach checks the same condition, so adding and removing the listener stay paired.
        if (InAppUtils.isInsetsSupported(context) && null != rootView) {
            insetsController = ViewCompat.getWindowInsetsController(rootView)
            insetsController?.addOnControllableInsetsChangedListener(insetsListener)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (InAppUtils.isInsetsSupported(context) && null != rootView) {
            insetsController?.removeOnControllableInsetsChangedListener(insetsListener)
            insetsController = null
        }
    }
}
