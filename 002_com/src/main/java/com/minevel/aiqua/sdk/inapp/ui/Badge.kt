/*
 * Builds a draggable in-app badge: an icon with an optional close button and, for campaigns whose
 * type is 1, a speech-bubble message on each side of the icon. The init block inflates the layout,
 * sizes both messages from one MessageDrawable and wires clicks, then setBadgeDirection picks
 * which side's message may be seen. toggle is the entry point for expanding or collapsing the
 * message; it passes the message on the current side first so that the shared helpers animate only
 * that one and just reset the other. The expanded flag is the shared state every toggle reads and
 * flips, and setBadgeDirection uses it to decide visibility.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import com.minevel.aiqua.sdk.inapp.InAppActionListener
import com.minevel.aiqua.sdk.inapp.displayDeepLink
import com.minevel.aiqua.sdk.inapp.logToggleEvent
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.syleza.qg.R

/**
 * Built from code only, with the campaign and listeners passed in, so no inflation-style
 * constructor exists.
 */
@SuppressLint("ViewConstructor")
internal class Badge(
    context: Context,
    campaign: InAppContent,
    var expanded: Boolean,
    direction: Direction,
    actionListener: InAppActionListener,
    dragListener: DraggableView.Listener
) : DraggableView(context, campaign, direction, actionListener, dragListener) {
    /**
     * Only type 1 gets messages, message close buttons and toggling; any other value leaves every
     * message field null and both sizes zero.
     */
    private val type: Int = campaign.type
    override val badgeView: AppCompatImageView
    private val badgeCloseButton: CloseButton?
    private val leftMessage: MessageView?
    private val rightMessage: MessageView?
    private val leftMsgCloseButton: CloseButton?
    private val rightMsgCloseButton: CloseButton?
    private val messageHeight: Int
    /**
     * Intrinsic width of the left message drawable; toggle takes a third of it as the horizontal
     * shift, so 300 gives a slide of 100 pixels.
     */
    val messageWidth: Int

    companion object {
        const val NOTIFICATION_ID = "notificationId"
        const val LOG_TAG: String = "InAppMessage"
        /**
         * Passed to logToggleEvent when an animated toggle opens or closes the message.
         */
        const val TOGGLE_STATE_OPEN: String = "open"
        const val TOGGLE_STATE_CLOSE: String = "close"
    }

    /**
     * Fields are assigned on every branch here, so each val is set exactly once whatever the
     * campaign flags are.
     */
    init {
        // Turned off so messages that are scaled or translated during animation can draw outside
        // the badge's own bounds.
        clipChildren = false
        clipToPadding = false
        inflate(context, R.layout.inapp_badge, this)
        badgeView = findViewById(R.id.badgeView)
        // Must follow the findViewById above, because badgeView is only assigned at that point.
        setBadgeView(campaign)
        if (campaign.badgeCloseButton) {
            badgeCloseButton = findViewById(R.id.badgeCloseButton)
            setBadgeCloseButton()
        } else {
            badgeCloseButton = null
        }

        // Badge type.
        if (type == 1) {
            leftMessage = findViewById(R.id.leftMessage)
            // Both messages start hidden; setBadgeDirection later shows at most the one on the
            // current side.
            leftMessage.visibility = INVISIBLE
            rightMessage = findViewById(R.id.rightMessage)
            rightMessage.visibility = INVISIBLE
            // Also sets text, margins and click handling on both messages, so it needs leftMessage
            // and rightMessage assigned first.
            val messageDrawable: MessageDrawable? = setMessageDrawable()
            // With a null drawable the sizes stay 0, which makes toggle's shift 0 and turns off
            // the vertical offset in collapse.
            if (messageDrawable == null) {
                messageHeight = 0
                messageWidth = 0
            } else {
                messageHeight = messageDrawable.intrinsicHeight
                messageWidth = messageDrawable.intrinsicWidth
            }

            // Close button for left and right message.
            if (campaign.creativeCloseButton) {
                leftMsgCloseButton = findViewById(R.id.leftMsgCloseButton)
                leftMsgCloseButton.visibility = INVISIBLE

                rightMsgCloseButton = findViewById(R.id.rightMsgCloseButton)
                rightMsgCloseButton.visibility = INVISIBLE

                fun setUpMessageCloseButton(closeButton: CloseButton) {
                    closeButton.setDrawable(true)
                    // A message close button is only visible while expanded, so its animated
                    // toggle always collapses the message.
                    closeButton.setOnClickListener { toggle(true) }
                }

                leftMsgCloseButton?.let { setUpMessageCloseButton(it) }
                rightMsgCloseButton?.let { setUpMessageCloseButton(it) }
            } else {
                leftMsgCloseButton = null
                rightMsgCloseButton = null
            }

            // When not expanded nothing more is needed, because both messages and their close
            // buttons were already hidden above.
            if (expanded) {
                // Show badge with message.
                setBadgeDirection(direction)
            }
        } else {
            leftMessage = null
            rightMessage = null
            messageHeight = 0
            messageWidth = 0
            leftMsgCloseButton = null
            rightMsgCloseButton = null
        }
    }

    /**
     * The button only shows when the campaign asks for it; clicking it closes the whole in-app
     * through the action listener.
     */
    private fun setBadgeCloseButton(): CloseButton? {
        return badgeCloseButton?.also { closeButton ->
            closeButton.setDrawable(true)
            closeButton.setOnClickListener {
                actionListener.onClosed()
            }
            closeButton.visibility = VISIBLE
        }
    }

    private fun setMessageDrawable(): MessageDrawable? {
        if (type != 1) return null
        // Room left beside the badge: screen width minus the badge, its margin and the message
        // margins on both sides.
        val messageMaxWidth =
            resources.displayMetrics.widthPixels -
                    dimension.badgeMargin -
                    dimension.badgeSize -
                    dimension.messageStartMargin -
                    dimension.messageEndMargin
        val text: String? = campaign.text
        val leftDrawable = MessageDrawable(
            context,
            text,
            messageMaxWidth.toFloat(),
            Direction.LEFT
        )
        val rightDrawable = MessageDrawable(
            context,
            text,
            messageMaxWidth.toFloat(),
            Direction.RIGHT
        )
        // Centres the message vertically against the badge: badge 120 and drawable 80 give (120 -
        // 80) / 2 = 20; a taller drawable gives 0.
        val msgTopMargin: Int = maxOf(dimension.badgeSize.toInt() - leftDrawable.intrinsicHeight, 0) / 2
        fun setUpMessage(message: MessageView, drawable: MessageDrawable) {
            message.setImageDrawable(drawable)
            message.text = text
            message.contentDescription = text

            message.layoutParams.let {
                (it as RelativeLayout.LayoutParams).setMargins(0, msgTopMargin, 0, 0)
                // Opens the campaign's deep link, closes the in-app if the campaign says so, then
                // collapses the message with animation.
                message.setOnClickListener {
                    displayDeepLink(context, campaign)
                    if (campaign.killOnDeepLinkClick) actionListener.onClosed()
                    toggle(true)
                }
            }
        }
        leftMessage?.let { setUpMessage(it, leftDrawable) }
        rightMessage?.let { setUpMessage(it, rightDrawable) }
        // Only the left drawable is returned; the message sizes in init come from it alone, so
        // both sides are taken to match in size.
        return leftDrawable
    }

    /**
     * Toggle message view without animation.
     *
     * @param leftMsg message on the side of the current direction.
     * @param rightMsg message on the opposite side.
     * @param leftCloseButton close button for [leftMsg].
     * @param rightCloseButton close button for [rightMsg].
     * @param shift distance that message move when its transition.
     */
    private fun staticToggle(
        leftMsg: MessageView,
        rightMsg: MessageView,
        leftCloseButton: CloseButton?,
        rightCloseButton: CloseButton?,
        shift: Float
    ) {
        // Both messages are reset, but visibility changes only on leftMsg, the current side; the
        // opposite message stays hidden as setBadgeDirection left it.
        if (expanded) {
            // Close message view.
            collapse(leftMsg, shift, true)
            collapse(rightMsg, -shift, true)
            leftMsg.visibility = INVISIBLE
            if (leftCloseButton != null && rightCloseButton != null) {
                collapse(leftCloseButton, shift, false)
                collapse(rightCloseButton, -shift, false)
                leftCloseButton.visibility = INVISIBLE
            }
            expanded = false
        } else {
            // Expand message view.
            expand(leftMsg)
            expand(rightMsg)
            leftMsg.visibility = VISIBLE
            if (leftCloseButton != null && rightCloseButton != null) {
                expand(leftCloseButton)
                expand(rightCloseButton)
                leftCloseButton.visibility = VISIBLE
            }
            expanded = true
        }
    }

    /**
     * Toggle message view with animation.
     *
     * @param leftMsg message on the side of the current direction.
     * @param rightMsg message on the opposite side.
     * @param leftCloseButton close button for [leftMsg].
     * @param rightCloseButton close button for [rightMsg].
     * @param shift distance that message move when its transition.
     */
    private fun animatedToggle(
        leftMsg: MessageView,
        rightMsg: MessageView,
        leftCloseButton: CloseButton?,
        rightCloseButton: CloseButton?,
        shift: Float
    ) {
        // Only the current-side message and its close button animate; the opposite ones jump
        // straight to the target state without a visibility change. Unlike staticToggle, this path
        // logs the toggle and may close the campaign.
        if (expanded) {
            // Close message view.
            animatedCollapse(leftMsg, shift, true)
            collapse(rightMsg, -shift, true)
            if (leftCloseButton != null && rightCloseButton != null) {
                animatedCollapse(leftCloseButton, shift, false)
                collapse(rightCloseButton, -shift, false)
            }
            logToggleEvent(context, notificationId, TOGGLE_STATE_CLOSE)
            // With killOnCollapse set, a user collapse also dismisses the whole in-app.
            if (campaign.killOnCollapse) actionListener.onClosed()
            expanded = false
        } else {
            // Expand message view.
            animatedExpand(leftMsg, shift, true)
            expand(rightMsg)
            if (leftCloseButton != null && rightCloseButton != null) {
                animatedExpand(leftCloseButton, shift, false)
                expand(rightCloseButton)
            }
            logToggleEvent(context, notificationId, TOGGLE_STATE_OPEN)
            expanded = true
        }
    }

    /**
     * Starts the view from the collapsed pose and eases it back to full size and opacity over 200
     * ms.
     */
    private fun animatedExpand(view: View, shift: Float, isMessage: Boolean) {
        view.visibility = VISIBLE
        collapse(view, shift, isMessage)
        view.animate().apply {
            alpha(1f)
            translationX(0f)
            translationY(0f)
            scaleX(1f)
            scaleY(1f)
            duration = 200
            interpolator = DecelerateInterpolator(1f)
            start()
        }
    }

    /**
     * Starts the view from the resting pose, then shrinks and fades it toward the collapsed pose,
     * hiding it when the animation ends.
     */
    private fun animatedCollapse(view: View, shift: Float, isMessage: Boolean) {
        view.visibility = VISIBLE
        expand(view)
        // Same offset as in collapse: messageHeight 200 and badgeSize 120 give -(80) / 4 = -20.
        val finalTranslateY: Float =
            if (isMessage && messageHeight > dimension.badgeSize) {
                // Adjust x and y in order to move message from center of badge.
                -(messageHeight - dimension.badgeSize).toFloat() / 4
            } else 0f

        // Animate to the collapsed state, then hide the view.
        view.animate().apply {
            alpha(0.3f)
            translationX(shift)
            translationY(finalTranslateY)
            scaleX(0.5f)
            scaleY(0.5f)
            duration = 200
            withEndAction {
                view.visibility = INVISIBLE
            }
            interpolator = AccelerateInterpolator(1f)
            start()
        }
    }

    /**
     * Resets alpha, translation and scale to their defaults; this is the expanded pose used by
     * both toggle paths.
     */
    private fun expand(view: View): View {
        // Return to default value.
        view.apply {
            alpha = 1f
            translationX = 0f
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
        }
        return view
    }

    /**
     * Change properties related to animation in view.
     */
    private fun collapse(view: View, shift: Float, isMessage: Boolean) {
        // Only messages taller than the badge get an upward offset; close buttons and short
        // messages keep translationY at 0.
        var finalTranslateY = 0f
        if (isMessage && messageHeight > dimension.badgeSize) {
            // adjust x and y in order to move message from center of badge
            finalTranslateY = -(messageHeight - dimension.badgeSize).toFloat() / 4
        }
        view.apply {
            alpha = 0.3f
            // shift is negative for LEFT, and the opposite message is passed -shift, so the two
            // sides slide in opposite directions.
            translationX = shift
            translationY = finalTranslateY
            scaleX = 0.5f
            scaleY = 0.5f
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A measure spec of 0 is UNSPECIFIED with size 0, so the badge always measures to its
        // content and ignores the parent's limits.
        super.onMeasure(0, 0)
    }

    fun setBadgeDirection(direction: Direction) {
        // The direction is stored before the type check, so non-message badges also keep it for
        // dragging.
        this.direction = direction
        if (type != 1) return
        // At most one side's message and close button is shown, and only while expanded; the other
        // side is always hidden.
        when (direction) {
            Direction.LEFT -> {
                if (expanded) {
                    leftMessage?.visibility = VISIBLE
                    leftMsgCloseButton?.visibility = VISIBLE
                } else {
                    leftMessage?.visibility = INVISIBLE
                    leftMsgCloseButton?.visibility = INVISIBLE
                }
                rightMessage?.visibility = INVISIBLE
                rightMsgCloseButton?.visibility = INVISIBLE
            }
            Direction.RIGHT -> {
                leftMessage?.visibility = INVISIBLE
                leftMsgCloseButton?.visibility = INVISIBLE
                if (expanded) {
                    rightMessage?.visibility = VISIBLE
                    rightMsgCloseButton?.visibility = VISIBLE
                } else {
                    rightMessage?.visibility = INVISIBLE
                    rightMsgCloseButton?.visibility = INVISIBLE
                }
            }
        }
    }

    fun toggle(animated: Boolean) {
        // Does nothing for other badge types, so callers may call it on any badge.
        if (type == 1 && leftMessage != null && rightMessage != null) {
            if (animated) {
                // For RIGHT the arguments are swapped, so the helpers' first arguments always
                // refer to the side that is shown.
                when (direction) {
                    Direction.LEFT -> animatedToggle(
                        leftMessage,
                        rightMessage,
                        leftMsgCloseButton,
                        rightMsgCloseButton,
                        -messageWidth.toFloat() / 3
                    )
                    Direction.RIGHT -> animatedToggle(
                        rightMessage,
                        leftMessage,
                        rightMsgCloseButton,
                        leftMsgCloseButton,
                        messageWidth.toFloat() / 3
                    )
                }
            } else {
                when (direction) {
                    Direction.LEFT -> staticToggle(
                        leftMessage,
                        rightMessage,
                        leftMsgCloseButton,
                        rightMsgCloseButton,
                        -messageWidth.toFloat() / 3
                    )
                    Direction.RIGHT -> staticToggle(
                        rightMessage,
                        leftMessage,
                        rightMsgCloseButton,
                        leftMsgCloseButton,
                        messageWidth.toFloat() / 3
                    )
                }
            }

            // Make sure that badge be on top of the others
            badgeView.bringToFront()
            // Brought forward after the badge so the close button stays drawn over the badge icon.
            if (badgeCloseButton != null && badgeCloseButton.visibility == VISIBLE) {
                badgeCloseButton.bringToFront()
            }
        }
    }
}
