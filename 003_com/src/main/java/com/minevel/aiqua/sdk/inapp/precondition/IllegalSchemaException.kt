/*
 * Signals precondition JSON that is malformed or breaks a schema rule.
 */
package com.minevel.aiqua.sdk.inapp.precondition

class IllegalSchemaException : Exception {
    constructor(t: Throwable) : super(t)
    constructor(msg: String) : super(msg)
}
