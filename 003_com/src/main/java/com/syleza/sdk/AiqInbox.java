/*
 * Keeps a process-wide, insertion-ordered map of inbox messages keyed by notification id,
 * persisted as one JSON object in the AIQ_INBOX preference. fetchInboxMessages posts a runnable to
 * a background handler thread. The runnable requests the server endpoint, converts inbox-type
 * in-app campaigns and hands them to updateInboxes, which keeps earlier statuses, replaces the map
 * and stores it. loadInboxes restores the map from the preference. Messages outside their
 * start/end window are dropped, and counts are capped by getRecordLimit, which uses
 * DEFAULT_RECORD_LIMIT until a PreferenceRepository exists (set by initialize or lazily by the
 * fetch). Every read or write of the shared map synchronizes on the map itself.
 */
package com.syleza.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import com.minevel.aiqua.sdk.Coordinator;
import com.minevel.aiqua.sdk.InAppManager;
import com.minevel.aiqua.sdk.PushAmplification;
import com.minevel.aiqua.sdk.Utility;
import com.minevel.aiqua.sdk.inapp.model.Campaign;
import com.minevel.aiqua.sdk.inapp.model.InAppContent;
import com.minevel.aiqua.sdk.inapp.model.InAppDataModel;
import com.minevel.aiqua.sdk.repo.PreferenceRepository;
import com.minevel.common.MinevelLogger;
import com.minevel.sdk.MinevelError;
import com.minevel.sdk.AsyncResult;
import com.syleza.qg.BuildConfig;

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
 * Each instance is one inbox message; every field except status is fixed at construction.
 */
public class AiqInbox {

    public static final String AIQ_INBOX = "AIQ_INBOX";
    public static final int DEFAULT_RECORD_LIMIT = 50;
    /**
     * Keys are notification ids as decimal strings. Iteration order is insertion order, which
     * updateRecordLimit relies on when trimming from the end.
     */
    public final static Map<String, AiqInbox> inboxes = new LinkedHashMap<>();
    public final String notificationId;
    public final String image;
    public final String deepLink;
    public final String title;
    public final String text;
    public final JSONObject qgPayload;
    /**
     * startTime and endTime are compared with currentTimeMillis / 1000, so they are epoch seconds.
     * A message is active when startTime <= now < endTime.
     */
    public final long startTime;
    public final long endTime;
    /**
     * Starts as UNREAD. updateInboxes carries it over to a refetched message with the same id, so
     * read or deleted states survive a refresh.
     */
    public Status status;
    private static HandlerThread handlerThread;
    private static Handler handler;

    private static PreferenceRepository preferenceRepository;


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
     * Updates the instance held in the map under this message's id, which may be a different
     * object than this one (for example after a refetch). If the id is absent, nothing changes,
     * but the preference is still rewritten from the current map.
     */
    public void setStatus(Context context, Status status) {
        synchronized (inboxes) {
            AiqInbox inbox = inboxes.get(notificationId);
            if (inbox != null) {
                inbox.status = status;
            }
        }
        storeInboxes(context);
    }

    /**
     * The caller's parameters object is modified by adding notificationId. If notificationId is
     * not a valid long, the NumberFormatException is caught and only logged, so no event is sent.
     */
    public void logEvent(Context context, String name, JSONObject parameters, Double sum, String currency) {
        if (parameters == null) {
            parameters = new JSONObject();
        }
        try {
            long nid = Long.parseLong(notificationId);
            parameters.put("notificationId", nid);
            Coordinator.getInstance(context).logEvent(name, parameters, sum, currency);
        } catch (Throwable t) {
            MinevelLogger.d(t, "Log event exception");
        }
    }

