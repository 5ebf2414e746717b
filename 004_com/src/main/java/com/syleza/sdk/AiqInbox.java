/*
 * Keeps an insertion-ordered, in-memory cache of inbox messages keyed by notification id, saves it
 * as one JSON string preference and refreshes it from a server. fetchInboxMessages queues an
 * InboxFetchTask on a background HandlerThread. The task requests the inbox URL, turns the
 * Inbox-type campaigns into AiqInbox objects and passes them to updateInboxes, which drops entries
 * outside their time window, carries over the saved status, caps the count and stores the result.
 * loadInboxes rebuilds the cache from the preference using the same window and cap. The static map
 * is shared state: this class reads and writes it while synchronized on the map itself, and the
 * record limit and inbox URL come from the repository created by initialize.
 */
package com.syleza.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.minevel.aiqua.sdk.Coordinator;
import com.minevel.aiqua.sdk.InAppManager;
import com.minevel.aiqua.sdk.inapp.model.InAppCampaign;
import com.minevel.aiqua.sdk.inapp.model.InAppContent;
import com.minevel.aiqua.sdk.inapp.model.InAppMessage;
import com.minevel.aiqua.sdk.ConfigHandler;
import com.minevel.aiqua.sdk.SdkUtils;
import com.minevel.aiqua.sdk.repo.InstallRepository;
import com.minevel.common.MinevelLogger;
import com.minevel.sdk.MinevelError;
import com.minevel.sdk.AsyncResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is one inbox message, and the static members manage the shared collection of them.
 * Every field except status is fixed at construction, and status starts as UNREAD.
 */
public class AiqInbox {
    public enum Status { UNREAD, READ, DELETED }
    public final String notificationId;
    public final String image;
    public final String deepLink;
    public final String title;
    public final String text;
    public final JSONObject qgPayload;
    public final long startTime;
    public final long endTime;
    public Status status;

    /**
     * Preference key under which storeInboxes writes, and loadInboxes reads, the whole cache as
     * one JSON object.
     */
    public static final String AIQ_INBOX = "AIQ_INBOX";
    /**
     * Record limit used while initialize has not yet created the repository.
     */
    public static final int DEFAULT_RECORD_LIMIT = 50;

    public AiqInbox(String notificationId,
             String image,
             String deepLink,
             String title,
             String text,
             JSONObject payload,
             long startTime,
             long endTime) {
        this.notificationId = notificationId;
        this.image = image;
        this.deepLink = deepLink;
        this.title = title;
        this.text = text;
        this.qgPayload = payload;
        this.startTime = startTime;
        this.endTime = endTime;
        this.status = Status.UNREAD;
    }

    /**
     * Entries are keyed by the notification id string, in insertion order. updateRecordLimit trims
     * from the end of this order, so the earliest-inserted entries are the ones kept.
     */
    public static final Map<String, AiqInbox> inboxes = new LinkedHashMap<>();
    private static HandlerThread handlerThread;
    private static Handler handler;
    /**
     * Stays null until initialize runs or a fetch task creates it. Until then getRecordLimit
     * returns DEFAULT_RECORD_LIMIT.
     */
    private static InstallRepository preferenceRepository;

    public static void initialize(Context context){
        preferenceRepository = new InstallRepository(context);
    }

    //region methods for update and store AIQ_INBOX locally

