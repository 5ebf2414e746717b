/*
 * Shared base for the request builders, holding the result count that each subclass copies into
 * the request it builds.
 */
package com.minevel.aiqua.api.request

import com.minevel.common.MinevelLogger

abstract class RequestBuilder internal constructor() {
    protected var numOfReturn = 20
    fun numOfReturn(numOfReturn: Int): RequestBuilder {
        // Counts above 50 are clamped and logged, so 80 becomes 50, while zero or negative values
        // are stored unchanged.
        if (numOfReturn > 50) {
            this.numOfReturn = 50
            MinevelLogger.e("Return number should be less than 50, set to 50 by default")
        } else {
            this.numOfReturn = numOfReturn
        }
        return this
    }

    abstract fun build(): Request
}
