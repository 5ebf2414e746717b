/*
 * ResponseParser that turns an HTTP response body into a JSONObject.
 */
package com.minevel.aiqua.sdk

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import org.json.JSONObject

internal class JSONResponseParser : ResponseParser<JSONObject> {
    @Throws(IOException::class)
    override fun parse(inputStream: InputStream): JSONObject {
        return try {
            val bufReader = BufferedReader(InputStreamReader(inputStream))
            // Only the first line is read, so JSON broken across lines fails, and an empty stream
            // fails too. Every failure becomes IOException without its cause.
            JSONObject(bufReader.readLine())
        } catch (ex: Exception) {
            throw IOException("Response cannot be parsed to JSON")
        }
    }
}
