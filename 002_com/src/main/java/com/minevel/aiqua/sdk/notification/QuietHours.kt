package com.minevel.aiqua.sdk.notification

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject

/**
 * Quiet hours, compared against the current time in UTC.
 * All values are integers in HHmmss form (ex: 12 AM = 00:00:00 = 0).
 * When the start is after the end, the range wraps past midnight.
 *
 * @property startTime start of the range in HHmmss form
 * @property endTime end of the range in HHmmss form
 */
internal class QuietHours(private val startTime: Int, private val endTime: Int) {
    companion object {
        @JvmStatic
        fun fromJson(jsonObject: JSONObject): QuietHours {
            return try {
                // A missing or non-string key surfaces as TimeFormatException, the single error
                // type callers handle.
                val startTime = parseTimeString(jsonObject.getString("start"))
                val endTime = parseTimeString(jsonObject.getString("end"))
                QuietHours(startTime, endTime)
            } catch (e: JSONException) {
                throw TimeFormatException(e)
            }
        }

        @Throws(TimeFormatException::class)
        private fun parseTimeString(time: String): Int {
            return try {
                // Input must be four characters "HHmm"; e.g. "2230" gives hour 22, minute 30,
                // stored as 223000 with zero seconds.
                if (time.length != 4) {
                    throw TimeFormatException("Unexpected length: ${time.length}")
                }
                val hour = time.toInt() / 100
                val minute = time.toInt() % 100
                if (hour < 0 || hour >= 24) {
                    throw TimeFormatException("Out of range: hour=$hour")
                }
                if (minute < 0 || minute >= 60) {
                    throw TimeFormatException("Out of range: minute=$minute")
                }
                return hour * 10000 + minute * 100
            } catch (numberFormatException: NumberFormatException) {
                throw TimeFormatException(numberFormatException)
            }
        }
    }

    fun isInQuietHours(currentTime: Long): Boolean {
        val currentDate = Date(currentTime)
        // A new formatter per call, since SimpleDateFormat is not thread-safe; times are read in
        // UTC, not local time.
        val timeFormat = SimpleDateFormat("HHmmss", Locale.ENGLISH)
        timeFormat.timeZone = TimeZone.getTimeZone("UTC")
        val currentTimeInteger = timeFormat.format(currentDate).toInt()

        // Both bounds are inclusive. With start 220000 and end 060000, 230000 and 050000 match but
        // 120000 does not; equal bounds match only that one second.
        val endBeforeStart = startTime > endTime
        val currentTimeAfterStart = currentTimeInteger >= startTime
        val currentTimeBeforeEnd = currentTimeInteger <= endTime

        return if (endBeforeStart) {
            currentTimeAfterStart || currentTimeBeforeEnd
        } else {
            currentTimeAfterStart && currentTimeBeforeEnd
        }
    }
}
