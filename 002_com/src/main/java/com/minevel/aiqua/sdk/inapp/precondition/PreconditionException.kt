/*
 * Single error type for precondition parsing, carrying a cause or a message.
 */
package com.minevel.aiqua.sdk.inapp.precondition

internal class PreconditionException : Exception {

    constructor(t: Throwable): super(t)
    constructor(msg: String):super(msg)
}
