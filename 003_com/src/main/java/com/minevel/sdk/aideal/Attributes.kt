/*
 * Carries the page attributes that AiDeal.startLogging takes: a list of page types, a login state,
 * and item and cart prices, each nullable. Builder collects them step by step, and build turns
 * them into an Attributes.
 */
package com.minevel.sdk.aideal

data class Attributes(
    val pageTypes: ArrayList<PageType>?,
    val loggedIn: Boolean?,
    val itemPrice: Float?,
    val cartPrice: Float?
) {

    class Builder {
        /**
         * Starts empty, so an Attributes from build always has a non-null, possibly empty,
         * pageTypes list, even though the constructor accepts null.
         */
        private var pageTypes = ArrayList<PageType>()
        private var loggedIn: Boolean? = null
        private var itemPrice: Float? = null
        private var cartPrice: Float? = null

        fun pageType(type: PageType) = apply {
            pageTypes.add(type)
        }

        fun pageTypes(types: ArrayList<PageType>) = apply {
            pageTypes.addAll(types)
        }

        fun loggedIn(isLogIn: Boolean?) = apply {
            loggedIn = isLogIn
        }

        fun itemPrice(price: Float?) = apply {
            itemPrice = price
        }

        fun cartPrice(price: Float?) = apply {
            cartPrice = price
        }

        /**
         * The result gets its own copy of this builder's list; later pageType calls do not change it.
         */
        fun build() = Attributes(
            pageTypes = ArrayList(pageTypes),
            loggedIn = loggedIn,
            itemPrice = itemPrice,
            cartPrice = cartPrice
        )
    }
}
