/*
 * Request carrying only the result count for a popular-tags lookup, created through its builder.
 */
package com.minevel.aiqua.api.request

class PopularTagsRequest private constructor(val numOfReturn: Int):Request {
    class Builder: RequestBuilder(){
        override fun build(): Request {
            return PopularTagsRequest(numOfReturn)
        }
    }
}
