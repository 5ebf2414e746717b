/*
 * Holds a daily quiet period read from the JSON clock strings "start" and "end", and tells whether
 * an epoch-millisecond time falls inside it, compared in UTC. Both bounds and the current time
 * become HHmmss integers, so a plain numeric comparison orders them.
 */
package com.minevel.aiqua.sdk.notification

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject

internal class BlackoutWindow(
    val start: Int,
    val end: Int
) {

    companion object {

        private const val HOUR_SHIFT = 10000
        private const val MINUTE_SHIFT = 100

        @JvmStatic
        @Throws(IllegalSchemaException::class)
        fun from(json: JSONObject): BlackoutWindow {
            try {
                val start = parseClockTime(json.getString("start"))
                val end = parseClockTime(json.getString("end"))
                return BlackoutWindow(start, end)
            } catch (ex: JSONException) {
                throw IllegalSchemaException(ex)
            }
        }

        @Throws(IllegalSchemaException::class)
        private fun parseClockTime(string: String): Int {
            try {
                // Length is checked before parsing, so "930" is refused rather than read as 9:30.
                if (string.length != 4) {
                    throw IllegalSchemaException("Unexpected length: ${string.length}")
                }
                val hour = Integer.parseInt(string) / 100
                val minute = Integer.parseInt(string) % 100
                if (hour < 0 || hour >= 24) {
                    throw IllegalSchemaException("Out of range: hour=${hour}")
                }
                if (minute < 0 || minute >= 60) {
                    throw IllegalSchemaException("Out of range: minute=${minute}")
                }
                // Packs the time into HHmmss with seconds at zero: "0930" gives 9 * 10000 + 30 *
                // 100 = 93000.
                return hour * HOUR_SHIFT + minute * MINUTE_SHIFT
            } catch (e: NumberFormatException) {
                throw IllegalSchemaException(e)
            }
        }
    }

    fun inBlackoutWindow(currentTime: Long): Boolean {
        val currentDate = Date(currentTime)
        val sdf = SimpleDateFormat("HHmmss", Locale.ENGLISH)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val current = Integer.parseInt(sdf.format(currentDate))
        // When start is greater than end, the window wraps past midnight. For 2200 to 0600,
        // 23:15:30 gives 231530 >= 220000 and 03:00:00 gives 30000 <= 60000, so both are inside,
        // while noon is outside. Both bounds are inclusive.
        return if (start > end) {
            current >= start || current <= end
        } else {
            current >= start && current <= end
        }
    }
}
