/*
 * Exception built from either a cause or a message, with no extra fields.
 */
package com.minevel.aiqua.sdk.inapp

class InvalidResourceException: Exception {
    constructor(t: Throwable) : super(t)
    constructor(msg: String) : super(msg)
}
