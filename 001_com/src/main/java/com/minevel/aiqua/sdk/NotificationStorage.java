/*
 * Persists received push notifications, and the pairs of notification id and rno, as JSON array
 * strings in SDK preferences. storeNotification timestamps a message, drops expired entries or
 * trims to a configured cap, and saves the result. loadNotifications, removeNotification and
 * clearNotifications read or rewrite the same "notificationStringArray" key.
 * storeNotificationTuple keeps at most the 10 newest pairs under "notificationTupleArray", and
 * hasNotificationTuple searches that list.
 */
package com.minevel.aiqua.sdk;

import android.content.Context;

import com.minevel.common.MinevelLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NotificationStorage {

    /**
     * The timestamp has second precision and no zone suffix, in the default time zone of
     * SimpleDateFormat. Locale.ROOT keeps the digits locale-independent.
     */
    private static synchronized String formatTimestamp(Date date) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);

        return dateFormat.format(date);
    }

    static void storeNotification(Context mContext, JSONObject message) {
        JSONObject json = message;
        if (json != null) {
            try {
                json.put("qgTimestamp", formatTimestamp(new Date()));
            } catch (JSONException e) {
                MinevelLogger.d(e, "Exception");
            }
        }

        JSONArray notificationJsonArray = null;
        String notificationStorageJson = SdkUtils.getString(mContext, "notificationStringArray", "[]");
        // The cap defaults to 20 when no value has been stored.
        long maxTupleSize = SdkUtils.getLong(mContext, "maxNumStoredNotifications", 20L);
        try {
            notificationJsonArray = new JSONArray(notificationStorageJson);

            // At or above the cap, the new message is appended and only the newest maxTupleSize
            // entries are kept, without filtering for expiry. For example, with a cap of 20 and 20
            // stored, the array grows to 21, start is 1, and indices 1 to 20 are copied, so the
            // oldest entry is dropped.
            if (notificationJsonArray.length() >= maxTupleSize) {
                JSONArray tempJsonArray = new JSONArray();
                notificationJsonArray.put(json);
                int start = notificationJsonArray.length() - (int)maxTupleSize;
                for (int i = start; i < notificationJsonArray.length(); i++) {
                    tempJsonArray.put(i - start, notificationJsonArray.opt(i));
                }
                notificationJsonArray = new JSONArray(tempJsonArray.toString());
            } else {
                // Below the cap, expired entries are removed first, and then the new message is
                // appended.
                notificationJsonArray = filterExpired(mContext, notificationJsonArray, SdkUtils.getCurrentTime());
                notificationJsonArray.put(json);
            }
        } catch (JSONException e) {
            MinevelLogger.d(e, "Error in loading notificationStorageJson in to array");
        }

        // If the stored string fails to parse, the array stays null and nothing is written back,
        // so the stored value is left unchanged.
        if (notificationJsonArray != null) {
            SdkUtils.putString("notificationStringArray", notificationJsonArray.toString(), mContext);
        }

        MinevelLogger.d("Stored Notifications");

        if (notificationJsonArray != null) {
            MinevelLogger.d("Number of stored notifications: %d", notificationJsonArray.length());
            MinevelLogger.d("Notifications: %s", notificationJsonArray);
        }

        MinevelLogger.d("Current time: %d", SdkUtils.getCurrentTime());
    }

    /**
     * Returns a new array and leaves the input untouched. Elements that are not JSON objects throw
     * inside the loop and are left out.
     */
    static JSONArray filterExpired(Context mContext, JSONArray notificationJsonArray, Long currentTime) {
        JSONArray notifications = new JSONArray();
        for (int i = 0; i < notificationJsonArray.length(); i++) {
            try {
                final Boolean filterLogicVersion2Enabled = SdkUtils.getBoolean(mContext, "pushNotificationStorageEnabled", false);
                JSONObject notification = notificationJsonArray.getJSONObject(i);

                // When the pushNotificationStorageEnabled flag is set, every object is kept.
                // Otherwise an entry survives only if its "expiry" is later than currentTime. A
                // missing expiry counts as 0, so for any positive currentTime that entry is
                // dropped.
                if (filterLogicVersion2Enabled || notification.optLong("expiry", 0) > currentTime) {
                    notifications.put(notification);
                }
            } catch (JSONException e) {
                MinevelLogger.d(e, "Error in loading notificationStorageJson in to array");
            }
        }

        return notifications;
    }

    /**
     * Returns null rather than an empty array when the stored string is not valid JSON.
     */
    static JSONArray loadNotifications(Context mContext) {
        String notificationStorageJson = SdkUtils.getPreferences(mContext).getString("notificationStringArray", "[]");
        JSONArray notificationJsonArray = null;

        try {
            notificationJsonArray = new JSONArray(notificationStorageJson);
        } catch (JSONException e) {
            MinevelLogger.d(e, "Error in loading notificationStorageJson in to array");
        }

        return notificationJsonArray;
    }

    static String loadNotificationsJson(Context mContext) {
        return SdkUtils.getPreferences(mContext).getString("notificationStringArray", "[]");
    }

    static void clearNotifications(Context mContext) {
        SdkUtils.putString("notificationStringArray", "[]", mContext);
    }

    static void removeNotification(Context mContext, int notificationIndex) {
        JSONArray notificationJsonArray = loadNotifications(mContext);
        JSONArray tempJsonArray = new JSONArray();

        // A negative or out-of-range index, or unreadable storage, leaves the stored list
        // unchanged.
        if (notificationIndex < 0 || notificationJsonArray == null || notificationIndex >= notificationJsonArray.length()) {
            return;
        }

        // The array is rebuilt without the chosen element, so later entries shift down by one
        // index.
        for (int i = 0; i < notificationJsonArray.length(); i++) {
            if (i != notificationIndex) {
                try {
                    tempJsonArray.put(notificationJsonArray.get(i));
                } catch (JSONException e) {
                    MinevelLogger.d(e, "Exception");
                }
            }
        }
        SdkUtils.putString("notificationStringArray", tempJsonArray.toString(), mContext);
    }

    static void storeNotificationTuple(Context mContext, long notificationId, long rno) {
        JSONObject json;
        JSONArray notificationTupleJsonArray = null;
        String notificationStorageJson = SdkUtils.getString(mContext, "notificationTupleArray", "[]");
        try {
            json = new JSONObject();
            json.put("notificationId", notificationId);
            json.put("rno", rno);

            notificationTupleJsonArray = new JSONArray(notificationStorageJson);

            // The list holds at most 10 pairs. With 10 already stored, the new pair makes 11,
            // start is 1, and indices 1 to 10 are kept, so the oldest pair is dropped.
            if (notificationTupleJsonArray.length() < 10) {
                notificationTupleJsonArray.put(json);
            } else {
                JSONArray tempJsonArray = new JSONArray();
                notificationTupleJsonArray.put(json);
                int start = notificationTupleJsonArray.length() - 10;
                for (int i = start; i < notificationTupleJsonArray.length(); i++) {
                    tempJsonArray.put(i - start, notificationTupleJsonArray.opt(i));
                }
                notificationTupleJsonArray = new JSONArray(tempJsonArray.toString());
            }
        } catch (JSONException e) {
            MinevelLogger.d(e, "Error in loading notification tuple string in to array");
        }

        if (notificationTupleJsonArray != null) {
            SdkUtils.putString("notificationTupleArray", notificationTupleJsonArray.toString(), mContext);
        }

        if (notificationTupleJsonArray != null) {
            MinevelLogger.d("Number of stored notification tuples: %d", notificationTupleJsonArray.length());
        }
    }

    /**
     * A match needs both the id and the rno to be equal. A missing field or a non-object entry
     * throws, ends the search and returns false, even if a later entry would have matched.
     */
    static boolean hasNotificationTuple(Context mContext, long notificationId, long rno) {
        try {
            JSONArray notificationTupleJsonArray = new JSONArray(SdkUtils.getString(mContext, "notificationTupleArray", "[]"));
            for (int i = 0; i < notificationTupleJsonArray.length(); i++) {
                JSONObject notificationTupleJsonObject = notificationTupleJsonArray.getJSONObject(i);
                if (notificationId == notificationTupleJsonObject.getLong("notificationId")
                    && rno == notificationTupleJsonObject.getLong("rno")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            MinevelLogger.d(e, "Error in loading notificationTuple in to array");
            return false;
        }
    }

}
