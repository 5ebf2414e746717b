/*
 * Parses a response stream into a value of type T, and may throw IOException while reading.
 */
package com.minevel.aiqua.sdk

import java.io.IOException
import java.io.InputStream

interface ResponseParser<T> {
    @Throws(IOException::class)
    fun parse(inputStream: InputStream): T
}
