/*
 * Request pairing a result count with a tag name, constructible only through its nested builder.
 */
package com.minevel.aiqua.api.request

class TagToTagsRequest private constructor(
    val numOfReturn: Int,
    val tagName: String
) : Request {
    class Builder(private val tagName: String) : RequestBuilder() {
        override fun build(): Request {
            return TagToTagsRequest(numOfReturn, tagName)
        }
    }
}
