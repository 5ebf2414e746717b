/*
 * Keeps a sorted in-memory map of inbox messages, keyed by notification id, and fills it from a
 * background HTTP fetch or from a saved JSON string. fetchInboxMessages posts an
 * InboxFetcherRunnable to a single "InboxFetcher" thread. That runnable builds a request URL,
 * parses the response's "inapp" section into AiqInbox objects through getAiqInbox, and merges them
 * with updateInboxes. updateInboxes trims the map and hands it to storeInboxes, which serializes
 * each entry with toJSON under the AIQ_INBOX key; loadInboxes parses that form back. Every method
 * that touches the static map locks on AiqInbox.class.
 */
package com.minevel.sdk.aiqua;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.minevel.aiqua.sdk.e;
import com.minevel.aiqua.sdk.inapp.model.b;
import com.minevel.aiqua.sdk.inapp.model.f;
import com.minevel.aiqua.sdk.inapp.model.g;
import com.minevel.aiqua.sdk.k;
import com.minevel.aiqua.sdk.repo.a;
import com.minevel.aiqua.sdk.t;
import com.minevel.common.MinevelLogger;
import com.minevel.sdk.MinevelError;
import com.minevel.sdk.AsyncResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AiqInbox {

    /**
     * Notification id kept as a decimal string; logEvent parses it back to a long.
     */
    public final String notificationId;
    public final String image;
    public final String deepLink;
    public final String title;
    public final String text;
    public final JSONObject qgPayload;
    /**
     * startTime and endTime are in seconds, since every check multiplies them by 1000 before
     * comparing with the millisecond clock.
     */
    public final long startTime;
    public final long endTime;
    /**
     * Only mutable instance field; setStatus changes it on the stored entry, not necessarily on
     * this object.
     */
    public Status status;

    public final static String AIQ_INBOX = "AIQ_INBOX";
    private static HandlerThread handlerThread;
    private static Handler handler;
    private static Runnable inboxFetcherRunnable;
    /**
     * Upper bound used both when trimming the map and when collecting fetched messages; being
     * public and static, changing it affects later calls.
     */
    public static int recordLimit = 50;
    /**
     * Keys sort as strings, not numbers, so "10" orders before "9". Trimming therefore drops the
     * lexically smallest ids first.
     */
    public final static TreeMap<String, AiqInbox> inboxes = new TreeMap<>();

    public enum Status {
        UNREAD, READ, DELETED
    }

    /**
     * Package-private; every new entry starts UNREAD, and loadInboxes overwrites that with the
     * saved status.
     */
    AiqInbox(String notificationId, String image, String deepLink, String title, String text,
             JSONObject qgPayload, long startTime, long endTime) {
        this.notificationId = notificationId;
        this.image = image;
        this.deepLink = deepLink;
        this.title = title;
        this.text = text;
        this.qgPayload = qgPayload;
        this.startTime = startTime;
        this.endTime = endTime;
        this.status = Status.UNREAD;
    }

    /**
     * Empties only the in-memory map and does not call storeInboxes, so a later loadInboxes can
     * bring the saved entries back.
     */
    public static synchronized void clearAiqInbox() {
        inboxes.clear();
    }

    /**
     * Converts the numeric id from x() to a string key. The payload stays null unless z() is
     * non-null, in which case z() is copied into a new JSONObject.
     */
    public static AiqInbox getAiqInbox(f inAppContent) {
        String notificationId = Long.toString(inAppContent.x());
        String image = inAppContent.q();
        String deepLink = inAppContent.h();
        String title = inAppContent.G();
        String text = inAppContent.F();
        JSONObject qgPayload = null;
        if (inAppContent.z() != null) {
            qgPayload = new JSONObject(inAppContent.z());
        }
        long startTime = inAppContent.E();
        long endTime = inAppContent.k();
        return new AiqInbox(notificationId, image, deepLink, title, text, qgPayload, startTime, endTime);
    }

    /**
     * Entries missing from newAiqInboxes are left untouched. Only keys present in the new batch
     * are replaced or removed.
     */
    public static synchronized void updateInboxes(Context context, Map<String, AiqInbox> newAiqInboxes) {
        for (String key : newAiqInboxes.keySet()) {
            AiqInbox inbox = newAiqInboxes.get(key);
            // An entry is active when start*1000 <= now < end*1000. For example, start 100 and end
            // 200 keep it only while now is from 100000 up to 199999 ms. An expired new entry also
            // deletes any older copy under the same key.
            if (System.currentTimeMillis() < inbox.startTime * 1000 || System.currentTimeMillis() >= inbox.endTime * 1000) {
                // outside active time
                inboxes.remove(key);
                continue;
            }
            if (inboxes.containsKey(key)) {
                // A message with same notification id exists, keep current status
                inbox.status = inboxes.get(key).status;
            }
            inboxes.put(key, inbox);
        }
        // Runs after merging, so the map never keeps more than recordLimit entries. Each poll
        // removes the first key in string order.
        while (inboxes.size() > recordLimit) {
            inboxes.pollFirstEntry();
        }
        // Saves after every merge, so the saved form follows the trimmed map.
        storeInboxes(context);
    }

    /**
     * An entry whose toJSON fails is logged and left out, and the rest are still saved.
     */
    static synchronized void storeInboxes(Context applicationContext) {
        JSONObject inboxesObj = new JSONObject();
        for (String key : inboxes.keySet()) {
            try {
                inboxesObj.put(key, inboxes.get(key).toJSON());
            } catch (JSONException e) {
                MinevelLogger.d(e, "Store inboxes exception");
            }
        }
        t.a(AIQ_INBOX, inboxesObj.toString(), applicationContext);
    }

    public static synchronized void loadInboxes(Context applicationContext) {
        String inboxesObjStr = t.a(applicationContext, AIQ_INBOX);
        // Nothing to restore, so the current map is kept as it is.
        if (inboxesObjStr.isEmpty() || inboxesObjStr.equals("{}")) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        try {
            JSONObject inboxesObj = new JSONObject(inboxesObjStr);
            Iterator<String> iterator = inboxesObj.keys();
            // Entries are built into a separate map first, so a JSONException partway through
            // leaves the existing inboxes unchanged.
            TreeMap<String, AiqInbox> newInboxes = new TreeMap<>();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject inboxObj = inboxesObj.getJSONObject(key);
                // Uses the same active-window test as updateInboxes, so expired saved entries are
                // dropped while loading.
                if (currentTime < inboxObj.optLong("startTime") * 1000 ||
                        currentTime >= inboxObj.optLong("endTime") * 1000) {
                    // outside active time
                    continue;
                }
                // image and deepLink are read with optString defaulting to null, because toJSON
                // omits those keys when they are null.
                AiqInbox newInbox = new AiqInbox(inboxObj.getString("notificationId"),
                        inboxObj.optString("image", null),
                        inboxObj.optString("deepLink", null),
                        inboxObj.getString("title"),
                        inboxObj.getString("text"),
                        inboxObj.optJSONObject("qgPayload"),
                        inboxObj.getLong("startTime"),
                        inboxObj.getLong("endTime"));
                newInbox.status = Status.valueOf(inboxObj.getString("status"));
                newInboxes.put(key, newInbox);
            }
            inboxes.clear();
            inboxes.putAll(newInboxes);
        }
        catch (JSONException e) {
            MinevelLogger.d(e, "Load inboxes exception");
        }
    }

    /**
     * Not synchronized. The thread and handler are created lazily and reused, and the handler is
     * rebuilt only when its looper no longer belongs to handlerThread. Posted fetches run one
     * after another on that single thread.
     */
    public static void fetchInboxMessages(Context context, AsyncResult<Void> asyncResult) {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("InboxFetcher");
        }
        if (!handlerThread.isAlive()) {
            handlerThread.start();
        }
        if (handler == null || handler.getLooper() != handlerThread.getLooper()) {
            handler = new Handler(handlerThread.getLooper());
        }
        final Context applicationContext = context.getApplicationContext();
        // A new runnable per call so that each caller's callback is notified
        inboxFetcherRunnable = new InboxFetcherRunnable(applicationContext, asyncResult);
        handler.post(inboxFetcherRunnable);
    }

    public void setStatus(Context applicationContext, Status status) {
        // If the id is no longer in the store, nothing changes. The status is set on the
        // stored entry, which may be a different object from this one.
        synchronized (AiqInbox.class) {
            AiqInbox stored = inboxes.get(notificationId);
            if (stored == null) {
                return;
            }
            stored.status = status;
            storeInboxes(applicationContext);
        }
    }

    /**
     * Adds notificationId to the caller's properties object, so that object is changed as well. A
     * new object is used when null is passed.
     */
    public void logEvent(Context applicationContext, String event, JSONObject properties, Double valueToSum, String currency) {
        if (properties == null) {
            properties = new JSONObject();
        }
        try {
            properties.put("notificationId", Long.parseLong(notificationId));
            e.c(applicationContext).a(event, properties, valueToSum, currency);
        } catch (JSONException e) {
            MinevelLogger.d(e, "Log event exception");
        }
    }

    /**
     * Reports one fetch to its own callback. onStarted fires first, and onCompleted always fires
     * last from the outer finally.
     */
    static class InboxFetcherRunnable implements Runnable {

        Context applicationContext;
        AsyncResult<Void> asyncResult;

        public InboxFetcherRunnable(Context applicationContext, AsyncResult<Void> asyncResult) {
            this.applicationContext = applicationContext;
            this.asyncResult = asyncResult;
        }

        @Override
        public void run() {
            asyncResult.onStarted();
            try {
                // Get app id and user id
                SharedPreferences preferences = t.k(applicationContext);
                String applicationId = preferences.getString("appId", "");
                String userId = Long.toString(t.h(applicationContext));
                // An empty stored appId ends the run with AppIdNotSet before any network call.
                if (applicationId.equals("")) {
                    MinevelLogger.d("fetchInboxMessages: cannot find appId");
                    asyncResult.onError(MinevelError.AppIdNotSet, null, null);
                    return;
                }

                // HTTP connect and get result
                HttpURLConnection urlConnection = null;
                InputStream in = null;
                BufferedReader reader = null;
                try {
                    final a pref = new a(applicationContext);
                    final String aiqEndpoint = pref.A();
                    // The base endpoint comes from pref.A(). The fixed query parameters are
                    // appended, and pushNotifications is 1 or 0 depending on k.a.
                    final Uri.Builder builder = Uri.parse(aiqEndpoint).buildUpon();
                    builder.appendQueryParameter("device", "android");
                    builder.appendQueryParameter("appId", applicationId);
                    builder.appendQueryParameter("userId", userId);
                    builder.appendQueryParameter("inapp", "1");
                    builder.appendQueryParameter("pushNotifications", k.a ? "1" : "0");
                    String url = builder.toString();

                    URL urlObj = new URL(url);
                    urlConnection = (HttpURLConnection) urlObj.openConnection();
                    urlConnection.connect();
                    int status = urlConnection.getResponseCode();

                    if (status == 200) {
                        in = urlConnection.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(in));
                        // Only the first line of the body is parsed, so the response is expected
                        // as single-line JSON.
                        String jsonStr = reader.readLine();
                        JSONObject response = new JSONObject(jsonStr);
                        // Failures inside k.a are logged here and do not stop inbox parsing.
                        try {
                            k.a(applicationContext, response);
                        } catch (Exception ex) {
                            MinevelLogger.d(ex, "Exception in processing push amplification");
                        }
                        JSONObject inappJson = response.optJSONObject("inapp");
                        // When the response has no "inapp" object, neither onSuccess nor onError
                        // is called; only onCompleted fires.
                        if (inappJson != null) {
                            List<b> list = g.a(inappJson).a();
                            Map<String, AiqInbox> newInboxes = new HashMap<>();
                            // Stops once recordLimit entries are collected. A duplicate id
                            // replaces the earlier entry, so the limit counts distinct ids.
                            for (int i = 0; i < list.size() && newInboxes.size() < recordLimit; i++) {
                                b inAppContent = list.get(i);
                                f aiqInAppContent = inAppContent.a();
                                // Only entries whose H() equals 4 become inbox messages; all
                                // others are skipped.
                                if (aiqInAppContent.H() == 4) {
                                    AiqInbox inbox = getAiqInbox(inAppContent.a());
                                    newInboxes.put(Long.toString(aiqInAppContent.x()), inbox);
                                }
                            }
                            updateInboxes(applicationContext, newInboxes);
                            asyncResult.onSuccess(null);
                            return;
                        }
                    } else {
                        asyncResult.onError(MinevelError.from(status), null, null);
                        return;
                    }
                } catch (Throwable ex) {
                    MinevelLogger.e(ex, "Exception in fetch/add Inbox campaigns");
                    e.c(applicationContext).f(t.a(applicationContext, new Exception("Exception in fetch/add Inbox campaigns.", ex)));
                    asyncResult.onError(MinevelError.Unknown, ex.getMessage(), ex);
                } finally {
                    // Streams are passed to t.a even when null, and the connection is closed only
                    // if it was opened.
                    t.a(in);
                    t.a(reader);
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            } finally {
                asyncResult.onCompleted();
            }
        }
    }

    /**
     * org.json drops keys whose value is null, so a null image, deepLink or qgPayload is simply
     * absent from the result. Status is stored by enum name, which loadInboxes reads back with
     * valueOf.
     */
    JSONObject toJSON() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("notificationId", notificationId);
        result.put("image", image);
        result.put("deepLink", deepLink);
        result.put("title", title);
        result.put("text", text);
        result.put("qgPayload", qgPayload);
        result.put("startTime", startTime);
        result.put("endTime", endTime);
        result.put("status", status.name());
        return result;
    }
}
