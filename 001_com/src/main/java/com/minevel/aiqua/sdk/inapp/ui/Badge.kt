/*
 * Draws a floating in-app badge: a GIF view, an optional close button and, when the campaign type
 * is 1, a pair of speech-bubble messages, of which only the one on the side given by direction is
 * ever made visible. Construction inflates the layout, sizes the bubbles through
 * setupMessageDrawable and hides both of them. updateExpansion then flips the shared expanded flag
 * and moves that side's bubble between a full pose and a shrunken, faded, offset pose, either at
 * once or with 200 ms animations. messageWidth and messageHeight, filled by setupMessageDrawable,
 * drive every offset, so that method must run before any toggle and again whenever the screen
 * width changes. Clicks end at the CloseListener: the badge close button closes the campaign, and
 * a finished animated collapse can close it as well.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import com.minevel.aiqua.sdk.CloseListener
import com.minevel.aiqua.sdk.inapp.logInAppToggled
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.aiqua.sdk.inapp.showCampaign
import com.syleza.qg.R
import kotlin.math.max

/**
 * Takes expanded as the starting state. When it is true, init shows the bubble on direction's side
 * at once; otherwise both bubbles start hidden. The campaign, listeners and direction are passed
 * on to BaseBadge.
 */
internal class Badge(
    context: Context, campaign: InAppContent, var expanded: Boolean, direction: BadgePosition,
    actionListener: CloseListener,
    dragListener: BaseBadge.DragListener
) : BaseBadge(context, campaign, direction, actionListener, dragListener) {
    // Type 1 shows message bubbles beside the badge
    private val layoutMode = campaign.type
    /**
     * Returned by getBadgeView and raised above the bubbles after each toggle.
     */
    private val badgeView: GifView
    /**
     * Null when campaign.badgeCloseButton is false; each use checks for null first.
     */
    private val closeButton: CloseButton?
    private val leftMessage: MessageView?
    private val rightMessage: MessageView?
    private val leftCloseButton: CloseButton?
    private val rightCloseButton: CloseButton?
    var messageWidth: Int = 0
    /**
     * Height of the bubble drawable. It is compared with dimension.badgeSize to centre short
     * bubbles and to lift tall ones when they collapse.
     */
    private var messageHeight = 0

    init {
        // Clipping is turned off so scaled and translated bubbles can draw outside the badge's
        // bounds.
        clipChildren = false
        clipToPadding = false
        // The layout must be inflated before any findViewById below.
        inflate(context, R.layout.inapp_badge, this)

        badgeView = findViewById(R.id.badgeView)
        setBadgeView(campaign)

        if (campaign.badgeCloseButton) {
            // The field is assigned before setupCloseButton is called because that method reads
            // it.
            closeButton = findViewById(R.id.badgeCloseButton)
            setupCloseButton()
        } else {
            closeButton = null
        }

        if (layoutMode == 1) {
            leftMessage = findViewById(R.id.leftMessage)
            leftMessage!!.visibility = INVISIBLE
            rightMessage = findViewById(R.id.rightMessage)
            rightMessage!!.visibility = INVISIBLE
            // Sizes the bubbles and sets their text. Both stay invisible until an expansion or
            // setBadgeDirection shows one.
            setupMessages()

            if (campaign.creativeCloseButton) {
                leftCloseButton = findViewById(R.id.leftMsgCloseButton)
                leftCloseButton!!.visibility = INVISIBLE
                rightCloseButton = findViewById(R.id.rightMsgCloseButton)
                rightCloseButton!!.visibility = INVISIBLE

                leftCloseButton?.let {
                    it.setDrawable(true)
                    // Each message close button toggles with animation but never passes the kill
                    // flag, so collapsing this way closes the campaign only when killOnCollapse is
                    // set.
                    it.setOnClickListener({ updateExpansion(true, false) })
                }

                rightCloseButton?.let {
                    it.setDrawable(true)
                    it.setOnClickListener({ updateExpansion(true, false) })
                }
            } else {
                leftCloseButton = null
                rightCloseButton = null
            }

            // Only a badge created expanded needs its side shown here; a collapsed one keeps both
            // bubbles hidden.
            if(expanded) {
                setBadgeDirection(direction)
            }
        } else {
            // Other types keep all bubble fields null, and the bubble methods return early on
            // layoutMode as well.
            leftMessage = null
            rightMessage = null
            messageWidth = 0
            messageHeight = 0
            leftCloseButton = null
            rightCloseButton = null
        }
    }

    override fun getBadgeView(): GifView {
        return badgeView
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measure with unspecified specs so the badge takes its natural size
        super.onMeasure(0, 0)
    }

    private fun setupCloseButton(): CloseButton? {
        closeButton?.let {
            it.setDrawable(true)
            // A click on the badge's own close button goes straight to actionListener.onClosed,
            // with no collapse first.
            it.setOnClickListener { onBadgeClick(this, it) }
            it.visibility = VISIBLE
        }

        return closeButton
    }

    private fun setupMessages() {
        if(layoutMode != 1) {
            messageHeight = 0
            messageWidth = 0

            return
        }

        val displayMetrics = resources.displayMetrics
        // This must run first: it sets messageHeight, which the top margin below uses.
        setupMessageDrawable(displayMetrics.widthPixels)

        val text = campaign.text
        // Centres a bubble that is shorter than the badge. A badge of 120 and a bubble of 80 give
        // a top margin of 20; a bubble as tall as the badge or taller gets 0.
        val topMargin = max(dimension.badgeSize.toInt() - messageHeight, 0) / 2

        leftMessage?.let {
            it.setText(text)
            it.contentDescription = text
            val lp = it.layoutParams as RelativeLayout.LayoutParams
            lp.setMargins(0, topMargin, 0, 0)

            // Tapping either bubble opens the campaign and then toggles the badge with animation
            // (see onMessageClick).
            it.setOnClickListener { onMessageClick(this, it) }
        }

        rightMessage?.let {
            it.setText(text)
            it.contentDescription = text

            val lp = it.layoutParams as RelativeLayout.LayoutParams
            lp.setMargins(0, topMargin, 0, 0)

            it.setOnClickListener { onMessageClick(this, it) }
        }
    }

    /**
     * Instant variant. The first message is the one on the badge's side and is the only one whose
     * visibility changes; the second only gets its pose, with the opposite offset. No toggle event
     * is logged.
     */
    private fun toggleMessages(
        hiddenMessage: MessageView, visibleMessage: MessageView,
        hiddenCloseButton: CloseButton?, visibleCloseButton: CloseButton?, xOffset: Float
    ) {
        if (expanded) {
            applyCollapsedState(hiddenMessage, xOffset, true)
            applyCollapsedState(visibleMessage, xOffset * -1, true)
            hiddenMessage.visibility = INVISIBLE

            if (hiddenCloseButton != null && visibleCloseButton != null) {
                applyCollapsedState(hiddenCloseButton, xOffset, false)
                applyCollapsedState(visibleCloseButton, xOffset * -1, false)
                hiddenCloseButton.visibility = INVISIBLE
            }

            expanded = false
        } else {
            resetView(hiddenMessage)
            resetView(visibleMessage)
            hiddenMessage.visibility = VISIBLE

            if (hiddenCloseButton != null && visibleCloseButton != null) {
                resetView(hiddenCloseButton)
                resetView(visibleCloseButton)
                hiddenCloseButton.visibility = VISIBLE
            }

            expanded = true
        }
    }

    /**
     * Animated variant. The first bubble and its close button animate while the second jumps
     * straight to its pose. Each change is logged as close or open, and expanded flips at once,
     * not when the animation ends.
     */
    private fun toggleMessages(
        hiddenMessage: MessageView, visibleMessage: MessageView,
        hiddenCloseButton: CloseButton?, visibleCloseButton: CloseButton?, xOffset: Float,
        killOnDeepLinkClick: Boolean
    ) {
        if (expanded) {
            animateOut(hiddenMessage, xOffset, true, killOnDeepLinkClick)
            applyCollapsedState(visibleMessage, xOffset * -1, true)

            if (hiddenCloseButton != null && visibleCloseButton != null) {
                // Close buttons animate with verticalTranslate false, so onAnimationEnd hides them
                // without notifying the listener. Only the bubble's animation can close the
                // campaign, so it fires at most once per collapse.
                animateOut(hiddenCloseButton, xOffset, false, killOnDeepLinkClick)
                applyCollapsedState(visibleCloseButton, xOffset * -1, false)
            }

            logInAppToggled(context, notificationId, "close")
            expanded = false
        } else {
            animateIn(hiddenMessage, xOffset, true)
            resetView(visibleMessage)

            if (hiddenCloseButton != null && visibleCloseButton != null) {
                animateIn(hiddenCloseButton, xOffset, false)
                resetView(visibleCloseButton)
            }

            logInAppToggled(context, notificationId, "open")
            expanded = true
        }
    }

    /**
     * Starts from the collapsed pose, so the 200 ms growth always begins at half size and 0.3
     * alpha, whatever pose the view was in before.
     */
    private fun animateIn(view: View, xOffset: Float, verticalTranslate: Boolean) {
        view.visibility = VISIBLE
        applyCollapsedState(view, xOffset, verticalTranslate)

        view.animate().apply {
            alpha(1f)
            translationX(0f)
            translationY(0f)
            scaleX(1f)
            scaleY(1f)
            duration = 200
            interpolator = DecelerateInterpolator(1f)
        }.start()
    }

    private fun animateOut(
        view: View,
        xOffset: Float,
        verticalTranslate: Boolean,
        killOnDeepLinkClick: Boolean
    ) {
        // Forces visibility and the full pose first so the shrink starts from a known state. The
        // view becomes invisible only in onAnimationEnd.
        view.visibility = VISIBLE
        resetView(view)

        // Tall bubbles are also lifted. A bubble of 200 and a badge of 120 give a y offset of -20;
        // close buttons and short bubbles get 0.
        val yOffset = if (verticalTranslate && messageHeight > dimension.badgeSize) {
            -(messageHeight - dimension.badgeSize) / 4
        } else {
            0f
        }

        view.animate().apply {
            alpha(0.3f)
            translationX(xOffset)
            translationY(yOffset.toFloat())
            scaleX(0.5f)
            scaleY(0.5f)
            duration = 200
            // Hides the view when the animation finishes and may close the campaign there.
            withEndAction { onAnimationEnd(view, verticalTranslate, killOnDeepLinkClick, this@Badge) }
            interpolator = AccelerateInterpolator(1f)
        }.start()
    }

    private fun resetView(view: View): View {
        return view.apply {
            alpha = 1f
            translationX = 0f
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
        }
    }

    /**
     * The resting collapsed pose, equal to animateOut's end values, so instant and animated
     * collapses end alike.
     */
    private fun applyCollapsedState(view: View, xOffset: Float, verticalTranslate: Boolean) {
        val yOffset = if (verticalTranslate && messageHeight > dimension.badgeSize) {
            -(messageHeight - dimension.badgeSize) / 4
        } else {
            0f
        }

        view.apply {
            alpha = 0.3f
            translationX = xOffset
            translationY = yOffset.toFloat()
            scaleX = 0.5f
            scaleY = 0.5f
        }
    }

    /**
     * Stores the side before the type check, so every badge keeps it. For type 1 it then shows
     * that side's bubble and close button only while expanded, and always hides the other side.
     */
    fun setBadgeDirection(direction: BadgePosition) {
        this.direction = direction

        if(layoutMode != 1) {
            return
        }

        when (direction) {
            BadgePosition.LEFT -> {
                if(expanded) {
                    leftMessage?.visibility = VISIBLE
                    leftCloseButton?.visibility = VISIBLE
                } else {
                    leftMessage?.visibility = INVISIBLE
                    leftCloseButton?.visibility = INVISIBLE
                }
                rightMessage?.visibility = INVISIBLE
                rightCloseButton?.visibility = INVISIBLE
            }
            BadgePosition.RIGHT -> {
                leftMessage?.visibility = INVISIBLE
                leftCloseButton?.visibility = INVISIBLE
                if(expanded) {
                    rightMessage?.visibility = VISIBLE
                    rightCloseButton?.visibility = VISIBLE
                } else {
                    rightMessage?.visibility = INVISIBLE
                    rightCloseButton?.visibility = INVISIBLE
                }
            }
        }
    }

    fun setupMessageDrawable(screenWidth: Int) {
        if(layoutMode != 1) {
            return
        }

        // Width left for the text: screen width minus margin, badge size, spacing and message
        // margin. With 1080, 16, 120, 8 and 16 this is 920 px.
        val maxWidth = (screenWidth.toFloat() - dimension.margin - dimension.badgeSize - dimension.messageSpacing - dimension.messageMargin)
        val text = campaign.text

        val leftDrawable: SpeechBubbleDrawable =
            SpeechBubbleDrawable(context, text, maxWidth, BadgePosition.LEFT)
        val rightDrawable: SpeechBubbleDrawable =
            SpeechBubbleDrawable(context, text, maxWidth, BadgePosition.RIGHT)

        // Both bubbles use the same text and limit, so the size is read from the left one only.
        messageHeight = leftDrawable.intrinsicHeight
        messageWidth = leftDrawable.intrinsicWidth

        leftMessage?.let { it.setImageDrawable(leftDrawable) }
        rightMessage?.let { it.setImageDrawable(rightDrawable) }
    }

    /**
     * Toggles the expanded state. animate selects the animated path, and only that path uses
     * killOnDeepLinkClick.
     */
    fun updateExpansion(animate: Boolean, killOnDeepLinkClick: Boolean) {
        if(layoutMode != 1) {
            return
        }

        val left = leftMessage
        val right = rightMessage

        if (left == null || right == null) {
            return
        }

        if (animate) {
            when (direction) {
                // For LEFT the left bubble is toggled and collapses a third of its width to the
                // left: a messageWidth of 300 gives an xOffset of -100, while the right bubble
                // gets +100. RIGHT mirrors this.
                BadgePosition.LEFT ->
                    toggleMessages(
                        left, right, leftCloseButton, rightCloseButton,
                        -messageWidth.toFloat() / 3, killOnDeepLinkClick
                    )

                BadgePosition.RIGHT ->
                    toggleMessages(
                        right, left, rightCloseButton, leftCloseButton,
                        messageWidth.toFloat() / 3, killOnDeepLinkClick
                    )
            }
        } else {
            when (direction) {
                BadgePosition.LEFT -> toggleMessages(
                    left, right, leftCloseButton, rightCloseButton, -messageWidth
                        .toFloat() / 3
                )

                BadgePosition.RIGHT -> toggleMessages(
                    right, left, rightCloseButton, leftCloseButton, messageWidth
                        .toFloat() / 3
                )
            }
        }

        // The badge is raised after the toggle so it sits above the bubbles; then a visible close
        // button is raised above the badge.
        getBadgeView().bringToFront()

        val closeButton = closeButton
        if (closeButton != null && closeButton.visibility == VISIBLE) {
            closeButton.bringToFront()
        }
    }

    companion object {
        private fun onBadgeClick(badge: Badge, view: View) {
            badge.actionListener.onClosed()
        }

        private fun onMessageClick(badge: Badge, view: View) {
            showCampaign(badge.context, badge.campaign)
            // The campaign is opened before the collapse. The kill flag is set only when there is
            // a non-empty deep link and killOnDeepLinkClick is set.
            val killOnDeepLinkClick =
                badge.campaign.deepLink.isNotEmpty() && badge.campaign.killOnDeepLinkClick
            badge.updateExpansion(true, killOnDeepLinkClick)
        }

        private fun onAnimationEnd(
            view: View,
            verticalTranslate: Boolean,
            killOnDeepLinkClick: Boolean,
            badge: Badge
        ) {
            // Runs as animateOut's end action, for bubbles and message close buttons alike.
            view.visibility = INVISIBLE

            if (verticalTranslate && (killOnDeepLinkClick || badge.campaign.killOnCollapse)) {
                // Notify listener when message is collapsed and should be killed on deep link click or kill on collapse
                badge.actionListener.onClosed()
            }
        }
    }
}
