/*
 * Decides whether a moment falls inside a daily quiet window stored as HHmmss integers in UTC,
 * with both ends inclusive. parse reads "start" and "end" as "HHmm" strings from JSON and reports
 * any bad input as QuietHoursParseException.
 */
package com.minevel.aiqua.sdk.notification

import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class QuietHours(private val start: Int, private val end: Int) {

    fun isWithinRange(currentTime: Long): Boolean {
        val date = Date(currentTime)
        // A new SimpleDateFormat is built on each call, because the class isn't thread-safe.
        val format = SimpleDateFormat("HHmmss", Locale.ENGLISH)
        format.timeZone = TimeZone.getTimeZone("UTC")
        // 14:05:30 UTC becomes 140530, which compares directly with the parsed bounds.
        val currentTimeOfDay = format.format(date).toInt()
        // When start equals end, the window covers only that exact second.
        val overnight = start > end
        val afterStart = currentTimeOfDay >= start
        // An end parsed from "0659" is 65900, so 06:59:30 (65930) is already outside.
        val beforeEnd = currentTimeOfDay <= end
        return if (overnight) { // E.g. 23:00:00 - 06:59:00
            afterStart || beforeEnd // cur >= 23:00:00 || cur <= 06:59:00
        } else { // E.g. 08:00:00 - 20:59:00
            afterStart && beforeEnd // 08:00:00 <= cur <= 20:59:00
        }
    }

    companion object {
        @JvmStatic
        fun parse(json: JSONObject): QuietHours =
            try {
                QuietHours(parseTime(json.getString("start")), parseTime(json.getString("end")))
            } catch (e: JSONException) {
                throw QuietHoursParseException(e)
            }

        // Converts "HHmm" into the HHmmss integer form used by isWithinRange.
        private fun parseTime(string: String): Int =
            try {
                // "0730" gives hour 7, minute 30 and the value 73000; "730" fails the length check
                // and "0775" fails the minute check.
                val length = string.length
                val expectedLength = 4
                if (length != expectedLength) {
                    throw QuietHoursParseException("Unexpected length: $length")
                }
                val hour = string.toInt() / 100
                val minutes = string.toInt() % 100
                if (hour < 0 || hour >= 24) {
                    throw QuietHoursParseException("Out of range: hour=$hour")
                }
                if (minutes < 0 || minutes >= 60) {
                    throw QuietHoursParseException("Out of range: minute=$minutes")
                }
                hour * 10000 + minutes * 100
            } catch (e: NumberFormatException) {
                throw QuietHoursParseException(e)
            }
    }
}
