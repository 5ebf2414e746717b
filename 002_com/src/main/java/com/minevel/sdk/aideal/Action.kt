package com.minevel.sdk.aideal

/**
 * These values are passed to AiDeal.logAction to name the conversion event being logged.
 */
enum class Action {
    DidRedeemCoupon,
    /**
     * Tracks when user adds the product to the cart in a fragment or an activity.
     */
    DidAddToCart
}
