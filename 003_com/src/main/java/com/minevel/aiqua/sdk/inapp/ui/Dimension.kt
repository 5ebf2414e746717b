/*
 * Reads the in-app overlay's size and spacing resources once, as pixel floats from
 * Resources.getDimension, for the badge, close button, shadow, delete button and message views.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import com.syleza.qg.R

class Dimension(context: Context) {

    val badgeSize: Float
    val badgeMargin: Float
    val closeButtonSize: Float
    val shadowSize: Float
    val shadowShiftX: Float
    val shadowShiftY: Float
    val deleteButtonSize: Float
    val deleteButtonMargin: Float
    /**
     * Radius in pixels: a badge released closer than this to the delete button closes the in-app.
     */
    val deleteDistance: Float
    val messageStartMargin: Float
    val messageEndMargin: Float

    init {
        val resources = context.resources
        badgeSize = resources.getDimension(R.dimen.badge_size)
        badgeMargin = resources.getDimension(R.dimen.badge_margin)
        closeButtonSize = resources.getDimension(R.dimen.close_button_size)
        shadowSize = resources.getDimension(R.dimen.shadow_size)
        shadowShiftX = resources.getDimension(R.dimen.shadow_shift_X)
        shadowShiftY = resources.getDimension(R.dimen.shadow_shift_Y)
        deleteButtonSize = resources.getDimension(R.dimen.delete_button_size)
        // DeleteButton uses this as its bottom margin.
        deleteButtonMargin = resources.getDimension(R.dimen.delete_button_bottom_margin)
        deleteDistance = resources.getDimension(R.dimen.delete_distance)
        messageStartMargin = resources.getDimension(R.dimen.message_start_margin)
        messageEndMargin = resources.getDimension(R.dimen.message_end_margin)
    }
}
