/*
 * Persists push notification data as JSON strings in preferences under two keys. storeNotification
 * appends a message to "notificationStringArray", capped by the "maxNumStoredNotifications"
 * preference (default 20), and removes expired entries only while the list is under that cap. The
 * getters, deleteStoredNotifications and deleteNotificationAtIndex read and rewrite that same
 * list. A separate "notificationTupleArray" holds up to 10 notificationId/rno pairs, used by
 * isNotificationWithRnoPresent to check whether a pair was seen.
 */
package com.minevel.aiqua.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.minevel.common.MinevelLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NotificationStorage {
    /**
     * A new formatter is made on each call, and Locale.ROOT keeps the digits locale-independent.
     * The time is written in the device's default time zone with no zone suffix, for example
     * 2024-01-05T14:03:09.
     */
    private static synchronized String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        return format.format(date);
    }

    /**
     * A JSON parse failure is logged and leaves the stored list untouched, because
     * notificationJsonArray stays null and nothing is written.
     */
    static void storeNotification(Context context, JSONObject msg) {
        if (msg != null) {
            try {
                msg.put("qgTimestamp", formatDate(new Date()));
            } catch (JSONException e) {
                MinevelLogger.d(e, "Exception");
            }
        }
        JSONArray notificationJsonArray = null;
        String notificationString = Utility.getPreference(context, "notificationStringArray", "[]");

        long maxNumStoredNotifications = Utility.getPreferenceLong(context, "maxNumStoredNotifications", 20L);

        try {
            notificationJsonArray = new JSONArray(notificationString);
            int notificationCount = notificationJsonArray.length();

            // Under the cap, expired entries are dropped before appending. For example, with a cap
            // of 20 and 7 stored, 2 of them expired, the result holds 6.
            if (notificationCount < maxNumStoredNotifications) {
                notificationJsonArray = deleteExpiredNotifications(context, notificationJsonArray, Utility.getCurrentTimeInSeconds());
                notificationJsonArray.put(msg);
            } else {
                JSONArray jsonArray = new JSONArray();
                notificationJsonArray.put(msg);

                int offset = notificationJsonArray.length() - (int) maxNumStoredNotifications;
                for (int pos = offset; pos < notificationJsonArray.length(); pos++) {
                    jsonArray.put(pos - offset, notificationJsonArray.opt(pos));
                }
                notificationJsonArray = new JSONArray(jsonArray.toString());
            }
        } catch (JSONException e) {
            MinevelLogger.d(e, "Error in loading notificationStorageJson in to array");
        }

        if (notificationJsonArray != null) {
            Utility.setPreference("notificationStringArray", notificationJsonArray.toString(), context);
        }
        MinevelLogger.d("Stored Notifications");
        if (notificationJsonArray != null) {
            MinevelLogger.d("Number of stored notifications: %d", notificationJsonArray.length());
            MinevelLogger.d("Notifications: %s", notificationJsonArray);
        }
        MinevelLogger.d("Current time: %d", Utility.getCurrentTimeInSeconds());
    }

    /**
     * Builds a new array rather than editing the input. Entries that are not JSON objects throw,
     * are logged and are skipped. An entry with no "expiry" counts as 0, so it is kept only when
     * storage is enabled.
     */
    static JSONArray deleteExpiredNotifications(Context context, JSONArray notificationJsonArray, Long currentTimeInSeconds) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < notificationJsonArray.length(); i++) {
            try {
                // The storage flag is read again for each element, not once per call.
                Boolean isPushNotificationStorageAllowed = Utility.getPreferenceBoolean(context, "pushNotificationStorageEnabled", false);
                JSONObject jsonObject = notificationJsonArray.getJSONObject(i);

                // keeps every notification when storage is enabled, otherwise only unexpired ones
                if (isPushNotificationStorageAllowed || jsonObject.optLong("expiry", 0) > currentTimeInSeconds) {
                    jsonArray.put(jsonObject);
                }
            } catch (JSONException e) {
                MinevelLogger.d(e, "Error in loading notificationStorageJson in to array");
            }
        }
        return jsonArray;
    }

    /**
     * Returns null when the stored string is not a valid JSON array, so callers must handle null.
     */
    static JSONArray getStoredNotifications(Context context) {
        SharedPreferences preferences = Utility.getSharedPreferences(context);
        String notificationString = preferences.getString("notificationStringArray", "[]");
        JSONArray notificationJsonArray = null;
        try {
            notificationJsonArray = new JSONArray(notificationString);
        } catch (JSONException e) {
            MinevelLogger.d(e, "Error in loading notificationStorageJson in to array");
        }
        return notificationJsonArray;
    }

    static String getStoredNotificationString(Context context) {
        SharedPreferences preferences = Utility.getSharedPreferences(context);
        return preferences.getString("notificationStringArray", "[]");
    }

    static void deleteStoredNotifications(Context context) {
        Utility.setPreference("notificationStringArray", "[]", context);
    }

    /**
     * An out-of-range index or an unreadable list returns without writing anything. Otherwise the
     * list is rewritten with every element except the one at index.
     */
    static void deleteNotificationAtIndex(Context context, int index) {
        JSONArray jsonArray = getStoredNotifications(context);
        JSONArray newJsonArray = new JSONArray();
        if (index < 0 || jsonArray == null || index >= jsonArray.length()) return;
        for (int i = 0; i < jsonArray.length(); i++) {
            if (i != index) {
                try {
                    newJsonArray.put(jsonArray.get(i));
                } catch (JSONException e) {
                    MinevelLogger.d(e, "Exception");
                }
            }
        }
        Utility.setPreference("notificationStringArray", newJsonArray.toString(), context);
    }

    /**
     * Keeps only the 10 most recent pairs. At 10 stored, the new tuple makes 11, offset is 1, and
     * positions 1..10 are copied to 0..9. A parse failure writes nothing.
     */
    static void storeNotificationIdWithRno(Context context, long notificationId, long rnoId) {
        JSONArray notificationTupleArray = null;
        String notificationString = Utility.getPreference(context, "notificationTupleArray", "[]");
        try {
            JSONObject tuple = new JSONObject();
            tuple.put("notificationId", notificationId);
            tuple.put("rno", rnoId);
            notificationTupleArray = new JSONArray(notificationString);
            int notificationCount = notificationTupleArray.length();
            if (notificationCount < 10) {
                notificationTupleArray.put(tuple);
            } else {
                JSONArray jsonArray = new JSONArray();
                notificationTupleArray.put(tuple);
                int offset = notificationTupleArray.length() - 10;
                for (int pos = offset; pos < notificationTupleArray.length(); pos++) {
                    jsonArray.put(pos - offset, notificationTupleArray.opt(pos));
                }
                notificationTupleArray = new JSONArray(jsonArray.toString());
            }
        } catch (JSONException e) {
            MinevelLogger.d(e, "Error in loading notification tuple string in to array");
        }

        if (notificationTupleArray != null) {
            Utility.setPreference("notificationTupleArray", notificationTupleArray.toString(), context);
        }

        if (notificationTupleArray != null) {
            MinevelLogger.d("Number of stored notification tuples: %d", notificationTupleArray.length());
        }
    }

    /**
     * True only when one stored tuple matches both values. Any parse error, or a tuple missing
     * either key, stops the scan and gives false.
     */
    static boolean isNotificationWithRnoPresent(Context context, long notificationId, long rnoId) {
        JSONArray notificationTupleArray;
        String notificationString = Utility.getPreference(context, "notificationTupleArray", "[]");
        try {
            notificationTupleArray = new JSONArray(notificationString);

            for (int i = 0; i < notificationTupleArray.length(); i++) {
                JSONObject tuple = notificationTupleArray.getJSONObject(i);
                if ((notificationId == tuple.getLong("notificationId")) && (rnoId == tuple.getLong("rno"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            MinevelLogger.d(e, "Error in loading notificationTuple in to array");
        }

        return false;
    }
}