    private JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("notificationId", notificationId);
            jsonObject.put("image", image);
            jsonObject.put("deepLink", deepLink);
            jsonObject.put("title", title);
            jsonObject.put("text", text);
            jsonObject.put("qgPayload", qgPayload);
            jsonObject.put("startTime", startTime);
            jsonObject.put("endTime", endTime);
            jsonObject.put("status", status.name());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return jsonObject;
    }

    public static void clearAiqInbox() {
        synchronized (inboxes) {
            inboxes.clear();
        }
    }

    //region Record Limits and Retention

    public static int getRecordLimit() {
        return preferenceRepository != null ? preferenceRepository.getInboxRecordLimit()
                : DEFAULT_RECORD_LIMIT;
    }

    /**
     * Saves the new limit and trims the live cache right away. It does not write the persisted
     * preference, so that copy is only trimmed on the next load or store.
     */
    public static void updateRecordLimit(int newLimit) {
        int oldLimit = preferenceRepository == null ? DEFAULT_RECORD_LIMIT : preferenceRepository.getInboxRecordLimit();
        MinevelLogger.d("update record limit: %d -> %d", oldLimit, newLimit);
        // A negative limit is clamped to 0. Both the saved limit and the trim then remove every
        // entry, although the log line above prints the unclamped value.
        final int limit = Math.max(0, newLimit);

        if (preferenceRepository != null) {
            preferenceRepository.setInboxRecordLimit(limit);
        }

        synchronized (inboxes) {
            // For example, with 60 cached entries and a limit of 50, removingCount is 10. The loop
            // removes the keys at positions 59 down to 50, which are the last-inserted ones.
            int removingCount = inboxes.size() - limit;
            if (removingCount > 0) {
                List<String> keys = new ArrayList<>(inboxes.keySet());
                for (int i = 0; i < removingCount; ++i) {
                    String key = keys.get(keys.size() - i - 1);
                    MinevelLogger.d("remove inbox: %s", key);
                    inboxes.remove(key);
                }
            }
        }
    }

    //endregion

    public static void updateInboxes(Context cx, Map<String, AiqInbox> updatedInboxes) {
        synchronized (inboxes) {
            Map<String, AiqInbox> limitedInboxes = new LinkedHashMap<>();

            // startTime and endTime are compared in epoch seconds. An entry is live when startTime
            // <= now < endTime. With startTime 100, endTime 200 and now 200, the entry is skipped.
            final long now = System.currentTimeMillis() / 1000L;
            for (String name : updatedInboxes.keySet()) {
                AiqInbox inbox = updatedInboxes.get(name);
                if (inbox == null || now < inbox.startTime || now >= inbox.endTime) {
                    continue;
                }

                AiqInbox oldInbox = inboxes.get(name);
                // Keeps the stored status across a refresh, so a message the user has read or
                // deleted does not go back to UNREAD.
                if (oldInbox != null) {
                    inbox.status = oldInbox.status;
                }

                MinevelLogger.d("inbox: %s", name);
                limitedInboxes.put(name, inbox);
                // Stops once the map reaches the record limit. With a limit of 50, valid entries
                // after the 50th are ignored.
                if (limitedInboxes.size() == getRecordLimit()) {
                    break;
                }
            }

            inboxes.clear();
            inboxes.putAll(limitedInboxes);
        }

        // Called after the lock is released. storeInboxes takes the same lock again to snapshot
        // the map.
        storeInboxes(cx);
    }

    /**
     * Serializes the cache while holding the lock and writes the preference outside it. An entry
     * whose serialization throws is logged and left out, and the rest are still saved.
     */
    static void storeInboxes(Context cx) {
        JSONObject inboxesJSON = new JSONObject();
        synchronized (inboxes) {
            for (String key : inboxes.keySet()) {
                try {
                    AiqInbox inbox = inboxes.get(key);
                    if (inbox != null) {
                        inboxesJSON.put(key, inbox.toJSON());
                    }
                } catch (Throwable ignored) {
                    MinevelLogger.d(ignored, "Store inboxes exception: %s", key);
                }
            }
        }
        SdkUtils.saveStringPreference(AIQ_INBOX, inboxesJSON.toString(), cx);
    }

    /**
     * An empty value or an empty JSON object returns early and leaves the current cache as it is.
     */
    public static void loadInboxes(Context cx) {
        String inboxesString = SdkUtils.getPreference(cx, AIQ_INBOX);
        if (inboxesString.isEmpty() || inboxesString.equals("{}")) {
            return;
        }

        try {
            JSONObject inboxesJSON = new JSONObject(inboxesString);
            Iterator<String> keys = inboxesJSON.keys();
            Map<String, AiqInbox> loadingInboxes = new LinkedHashMap<>();
            final long now = System.currentTimeMillis() / 1000L;
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    JSONObject inboxJSON = inboxesJSON.getJSONObject(key);
                    // A missing time field gets a default that passes this check, but the getLong
                    // calls below then throw, so such an entry is still dropped by the per-entry
                    // catch.
                    if (now < inboxJSON.optLong("startTime", Long.MIN_VALUE)
                            || now >= inboxJSON.optLong("endTime", Long.MAX_VALUE)) {
                        continue;
                    }

                    AiqInbox inbox = new AiqInbox(
                            inboxJSON.getString("notificationId"),
                            inboxJSON.getString("image"),
                            inboxJSON.getString("deepLink"),
                            inboxJSON.getString("title"),
                            inboxJSON.getString("text"),
                            inboxJSON.optJSONObject("qgPayload"),
                            inboxJSON.getLong("startTime"),
                            inboxJSON.getLong("endTime")
                    );

                    // An unknown status name makes valueOf throw, which skips only this entry.
                    inbox.status = Status.valueOf(inboxJSON.getString("status"));
                    // The limit is checked before the put, so at most getRecordLimit() entries are
                    // loaded. Entries come in the stored order.
                    if (loadingInboxes.size() >= getRecordLimit()) {
                        break;
                    }
                    loadingInboxes.put(key, inbox);

                } catch (Throwable ignored) {
                    MinevelLogger.d(ignored, "Load inbox failed: %s", key);
                }
            }

            // The cache is swapped only after every entry has been parsed. If the top-level JSON
            // cannot be parsed, the outer catch leaves the cache untouched.
            synchronized (inboxes) {
                inboxes.clear();
                inboxes.putAll(loadingInboxes);
            }

        } catch (Throwable ignored) {
            MinevelLogger.d(ignored, "Load inboxes exception: %s", inboxesString);
        }
    }

    //endregion

    public static AiqInbox convertToAiqInbox(InAppContent inApp) {
        return new AiqInbox(
                Long.toString(inApp.getNotificationId()),
                inApp.getImage(),
                inApp.getDeepLink(),
                inApp.getTitle(),
                inApp.getText(),
                inApp.getPayload() != null
                        ? new JSONObject(inApp.getPayload()) : null,
                inApp.getStartTime(),
                inApp.getEndTime()
        );
    }

    /**
     * Runs one fetch on the handler thread. The outer try/finally makes sure onCompleted follows
     * onStarted on every path, including the early returns.
     */
    private static class InboxFetchTask implements Runnable {
        private final Context context;
        private final AsyncResult<Void> callback;

        public InboxFetchTask(Context context, AsyncResult<Void> callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            MinevelLogger.d("start fetch inbox");
            callback.onStarted();
            try {
                // The user id is read before the appId check, so an exception from obtainUserId
                // reaches the outer finally without onError being called.
                final String appId = SdkUtils.getDefaultPrefs(context).getString("appId", "");
                final String userId = Long.toString(SdkUtils.obtainUserId(context));

                if (appId.isEmpty()) {
                    MinevelLogger.d(
                            "fetchInboxMessages: cannot find appId");
                    // The return still runs the outer finally, so the callback gets onCompleted,
                    // but "finish fetch inbox" is not logged.
                    callback.onError(MinevelError.AppIdNotSet, null, null);
                    return;
                }

                HttpURLConnection connection = null;
                InputStream inputStream = null;
                BufferedReader reader = null;

                try {
                    // Covers fetches started before initialize, so getInboxUrl and the record
                    // limits below read from a real repository.
                    if (preferenceRepository == null) {
                        preferenceRepository = new InstallRepository(context);
                    }

                    // The request URL is the configured inbox URL plus device, appId, userId,
                    // inapp=1 and the current push-notification flag as query parameters.
                    String inboxURL = Uri.parse(preferenceRepository.getInboxUrl())
                            .buildUpon()
                            .appendQueryParameter("device", "android")
                            .appendQueryParameter("appId", appId)
                            .appendQueryParameter("userId", userId)
                            .appendQueryParameter("inapp", "1")
                            .appendQueryParameter("pushNotifications",
                                    ConfigHandler.pushNotificationsEnabled ? "1" : "0")
                            .toString();

                    URL url = new URL(inboxURL);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    int responseCode = connection.getResponseCode();

                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        MinevelLogger.d("fetch inbox failed: %d", responseCode);
                        // Any status other than 200 is turned into an error from its code, and the
                        // body is not read.
                        callback.onError(MinevelError.from(responseCode), null, null);
                    } else {
                        inputStream = connection.getInputStream();
                        reader = new BufferedReader(
                                new InputStreamReader(inputStream));

                        StringBuilder responseBuilder = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Each line is rejoined with a newline before the whole body is parsed
                            // as one JSON object.
                            responseBuilder.append(line).append("\n");
                        }
                        JSONObject response = new JSONObject(responseBuilder.toString());

                        try {
                            // Failures here are only logged, so a problem with push amplification
                            // does not stop the inbox update.
                            ConfigHandler.processPushAmplification(context, response);
                        } catch (Throwable ignored) {
                            MinevelLogger.d(ignored, "Exception in processing push amplification");
                        }

                        JSONObject inboxesJSON = response.optJSONObject("inapp");
                        // In this case neither onSuccess nor onError is called, and the cache is
                        // not changed.
                        if (inboxesJSON == null) {
                            // no in-app section: completes without the finish log
                            return;
                        }

                        InAppMessage message = InAppMessage.fromJson(inboxesJSON);
                        List<InAppCampaign> inAppList = message.getCampaigns();

                        Map<String, AiqInbox> updatedInboxes = new LinkedHashMap<>();
                        // Collects only campaigns of Inbox type, up to the record limit. If two
                        // campaigns share a notification id, the later one replaces the earlier
                        // value but keeps its position.
                        for (int i = 0; i < inAppList.size()
                                && updatedInboxes.size() < getRecordLimit(); ++i) {
                            InAppCampaign inApp = inAppList.get(i);
                            InAppContent content = inApp.getContent();
                            if (content.getType() == InAppManager.CampaignType.Inbox.getValue()) {
                                updatedInboxes.put(Long.toString(content.getNotificationId()),
                                        convertToAiqInbox(inApp.getContent()));
                            }
                        }

                        updateInboxes(context, updatedInboxes);
                        callback.onSuccess(null);
                    }

                } catch (Throwable ex) {
                    MinevelLogger.e(ex, "Exception in fetch/add Inbox campaigns");
                    Coordinator.getInstance(context).logException(
                            SdkUtils.buildErrorDetails(context,
                                    new Exception("Exception in fetch/add Inbox campaigns.", ex)));
                    callback.onError(MinevelError.Unknown, ex.getMessage(), ex);
                } finally {
                    SdkUtils.closeQuietly(inputStream);
                    SdkUtils.closeQuietly(reader);
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

            } finally {
                callback.onCompleted();
            }
            MinevelLogger.d("finish fetch inbox");
        }
    }

    public interface FetchCallback {
        void onInboxFetched(boolean success, String message);
    }

    /**
     * Fetches inbox messages for AiqInbox on a background handler thread.
     *
     * @param context  the context; its application context is used for the fetch
     * @param callback receives the start, success, error and completion of the fetch
     */
    public static void fetchInboxMessages(Context context, final AsyncResult<Void> callback) {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("InboxFetcher");
        }
        if (!handlerThread.isAlive()) {
            handlerThread.start();
        }
        if (handler == null || handler.getLooper() != handlerThread.getLooper()) {
            handler = new Handler(handlerThread.getLooper());
        }

        final Context appContext = context.getApplicationContext();

        handler.post(new InboxFetchTask(appContext, callback));
    }

    //region Public methods for AiqInbox operation

    public void setStatus(Context cx, Status status) {
        synchronized (inboxes) {
            AiqInbox inbox = inboxes.get(notificationId);
            if (inbox != null) {
                inbox.status = status;
            }
        }

        storeInboxes(cx);
    }

    /**
     * Adds the numeric notificationId to params, which changes the caller's object when one is
     * passed in. A null params becomes a new object.
     */
    public void logEvent(Context cx, String event, JSONObject params,
                         Double valueToSum, String currency) {
        if (params == null) {
            params = new JSONObject();
        }
        try {
            // If the id is not a valid long, parseLong throws, the exception is logged and the
            // event is not sent.
            params.put("notificationId", Long.parseLong(notificationId));
            Coordinator.getInstance(cx).logEventWithSumCurrency(event, params, valueToSum, currency);
        } catch (Throwable ignored) {
            MinevelLogger.d(ignored, "Log event exception");
        }
    }

    @Override
    public String toString() {
        return "AiqInbox{"
                + "notificationId='" + notificationId + '\''
                + ", image='" + image + '\''
                + ", deepLink='" + deepLink + '\''
                + ", title='" + title + '\''
                + ", text='" + text + '\''
                + ", qgPayload=" + qgPayload
                + ", startTime=" + startTime
                + ", endTime=" + endTime
                + ", status=" + status
                + '}';
    }

    //endregion
}
