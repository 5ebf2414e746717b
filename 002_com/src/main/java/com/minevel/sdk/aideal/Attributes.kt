package com.minevel.sdk.aideal

/**
 * Attributes of the AiDeal product or conversion events.
 */
data class Attributes(
    val pageTypes: ArrayList<PageType>?,
    val loggedIn: Boolean?,
    val itemPrice: Float?,
    val cartPrice: Float?,
) {
    class Builder {
        /**
         * This list starts empty, so built attributes always hold a list. The other fields stay
         * null unless set.
         */
        private var pageTypes: ArrayList<PageType> = ArrayList()
        private var loggedIn: Boolean? = null
        private var itemPrice: Float? = null
        private var cartPrice: Float? = null

        /**
         * Set a page type, multiple values can be appended by using the method multiple times.
         *
         * @param type PageType
         */
        fun pageType(type: PageType): Builder {
            this.pageTypes.add(type)
            return this
        }

        /**
         * Set multiple page types.
         *
         * @param types PageTypes
         */
        fun pageTypes(types: ArrayList<PageType>): Builder {
            // Types are appended, not replaced. For example, pageType(CART) then pageTypes([ITEM])
            // gives [CART, ITEM].
            this.pageTypes.addAll(types)
            return this
        }

        /**
         * If the user is logged in.
         *
         * @param isLogIn true if the user is logged in
         */
        fun loggedIn(isLogIn: Boolean?): Builder {
            this.loggedIn = isLogIn
            return this
        }

        /**
         * Item price to be shown in the recommendation.
         *
         * @param price item price
         */
        fun itemPrice(price: Float?): Builder {
            this.itemPrice = price
            return this
        }

        /**
         * Cart price to be shown in the recommendation.
         *
         * @param price cart price
         */
        fun cartPrice(price: Float?): Builder {
            this.cartPrice = price
            return this
        }

        /**
         * Builds the attributes.
         *
         * @return built attributes
         */
        fun build(): Attributes {
            // The builder's list is copied, so adding page types to this builder
            // afterwards does not change attributes built earlier.
            return Attributes(ArrayList(pageTypes), loggedIn, itemPrice, cartPrice)
        }
    }
}
