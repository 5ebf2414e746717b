/*
 * Holds inbox messages taken from in-app campaigns in one static, insertion-ordered map, and the
 * updates here synchronize on that map. A fetch runs on a background HandlerThread and downloads
 * the user-server response. It passes that response to push handling, keeps inbox-type campaigns
 * up to the record limit and hands them to updateInboxes. updateInboxes drops entries outside
 * their time window, carries over earlier status, swaps the map and persists it as one JSON string
 * preference, which loadInboxes reads back. Without initialize the limit reads as the default and
 * a new limit is not saved, though a fetch creates the store itself.
 */
package com.syleza.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.minevel.aiqua.sdk.AiquaSdk;
import com.minevel.aiqua.sdk.InAppCampaignManager;
import com.minevel.aiqua.sdk.PushBooster;
import com.minevel.aiqua.sdk.SdkCoordinator;
import com.minevel.aiqua.sdk.UserServer;
import com.minevel.aiqua.sdk.inapp.model.Campaign;
import com.minevel.aiqua.sdk.inapp.model.CampaignList;
import com.minevel.aiqua.sdk.inapp.model.InAppContent;
import com.minevel.aiqua.sdk.repo.PreferenceStore;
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

public class AiqInbox {
    /**
     * Used whenever no preference store has been created yet.
     */
    public static final int DEFAULT_RECORD_LIMIT = 50;
    /**
     * Preference key under which storeInboxes writes the whole map as one JSON object keyed by
     * notification id.
     */
    public static final String AIQ_INBOX = "AIQ_INBOX";
    /**
     * Order matters: updateRecordLimit trims from the end, and updateInboxes and loadInboxes keep
     * the first entries up to the limit.
     */
    public static final Map<String, AiqInbox> inboxes = new LinkedHashMap<String, AiqInbox>();
    /**
     * Created and started lazily by fetchInboxMessages; the handler is rebuilt whenever its looper
     * is not this thread's.
     */
    private static HandlerThread handlerThread;
    private static Handler handler;
    /**
     * Set by initialize, or by the fetch task if still null when it runs.
     */
    private static PreferenceStore preferenceRepository;

    public final String notificationId;
    public final String image;
    public final String deepLink;
    public final String title;
    public final String text;
    public final JSONObject qgPayload;
    public final long startTime;
    public final long endTime;

    /**
     * Starts as UNREAD and is copied onto the replacing object when a refresh brings the same
     * notification id again.
     */
    public Status status;
    public static int getRecordLimit() {
        return preferenceRepository != null
            ? preferenceRepository.getInboxRecordLimit()
            : DEFAULT_RECORD_LIMIT;
    }

    /**
     * The old value is logged before a negative limit is clamped to 0. The newest entries are
     * removed first: with 7 entries and limit 5, two removals take the keys at list positions 6
     * and 5. The stored JSON is rewritten only by the next storeInboxes call.
     */
    public static void updateRecordLimit(int limit) {
        int old = preferenceRepository == null
            ? DEFAULT_RECORD_LIMIT
            : preferenceRepository.getInboxRecordLimit();
        MinevelLogger.d("update record limit: %d -> %d", old, limit);

        limit = Math.max(0, limit);
        if (preferenceRepository != null) {
            preferenceRepository.setInboxRecordLimit(limit);
        }

        synchronized (inboxes) {
            int numOfRemovedInboxes = inboxes.size() - limit;
            if (numOfRemovedInboxes > 0) {
                // Keys are copied to a list so entries can be removed by position without
                // iterating the live key set while it changes.
                List<String> notificationIds = new ArrayList<String>(inboxes.keySet());
                for (int i = 0; i < numOfRemovedInboxes; i += 1) {
                    final String notificationId = notificationIds.get(notificationIds.size() - i - 1);
                    MinevelLogger.d("remove inbox: %s", notificationId);
                    inboxes.remove(notificationId);
                }
            }
        }
    }

