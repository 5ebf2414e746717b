package com.minevel.aiqua.sdk.notification

/**
 * This exception is thrown when the schema of a JSON object is invalid.
 */
internal class IllegalSchemaException : Exception {

    constructor(msg: String) : super(msg)
    /**
     * Wraps a cause such as JSONException or NumberFormatException so callers catch one type.
     */
    constructor(t: Throwable) : super(t)
}
