/*
 * Request pairing a result count with a user id, constructible only through its nested builder.
 */
package com.minevel.aiqua.api.request

class UserToTagsRequest private constructor(
    val numOfReturn: Int,
    val userId: String
) : Request {
    class Builder(private val userId: String) : RequestBuilder() {
        override fun build(): Request {
            return UserToTagsRequest(numOfReturn, userId)
        }
    }
}