    /**
     * The keys written here are the ones loadInboxes reads back. Status is stored by enum name so
     * that Status.valueOf can restore it.
     */
    private JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("notificationId", notificationId);
        json.put("image", image);
        json.put("deepLink", deepLink);
        json.put("title", title);
        json.put("text", text);
        json.put("qgPayload", qgPayload);
        json.put("startTime", startTime);
        json.put("endTime", endTime);
        json.put("status", status.name());
        return json;
    }

    public enum Status {
        UNREAD,
        READ,
        DELETED,
    }

    /**
     * Clears only the in-memory map; the stored preference is untouched, so a later loadInboxes
     * restores the stored messages.
     */
    public static void clearAiqInbox() {
        synchronized (inboxes) {
            inboxes.clear();
        }
    }

    public static int getRecordLimit() {
        if (preferenceRepository != null)
            return preferenceRepository.getInboxRecordsLimit();
        return DEFAULT_RECORD_LIMIT;
    }

    /**
     * Negative limits become 0. The value read from the repository is used only in the log line.
     * Removal starts at the last-inserted key: with 5 entries and limit 3, amountToDelete is 2, so
     * keys[4] and then keys[3] are removed. The stored preference is not rewritten here.
     */
    public static void updateRecordLimit(int limit) {
        int recordsLimit = DEFAULT_RECORD_LIMIT;
        if (preferenceRepository != null) {
            recordsLimit = preferenceRepository.getInboxRecordsLimit();
        }
        MinevelLogger.d("update record limit: %d -> %d", recordsLimit, limit);
        recordsLimit = Math.max(0, limit);
        if (preferenceRepository != null) {
            preferenceRepository.setInboxRecordsLimit(recordsLimit);
        }

        synchronized (inboxes) {
            int size = inboxes.size();
            int amountToDelete = size - recordsLimit;
            if (amountToDelete > 0) {
                List<String> keys = new ArrayList<>(inboxes.keySet());
                for (int i = 0; i < amountToDelete; i++) {
                    String key = keys.get(keys.size() - i - 1);
                    MinevelLogger.d("remove inbox: %s", key);
                    inboxes.remove(key);
                }
            }
        }
    }


    /**
     * The numeric notification id becomes the string map key. The payload is wrapped in a new
     * JSONObject only when present; otherwise qgPayload stays null.
     */
    public static AiqInbox convertToAiqInbox(@NonNull InAppContent content) {
        String notificationId = Long.toString(content.getNotificationId());
        String image = content.getImage();
        String deepLink = content.getDeepLink();
        String title = content.getTitle();
        String text = content.getText();
        JSONObject qgPayload = null;
        if (content.getQgPayload() != null) {
            qgPayload = new JSONObject(content.getQgPayload());
        }
        long startTime = content.getStartTime();
        long endTime = content.getEndTime();
        return new AiqInbox(notificationId, image, deepLink, title, text, qgPayload, startTime, endTime);
    }

    /**
     * The fetched map fully replaces the current one, so ids missing from it are dropped along
     * with their status. The limit is checked after each put, and iteration stops as soon as the
     * map reaches it.
     */
    public static void updateInboxes(Context context, @NonNull Map<String, AiqInbox> fetched) {
        synchronized (inboxes) {
            Map<String, AiqInbox> newInboxes = new LinkedHashMap<>();
            long now = System.currentTimeMillis() / 1000;
            for (String notificationId : fetched.keySet()) {
                AiqInbox inbox = fetched.get(notificationId);
                // Null entries and messages not yet started or already ended are skipped entirely,
                // so they are neither kept nor stored.
                if (inbox != null && now >= inbox.startTime && now < inbox.endTime) {
                    AiqInbox existedInbox = inboxes.get(notificationId);
                    if (existedInbox != null) {
                        inbox.status = existedInbox.status;
                    }
                    // Debug builds log the full toString of each message; other builds log only
                    // the id.
                    if (BuildConfig.DEBUG) {
                        MinevelLogger.d("inbox: %s, %s", notificationId, inbox);
                    } else {
                        MinevelLogger.d("inbox: %s", notificationId);
                    }
                    newInboxes.put(notificationId, inbox);
                    if (newInboxes.size() == getRecordLimit()) {
                        break;
                    }
                }
            }
            // Clearing and refilling happen under the same lock, so other synchronized readers
            // never see a half-updated map.
            inboxes.clear();
            inboxes.putAll(newInboxes);
        }
        // Called outside the lock; storeInboxes takes the lock again itself.
        storeInboxes(context);
    }

    /**
     * Serializes a snapshot taken under the lock. An entry that fails to serialize is logged and
     * left out, and the rest are still saved. The preference write happens after the lock is
     * released.
     */
    static void storeInboxes(Context context) {
        JSONObject inboxesJson = new JSONObject();
        synchronized (inboxes) {
            for (String inboxId : inboxes.keySet()) {
                try {
                    AiqInbox inbox = inboxes.get(inboxId);
                    if (inbox != null) {
                        inboxesJson.put(inboxId, inbox.toJSON());
                    }
                } catch (Throwable t) {
                    MinevelLogger.d(t, "Store inboxes exception: %s", inboxId);
                }
            }
        }

        Utility.setPreference(AIQ_INBOX, inboxesJson.toString(), context);
    }

    /**
     * An empty or "{}" preference returns early and leaves the in-memory map as it is. Otherwise
     * the map is replaced by the stored messages that are still active. An unparseable preference
     * is caught by the outer handler and also leaves the map unchanged.
     */
    public static void loadInboxes(Context context) {
        String data = Utility.getPreference(context, AIQ_INBOX);
        if (data.isEmpty() || data.equals("{}")) {
            return;
        }
        try {
            JSONObject stored = new JSONObject(data);
            Iterator<String> keys = stored.keys();
            Map<String, AiqInbox> newInboxes = new LinkedHashMap<>();
            long now = System.currentTimeMillis() / 1000;
            while (keys.hasNext()) {
                String k = keys.next();
                try {
                    JSONObject input = stored.getJSONObject(k);
                    // The defaults make a missing time pass the window check. The constructor's
                    // getLong then throws, and the inner catch skips that entry.
                    long startTime = input.optLong("startTime", Long.MIN_VALUE);
                    long endTime = input.optLong("endTime", Long.MAX_VALUE);
                    if (now >= startTime && now < endTime) {
                        // image and deepLink may be stored as JSON null. title, text and status
                        // are required; a missing value or an unknown status name throws, and that
                        // entry is skipped.
                        AiqInbox inbox = new AiqInbox(input.getString("notificationId"), input.isNull("image") ? null : input.getString("image"), input.isNull("deepLink") ? null : input.getString("deepLink"), input.getString("title"), input.getString("text"), input.optJSONObject("qgPayload"), input.getLong("startTime"), input.getLong("endTime"));
                        inbox.status = Status.valueOf(input.getString("status"));
                        // The limit is checked before the put, so at most getRecordLimit entries
                        // are loaded, and none when the limit is 0.
                        if (newInboxes.size() >= getRecordLimit()) {
                            break;
                        }
                        newInboxes.put(k, inbox);
                    }
                } catch (Throwable t) {
                    MinevelLogger.d(t, "Load inbox failed: %s", k);
                }
            }

            synchronized (inboxes) {
                inboxes.clear();
                inboxes.putAll(newInboxes);
            }

        } catch (Throwable t) {
            MinevelLogger.d(t, "Load inboxes exception: %s", data);
        }
    }


    /**
     * Creates one HandlerThread named InboxFetcher on first use and starts it if it is not
     * running. The handler is rebuilt whenever its looper differs from the thread's. Posted
     * fetches therefore run one at a time, in order. Only the application context is passed on to
     * the queued task.
     */
    public static void fetchInboxMessages(Context context, final AsyncResult<Void> callback) {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("InboxFetcher");
        }

        if (!handlerThread.isAlive()) {
            handlerThread.start();
        }

        if (handler == null || (handler.getLooper() != handlerThread.getLooper())) {
            handler = new Handler(handlerThread.getLooper());
        }

        handler.post(new InboxFetcherRunnable(context.getApplicationContext(), callback));
    }

    /**
     * Callback order: onStarted, then usually one of onError or onSuccess, then onCompleted from
     * the outer finally on every path.
     */
    private static class InboxFetcherRunnable implements Runnable {

        private final Context applicationContext;
        private final AsyncResult<Void> asyncResult;

        public InboxFetcherRunnable(Context applicationContext, AsyncResult<Void> asyncResult) {
            this.applicationContext = applicationContext;
            this.asyncResult = asyncResult;
        }

        @Override
        public void run() {
            MinevelLogger.d("start fetch inbox");
            asyncResult.onStarted();
            try {

                SharedPreferences sharedPreferences = Utility.getSharedPreferences(applicationContext);
                String appId = sharedPreferences.getString("appId", "");
                String userId = Long.toString(Utility.getMinevelId(applicationContext));
                // With no stored appId, the task reports AppIdNotSet and returns. onCompleted
                // still runs, but the "finish fetch inbox" log is skipped.
                if (appId.isEmpty()) {
                    MinevelLogger.d("fetchInboxMessages: cannot find appId");
                    asyncResult.onError(MinevelError.AppIdNotSet, null, null);
                    return;
                }

                HttpURLConnection conn = null;
                InputStream is = null;
                BufferedReader in = null;

                try {
                    // Creating the repository here also makes getRecordLimit use the stored limit
                    // from now on.
                    if (preferenceRepository == null) {
                        preferenceRepository = new PreferenceRepository(applicationContext);
                    }

                    String aiquaServerUrl = preferenceRepository.getUserServerEndpoint();
                    // For example, the endpoint becomes
                    // endpoint?device=android&appId=A&userId=U&inapp=1&pushNotifications=1 when
                    // the push booster is enabled, and 0 otherwise.
                    String url = Uri.parse(aiquaServerUrl).buildUpon()
                            .appendQueryParameter("device", "android")
                            .appendQueryParameter("appId", appId)
                            .appendQueryParameter("userId", userId)
                            .appendQueryParameter("inapp", "1")
                            .appendQueryParameter("pushNotifications", PushAmplification.enablePushBooster ? "1" : "0")
                            .toString();
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    // Only status 200 is parsed. Any other code is mapped to an error through
                    // MinevelError.from.
                    if (responseCode == 200) {
                        StringBuilder sb = new StringBuilder();
                        is = conn.getInputStream();
                        in = new BufferedReader(new InputStreamReader(is));
                        String line;
                        // readLine strips line terminators, so each line is rejoined with "\n"
                        // before the text is parsed as JSON.
                        while ((line = in.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        JSONObject resp = new JSONObject(sb.toString());
                        // Handle push amplification request.
                        try {
                            // Push amplification failures are caught separately so that the inbox
                            // data in the same response is still processed.
                            PushAmplification.handlePushNotifications(applicationContext, resp);
                        } catch (Throwable t) {
                            MinevelLogger.d(t, "Exception in processing push amplification");
                        }
                        // A response without "inapp" returns here after the connection is closed.
                        // Neither onSuccess nor onError is called, and the inbox map is unchanged.
                        JSONObject object = resp.optJSONObject("inapp");
                        if (object == null) {
                            return;
                        }
                        InAppDataModel model = InAppDataModel.from(object);
                        //fetch inbox data from campaign
                        List<Campaign> campaigns = model.getCampaigns();
                        Map<String, AiqInbox> inboxMessages = new LinkedHashMap<>();

                        // The cap is checked before each campaign, and only campaigns whose in-app
                        // type matches Inbox are kept. A repeated notification id overwrites the
                        // earlier message but keeps its original position in the map.
                        for (int i = 0; i < campaigns.size(); i++) {
                            if (inboxMessages.size() >= getRecordLimit()) {
                                break;
                            }
                            Campaign element = campaigns.get(i);
                            InAppContent content = element.getInApp();
                            int type = content.getType();
                            if (type == InAppManager.InAppType.Inbox.getType()) {
                                inboxMessages.put(Long.toString(content.getNotificationId()), convertToAiqInbox(element.getInApp()));
                            }
                        }
                        // updateInboxes also filters messages by their time window and persists
                        // the result before success is reported.
                        updateInboxes(applicationContext, inboxMessages);
                        asyncResult.onSuccess(null);
                    } else {
                        MinevelLogger.d("fetch inbox failed: %d", responseCode);
                        asyncResult.onError(MinevelError.from(responseCode), null, null);
                    }
                } catch (Throwable t) {
                    MinevelLogger.e(t, "Exception in fetch/add Inbox campaigns");
                    final Coordinator coordinator = Coordinator.getInstance(applicationContext);
                    coordinator.logException(Utility.getException(applicationContext, new Exception("Exception in fetch/add Inbox campaigns.", t)));
                    asyncResult.onError(MinevelError.Unknown, t.getMessage(), t);
                } finally {
                    // The stream, the reader and the connection are released on every path,
                    // including failures before they were opened, when they are still null.
                    Utility.closeQuietly(is);
                    Utility.closeQuietly(in);
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            } finally {
                asyncResult.onCompleted();
            }
            MinevelLogger.d("finish fetch inbox");
        }
    }


    /**
     * Replaces any earlier repository each time it is called.
     */
    public static void initialize(Context applicationContext) {
        preferenceRepository = new PreferenceRepository(applicationContext);

    }

    /**
     * Includes every field; debug builds log this text for each fetched message.
     */
    @NonNull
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

    public interface FetchCallback {

        void onInboxFetched(boolean success, String error);

    }

}
