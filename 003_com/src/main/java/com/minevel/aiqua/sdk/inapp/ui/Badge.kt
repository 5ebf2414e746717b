/*
 * Builds a draggable badge with an optional close button and, only when the campaign type is 1, a
 * message bubble on the left or right of the badge. The init block inflates the layout, wires the
 * badge and its close button, then sizes and places both message views through setupMessage.
 * Tapping a message or its close button calls toggle, which picks the active side from direction
 * and either snaps or animates the views between a full-size expanded pose and a shrunken, faded
 * collapsed pose. The shared expanded flag records the current pose, and setBadgeDirection uses it
 * to show only the active side's views.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import com.minevel.aiqua.sdk.InAppManager
import com.minevel.aiqua.sdk.inapp.displayDeepLink
import com.minevel.aiqua.sdk.inapp.logToggleEvent
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.syleza.qg.R
import kotlin.math.max

@SuppressLint("ViewConstructor")
class Badge(
    context: Context,
    campaign: InAppContent,
    expanded: Boolean,
    direction: Direction,
    actionListener: InAppManager.InAppActionListener,
    dragListener: DraggableView.Listener
) : DraggableView(context, campaign, direction, actionListener, dragListener) {

    /**
     * Current pose of the message; flipped only at the end of staticToggle and animatedToggle, and
     * read by setBadgeDirection to decide visibility.
     */
    var expanded: Boolean

    private val type = campaign.type

    override val badgeView: GifView
    private val badgeCloseButton: CloseButton?
    private val leftMessage: MessageView?
    private val rightMessage: MessageView?
    private val leftMsgCloseButton: CloseButton?
    private val rightMsgCloseButton: CloseButton?

    var messageWidth = 0
    private var messageHeight = 0

    init {
        this.expanded = expanded
        // Collapsed views are translated outside their slot, so clipping is turned off to keep
        // them drawn while they slide.
        clipChildren = false
        clipToPadding = false

        inflate(context, R.layout.inapp_badge, this)

        badgeView = findViewById<GifView>(R.id.badgeView)!!
        setBadgeView(campaign)

        if (campaign.badgeCloseButton) {
            badgeCloseButton = findViewById(R.id.badgeCloseButton)
            setBadgeCloseButton()
        } else {
            badgeCloseButton = null
        }

        // Only type 1 has message views; for any other type every message field is null and toggle
        // returns at once.
        if (type == 1) {
            leftMessage = findViewById(R.id.leftMessage)
            // Both sides start hidden; setBadgeDirection later reveals just the one matching
            // direction.
            leftMessage?.visibility = View.INVISIBLE
            rightMessage = findViewById(R.id.rightMessage)
            rightMessage?.visibility = View.INVISIBLE
            setupMessage()

            if (campaign.creativeCloseButton) {
                leftMsgCloseButton = findViewById(R.id.leftMsgCloseButton)
                leftMsgCloseButton?.visibility = View.INVISIBLE
                rightMsgCloseButton = findViewById(R.id.rightMsgCloseButton)
                rightMsgCloseButton?.visibility = View.INVISIBLE

                // Both message close buttons share the same setup, and tapping either collapses
                // the message with animation and no forced close.
                val setUpMessageCloseButton = { closeButton: CloseButton ->
                    closeButton.setDrawable(true)
                    closeButton.setOnClickListener {
                        toggle(true, false)
                    }
                }
                leftMsgCloseButton?.let {
                    setUpMessageCloseButton(it)
                }
                rightMsgCloseButton?.let {
                    setUpMessageCloseButton(it)
                }
            } else {
                leftMsgCloseButton = null
                rightMsgCloseButton = null
            }
            // When not expanded the views are already INVISIBLE, so only the expanded case needs a
            // side chosen here.
            if (expanded) setBadgeDirection(direction)
        } else {
            leftMessage = null
            rightMessage = null
            leftMsgCloseButton = null
            rightMsgCloseButton = null
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measure with unspecified specs, ignoring the given constraints
        super.onMeasure(0, 0)
    }

    fun setBadgeDirection(direction: Direction) {
        this.direction = direction

        // The direction is stored for every type, but visibility is only managed for type 1. A
        // direction other than LEFT or RIGHT leaves all visibility unchanged.
        if (type != 1) return
        when (direction) {
            Direction.LEFT -> {
                if (expanded) {
                    leftMessage?.visibility = View.VISIBLE
                    leftMsgCloseButton?.visibility = View.VISIBLE
                } else {
                    leftMessage?.visibility = View.INVISIBLE
                    leftMsgCloseButton?.visibility = View.INVISIBLE
                }
                rightMessage?.visibility = View.INVISIBLE
                rightMsgCloseButton?.visibility = View.INVISIBLE
            }
            Direction.RIGHT -> {
                leftMessage?.visibility = View.INVISIBLE
                leftMsgCloseButton?.visibility = View.INVISIBLE

                if (expanded) {
                    rightMessage?.visibility = View.VISIBLE
                    rightMsgCloseButton?.visibility = View.VISIBLE
                } else {
                    rightMessage?.visibility = View.INVISIBLE
                    rightMsgCloseButton?.visibility = View.INVISIBLE
                }
            }
            else -> {
            }
        }
    }

    /**
     * Returns null and does nothing when the badge close button was not requested; otherwise it
     * shows the button, and tapping it calls actionListener.onClosed.
     */
    private fun setBadgeCloseButton(): CloseButton? =
        badgeCloseButton?.apply {
            setDrawable(true)
            setOnClickListener {
                actionListener.onClosed()
            }
            visibility = View.VISIBLE
        }


    private fun setupMessage() {
        if (type != 1) {
            messageWidth = 0
            messageHeight = 0
            return
        }

        // The message height must be known before the top margin is computed, so the drawables are
        // built first.
        val screenWidth = resources.displayMetrics.widthPixels
        setupMessageDrawable(screenWidth)
        val text = campaign.text

        // Centres a shorter message on the badge: with badgeSize 60 and messageHeight 40 the
        // margin is (60 - 40) / 2 = 10; a message taller than the badge gets 0.
        val topMargin = max(dimension.badgeSize.toInt() - messageHeight, 0) / 2

        val setup = { message: MessageView ->
            message.text = text
            message.contentDescription = text
            val params = message.layoutParams as RelativeLayout.LayoutParams
            params.setMargins(0, topMargin, 0, 0)

            message.setOnClickListener {
                displayDeepLink(context, campaign)
                // The message closes on tap only when there is a deep link and the campaign asks
                // to be killed on its click; otherwise the tap just collapses it.
                val closeOnClick = campaign.deepLink.isNotEmpty() && campaign.killOnDeepLinkClick
                toggle(true, closeOnClick)
            }
        }
        leftMessage?.let {
            setup(it)
        }
        rightMessage?.let {
            setup(it)
        }
    }

    fun setupMessageDrawable(screenWidth: Int) {
        if (type != 1) return
        // Room left for the bubble after the badge and its margins, so the text can wrap to fit
        // the screen width.
        val maxMessageWidth: Float = screenWidth.toFloat() -
                dimension.badgeMargin -
                dimension.badgeSize -
                dimension.messageStartMargin -
                dimension.messageEndMargin
        val text = campaign.text
        val leftMessageDrawable =
            MessageDrawable(context, text, maxMessageWidth, Direction.LEFT)

        val rightMessageDrawable =
            MessageDrawable(context, text, maxMessageWidth, Direction.RIGHT)

        // Both drawables hold the same text and width limit, so the left one's size is used for
        // both sides.
        messageHeight = leftMessageDrawable.intrinsicHeight
        messageWidth = leftMessageDrawable.intrinsicWidth

        leftMessage?.setImageDrawable(leftMessageDrawable)
        rightMessage?.setImageDrawable(rightMessageDrawable)
    }

    fun toggle(animated: Boolean, killOnDeepLinkClick: Boolean) {
        if (type != 1) return
        // Both views exist together for type 1, so this only guards a layout that lacks them.
        if (leftMessage == null || rightMessage == null) return
        if (animated) {
            when (direction) {
                // The LEFT bubble collapses by sliding left toward the badge: with messageWidth
                // 300, shiftX is -100; the RIGHT branch uses +100.
                Direction.LEFT -> animatedToggle(
                    leftMessage,
                    rightMessage,
                    leftMsgCloseButton,
                    rightMsgCloseButton,
                    -messageWidth.toFloat() / 3,
                    killOnDeepLinkClick
                )
                Direction.RIGHT -> animatedToggle(
                    rightMessage,
                    leftMessage,
                    rightMsgCloseButton,
                    leftMsgCloseButton,
                    messageWidth.toFloat() / 3,
                    killOnDeepLinkClick
                )
                else -> {
                }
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
                else -> {
                }
            }
        }

        // Make sure badge and its close button aren't hidden behind message
        badgeView.bringToFront()
        // Only a visible close button is raised, so a hidden one cannot end up above the message.
        badgeCloseButton?.let {
            if (it.visibility == View.VISIBLE) it.bringToFront()
        }
    }

    /**
     * Snaps without animation or logging. The inactive side's transform follows the active one,
     * but its visibility is left unchanged, so it stays hidden until setBadgeDirection shows it.
     */
    private fun staticToggle(
        message1: MessageView,
        message2: MessageView,
        closeButton1: CloseButton?,
        closeButton2: CloseButton?,
        shiftX: Float
    ) {
        if (expanded) {
            collapse(message1, shiftX, true)
            collapse(message2, -shiftX, true)
            message1.visibility = View.INVISIBLE

            // Close buttons are moved only when both sides have one, which holds whenever
            // creativeCloseButton was set.
            if (closeButton1 != null && closeButton2 != null) {
                collapse(closeButton1, shiftX, false)
                collapse(closeButton2, -shiftX, false)
                closeButton1.visibility = View.INVISIBLE
            }
            expanded = false
        } else {
            expand(message1)
            expand(message2)
            message1.visibility = View.VISIBLE

            if (closeButton1 != null && closeButton2 != null) {
                expand(closeButton1)
                expand(closeButton2)
                closeButton1.visibility = View.VISIBLE
            }
            expanded = true
        }
    }

    /**
     * Only the active side is animated; the hidden side is snapped to the matching pose so a later
     * side switch starts consistent. The expanded flag flips as soon as the animations start,
     * before they finish.
     */
    private fun animatedToggle(
        message1: MessageView,
        message2: MessageView,
        closeButton1: CloseButton?,
        closeButton2: CloseButton?,
        shiftX: Float,
        killOnDeepLinkClick: Boolean
    ) {
        if (expanded) {
            animatedCollapse(message1, shiftX, true, killOnDeepLinkClick)
            collapse(message2, -shiftX, true)

            if (closeButton1 != null && closeButton2 != null) {
                animatedCollapse(closeButton1, shiftX, false, killOnDeepLinkClick)
                collapse(closeButton2, -shiftX, false)
            }
            // A toggle event is recorded only on animated toggles, with the close or open state
            // constant from the companion object.
            logToggleEvent(context, notificationId, TOGGLE_STATE_CLOSE)
            expanded = false
        } else {
            animatedExpand(message1, shiftX, true)
            expand(message2)

            if (closeButton1 != null && closeButton2 != null) {
                animatedExpand(closeButton1, shiftX, false)
                expand(closeButton2)
            }
            logToggleEvent(context, notificationId, TOGGLE_STATE_OPEN)
            expanded = true
        }
    }

    /**
     * Starts from the collapsed pose so the animation grows the view out of the badge over 200 ms.
     */
    private fun animatedExpand(view: View, shiftX: Float, isMessage: Boolean) {
        view.visibility = View.VISIBLE
        collapse(view, shiftX, isMessage)
        view.animate().apply {
            alpha(1f)
            translationX(0f)
            translationY(0f)
            scaleX(1f)
            scaleY(1f)
        }
            .setDuration(200)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    /**
     * Resets to the expanded pose first so the shrink always starts from full size, even if a
     * previous animation was interrupted.
     */
    private fun animatedCollapse(
        view: View,
        shiftX: Float,
        isMessage: Boolean,
        killOnDeepLinkClick: Boolean
    ) {
        view.visibility = View.VISIBLE
        expand(view)

        // Badge and message aren't the same height, shift message up a little to align centers
        val shiftY = if (isMessage && messageHeight > dimension.badgeSize) {
            -(messageHeight - dimension.badgeSize) / 4f
        } else {
            0f
        }

        view.animate().apply {
            alpha(0.3f)
            translationX(shiftX)
            translationY(shiftY)
            scaleX(0.5f)
            scaleY(0.5f)
            // Hiding waits for the end of the animation so the view fades out visibly first.
            // onClosed is called only for the message, never for its close button, so one collapse
            // closes at most once; the trigger is either the deep-link flag passed in or
            // campaign.killOnCollapse.
            withEndAction {
                view.visibility = View.INVISIBLE
                if (isMessage && (killOnDeepLinkClick || campaign.killOnCollapse)) {
                    actionListener.onClosed()
                }
            }
        }
            .setDuration(200)
            .setInterpolator(AccelerateInterpolator())
            .start()
    }

    private fun expand(view: View): View {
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
     * Mirrors the end state of animatedCollapse without animating; for example, messageHeight 100
     * and badgeSize 60 give shiftY -(100 - 60) / 4 = -10, lifting the shrunken bubble up.
     */
    private fun collapse(view: View, shiftX: Float, isMessage: Boolean) {
        val shiftY = if (isMessage && messageHeight > dimension.badgeSize) {
            -(messageHeight - dimension.badgeSize) / 4f
        } else {
            0f
        }
        view.apply {
            alpha = 0.3f
            translationX = shiftX
            translationY = shiftY
            scaleX = 0.5f
            scaleY = 0.5f
        }
    }

    companion object {
        const val NOTIFICATION_ID = "notificationId"
        /**
         * Values passed to logToggleEvent to mark whether a toggle opened or closed the message.
         */
        const val TOGGLE_STATE_OPEN = "open"
        const val TOGGLE_STATE_CLOSE = "close"
    }
}
