/*
 * Request holding only a result count, created solely through its nested builder.
 */
package com.minevel.aiqua.api.request

class PopularTagsRequest private constructor(
    val numOfReturn: Int
) : Request {
    class Builder : RequestBuilder() {
        override fun build(): Request {
            return PopularTagsRequest(numOfReturn)
        }
    }
}
