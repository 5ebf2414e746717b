/*
 * Keeps the received notification history, and recent notification-id/rno pairs, as JSON arrays
 * serialized into string preferences. storeNotification strips quick-reply keys from a payload,
 * stamps it, appends it under a size cap and drops expired entries. The load, remove and clear
 * helpers read or rewrite the same notificationStringArray key. The tuple methods keep the last
 * ten pairs in notificationTupleArray for membership checks. Each write reads, changes and stores
 * back the whole array, and JSON failures are logged rather than thrown.
 */
package com.minevel.aiqua.sdk;

import android.content.Context;

import com.minevel.common.MinevelLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class NotificationStore {

    /**
     * Formats to second precision in the default time zone with no offset; a new formatter per
     * call keeps SimpleDateFormat's mutable state out of shared use.
     */
    private static synchronized String formatTimestamp(Date v) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        return df.format(v);
    }

    static void storeNotification(Context context, JSONObject payload) {
        if (payload != null) {

            //Remove system key-value pairs
            try {
                // Only the nested qgPayload object is checked; a payload without it is stored as
                // given.
                JSONObject qgpayload = payload.optJSONObject("qgPayload");
                if(qgpayload != null) {
                    // The first quick-reply key found causes a single copy with every quick-reply
                    // key removed, and the loop then stops.
                    for (String tuple : TrackingParams.QUICK_REPLY_KEYS) {
                        if (qgpayload.has(tuple)) {
                            // Modify a copy to preserve original
                            JSONObject payloadCopy = new JSONObject(payload.toString());
                            // Reassigning makes the timestamp and storage below use the copy; when
                            // no quick-reply key is present, the caller's own object receives
                            // qgTimestamp.
                            payload = payloadCopy;
                            JSONObject qgPayloadCopy = new JSONObject(qgpayload.toString());

                            for (String systemKey : TrackingParams.QUICK_REPLY_KEYS) {
                                qgPayloadCopy.remove(systemKey);
                            }

                            payloadCopy.put("qgPayload", qgPayloadCopy);
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                MinevelLogger.d(e,"failed to remove system key-value pairs");
            }

            try {
                payload.put("qgTimestamp", formatTimestamp(new Date()));
            } catch(Throwable e) {
                MinevelLogger.d(e, "failed to put qgTimestamp");
            }
        }

        String str = AiquaSdk.getStringPreferenceOrDefault(context, "notificationStringArray", "[]");
        // The cap defaults to 20 when no limit preference is stored.
        long maxNumNotifications = AiquaSdk.getLongPreference(context, "maxNumStoredNotifications", 20);
        JSONArray arr = null;
        try {
            JSONArray array = new JSONArray(str);
            arr = array;
            // At or over the cap, the new payload is appended and only the newest max entries are
            // kept, with no expiry filtering. With max 20 and 20 stored, the length becomes 21,
            // start is 1, and indices 1 to 20 are copied.
            if (array.length() >= maxNumNotifications) {
                JSONArray newArray = new JSONArray();
                array.put(payload);
                int start = array.length() - (int) maxNumNotifications;
                for (int i = start; i < array.length(); i++) {
                    newArray.put(i - start, array.opt(i));
                }
                arr = new JSONArray(newArray.toString());
            } else {
                // Below the cap, expired entries are dropped first and the payload is then
                // appended, so the stored count can shrink.
                arr = filterExpired(context, array, Long.valueOf(AiquaSdk.currentTimeSeconds()));
                arr.put(payload);
            }
        } catch (Throwable e) {
            // If the stored string cannot be parsed, arr stays null and the stored history is left
            // as it was.
            MinevelLogger.d(e, "Error in loading notificationStorageJson in to array");
        }

        if (arr != null)
            AiquaSdk.setStringPreference("notificationStringArray", arr.toString(), context);


        MinevelLogger.d("Stored Notifications");
        if (arr != null) {
            MinevelLogger.d("Number of stored notifications: %d", arr.length());
            MinevelLogger.d("Notifications: %s", arr);
        }
        MinevelLogger.d("Current time: %d", AiquaSdk.currentTimeSeconds());

    }

    /**
     * Keeps entries whose expiry is greater than currTime; a missing expiry counts as 0 and is
     * dropped. When pushNotificationStorageEnabled is true, every object entry is kept. Entries
     * that are not objects are skipped with a log.
     */
    static JSONArray filterExpired(Context context, JSONArray notificationJsonArray, Long currTime) {
        JSONArray notificationJsonArrayFiltered = new JSONArray();
        for (int i = 0; i < notificationJsonArray.length(); i++) {
            try {
                boolean pnStgEnabled = AiquaSdk.getBooleanPreference(context, "pushNotificationStorageEnabled", false);
                JSONObject notificationJSONObj = notificationJsonArray.getJSONObject(i);
                long notificationExpiry = notificationJSONObj.optLong("expiry", 0);
                if (pnStgEnabled || notificationExpiry > currTime) {
                    notificationJsonArrayFiltered.put(notificationJSONObj);
                }
            } catch (JSONException e) {
                MinevelLogger.d(e, "Error in loading notificationStorageJson in to array");
            }
        }
        return notificationJsonArrayFiltered;
    }

    /**
     * Returns null rather than an empty array when the stored string is not valid JSON.
     */
    static JSONArray loadNotificationArray(Context context) {
        final String key = "notificationStringArray";
        final String fallback = "[]";
        String str = AiquaSdk.getDefaultPreferences(context).getString(key, fallback);

        JSONArray arr = null;
        try {
            arr = new JSONArray(str);
        } catch (JSONException e) {
            MinevelLogger.d(e, "Error in loading notificationStorageJson in to array");
        }
        return arr;
    }

    /**
     * Returns the raw stored string, or [] when nothing is stored, without parsing it.
     */
    static String loadNotificationString(Context context) {
        final String key = "notificationStringArray";
        final String fallback = "[]";
        return AiquaSdk.getDefaultPreferences(context).getString(key, fallback);
    }

    static void clearNotifications(Context context) {
        AiquaSdk.setStringPreference("notificationStringArray", "[]", context);
    }

    /**
     * Rewrites the array without the entry at index; an out-of-range index or an unreadable store
     * leaves the preference unchanged.
     */
    static void removeNotification(Context context, int index) {
        JSONArray arr = loadNotificationArray(context);
        JSONArray remaining = new JSONArray();
        if (index >= 0 && arr != null && index < arr.length()) {
            for (int j = 0; j < arr.length(); j++) {
                if (j != index) {
                    try {
                        remaining.put(arr.get(j));
                    } catch (JSONException e) {
                        MinevelLogger.d(e, "Exception");
                    }
                }
            }
            AiquaSdk.setStringPreference("notificationStringArray", remaining.toString(), context);
        }
    }

    /**
     * Appends the pair and keeps only the last ten. With ten stored, the new pair gives length 11
     * and start 1, so the oldest pair is dropped.
     */
    static void storeNotificationTuple(Context context, long nid, long rno) {
        String str = AiquaSdk.getStringPreferenceOrDefault(context, "notificationTupleArray", "[]");
        JSONArray arr = null;
        try {
            JSONObject tuple = new JSONObject();
            tuple.put("notificationId", nid);
            tuple.put("rno", rno);
            JSONArray array = new JSONArray(str);
            arr = array;
            if (array.length() < 10) {
                array.put(tuple);
            } else {
                JSONArray array1 = new JSONArray();
                array.put(tuple);
                int start = array.length() - 10;
                for (int i = start; i < array.length(); i++) {
                    array1.put(i - start, array.opt(i));
                }
                arr = new JSONArray(array1.toString());
            }
        } catch (JSONException e) {
            MinevelLogger.d(e, "Error in loading notification tuple string in to array");
        }

        if (arr != null)
            AiquaSdk.setStringPreference("notificationTupleArray", arr.toString(), context);

        if (arr != null)
            MinevelLogger.d("Number of stored notification tuples: %d", arr.length());
    }

    /**
     * Scans linearly for an exact nid and rno match; a parse error or malformed entry ends the
     * scan and returns false.
     */
    static boolean hasNotificationTuple(Context context, long nid, long rno) {
        try {
            String str = AiquaSdk.getStringPreferenceOrDefault(context, "notificationTupleArray", "[]");
            JSONArray arr = new JSONArray(str);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject tuple = arr.getJSONObject(i);
                if (nid == tuple.getLong("notificationId") && rno == tuple.getLong("rno")) {
                    return true;
                }
            }
        } catch (Exception e) {
            MinevelLogger.d(e, "Error in loading notificationTuple in to array");
        }
        return false;
    }
}
