/*
 * Request for products matching a tag list, carrying a page number and seed that the builder
 * accumulates before build.
 */
package com.minevel.aiqua.api.request

import java.util.ArrayList

class TagsToProductsRequest private constructor(
    val numOfReturn: Int,
    val tags: ArrayList<String>,
    val requestedPage: Int,
    val seed: Long
) : Request {
    class Builder(private val tags: ArrayList<String>) : RequestBuilder() {
        private var requestedPage = 0
        /**
         * Stays -1 unless seed() is called before build.
         */
        private var seed: Long = -1

        /**
         * Each call advances one page from 0, so two calls before build request page 2.
         */
        fun nextPage() {
            requestedPage++
        }

        fun seed(seed: Long) {
            this.seed = seed
        }

        override fun build(): Request {
            return TagsToProductsRequest(numOfReturn, tags, requestedPage, seed)
        }
    }
}