    public AiqInbox(String notificationId, String image, String deepLink, String title, String text, JSONObject qgPayload, long startTime, long endTime) {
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
     * The keys written here must match what loadInboxes reads, and status is stored by name so
     * Status.valueOf can restore it. A JSONException becomes a RuntimeException, which
     * storeInboxes catches per entry.
     */
    private JSONObject toJSON() {
        JSONObject r = new JSONObject();
        try {
            r.put("notificationId", notificationId);
            r.put("image", image);
            r.put("deepLink", deepLink);
            r.put("title", title);
            r.put("text", text);
            r.put("qgPayload", qgPayload);
            r.put("startTime", startTime);
            r.put("endTime", endTime);
            r.put("status", status.name());
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
        return r;
    }


    /**
     * Only the in-memory map is emptied; the stored preference stays until storeInboxes runs.
     */
    public static void clearAiqInbox() {
        synchronized (inboxes) {
            inboxes.clear();
        }
    }

    /**
     * The numeric notification id becomes the string key used everywhere else, and a null payload
     * stays null instead of becoming an empty object.
     */
    public static AiqInbox convertToAiqInbox(InAppContent inApp) {
        return new AiqInbox(
            Long.toString(inApp.getNotificationId()),
            inApp.getImage(),
            inApp.getDeepLink(),
            inApp.getTitle(),
            inApp.getText(),
            inApp.getQgPayload() != null ? new JSONObject(inApp.getQgPayload()) : null,
            inApp.getStartTime(),
            inApp.getEndTime()
        );
    }

    public static void updateInboxes(Context context, Map<String, AiqInbox> newAiqInboxes) {
        synchronized (inboxes) {
            // only put not-expired aiq-inbox
            Map<String, AiqInbox> newInx = new LinkedHashMap<String, AiqInbox>();
            // Times are compared in seconds, so startTime and endTime must be epoch seconds. An
            // entry is kept only if startTime <= now < endTime: with start 100 and end 200, now
            // 200 is dropped.
            long now = System.currentTimeMillis() / 1000;
            for (String notificationId : newAiqInboxes.keySet()) {
                AiqInbox new_inbox = newAiqInboxes.get(notificationId);
                if (new_inbox == null ||
                        now < new_inbox.startTime ||
                        now >= new_inbox.endTime) continue;

                // obtain its read status if possible
                AiqInbox target = inboxes.get(notificationId);
                // Carries over read or deleted status from the entry currently in the map, so a
                // refresh does not reset it.
                if (target != null) new_inbox.status = target.status;

                MinevelLogger.d("inbox: %s", notificationId);
                newInx.put(notificationId, new_inbox);
                // The size is checked after each insert: with limit 50, accepting the 50th entry
                // ends the loop and later ones are ignored.
                if (newInx.size() == getRecordLimit()) break;
            }

            // Clearing and refilling inside one lock means other code locking on the map never
            // sees a half-replaced set.
            inboxes.clear();
            inboxes.putAll(newInx);
        }

        // Called after the lock is released; storeInboxes takes the lock again while it builds the
        // JSON.
        storeInboxes(context);
    }

    // store latest aiq-inboxes to app
    static void storeInboxes(Context context) {
        JSONObject jsonInboxes = new JSONObject();
        synchronized (inboxes) {
            for (String notificationId : inboxes.keySet()) {
                try {
                    AiqInbox inbox = inboxes.get(notificationId);
                    if (inbox != null) {
                        jsonInboxes.put(notificationId, inbox.toJSON());
                    }
                } catch (Throwable ex) {
                    MinevelLogger.d(ex, "Store inboxes exception: %s", notificationId);
                }
            }
        }
        AiquaSdk.setStringPreference(AIQ_INBOX, jsonInboxes.toString(), context);
    }

    public static void loadInboxes(Context context) {
        String data = AiquaSdk.getStringPreference(context, AIQ_INBOX);
        // An empty or "{}" preference returns early and leaves the current map as it is.
        if (data.isEmpty() || data.equals("{}")) return;

        try {
            JSONObject jsonInboxes = new JSONObject(data);

            Map<String, AiqInbox> newInx = new LinkedHashMap<String, AiqInbox>();
            long now = System.currentTimeMillis() / 1000;
            for (Iterator<String> iter = jsonInboxes.keys(); iter.hasNext(); ) {
                String notificationId = iter.next();
                try {
                    JSONObject jsonInbox = jsonInboxes.getJSONObject(notificationId);

                    // Missing times default so the window checks pass, but the getLong calls below
                    // then throw and the entry is skipped.
                    long startTime = jsonInbox.optLong("startTime", Long.MIN_VALUE);
                    if(now < startTime) continue;

                    long endTime = jsonInbox.optLong("endTime", Long.MAX_VALUE);
                    if(now >= endTime) continue;

                    AiqInbox inbox = new AiqInbox(
                        jsonInbox.getString("notificationId"),
                        jsonInbox.optString("image", null),
                        jsonInbox.optString("deepLink", null),
                        jsonInbox.optString("title", null),
                        jsonInbox.optString("text", null),
                        jsonInbox.optJSONObject("qgPayload"),
                        jsonInbox.getLong("startTime"),
                        jsonInbox.getLong("endTime")
                    );
                    // An unknown status name throws and the entry is skipped by the catch below,
                    // like any other malformed entry.
                    inbox.status = Status.valueOf(jsonInbox.getString("status"));
                    // The limit is checked before inserting, so at most the limit entries are
                    // loaded; with limit 0 none are kept.
                    if(newInx.size() >= getRecordLimit()) break;
                    newInx.put(notificationId, inbox);
                } catch (Throwable ex) {
                    MinevelLogger.d(ex, "Load inbox failed: %s", notificationId);
                }
            }

            // The map is replaced only after the whole string has parsed; if the outer parse
            // fails, the catch below logs it and the old map stays.
            synchronized (inboxes) {
                inboxes.clear();
                inboxes.putAll(newInx);
            }
        } catch (Throwable ex) {
            MinevelLogger.d(ex, "Load inboxes exception: %s", data);
        }
    }

    public interface FetchCallback {
        void onInboxFetched(boolean success, String error);
    }

    /**
     * Tasks are posted to one background thread, so fetches run one after another in call order.
     * The application context is passed so the task does not keep an Activity alive.
     */
    public static void fetchInboxMessages(final Context context, final AsyncResult<Void> asyncResult) {
        if (handlerThread == null) handlerThread = new HandlerThread("InboxFetcher");
        if (!handlerThread.isAlive()) handlerThread.start();
        if (handler == null || handler.getLooper() != handlerThread.getLooper()) {
            handler = new Handler(handlerThread.getLooper());
        }
        handler.post(new InboxFetchTask(context.getApplicationContext(), asyncResult));
    }

    public static void initialize(Context context){
        preferenceRepository = new PreferenceStore(context);
    }

    /**
     * Updates the entry currently in the map under this id, which may be a different object than
     * this one after a refresh. An id no longer in the map changes nothing, but the map is still
     * persisted.
     */
    public void setStatus(Context context, Status status) {
        synchronized (inboxes) {
            AiqInbox local = inboxes.get(notificationId);
            if (local != null) local.status = status;
        }
        storeInboxes(context);
    }

    /**
     * The caller's params object is changed by adding notificationId. An id that is not a number
     * throws in parseLong, and the error is only logged, so no event is sent.
     */
    public void logEvent(Context context, String message, JSONObject params, Double currencyValue, String currencyCode) {
        if (params == null) params = new JSONObject();
        try {
            params.put("notificationId", Long.parseLong(notificationId));
            SdkCoordinator.getInstance(context).logEventWithSumCurrency(message, params, currencyValue, currencyCode);
        } catch (Throwable ex) {
            MinevelLogger.d(ex, "Log event exception");
        }
    }

    @Override
    public String toString() {
        return "AiqInbox{" +
            "notificationId='" + notificationId + '\'' +
            ", image='" + image + '\'' +
            ", deepLink='" + deepLink + '\'' +
            ", title='" + title + '\'' +
            ", text='" + text + '\'' +
            ", qgPayload=" + qgPayload +
            ", startTime=" + startTime +
            ", endTime=" + endTime +
            ", status=" + status +
            '}';
    }

    /**
     * Callback order is onStarted, then at most one of onError or onSuccess, then onCompleted from
     * the outer finally on every path. A response without an "inapp" section gets only onStarted
     * and onCompleted.
     */
    private static class InboxFetchTask implements Runnable {
        private final Context context;
        private final AsyncResult asyncResult;

        public InboxFetchTask(Context context, AsyncResult asyncResult) {
            this.context = context;
            this.asyncResult = asyncResult;
        }

        @Override
        public void run() {
            MinevelLogger.d("start fetch inbox");

            asyncResult.onStarted();
            try {
                SharedPreferences preferences = AiquaSdk.getDefaultPreferences(context);
                String appId = preferences.getString("appId", "");
                Long.toString(AiquaSdk.getMinevelId(context));
                if (appId.isEmpty()) {
                    MinevelLogger.d("fetchInboxMessages: cannot find appId");
                    asyncResult.onError(MinevelError.AppIdNotSet, null, null);
                    return;
                }

                InputStream stream = null;
                HttpURLConnection connection = null;
                BufferedReader reader = null;
                try {
                    // Lets a fetch work even when initialize was never called.
                    if (preferenceRepository == null) {
                        preferenceRepository = new PreferenceStore(context);
                    }

                    String userEndpoint = preferenceRepository.getUserEndpoint();
                    if (userEndpoint == null) {
                        MinevelLogger.d("fetchInboxMessages: no user server endpoint");
                        asyncResult.onError(MinevelError.InvalidEndpoint, null, null);
                        return;
                    }

                    URL url;
                    String urlString = UserServer.fetchUserServer(context, preferenceRepository, userEndpoint, true, false, PushBooster.enabled, false);
                    MinevelLogger.d("fetch inbox: %s", urlString);
                    url = new URL(urlString);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    int response = connection.getResponseCode();
                    // Any status other than 200 is mapped to an error through MinevelError.from,
                    // and the body is not read.
                    if (response != HttpURLConnection.HTTP_OK) {
                        MinevelLogger.d("fetch inbox failed: %d", response);
                        asyncResult.onError(MinevelError.from(response), null, null);
                    } else {
                        StringBuilder stringBuilder = new StringBuilder();
                        stream = connection.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(stream));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // readLine strips line endings, so each line gets "\n" back before the
                            // text is parsed as JSON.
                            stringBuilder.append(line).append("\n");
                        }
                        String data = stringBuilder.toString();
                        JSONObject jsonObject = new JSONObject(data);

                        // push-booster
                        try {
                            PushBooster.handlePushCampaigns(context, jsonObject);
                        } catch (Throwable ex) {
                            MinevelLogger.d(ex, "Exception in processing push amplification");
                        }

                        JSONObject jsonInApps = jsonObject.optJSONObject("inapp");
                        if (jsonInApps != null) {
                            List<Campaign> campaigns = CampaignList.fromJson(jsonInApps).getCampaigns();

                            // parse inboxes from campaign list
                            Map<String, AiqInbox> newInx = new LinkedHashMap<String, AiqInbox>();
                            int numOfCampaigns = campaigns.size();
                            // Only inbox-type campaigns are added, and the loop stops once the map
                            // reaches the limit. A repeated notification id replaces the earlier
                            // entry without growing the map.
                            for (int i = 0; i < numOfCampaigns && newInx.size() < getRecordLimit(); i += 1) {
                                Campaign campaign = campaigns.get(i);
                                InAppContent inApp = campaign.getInApp();
                                if (inApp.getType() == InAppCampaignManager.CampaignType.Inbox.getTypeId()) {
                                    String notificationId = Long.toString(inApp.getNotificationId());
                                    newInx.put(notificationId, AiqInbox.convertToAiqInbox(campaign.getInApp()));
                                }
                            }

                            // merge those inboxes and store them into phone
                            AiqInbox.updateInboxes(context, newInx);

                            asyncResult.onSuccess(null);
                        } else {
                            // no in-app section: complete without the finish log
                            return;
                        }
                    }
                } catch (Throwable ex) {
                    // Any failure from the connection through parsing and storing is logged,
                    // reported through the SDK's exception logging, and returned as an Unknown
                    // error with the exception.
                    MinevelLogger.e(ex, "Exception in fetch/add Inbox campaigns");
                    SdkCoordinator.getInstance(context).logException(AiquaSdk.errorDetails(context, new Exception("Exception in fetch/add Inbox campaigns.", ex)));
                    asyncResult.onError(MinevelError.Unknown, ex.getMessage(), ex);
                } finally {
                    AiquaSdk.closeQuietly(stream);
                    AiquaSdk.closeQuietly(reader);
                    if (connection != null) connection.disconnect();
                }
            } finally {
                asyncResult.onCompleted();
            }
            MinevelLogger.d("finish fetch inbox");
        }
    }

    /**
     * Constants are persisted by name, so renaming one makes stored entries with the old name fail
     * to load and be skipped.
     */
    public enum Status {
        UNREAD, READ, DELETED,
    }
}
