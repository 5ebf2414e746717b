/*
 * Runs as a background job that turns incoming push payloads and notification interaction intents
 * into shown notifications, analytics events and app launches. onHandleWork checks each intent
 * with isSupportedIntent, then dispatches by action: "QG" payloads go through processMessage and
 * showNotification, clicks and browsing go to handleNotifyDeepLink or handleDeepLinkIntent, and
 * deletions go to handleNotificationDeleted. Slider and carousel pushes are expanded into one
 * payload per position, which is cached in a static field and in shared preferences so later
 * "displayCorrespondingFrame" work can show the previous or next entry. Animation pushes cycle
 * frames on an AsyncTask for as long as shared static flags mark that task as current. Follow-up
 * work, such as frame changes and stored drip pushes, is enqueued back into this same service.
 */
package com.minevel.aiqua.sdk;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.AiquaJobIntentService;
import androidx.core.app.JobIntentService;

import com.minevel.aiqua.sdk.location.LocationManagerImpl;
import com.minevel.aiqua.sdk.notification.DisplayAuditing;
import com.minevel.aiqua.sdk.notification.AiqNotificationManager;
import com.minevel.common.MinevelLogger;
import com.minevel.common.MinevelUtil;
import com.minevel.internal.util.DownloadUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationJobIntentService extends AiquaJobIntentService {
    // Cache of the carousel notification list, also persisted in the preferences.
    private static JSONArray notificationList;

    /**
     * Static and volatile so that service instances and the animation background thread see one
     * value. startAnimation sets it under the class lock, stopAnimation clears it, and a task's
     * finally block clears it only while that task is still the newest.
     */
    private static volatile boolean animationRunning = false;
    // Incremented for each new AnimationTask, so that an older task can tell it was replaced.
    private static volatile int animationGeneration = 0;
    /**
     * Set by initAppContext at the start of onHandleWork; every instance helper reads it, so none
     * of them may run before that call.
     */
    private Context appContext;

    /**
     * Every caller uses the fixed job id 1000, so all work for this service shares one job queue.
     * A failure to enqueue is logged and reported through Coordinator instead of being thrown, so
     * callers never need a try block around this call.
     */
    public static void enqueueWork(Context context, Intent work) {
        try {
            JobIntentService.enqueueWork(context, NotificationJobIntentService.class, 1000, work);
            MinevelLogger.d("enqueue work: %d, %s", 1000, work);
        } catch (final Throwable tr) {
            MinevelLogger.w(tr, "failed to enqueue work: %d, %s", 1000, work);
            Coordinator.getInstance(context).logException(
                    Utility.getException(context, tr));
        }
    }

    /**
     * Only drops the in-memory copy. The stored preference stays, so the next getNotificationList
     * call parses it again.
     */
    static void clearNotificationList() {
        notificationList = null;
    }

    /**
     * Loads the list lazily from the "notificationList" preference on first use. It returns null
     * when nothing has been stored. After clearNotificationList(), the next call reloads from the
     * preferences.
     */
    private JSONArray getNotificationList() throws JSONException {
        if (notificationList == null) {
            String serializedNotifications = Utility.getSharedPreferences(appContext).getString("notificationList", null);
            if (serializedNotifications != null) {
                notificationList = new JSONArray(serializedNotifications);
            }
        }

        return notificationList;
    }

    /**
     * Writes the preference first and then replaces the static cache, so both hold the same list
     * after the call.
     */
    private void saveNotificationList(JSONArray notificationList) {
        Utility.setPreference("notificationList", notificationList.toString(), appContext);

        NotificationJobIntentService.notificationList = notificationList;
    }

    /**
     * Ranks network types by their position in the list (2g=1, 3g=2, 4g=3, wifi=4, unknown=5) and
     * passes when the device's rank is at least the required rank. For example, a device on "wifi"
     * (4) meets a required "3g" (2), but a device on "2g" (1) fails a required "4g" (3). A value
     * not in the list ranks -1, so an empty required type (the optString default) is met by any
     * device. The check also passes when either value is null.
     */
    private boolean isNetworkCompatible(String currentNetworkType) {
        String deviceNetworkType = UserDetails.getMobileNetwork(appContext);
        List<String> networkType = Arrays.asList(null, "2g", "3g", "4g", "wifi", "unknown");
        boolean matchNetworkType = false;
        if (deviceNetworkType != null && currentNetworkType != null) {
            if (networkType.indexOf(deviceNetworkType.toLowerCase(Locale.ROOT)) >= networkType.indexOf(currentNetworkType.toLowerCase(Locale.ROOT)))
                matchNetworkType = true;
        } else matchNetworkType = true;
        return matchNetworkType;
    }

    /**
     * Handles only a "basic" drip payload under "qgDripPush". It prefetches the image URLs, stores
     * the drip JSON under "dpm" and raises Coordinator.showDripPush, so displayDripPushIfAny can
     * show it later when a notification is deleted.
     */
    private void handleDripPush(JSONObject message) {
        JSONObject drip = message.optJSONObject("qgDripPush");
        if (drip == null) return;
        if ("basic".equalsIgnoreCase(drip.optString("type", ""))) {
            String imageUrl = drip.optString("imageUrl", "");
            if (!imageUrl.isEmpty()) {
                DownloadUtil.downloadFile(appContext, imageUrl);
            }
            String bigImageUrl = drip.optString("bigImageUrl", "");
            if (!bigImageUrl.isEmpty()) {
                DownloadUtil.downloadFile(appContext, bigImageUrl);
            }
            // save the json object
            Utility.setPreference("dpm", drip.toString(), appContext);
            Coordinator.showDripPush = true;
        }
    }

    /**
     * Entry for a "QG" work item whose "message" extra holds the JSON push. Drip handling runs
     * before the type check, so a drip attached to an unsupported push type is still saved.
     */
    private void processMessage(Bundle extras) throws Exception {
        if (extras == null) {
            return;
        }
        String msg = extras.getString("message");
        // Pushes without an explicit source are treated as FCM. logNotificationReceipt uses this
        // value to decide whether to also log the push-booster event.
        String pushSource = extras.getString("aiq_push_source_key", "aiq_source_fcm");
        MinevelLogger.d("Message processing started");

        // parse message
        final JSONObject message = new JSONObject(msg);

        handleDripPush(message);

        final String pushType = message.optString("type");

        // check if the push payload is supported or not
        if (Utility.oneOf(pushType, Constants.UNSUPPORTED_PUSH_TYPES)) {
            MinevelLogger.e("This push type (" + pushType + ") is not supported.");
            long deviceTimeForTracking = System.currentTimeMillis();
            DisplayAuditing blackoutMode = Utility.auditBlackoutWindow(message, deviceTimeForTracking);
            DisplayAuditing expireMode = Utility.auditExpiration(message, deviceTimeForTracking);
            logNotificationReceipt(message, pushSource, deviceTimeForTracking, blackoutMode, expireMode);
            return;
        }

        // When this flag is on, pushes with no "expiry" are stored as well; otherwise only pushes
        // that have an expiry are stored.
        boolean pushNotificationStorage = Utility.getPreferenceBoolean(appContext, "pushNotificationStorageEnabled", false);

        // store the first run push in LocalStorage
        // do not store messages with the missing expiry unless the corresponding flag is set
        if (Utility.oneOf(pushType, "basic", "banner", "carousel", "slider", "animation", "copyText", "fetchEmail", "fetchPhone") && message.optBoolean("firstRun", true)) {
            if (!message.isNull("expiry") || pushNotificationStorage) {
                NotificationStorage.storeNotification(appContext, message);
            }
        }

        // "get_user_details" and "settings" pushes are control messages and show nothing. A
        // "settings" push without "eld" true is not matched here, so it falls through to
        // showNotification.
        if (pushType.equalsIgnoreCase("get_user_details")) {
            sendUserDetailsWithLocation(message);
        } else if (pushType.equalsIgnoreCase("settings") && message.optBoolean("eld", false)) {
            MinevelLogger.setLogger(MinevelLogger.getDefaultLogger(getApplicationContext(), false));
            MinevelLogger.d("enable local debug from push");
        } else {
            showNotification(message, pushSource);
        }
        MinevelLogger.d("Message processing completed");
    }

    /**
     * Runs the display pipeline: duplicate check, receipt, blackout and expiry block, channel
     * check, network check, then type-specific rendering. If rendering fails, a plain basic
     * notification is tried as a fallback.
     */
    private void showNotification(JSONObject message, String pushSource) throws Exception {
        // Duplicates are detected by the pair of notificationId and "rno" (0 when absent), and
        // only on the first run. Re-shown copies such as drip pushes skip this check.
        if (message.optBoolean("firstRun", true)) {
            // checking duplicate notification
            if (NotificationStorage.isNotificationWithRnoPresent(appContext, message.getLong("notificationId"), message.optLong("rno", 0L))) {
                MinevelLogger.d("process first run notification and is presenting");
                return;
            } else {
                NotificationStorage.storeNotificationIdWithRno(appContext, message.getLong("notificationId"), message.optLong("rno", 0L));
            }
        }

        // evaluate whether the push is available to display or not, based on current timestamp
        String type = message.optString("type");
        long deviceTimeForTracking = System.currentTimeMillis();
        DisplayAuditing blackoutMode = Utility.auditBlackoutWindow(message, deviceTimeForTracking);
        DisplayAuditing expireMode = Utility.auditExpiration(message, deviceTimeForTracking);

        // The receipt is logged before the block decision, so blocked pushes still report receipt
        // along with their audit status.
        logNotificationReceipt(message, pushSource, deviceTimeForTracking, blackoutMode, expireMode);

        // If the notification is blackout or expired, it won't be displayed.
        if (blackoutMode == DisplayAuditing.BLOCK || expireMode == DisplayAuditing.BLOCK) {
            logNotificationBlocked(message);
            return;
        }
        String channelId = Utility.getNotificationChannelId(message);
        // A push aimed at a channel the user has turned off is dropped quietly, with no blocked
        // event.
        if (channelId != null &&
                !Utility.isNotificationChannelEnabled(appContext, channelId)) {
            return;
        }

        boolean compatibleNetwork = isNetworkCompatible(message.optString("networkType"));
        // The result is written into the payload so the notification builders can read it.
        message.put("isCompatibleNetworkType", compatibleNetwork);

        if (!compatibleNetwork) {
            Coordinator.getInstance(appContext).logException(Utility.getException(appContext, new Exception("Incompatible network type")));
            MinevelLogger.d("Incompatible network type");
            // On an unsuitable network, a push marked "showTextOnly" still goes on to render;
            // every other push stops here after the exception is reported.
            if (!message.optBoolean("showTextOnly", false))
                return;
        }
        try {
            if (type.equalsIgnoreCase("animation")) {
                // Setting the running flag to false first lets startAnimation accept this push
                // even while an older animation is running. The older task sees the generation
                // change and exits its loop.
                stopAnimation();
                startAnimation(message);
                // Returns before logNotificationDisplayed; for animations, AnimationTask logs the
                // display itself after it shows the first notification.
                return;
            } else if (type.equalsIgnoreCase("slider") || type.equalsIgnoreCase("carousel")) {
                showCarouselNotification(message);
            } else if ("basic".equalsIgnoreCase(type)) {
                showBasicNotification(message);
            } else {
                // unknown type will display basic
                showBasicNotification(message);
            }

            logNotificationDisplayed(appContext, message);

        } catch (Exception e) {
            // The fallback keeps only the title, text, id, payload and channel, with type "basic".
            // This drops the rich fields that may have caused the failure.
            try {
                // on any failure fall back to a basic push
                String messageTitle = message.getString("title");
                String messageText = message.getString("message");
                long notificationId = message.getLong("notificationId");
                JSONObject qgPayload = message.optJSONObject("qgPayload");
                JSONObject basicNotification = new JSONObject();
                basicNotification.put("source", "QG");
                basicNotification.put("notificationId", notificationId);
                basicNotification.put("title", messageTitle);
                basicNotification.put("message", messageText);
                basicNotification.put("qgPayload", qgPayload);
                basicNotification.put("type", "basic");
                if (message.has("channelId")) {
                    basicNotification.put("channelId", message.getString("channelId"));
                }
                showBasicNotification(basicNotification);
                logNotificationDisplayed(appContext, message);
            } catch (Exception ex) {
                MinevelLogger.d(ex, "Exception is displaying basic notification on qg_exception");
            }
            // rethrow so that the failure is still reported
            throw new Exception(e);
        }
    }

    /**
     * Sends device details without a location; used for the "get_user_details" intent action.
     */
    private void sendUserDetails() {
        JSONObject deviceDetails = Utility.getUserDetails(appContext);
        Coordinator.getInstance(appContext).logUserDetails(deviceDetails);
    }

    private void sendUserDetailsWithLocation(JSONObject message) {
        JSONObject deviceDetails = Utility.getUserDetails(appContext);

        // add location
        JSONObject location;
        // A location is requested only when the push asks for one and the data-tracking config
        // allows collection. Both conditions are combined into the single flag passed to
        // getLocation.
        boolean sendLocation = message.optBoolean("location", false);
        boolean trackingFlag = Coordinator.getInstance(appContext).getDataTrackingConfig().getCollectLocation();
        try {
            location = UserDetails.getLocation(new LocationManagerImpl(appContext), sendLocation && trackingFlag);
            // When no location is returned, the "locn" key is left out instead of being set to
            // null.
            if (location != null) {
                deviceDetails.put("locn", location);
            }
        } catch (JSONException e) {
            MinevelLogger.d(e, "exception in fetching location details");
        }

        Coordinator.getInstance(appContext).logUserDetails(deviceDetails);
    }

    /**
     * Shows the animation frames on a worker thread, sleeping between frames. It holds the context
     * only weakly, so a pending task does not keep the context alive. The task reads the shared
     * static flags to notice when it has been stopped or replaced.
     */
    private static class AnimationTask extends AsyncTask<JSONObject, Void, Void> {
        final WeakReference<Context> contextRef;
        final String type;
        final int generation;

        AnimationTask(Context context, String type) {
            contextRef = new WeakReference<>(context);
            this.type = type;
            // Taking a fresh generation number here makes this task the newest. Any older task
            // fails its generation check and stops at its next frame.
            this.generation = ++animationGeneration;
        }

        @Override
        protected Void doInBackground(JSONObject... jsonObject) {
            try {
                JSONObject message = jsonObject[0];
                JSONObject notificationData = message.optJSONObject(type);

                // Defaults are 15 seconds of run time and 200 ms between frames.
                int timeout = notificationData.optInt("secondsToRun", 15);
                int interval = notificationData.optInt("millisecondsToRefresh", 200);

                Context context = contextRef.get();
                if (context == null)
                    // the context is already gone
                    return null;
                List<NotificationBuilder> animationList = createAnimationFrames(context, message);

                // Shows the push once as a basic notification before the frames start, and logs
                // the display, but only if the animation was not stopped while the frames were
                // being built.
                if (animationRunning && type.equalsIgnoreCase("animation")) {
                    NotificationBuilder animationNotification = new NotificationBuilder(context, "basic");
                    animationNotification.setNotificationData(message);
                    animationNotification.show();
                    logNotificationDisplayed(context, message);
                }

                MinevelLogger.d("running %s", type);
                // Number of full passes through the frames. With 15 s, 200 ms and 5 frames: 15000
                // / (200 × 5) = 15 passes of 1 s each. Integer division drops any partial pass.
                int count = timeout * 1000 / (interval * animationList.size());
                // Both loops check the flag and the generation before each frame, so a stop or a
                // newer animation ends this one within one interval.
                for (int i = 0; i < count && animationRunning && generation == animationGeneration; ++i) {
                    for (int j = 0; j < animationList.size() && animationRunning && generation == animationGeneration; ++j) {
                        animationList.get(j).show();
                        Thread.sleep(interval);
                    }
                }
            } catch (InterruptedException e) {
                MinevelLogger.d(e, "Thread interrupted");
                // Restore interrupted state...
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                MinevelLogger.d(e, "exception");
            } finally {
                // Clear the flag, even after an error or interrupt, unless a newer animation has
                // started, so that a later startAnimation() is not refused.
                synchronized (NotificationJobIntentService.class) {
                    if (generation == animationGeneration) {
                        animationRunning = false;
                    }
                }
            }
            return null;
        }
    }

    /**
     * The builder renders according to the payload's own "type", so the fallback payload and
     * carousel entries with other types also pass through here.
     */
    private void showBasicNotification(final JSONObject message) {
        NotificationBuilder richPushNotification = new NotificationBuilder(appContext, message.optString("type"));
        richPushNotification.setNotificationData(message);
        richPushNotification.show();
    }

    /**
     * The expanded list is saved before display, so later prev and next actions can read it from
     * the cache or the preferences. The first entry is shown first.
     */
    private void showCarouselNotification(JSONObject message) throws JSONException {
        // adding carousel JSONObject into notificationList as JsonArray
        saveNotificationList(buildCarouselItems(message));
        MinevelLogger.d(notificationList.toString());

        NotificationBuilder carouselNotification = new NotificationBuilder(appContext, message.optString("type"));
        carouselNotification.setCarouselData(message);
        carouselNotification.setNotificationData(getNotificationList().getJSONObject(0));
        carouselNotification.show();
    }

    /**
     * Builds one entry per carousel item. Each entry is a deep copy of the push made by a toString
     * round trip, with its own position, click deep link and window of items.
     */
    private JSONArray buildCarouselItems(JSONObject message) throws JSONException {
        JSONArray notificationList = new JSONArray();
        String type = message.optString("type");
        JSONArray carouselArray = message.optJSONArray(type);

        // A slider entry holds one item; a carousel entry holds three consecutive items.
        int pageStep = type.equalsIgnoreCase("slider") ? 1 : 3;
        boolean closeNotificationOnItemClick = message.optBoolean("closeNotificationOnItemClick");

        for (int i = 0; i < carouselArray.length(); i++) {
            JSONObject sliderInfo = new JSONObject(message.toString());
            sliderInfo.put("pos", i);

            String deepLink = sliderInfo.optString("deepLink", "home");
            String qgDeepLink = new Uri.Builder()
                    .scheme("notify")
                    .authority("click")
                    .appendQueryParameter("deepLink", deepLink)
                    .appendQueryParameter("pos", String.valueOf(i))
                    .appendQueryParameter("head", String.valueOf(true))
                    .appendQueryParameter("closeNotificationOnItemClick", String.valueOf(closeNotificationOnItemClick))
                    .build()
                    .toString();
            sliderInfo.put("deepLink", qgDeepLink);

            JSONArray itemDataList = new JSONArray();

            for (int j = 0; j < pageStep; j++) {
                // The index wraps around the item list. With 4 carousel items, entry 2 holds items
                // 2, 3 and 0.
                JSONObject itemData = carouselArray.getJSONObject((i + j) % carouselArray.length());
                String imageUrl = itemData.optString("image");
                DownloadUtil.downloadFile(appContext, imageUrl);
                itemData.put("pos", (i + j) % carouselArray.length());
                itemDataList.put(j, itemData);
            }
            sliderInfo.put(type, itemDataList);

            // Computed from the original message, so every entry gets the same value.
            sliderInfo.put("isCarouselV2", hasCarouselContent(message));
            //adding header image in each carousel item
            if (message.has("iconImage")) {
                sliderInfo.put("iconImage", message.getString("iconImage"));
            }
            notificationList.put(sliderInfo);
        }
        MinevelLogger.d("JSONArray: %s ", notificationList);
        return notificationList;
    }

    // Check if item whether the header or carousel items should be used for the carousel v2 feature
    private static boolean hasCarouselContent(JSONObject data) throws JSONException {
        // Returns true only for type "carousel" with at least one item that has a non-empty title
        // or message. Slider pushes always get false.
        if (!"carousel".equalsIgnoreCase(data.optString("type"))) {
            return false;
        }
        JSONArray carouselItems = data.optJSONArray("carousel");
        if (carouselItems != null) {
            for (int i = 0; i < carouselItems.length(); i++) {
                JSONObject carouselItem = carouselItems.getJSONObject(i);
                String itemTitle = carouselItem.optString("title");
                String itemBody = carouselItem.optString("message");
                if (!itemTitle.isEmpty() || !itemBody.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows the stored entry at a position reached by prev or next, wrapping around the list. With
     * 4 entries, pos -1 becomes (−1+4)%4 = 3 and pos 5 becomes 1. The wrap covers positions from
     * −length upward.
     */
    private void showNotificationAt(int pos) throws JSONException {
        // show the prev/next notification
        JSONArray notificationList = getNotificationList();
        if (notificationList == null) {
            MinevelLogger.d("notificationList is empty");
            return;
        }
        pos = (pos + notificationList.length()) % notificationList.length();
        showBasicNotification(notificationList.getJSONObject(pos));
    }

    /**
     * If an animation is still flagged as running, this request is only logged and dropped.
     * showNotification clears the flag first so that a new animation push is accepted.
     */
    private void startAnimation(JSONObject message) {
        String type = message.optString("type");
        if (!animationRunning) {
            AnimationTask animationTask;
            // The task is created and the flag set under the class lock, so the generation
            // increment and the flag change look atomic to the finally block of an older task.
            synchronized (NotificationJobIntentService.class) {
                animationTask = new AnimationTask(appContext, type);
                animationRunning = true;
            }
            animationTask.execute(message);
        } else {
            MinevelLogger.d("animation is already running");
        }
    }

    /**
     * Only clears the flag. A running task stops at its next check, so the frame currently shown
     * may stay visible.
     */
    private static void stopAnimation() {
        animationRunning = false;
    }

    /**
     * Creates one builder per entry of the "images" array under the type-named object. Each image
     * is written into the message's "contentImageUrl" just before the builder receives the data.
     */
    private static List<NotificationBuilder> createAnimationFrames(Context context, JSONObject message) throws JSONException {
        final String type = message.optString("type");
        JSONObject notificationData = message.optJSONObject(type);
        JSONArray images = notificationData.optJSONArray("images");

        List<NotificationBuilder> animationList = new ArrayList<>(images.length());

        for (int i = 0; i < images.length(); ++i) {
            NotificationBuilder animationNotification = new NotificationBuilder(context, type);
            message.put("contentImageUrl", images.get(i));
            animationNotification.setNotificationData(message);
            animationList.add(animationNotification);
        }
        return animationList;
    }

    /**
     * Only sent for first-run pushes whose "sendReceipt" is not false; drip re-shows set it to
     * false. device_time is in seconds, so 5123 ms becomes 5.
     */
    private void logNotificationReceipt(JSONObject message, String pushSource, long deviceTime, DisplayAuditing blackoutStatus, DisplayAuditing expiryStatus) throws JSONException {
        boolean sendReceipt = message.optBoolean("sendReceipt", true);
        boolean firstRun = message.optBoolean("firstRun", true);
        long notificationId = message.getLong("notificationId");
        if (sendReceipt && firstRun) {
            JSONObject notificationReceived = new JSONObject();
            notificationReceived.put("notificationId", notificationId);
            notificationReceived.put("device_time", deviceTime / 1000);
            notificationReceived.put("in_blackout_window", blackoutStatus.encodeJson());
            notificationReceived.put("expired", expiryStatus.encodeJson());
            Coordinator.getInstance(appContext).logEvent("notification_received", notificationReceived);

            // Push-booster deliveries are reported twice: once as the normal receipt and once
            // under their own event name.
            if (pushSource.equalsIgnoreCase("aiq_source_push_booster")) {
                Coordinator.getInstance(appContext).logEvent("aiq_pb_received", notificationReceived);
            }
        }
    }

    /**
     * Static so AnimationTask can call it with the context from its weak reference, which may
     * already be null. The last-viewed id is updated on every display, while the display event is
     * sent only for first-run pushes.
     */
    private static void logNotificationDisplayed(Context context, JSONObject message) throws JSONException {
        if(context == null) {
            MinevelLogger.d("Log notification displayed but context is null");
            return;
        }
        boolean firstRun = message.optBoolean("firstRun", true);
        long notificationId = message.getLong("notificationId");
        Utility.setLastNotificationViewed(context, notificationId);

        if (firstRun) {
            JSONObject notificationDisplayed = new JSONObject();
            notificationDisplayed.put("notificationId", notificationId);
            Coordinator.getInstance(context).logEvent("notification_displayed", notificationDisplayed);
        }
    }

    /**
     * Used only when the blackout or expiry audit blocks a push.
     */
    private void logNotificationBlocked(JSONObject message) throws JSONException {
        long notificationId = message.getLong("notificationId");
        JSONObject blockedInfo = new JSONObject();
        blockedInfo.put("notificationId", notificationId);
        Coordinator.getInstance(appContext).logEvent("aiq_notification_blocked", blockedInfo);
    }

    /**
     * When the user dismisses a notification: stops any animation, cancels the given id (0 when
     * absent), then tries to show a stored drip push. On Android O and above it also deletes the
     * custom-sound channel named in the extras.
     */
    private void handleNotificationDeleted(Context context, Bundle bundle) {
        if (bundle != null) {
            int androidNotificationId = bundle.getInt("androidNotificationId", 0);
            stopAnimation();
            clearNotification(context, androidNotificationId);
            displayDripPushIfAny();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String androidNotificationChannelId = bundle.getString("androidNotificationChannelId");
                AiqNotificationManager.getInstance(context).deleteNotificationChannelForCustomSound(androidNotificationChannelId);
            }
        }
    }

    /**
     * Turns a prev or next deep link into a "displayCorrespondingFrame" job for the position in
     * its "pos" parameter, defaulting to 0. A non-numeric value throws here, and
     * handleNotifyDeepLink catches it.
     */
    private void scheduleFrame(Uri qgDeepLink) {
        String pos = qgDeepLink.getQueryParameter("pos");
        if (pos == null) {
            pos = "0";
        }
        int position = Integer.parseInt(pos);
        Intent managePrevNextIntent = new Intent(appContext, NotificationJobIntentService.class);
        managePrevNextIntent.setAction("displayCorrespondingFrame");
        managePrevNextIntent.putExtra("pos", position);
        NotificationJobIntentService.enqueueWork(appContext, managePrevNextIntent);
    }

    /**
     * With no deep link, the app's own launch intent is used. If that is null too, nothing is
     * started. NEW_TASK is needed because the start comes from a non-activity context.
     */
    private static void displayDeepLink(Context context, String deepLink, Bundle qgPayload) {
        MinevelLogger.d("Inside display deepLink");
        Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW);
        if (deepLink != null) {
            MinevelLogger.d("%s - %s", "deepLink", deepLink);
            Uri uri = Uri.parse(deepLink);
            deepLinkIntent.setData(uri);
        } else {
            deepLinkIntent = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
        }
        if (deepLinkIntent != null) {
            if (qgPayload != null) {
                deepLinkIntent.putExtras(qgPayload);
            }
            deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            closeSystemDialogs(context);
            context.startActivity(deepLinkIntent);
            MinevelLogger.d("End of display deepLink");
        }
    }

    private static void closeSystemDialogs(Context context) {
        // The ACTION_CLOSE_SYSTEM_DIALOGS broadcast is sent only for apps targeting below Android
        // 12 (S), because the platform restricts it from that version on.
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S) {
            return;
        }
        // Close all current system dialogs, only for apps targeting below Android S.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Handles clicks whose deep link uses the "notify" scheme. The URI host selects the behaviour:
     * "click" opens the target, "next" and "prev" page a carousel, "dismiss" clears the
     * notification. Any failure, including a bad "pos" value, is caught and logged.
     */
    private void handleNotifyDeepLink(Context context, Intent intent) {
        Uri qgDeepLink = Uri.parse(intent.getStringExtra("deepLink"));
        final String action = qgDeepLink.getHost();
        JSONObject eventInfo = new JSONObject();
        try {
            long notificationId = intent.getLongExtra("notificationId", 0);
            eventInfo.put("notificationId", notificationId);

            MinevelLogger.d("deepLink: %s", qgDeepLink);
            Bundle qgPayload;
            if ("click".equals(action)) {
                Utility.setLastNotificationClicked(context, notificationId);

                boolean isHead = qgDeepLink.getBooleanQueryParameter("head", false);
                String position = qgDeepLink.getQueryParameter("pos");
                if (position == null) {
                    position = "0";
                }
                // actionId is the item position, but a header click (head=true) overrides it with
                // 100.
                eventInfo.put("actionId", Integer.parseInt(position));
                if (isHead) {
                    eventInfo.put("actionId", 100);
                }
                eventInfo.put("qgTag", qgDeepLink.getQueryParameter("qgTag"));
                String deepLink = qgDeepLink.getQueryParameter("deepLink");
                // "home" is the default target set in buildCarouselItems. Mapping it to null makes
                // displayDeepLink open the app's launch screen.
                if ("home".equals(deepLink)) {
                    deepLink = null;
                }
                Coordinator.getInstance(context).logEvent("notification_clicked", eventInfo);

                qgPayload = null;
                if (intent.hasExtra("qgPayload")) {
                    qgPayload = intent.getBundleExtra("qgPayload");
                }

                // log deepLink for carousel
                if ("carousel".equals(qgDeepLink.getQueryParameter("type"))) {
                    String image = qgDeepLink.getQueryParameter("image");
                    String title = qgDeepLink.getQueryParameter("title");
                    String message = qgDeepLink.getQueryParameter("message");
                    logCarouselClicked(context, notificationId, image, deepLink, title, message, qgPayload);
                }

                displayDeepLink(context, deepLink, qgPayload);
                MinevelLogger.d("%s - %s", "deepLink", deepLink);

                // dismiss the notification on item click when requested
                String closeNotificationOnItemClick = qgDeepLink.getQueryParameter("closeNotificationOnItemClick");
                if ("true".equals(closeNotificationOnItemClick)) {
                    // Falls back to the constant notification id when the intent does not name
                    // one.
                    int androidNotificationId = intent.getIntExtra("androidNotificationId", Constants.CONSTANT_NOTIFICATION_ID);
                    clearNotification(context, androidNotificationId);
                }
            } else if ("next".equals(action) || "prev".equals(action)) {
                Coordinator.getInstance(context).logEvent("notification_browsed", eventInfo);
                scheduleFrame(qgDeepLink);
                MinevelLogger.d("%s - %s", "deepLink", qgDeepLink);
            } else if ("change".equalsIgnoreCase(action)) {
                MinevelLogger.e("Landing option \"change\" is not supported");
            } else if ("dismiss".equalsIgnoreCase(action)) {
                // Defaults to 100 when no action id is given. That value is an int, while a given
                // id is stored as a string.
                eventInfo.put("actionId", intent.hasExtra("actionId") ? intent.getStringExtra("actionId") : 100);
                Coordinator.getInstance(context).logEvent("qg_notification_dismissed", eventInfo);
                clearNotification(context, Constants.CONSTANT_NOTIFICATION_ID);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String androidNotificationChannelId = intent.getStringExtra("androidNotificationChannelId");
                    AiqNotificationManager.getInstance(context).deleteNotificationChannelForCustomSound(androidNotificationChannelId);
                }
                MinevelLogger.d("Dismiss button pressed - Notification has been cleared");
            }
        } catch (final Throwable tr) {
            MinevelLogger.w(tr, "process notify failed: %s", intent);
        }
    }

    /**
     * Builds the event from the given fields, leaving out each null one. Payload keys are copied
     * last, so a payload key such as "title" overwrites the field set above.
     */
    private void logCarouselClicked(Context context, long notificationId, String image, String actionDeepLink, String title, String message, Bundle qgPayload) {
        try {
            JSONObject eventInfo = new JSONObject();
            eventInfo.put("notificationId", notificationId);
            if (image != null) {
                eventInfo.put("image", image);
            }
            if (actionDeepLink != null) {
                eventInfo.put("deepLink", actionDeepLink);
            }
            if (title != null) {
                eventInfo.put("title", title);
            }
            if (message != null) {
                eventInfo.put("message", message);
            }
            if (qgPayload != null) {
                for (String key : qgPayload.keySet()) {
                    eventInfo.put(key, qgPayload.get(key));
                }
            }
            Coordinator.getInstance(context).logEvent("qg_carousel_clicked", eventInfo);
        } catch (JSONException e) {
            MinevelLogger.d(e, "Log carousel clicked event exception");
        }
    }

    /**
     * Always stops any animation before cancelling. Otherwise a running task could show another
     * frame and bring the cancelled notification back.
     */
    static void clearNotification(Context context, int id) {
        stopAnimation();
        AiqNotificationManager.getInstance(context).cancel(id);
    }

    /**
     * Reads and clears "dpm" before checking anything, so a stored drip is used at most once, even
     * when it is not shown because the session is over. It returns true only when the drip was
     * enqueued.
     */
    private boolean displayDripPushIfAny() {
        MinevelLogger.d("inside displayDripPushIfAny");
        String dpm = Utility.getPreference(appContext, "dpm", "");
        // clear the JSON object
        Utility.setPreference("dpm", "", appContext);
        // if the sdk session is over, not displaying the drip push
        if (dpm.isEmpty() || !Coordinator.showDripPush)
            return false;
        // show drip
        Bundle bundle = new Bundle();
        try {
            JSONObject message = new JSONObject(dpm);
            // The drip copy sends no second receipt. Its notification id is kept under "dp".
            message.put("sendReceipt", false);
            Utility.setPreference("dp", message.getLong("notificationId"), appContext);
            dpm = message.toString();
        } catch (JSONException e) {
            MinevelLogger.d(e, "Display drip push exception");
        }
        // If the JSON could not be parsed, the stored string is enqueued unchanged.
        bundle.putString("message", dpm);
        Intent drip = new Intent(appContext, NotificationJobIntentService.class);
        // The drip goes back through onHandleWork as a normal "QG" message. For isSupportedIntent
        // to accept it, the stored JSON must contain source "QG".
        drip.setAction("QG");
        drip.putExtras(bundle);
        NotificationJobIntentService.enqueueWork(appContext, drip);
        Coordinator.getInstance(appContext).logEvent("drip_notification_shown");
        return true;
    }

    /**
     * Accepts only intents with one of the known actions. A "QG" action also needs a "message"
     * extra whose JSON has source "QG". Anything else returns false, and onHandleWork ignores the
     * intent.
     */
    public static boolean isSupportedIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        if (intent.getAction() != null && isSupportedAction(intent.getAction())) {
            if ("QG".equals(intent.getAction())) {
                if (intent.getExtras() != null && isQgMessage(intent.getExtras()))
                    return true;
                else
                    return false;
            }
            return true;
        }
        return false;
    }

    private static boolean isSupportedAction(String action) {
        return Utility.oneOf(action,
                "get_user_details",
                "displayCorrespondingFrame",
                "actionClicked",
                "notification_browsed",
                "notification_clicked",
                "notification_deleted",
                "QG");
    }

    /**
     * Returns false when the key is missing, when the JSON does not parse, or when "source" is not
     * "QG" (compared ignoring case).
     */
    private static boolean isQgMessage(Bundle extras) {
        if (!extras.containsKey("message")) {
            MinevelLogger.d("Message processing halted: No field with key `message` in extras");
            return false;
        }
        String msg = extras.getString("message");
        try {
            JSONObject jsonObject = new JSONObject(msg);
            if (jsonObject.optString("source").equalsIgnoreCase("QG"))
                return true;
            MinevelLogger.d("Message processing halted: expected key `source` is missing");
            return false;
        } catch (JSONException e) {
            MinevelLogger.d(e, "Exception");
        }
        return false;
    }

    /**
     * The job entry point. It sets up appContext, validates the intent, then dispatches by action.
     * Any Throwable from a handler is logged and reported, never rethrown.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        initAppContext();
        if (!isSupportedIntent(intent)) {
            MinevelLogger.d("handle work but invalid: %s", intent);
            return;
        }
        // NOTE: it is safe to assume intent has action, also action is one of supported action
        final String action = intent.getAction();
        final Bundle extras = intent.getExtras();
        MinevelLogger.d("handle work: %s, %s", intent, extras);
        try {
            if ("notification_deleted".equals(action)) {
                handleNotificationDeleted(appContext, extras);
            } else if (Utility.oneOf(action,
                    "actionClicked",
                    "notification_clicked",
                    "notification_browsed")) {
                // Only real clicks notify Coordinator, with the extras converted to JSON. Browse
                // actions skip this.
                if (Utility.oneOf(action, "actionClicked", "notification_clicked")) {
                    JSONObject messageJson = MinevelUtil.bundleToJson(extras);
                    Coordinator.getInstance(appContext).notifyNotificationClicked(messageJson);
                }
                // A deep link with the internal "notify" scheme is one of this SDK's own carousel
                // links. Any other link, or none, goes to the general handler.
                if (intent.hasExtra("deepLink")
                        && "notify".equals(Uri.parse(intent.getStringExtra("deepLink")).getScheme())) {
                    handleNotifyDeepLink(appContext, intent);
                } else {
                    handleDeepLinkIntent(appContext, intent);
                }
            } else if ("get_user_details".equalsIgnoreCase(action)) {
                sendUserDetails();
            } else if ("displayCorrespondingFrame".equalsIgnoreCase(action)) {
                // Paging to another entry stops any running animation first, so frames do not
                // replace the chosen entry.
                stopAnimation();
                int pos = 0;
                if (extras != null) {
                    pos = extras.getInt("pos");
                }
                showNotificationAt(pos);
            } else if ("QG".equalsIgnoreCase(action)) {
                processMessage(extras);
            }
        } catch (final Throwable tr) {
            MinevelLogger.d(tr, "Exception");
            Coordinator.getInstance(appContext).logException(
                    Utility.getException(appContext, tr));
        }
    }

    /**
     * Handles action-button and plain notification clicks. The notification is cleared unless a
     * share or copy flag asks to keep it. Then the click is logged and, depending on the extras,
     * the handler opens QuickReplyActivity, copies text, or opens the deep link.
     */
    void handleDeepLinkIntent(Context context, Intent intent) {
        final int id = intent.getIntExtra("androidNotificationId", Constants.CONSTANT_NOTIFICATION_ID);
        boolean isSharePhoneNumber = intent.getBooleanExtra("sharePhoneNumber", false);
        boolean isShareEmailPersistent = intent.getBooleanExtra("shareEmailPersistent", false);
        boolean isCopyTextAction = intent.getBooleanExtra("copyCode", false);
        boolean isCopyPersistent = intent.getBooleanExtra("copyPersistent", false);
        if (!(isSharePhoneNumber ||
                isShareEmailPersistent ||
                isCopyTextAction ||
                isCopyPersistent)) {
            clearNotification(context, id);

            // on Android O and above, also delete the notification's channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String androidNotificationChannelId = intent.getStringExtra("androidNotificationChannelId");
                if (androidNotificationChannelId != null) {
                    AiqNotificationManager.getInstance(context).deleteNotificationChannelForCustomSound(androidNotificationChannelId);
                }
            }
        }

        final String action = intent.getAction();
        JSONObject eventInfo = new JSONObject();
        try {
            long notificationId = intent.getLongExtra("notificationId", 0);
            eventInfo.put("notificationId", notificationId);
            // Every click through this path records the last clicked id, defaulting to 0.
            Utility.setLastNotificationClicked(context, notificationId);

            if (intent.hasExtra("actionId")) {
                eventInfo.put("actionId", intent.getStringExtra("actionId"));
            }

            // An email share opens QuickReplyActivity with all of the click's extras.
            // REORDER_TO_FRONT reuses an existing instance instead of stacking a new one.
            if (intent.getBooleanExtra("shareEmail", false)) {
                Intent quickReply = new Intent(context, QuickReplyActivity.class);
                for (String key : intent.getExtras().keySet()) {
                    Object value = intent.getExtras().get(key);
                    MinevelLogger.d("inside nip- key: %s value: %s", key, value);
                }

                quickReply.putExtras(intent.getExtras());
                quickReply.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                quickReply.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                closeSystemDialogs(context);
                context.startActivity(quickReply);
            }

            if (intent.getBooleanExtra("sharePhoneNumber", false)) {
                Intent quickReply = new Intent(context, QuickReplyActivity.class);
                if (intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) {
                        Object value = intent.getExtras().get(key);
                        MinevelLogger.d("inside nip- key: %s value: %s", key, value);
                    }

                    quickReply.putExtras(intent.getExtras());
                    quickReply.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    quickReply.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    closeSystemDialogs(context);
                    context.startActivity(quickReply);
                }
            }

            // The copy branch needs a "qgPayload" extra. Text comes from "qgTextToCopy" and the
            // toast text from "qgToast".
            if (intent.getBooleanExtra("copyCode", false) && intent.hasExtra("qgPayload")) {
                final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("qgTextToCopy", intent.getBundleExtra("qgPayload").getString("qgTextToCopy"));
                    clipboard.setPrimaryClip(clip);

                    final Bundle qgPayload = intent.getBundleExtra("qgPayload");
                    if (qgPayload != null) {
                        // Toast must be shown from a thread with a Looper, so it is posted to the
                        // main thread from this worker thread.
                        MinevelUtil.runOnMainThread(() -> Toast.makeText(context, qgPayload.getString("qgToast"), Toast.LENGTH_LONG).show());
                    }
                    // In the copy branch, the event is logged only when the intent has an action.
                    if (action != null) {
                        Coordinator.getInstance(context).logEvent(action, eventInfo);
                    } else {
                        MinevelLogger.d("log copy code action but is null");
                    }
                } else {
                    MinevelLogger.w("copy code but no clipboard service");
                }
            } else {
                Coordinator.getInstance(context).logEvent(action, eventInfo);
                // Share clicks never open a deep link, because QuickReplyActivity was already
                // started above.
                if (intent.hasExtra("shareEmail") || intent.hasExtra("sharePhoneNumber")) {
                    // share actions do not open a deep link
                } else {
                    final boolean isPoll = intent.getBooleanExtra("poll", false);
                    // A poll answer (an action id with "poll" true) is only logged; every other
                    // click opens its deep link or the app.
                    if (!(intent.hasExtra("actionId") && isPoll)) {
                        String deepLink = null;
                        if (intent.hasExtra("deepLink")) {
                            deepLink = intent.getStringExtra("deepLink");
                        }

                        Bundle qgPayload = null;
                        if (intent.hasExtra("qgPayload")) {
                            qgPayload = intent.getBundleExtra("qgPayload");
                        }
                        displayDeepLink(context, deepLink, qgPayload);
                    }
                }
            }
        } catch (final Throwable tr) {
            MinevelLogger.w(tr, "handle deep link from intent failed: %s", intent);
        }
    }

    /**
     * Prefers the application context. The base context is used only when no application context
     * is available. The value is cached, so later calls return at once.
     */
    private void initAppContext() {
        if (appContext != null) {
            return;
        }

        if (getApplicationContext() == null) {
            appContext = getBaseContext();
        } else {
            appContext = getApplicationContext();
        }
    }
}
