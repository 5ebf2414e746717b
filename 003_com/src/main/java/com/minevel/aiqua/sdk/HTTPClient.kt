/*
 * Performs a blocking HTTP request with the default method (GET). A 200 response body is turned
 * into a typed value through a ResponseParser, and every failure reaches the caller as
 * IOException.
 */
package com.minevel.aiqua.sdk

import com.minevel.common.MinevelLogger.Loggers
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

internal class HTTPClient {

    @Throws(IOException::class)
    fun <T> request(url: URL, responseParser: ResponseParser<T>): T {
        Loggers.d("Requesting: %s", url)
        var inputStream: InputStream? = null
        var conn: HttpURLConnection? = null
        try {
            conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT_MILLIS
            conn.readTimeout = TIMEOUT_MILLIS
            conn.connect()
            Loggers.d("Response Code: %d", conn.responseCode)
            // Any status other than 200, including other 2xx codes, is an error. The IOException
            // thrown here is caught below and wrapped again.
            return if (HttpURLConnection.HTTP_OK == conn.responseCode) {
                inputStream = conn.inputStream
                val resp = responseParser.parse(inputStream)
                Loggers.d("Response is: %s", resp)
                resp
            } else {
                Loggers.d("Response is not updated")
                throw IOException("HTTPClient request error")
            }
        } catch (e: Exception) {
            Loggers.d(e, "Exception in HTTP request")
            // Parser and connection errors are rewrapped, so callers only ever see IOException,
            // with the original as its cause.
            throw IOException("HTTPClient request error", e)

        } finally {
            // Closes and disconnects on every path; inputStream is still null when the status was
            // not 200.
            Utility.closeQuietly(inputStream)
            conn?.disconnect()
        }
    }

    companion object {
        private const val TIMEOUT_MILLIS = 30000
    }
}
