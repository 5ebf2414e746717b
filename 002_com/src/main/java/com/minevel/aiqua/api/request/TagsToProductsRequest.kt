/*
 * Request asking for products that match a list of tags, with paging and a seed on top of the
 * shared count. Each build() captures the builder's current page and seed.
 */
package com.minevel.aiqua.api.request

class TagsToProductsRequest private constructor(
    val numOfReturn: Int,
    val tags:ArrayList<String>,
    val requestedPage: Int,
    val seed:Long): Request{
    class Builder(private val tags:ArrayList<String>):RequestBuilder(){

        private var requestedPage = 0
        /**
         * Stays -1 unless seed() is called.
         */
        private var seed:Long = -1

        /**
         * Increment the requested page by 1
         */
        fun nextPage(){
            requestedPage++
        }

        fun seed(seed:Long){
            this.seed = seed
        }

        override fun build(): Request {
            return TagsToProductsRequest(numOfReturn, tags, requestedPage, seed)
        }
    }
}
