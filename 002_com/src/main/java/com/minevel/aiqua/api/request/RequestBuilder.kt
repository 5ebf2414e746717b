/*
 * Base builder that holds the result count shared by every request type, and leaves each subclass
 * to turn that count into its own request.
 */
package com.minevel.aiqua.api.request

import com.minevel.common.MinevelLogger

abstract class RequestBuilder{
    protected var numOfReturn = 20

    fun numOfReturn(numOfReturn:Int):RequestBuilder{
        // Counts above 50 are clamped and logged, so 80 becomes 50. Any other value is stored as
        // given, so 30 stays 30.
        if(numOfReturn > 50) {
            this.numOfReturn = 50
            MinevelLogger.Loggers.e("Return number should be less than 50, set to 50 by default")
        }else{
            this.numOfReturn = numOfReturn
        }
        return this
    }
    abstract fun build(): Request
}
