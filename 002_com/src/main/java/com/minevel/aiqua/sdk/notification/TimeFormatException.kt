/*
 * Checked error for quiet-hours time strings that wraps either a cause or a message.
 */
package com.minevel.aiqua.sdk.notification

internal class TimeFormatException : Exception {
    constructor(t: Throwable) : super(t)
    constructor(msg: String) : super(msg)
}
