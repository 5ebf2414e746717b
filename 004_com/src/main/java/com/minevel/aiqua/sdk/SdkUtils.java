/*
 * Static helpers the SDK shares: a random per-install user id, a stored push-enabled flag kept in
 * line with system notification settings, JSON and Bundle payloads of device and error details,
 * hex hashing, default shared preferences access, and campaign blackout and expiration checks.
 * Most helpers read and write the single store returned by getDefaultPrefs, so a key such as
 * "QG_USER_ID" or "aiq_push_enabled" written by one method is read by another. initPushAsync sets
 * up push on a background thread and then, on the main thread, registers activity callbacks at
 * most once. Those callbacks resync the push flag whenever an activity resumes with a changed
 * notification state.
 */
package com.minevel.aiqua.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.minevel.aiqua.sdk.location.LocationProvider;
import com.minevel.aiqua.sdk.notification.BlackoutSchemaException;
import com.minevel.aiqua.sdk.notification.BlackoutWindow;
import com.minevel.aiqua.sdk.notification.CampaignStatus;
import com.minevel.aiqua.sdk.notification.NotificationManagerHelper;
import com.minevel.aiqua.sdk.repo.InstallRepository;
import com.minevel.common.MinevelLogger;
import com.minevel.common.MinevelUtil;
import com.minevel.common.security.SecurityUtil;
import com.minevel.internal.push.PushServiceManager;
import com.minevel.sdk.data.DataTrackingConfig;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkUtils {

    /**
     * Bounded to 10 entries, so this queue holds at most ten pending tasks at a time.
     */
    private static final BlockingQueue<Runnable> WORK_QUEUE = new LinkedBlockingQueue<>(10);

    /**
     * Gives each new thread the same prefix plus a counter that starts at 1, so threads are named
     * "#1", "#2" and so on; the AtomicInteger keeps the numbers unique across threads.
     */
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {

        private final AtomicInteger mCount = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "SyleZaSDK #" + mCount.incrementAndGet());
        }
    };

    /**
     * Holds the callbacks registered by initPushAsync; once it is non-null, later calls do not
     * register a second copy.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * Builds a small JSON description of a failure: its message, the message of its direct cause
     * only, and the network type when a context is given. Because JSONObject.put with a null value
     * drops the key, a null message leaves "msg" out. Any exception while building, including one
     * from a null error, makes the method return null.
     */
    public static JSONObject buildErrorDetails(Context context, Throwable error) {
        JSONObject errorDetails = null;
        try {
            errorDetails = new JSONObject();
            errorDetails.put("msg", error.getMessage());

            Throwable cause = error.getCause();
            if (cause != null) {
                errorDetails.put("cause", cause.getMessage());
            }

            if (context != null) {
                String networkType = DeviceInfo.getNetworkType(context);
                // A null network type is recorded as "none" so that the key is always present when
                // a context is given.
                if (networkType == null) {
                    // no active network
                    errorDetails.put("networkType", "none");
                } else {
                    errorDetails.put("networkType", networkType);
                }
            }
        } catch (Exception e) {
            return null;
        }

        return errorDetails;
    }

    /**
     * Synchronized so that two threads cannot both see the -1 sentinel and each store a different
     * id. A stored id is never -1, because generateRandomId only returns values from 0 to
     * Long.MAX_VALUE. A null context returns 0 and stores nothing.
     */
    public static synchronized long obtainUserId(Context context) {
        if (context == null) {
            return 0;
        }
        long id = getDefaultPrefs(context).getLong("QG_USER_ID", -1);
        if (id == -1) {
            id = generateUserId(context);
            saveLongPreference("QG_USER_ID", id, context);
            MinevelLogger.d("Minevel Id is Generated: %s", id);
        }
        return id;
    }

    /**
     * Unlike obtainUserId, this ignores any stored id and always overwrites "QG_USER_ID" with a
     * fresh one. It also resets the creation time through generateUserId.
     */
    static synchronized long regenerateUserId(Context context) {
        long userId = generateUserId(context);
        saveLongPreference("QG_USER_ID", userId, context);
        MinevelLogger.d("Minevel Id is Generated: %s", userId);
        return userId;
    }

    /**
     * Each new id also records its creation time in InstallRepository, so the id and its timestamp
     * are replaced together.
     */
    private static long generateUserId(Context context) {
        long userId = generateRandomId();
        new InstallRepository(context).saveUserIdCreatedTime(System.currentTimeMillis());
        return userId;
    }

    /**
     * Maps a random long onto 0 to Long.MAX_VALUE. Math.abs(Long.MIN_VALUE) would still be
     * negative, so negatives are first moved up by one. For example, Long.MIN_VALUE becomes
     * -9223372036854775807 and then Long.MAX_VALUE, and -5 becomes -4 and then 4.
     */
    private static long generateRandomId() {
        Random random;
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            // Used when the named algorithm is unavailable on the device, so an id is still
            // produced.
            random = new SecureRandom();
        }
        long id = random.nextLong();
        if (id < 0) {
            id = id + 1;
        }
        return Math.abs(id);
    }

    /**
     * doInBackground initializes push and syncs the push flag off the main thread. Every Throwable
     * is caught, so onPostExecute still runs and registers the lifecycle callbacks on the main
     * thread even if push setup fails. The context must belong to an application whose
     * getApplicationContext is an Application, or the cast fails.
     */
    public static void initPushAsync(final Context context) {
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // initiate PushServiceManager at a background thread
                    PushServiceManager.initialize(context);
                    SdkUtils.resyncPushPreference(context);
                } catch (Throwable t) {
                    MinevelLogger.d(t, "Error");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void ignored) {
                // Runs on the main thread after the background work, so a repeated call to
                // initPushAsync finds the field already set and skips a second registration.
                if (lifecycleCallbacks == null) {
                    lifecycleCallbacks = createActivityCallbacks(context);
                    ((Application) context.getApplicationContext())
                            .registerActivityLifecycleCallbacks(lifecycleCallbacks);
                }
            }
        }.execute();
    }

    private static Application.ActivityLifecycleCallbacks createActivityCallbacks(
            final Context context) {
        return new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            // Compares the last stored flag (true if none was ever stored) with the live state.
            // The flag is resynced only when the two differ, for example after the user turned
            // notifications off in system settings and came back to the app.
            @Override
            public void onActivityResumed(Activity activity) {
                boolean prevEnabled = getBooleanPreference(
                        context, "aiq_push_enabled", true);
                boolean currEnabled = areNotificationsEnabled(activity);
                if (currEnabled != prevEnabled) {
                    resyncPushPreference(context);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
    }

    /**
     * Writes the same boolean to the Coordinator's custom data and to local preferences under
     * "aiq_push_enabled". The onActivityResumed check compares against this local copy.
     */
    private static void syncPushPreference(Context context) {
        Boolean enabled = areNotificationsEnabled(context);
        Coordinator.getInstance(context)
                .setCustomData("aiq_push_enabled", enabled);
        saveBooleanPreference("aiq_push_enabled",
                enabled, context);
    }

    /**
     * From API 26 on, notifications count as enabled only when every SDK channel the system knows
     * is also in the enabled map. For example, 3 SDK channels with 2 enabled gives false. With no
     * SDK channels at all, 0 equals 0 and the result is true. Older versions use the app-wide
     * notification switch.
     */
    private static boolean areNotificationsEnabled(Context context) {
        NotificationManagerHelper helper = NotificationManagerHelper.getInstance(context);
        if (Build.VERSION.SDK_INT >= 26) {
            int numSdkChannelsInSystem = filterSdkChannels(helper.getAllChannels()).size();
            int numEnabledChannelsInApp = filterSdkChannels(helper.getEnabledChannelMap().values()).size();

            return numEnabledChannelsInApp == numSdkChannelsInSystem;
        } else {
            return helper.areNotificationsEnabled();
        }
    }

    /**
     * Keeps only channels whose id starts with "AIQUA_" or is exactly "po" or "pho", the ids this
     * SDK treats as its own; other channels of the host app do not affect the count.
     */
    private static List<NotificationChannel> filterSdkChannels(
            Collection<NotificationChannel> channels) {
        List<NotificationChannel> filtered = new ArrayList<>();
        for (NotificationChannel channel : channels) {
            String channelId = channel.getId();
            if (channelId.startsWith("AIQUA_") || channelId.equals("po")
                    || channelId.equals("pho")) {
                filtered.add(channel);
            }
        }
        return filtered;
    }

    /**
     * From Android O on, a channel counts only if it appears in the enabled map. On older versions
     * channels do not exist, so the channelId is ignored and the app-wide switch decides.
     */
    static boolean hasNotificationChannel(Context context, String channelId) {
        NotificationManagerHelper helper = NotificationManagerHelper.getInstance(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Map<String, NotificationChannel> channelMap = helper.getEnabledChannelMap();
            return channelMap.containsKey(channelId);
        } else {
            return helper.areNotificationsEnabled();
        }
    }

    /**
     * @param data data payload from the push notification, must have channelId properly set
     * @return the channelId inside 'data' payload if it's supported by the SDK or null otherwise
     */
    static String resolveChannelId(JSONObject data) {
        // A missing channelId defaults to "", which matches no case below and yields null.
        boolean headsUp = data.optBoolean("headsUp", false);
        String channelId = data.optString("channelId", "");
        if ("tm".equals(channelId))
            return channelId;
        if ("oau".equals(channelId))
            return channelId;
        // "po" is split by the headsUp flag: {"channelId":"po","headsUp":true} resolves to "pho",
        // and the same payload without headsUp resolves to "po".
        if ("po".equals(channelId)) {
            if (headsUp)
                return "pho";
            else
                return "po";
        }
        return null;
    }


    /**
     * getBytes uses the platform default charset, which is UTF-8 on Android, so equal strings hash
     * equally across devices. The result is 40 lowercase hex characters.
     */
    public static String sha1Hex(String key) {
        return digestHex("SHA-1", key.getBytes());
    }

    /**
     * Same scheme as sha1Hex but yields 64 lowercase hex characters.
     */
    public static String sha256Hex(String key) {
        return digestHex("SHA-256", key.getBytes());
    }

    /**
     * Returns null instead of throwing when the algorithm is not available, so callers of sha1Hex
     * and sha256Hex must accept a null result.
     */
    private static String digestHex(String digProtocol, byte[] bytes) {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance(digProtocol);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        return toHexDigest(sha, bytes);
    }

    private static String toHexDigest(MessageDigest md, byte[] bytes) {
        md.update(bytes);
        byte[] messageDigest = md.digest();
        StringBuilder hexString = new StringBuilder();
        for (byte b: messageDigest) {
            // Writes each byte as two hex digits, high nibble first, and the masks keep out sign
            // extension. For example, byte -1 (0xff) gives 15 and 15, so "ff", and byte 10 gives 0
            // and 10, so "0a", keeping the leading zero that Integer.toHexString(b) alone would
            // drop.
            hexString.append(Integer.toHexString((b>>4)&0xf));
            hexString.append(Integer.toHexString(b&0xf));
        }

        return hexString.toString();
    }

    /**
     * @return a hex representation of sha256 of the app id joined with the signature secret
     */
    public static String computeAppSignature(String appId) {
        // A fixed string is appended to the app id before hashing, so the same app id always
        // yields the same 64-character hex signature.
        return sha256Hex(appId + "APP_SIGNATURE_SECRET_PLACEHOLDER");
    }

    /**
     * Every helper in this class that reads or writes preferences goes through this store, so
     * clearPreferences affects all of their keys.
     */
    public static SharedPreferences getDefaultPrefs(Context context) {
        return getPrefs(context, MinevelUtil.getDefaultPreferencesName(context));
    }

    public static SharedPreferences getPrefs(Context context, String prefsName) {
        // Mode 0 is Context.MODE_PRIVATE; the store itself comes from SecurityUtil.
        return SecurityUtil.getSharedPreferences(context, prefsName, 0);
    }

    /**
     * A null argument is ignored. Any Throwable from close is logged and swallowed, so it can be
     * called from finally blocks without hiding the original exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
               MinevelLogger.d(ignored, "close failed");
            }
        }
    }

    /**
     * Only enqueues work with the action "get_user_details" and returns at once; the service
     * handles that action later.
     */
    public static void requestUserDetails(Context context) {
        Intent intent = new Intent(context, NotificationJobIntentService.class);
        intent.setAction("get_user_details");
        NotificationJobIntentService.enqueueWork(context, intent);
    }

    /**
     * Builds the user-detail payload section by section, adding each one only when its source
     * returned something. A JSONException stops the building at that point, but whatever was
     * already added is still returned rather than null. Advertising info is included only when the
     * tracking config allows it.
     */
    static JSONObject collectUserDetails(Context context) {
    
        JSONObject userDetails = new JSONObject();

        Coordinator coordinator = Coordinator.getInstance(context);
        DataTrackingConfig dataTrackingConfig = coordinator.getDataTrackingConfig();

        try {
            userDetails.put("sdkVersion", SdkUtils.getSdkVersion());

            if (dataTrackingConfig.getCollectAaid()) {
                JSONObject aaidInfo = DeviceInfo.getAdvertisingInfo(context);
                if (aaidInfo != null) {
                    userDetails.put("advInfo", aaidInfo);
                    // The advertising id is also kept in preferences under "aid"; optString yields
                    // "" when the info has no "aid" key.
                    saveStringPreference("aid", aaidInfo.optString("aid"), context);
                }
            }

            JSONObject deviceInfo = DeviceInfo.getDeviceInfo(context);
            if (deviceInfo != null) {
                userDetails.put("deviceInfo", deviceInfo);
            }

            String lang = DeviceInfo.getLanguage();
            if (lang != null) {
                userDetails.put("lang", lang);
            }

            JSONObject appInfo =  DeviceInfo.getAppInfo(context);
            if (appInfo != null) {
                userDetails.put("appInfo", appInfo);
            }

            JSONObject storage = DeviceInfo.getStorageInfo();
            if (storage != null) {
                userDetails.put("storage", storage);
            }

            String timeZone = DeviceInfo.getTimeZone();
            if (timeZone != null) {
                userDetails.put("tz", timeZone);
            }

            String networkType = DeviceInfo.getNetworkType(context);
            if (networkType != null) {
                // Wi-Fi is reported as "wifi": true instead of a networkType value, so the two
                // keys never appear together.
                if ("WIFI".equals(networkType)) {
                    userDetails.put("wifi", true);
                } else {
                    userDetails.put("networkType", networkType);
                }
            }

            // screen details
            JSONObject screenSize = DeviceInfo.getScreenSize(context);
            if (screenSize != null) {
                userDetails.put("screenSize", screenSize);
            }

            final boolean collectLocation = dataTrackingConfig.getCollectLocation();
            final LocationProvider locationProvider = new LocationProvider(context);
            // The location flag is passed on rather than checked here, so DeviceInfo decides what
            // "locn" holds when collection is off; a null result leaves the key out.
            userDetails.put("locn", DeviceInfo.getLocationInfo(locationProvider, collectLocation));

            String subType = DeviceInfo.getSdkSubType(context);
            // An empty sub type or sub version means it is not set, and the key is left out.
            if (!subType.isEmpty()) {
                userDetails.put("aiq_sdk_sub_type", subType);
            }

            String subVersion = DeviceInfo.getSdkSubVersion(context);
            if (!subVersion.isEmpty()) {
                userDetails.put("aiq_sdk_sub_version", subVersion);
            }

            String standbyBucket = DeviceInfo.getAppStandbyBucket(context);
            if (!standbyBucket.isEmpty()) {
                userDetails.put("app_standby_bucket", standbyBucket);
            }

            // -1 is the "never stored" sentinel, so the recovery id is sent only when one was
            // saved earlier.
            long userBeforeSdk = getDefaultPrefs(context).getLong("userId_before_recovery", -1);
            if (userBeforeSdk != -1) {
                userDetails.put("userId_before_recovery", userBeforeSdk);
            }
        } catch (JSONException e) {
            MinevelLogger.d(e, "exception in fetching user details");
        }

        return userDetails;
    }

    /**
     * Copies only top-level entries and drops JSON nulls. For example, {"a":1,"b":null,"c":"x"}
     * becomes a Bundle with int a=1 and string c="x". A nested object or array reaches
     * toBundle(Map) and makes it throw IllegalArgumentException.
     */
    public static Bundle toBundle(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keyIterator = jsonObject.keys();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            Object value = jsonObject.opt(key);
            if (value != JSONObject.NULL) {
                map.put(key, value);
            }
        }
        return toBundle(map);
    }

    /**
     * A null map gives an empty Bundle. Each value is stored with the put method that matches its
     * runtime type. Only Boolean, Integer, Long, Double and String are accepted; anything else,
     * such as a Float or a JSONArray, throws and no Bundle is returned.
     */
    public static Bundle toBundle(Map<String, Object> map) {
        Bundle bundle = new Bundle();
        if(map == null) {
            return bundle;
        }
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if (value == null || value == JSONObject.NULL) {
                continue;
            }
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean)value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer)value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long)value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double)value);
            } else if (value instanceof String) {
                bundle.putString(key, (String)value);
            } else {
                throw new IllegalArgumentException("Unsupported type: " + value.getClass());
            }
        }
        return bundle;
    }


    /**
     * Uses commit, which writes synchronously and reports success, so the value is stored before
     * the method returns. A failed write is only logged, never thrown.
     */
    public static void saveStringPreference(String name, String value, Context context) {
        SharedPreferences.Editor editor = getDefaultPrefs(context).edit();
        editor.putString(name, value);
        if (!editor.commit()) {
            MinevelLogger.e("setPreference fail");
        }
    }

    public static void saveLongPreference(String name, long value, Context context) {
        SharedPreferences.Editor editor = getDefaultPrefs(context).edit();
        editor.putLong(name, value);
        if (!editor.commit()) {
            MinevelLogger.e("setPreference fail");
        }
    }

    public static void saveIntPreference(String name, int value, Context context) {
        SharedPreferences.Editor editor = getDefaultPrefs(context).edit();
        editor.putInt(name, value);
        if (!editor.commit()) {
            MinevelLogger.e("setPreference fail");
        }
    }

    public static void saveBooleanPreference(String name, boolean value, Context context) {
        SharedPreferences.Editor editor = getDefaultPrefs(context).edit();
        editor.putBoolean(name, value);
        if (!editor.commit()) {
            MinevelLogger.e("setPreference fail");
        }
    }

    /**
     * Returns "" when the key is absent, so callers cannot tell a missing value from a stored
     * empty string.
     */
    public static String getPreference(Context context, String name) {
        return getDefaultPrefs(context).getString(name, "");
    }

    public static String getStringPreference(Context context, String name,
                                             String defaultValue) {
        return getDefaultPrefs(context).getString(name, defaultValue);
    }

    /**
     * If the key holds a value of another type, getLong throws ClassCastException. The key is then
     * overwritten with the default and the default is returned; for example, a key stored as the
     * string "5" becomes the long default.
     */
    public static long getLongPreference(Context context, String name,
                                             long defaultValue) {
        try {
            return getDefaultPrefs(context).getLong(name, defaultValue);
        } catch (ClassCastException e) {
            saveLongPreference(name, defaultValue, context);
            return defaultValue;
        }
    }

    /**
     * Same recovery as getLongPreference: a value of the wrong type is replaced by the default
     * int.
     */
    public static int getIntPreference(Context context, String name,
                                         int defaultValue) {
        try {
            return getDefaultPrefs(context).getInt(name, defaultValue);
        } catch (ClassCastException e) {
            saveIntPreference(name, defaultValue, context);
            return defaultValue;
        }
    }

    public static boolean getBooleanPreference(Context context, String name,
                                               boolean defaultValue) {
        return getDefaultPrefs(context).getBoolean(name, defaultValue);
    }

    /**
     * Clears the entire default store, including "QG_USER_ID", so the next obtainUserId call
     * generates and saves a new id.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences.Editor editor = getDefaultPrefs(context).edit();
        editor.clear();
        if (!editor.commit()) {
            MinevelLogger.e("clearPreference fail");
        }
    }

    /**
     * Integer division truncates toward zero, so 12999 ms gives 12.
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Matching is exact and case-sensitive. A null str or an empty elements list both return
     * false.
     */
    public static boolean isOneOf(String str, String... elements) {
        MinevelLogger.d("oneOf - %s", str);
        if (str == null)
            return false;
        for (String ele : elements) {
            if (str.equals(ele))
                return true;
        }
        return false;
    }
    
    /**
     * Height over width in pixels, so a 1080x1920 portrait screen gives about 1.78. Float division
     * means a zero width yields Infinity or NaN instead of throwing.
     */
    static float getScreenAspectRatio(Context context) {
        Resources resources = context.getResources();
        return (float) resources.getDisplayMetrics().heightPixels /
                (float) resources.getDisplayMetrics().widthPixels;
    }

    /**
     * Makes at most three attempts. Backoff sleeps follow only non-200 responses, while an
     * exception counts as an attempt and retries without waiting. On success the body is returned.
     * If no body stream was ever created, for example because every attempt got a non-200 status,
     * an empty array is returned instead of null. An IOException from building the URL or opening
     * a connection outside the retry loop is rethrown unchecked.
     */
    static byte[] downloadWithRetry(String setUrl) {
        double backOffSeconds = 0.5; // grows by exponentialBackOffRatio after each failed attempt
        double exponentialBackOffRatio = 1.5;
        double lowerBoundRatio = 0.5; // half duration from exponential back off

        int backOffAttempt = 3;
        int attempt = 0;

        HttpURLConnection urlConnection = null;
        InputStream in = null;
        ByteArrayOutputStream bos = null;
        try {
            urlConnection = (HttpURLConnection) new URL(setUrl).openConnection();
            Random random = new SecureRandom();

            while (true) {
                try {
                    urlConnection.connect();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        in = urlConnection.getInputStream();
                        bos = new ByteArrayOutputStream();

                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) != -1) {
                            bos.write(buffer, 0, bytesRead);
                        }

                        return bos.toByteArray();
                    }
                    // Waits a random time between half and 1.5 times the current backoff. With the
                    // first backoff of 0.5 s that is 0.25 to 0.75 s; the backoff then grows to
                    // 0.75 s, giving 0.375 to 1.125 s for the next wait.
                    double lowerBound = backOffSeconds * lowerBoundRatio;
                    long randomBackOffTimeInMillis = (long) ((lowerBound + (backOffSeconds * exponentialBackOffRatio - lowerBound) * random.nextDouble()) * 1000.0);
                    MinevelLogger.d("randomBackOffTimeInMillis: %d, %d", randomBackOffTimeInMillis, attempt);
                    Thread.sleep(randomBackOffTimeInMillis);
                    backOffSeconds *= exponentialBackOffRatio;
                    attempt++;
                } catch (InterruptedException interruptedException) {
                    MinevelLogger.d(interruptedException, "Thread interrupted");
                    // Restores the interrupt flag cleared by sleep so that callers can still see
                    // the interruption; then no further attempts are made.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception exception) {
                    attempt++;
                    MinevelLogger.d(exception, "Exception in downloading");
                } finally {
                    // Runs after every attempt, including the successful one, after the return
                    // value has already been computed.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    closeQuietly(in);
                    closeQuietly(bos);
                }
                // The previous connection has been disconnected in finally, so each retry opens a
                // fresh one.
                if (attempt < backOffAttempt) {
                    urlConnection = (HttpURLConnection) new URL(setUrl).openConnection();
                    continue;
                }
                break;
            }
            if (bos == null) {
                bos = new ByteArrayOutputStream();
            }
            return bos.toByteArray();
        } catch (IOException e) {
            // Lets an IOException escape although the method declares no checked exception, so
            // callers must be ready for it at run time.
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so the compiler lets the checked
        // exception out. The RuntimeException return type lets callers write "throw
        // sneakyThrow(e)" so that the compiler sees the branch end.
        throw (T) thrown;
    }

    /**
     * Java null and JSONObject.NULL both count as primitives; JSONObject and JSONArray values do
     * not.
     */
    static boolean isJsonPrimitive(Object obj) {
        return obj instanceof Number || obj instanceof String ||
                obj instanceof Boolean || obj == null || obj == JSONObject.NULL;
    }

    public static boolean isNonEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * Reads a value through reflection on android.os.SystemProperties.get, a class not in the
     * public SDK. Any failure, such as a missing class or method, is logged and gives null.
     */
    public static String getSystemProperty(String propertyName) {
        String propertyValue = null;

        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            propertyValue = (String) get.invoke(null, propertyName);
        } catch (Exception e) {
            MinevelLogger.d(e, "Get system property exception");
        }
        return propertyValue;
    }

    /**
     * Fixed string reported as "sdkVersion" in collectUserDetails.
     */
    public static String getSdkVersion() {
        return "0.0.2-release.2-SNAPSHOT";
    }

    /**
     * No "blackout" object gives UNSPECIFIED, and a schema error while parsing gives INVALID.
     * Otherwise the result is BLOCK when the window contains the given time and ALLOW when it does
     * not.
     */
    static CampaignStatus checkBlackout(JSONObject config, long nowInMillis) {
        try {
            JSONObject blackoutConfig = config.optJSONObject("blackout");
            if (blackoutConfig == null) {
                return CampaignStatus.UNSPECIFIED;
            }
            BlackoutWindow window = BlackoutWindow.fromJson(blackoutConfig);
            if (window.contains(nowInMillis)) {
                return CampaignStatus.BLOCK;
            } else {
                return CampaignStatus.ALLOW;
            }
        } catch (BlackoutSchemaException e) {
            MinevelLogger.d(e, "Invalid blackout window schema");
            return CampaignStatus.INVALID;
        }
    }

    /**
     * isNull is true both when "expiration_time" is missing and when it is JSON null; either case
     * is UNSPECIFIED. The value is read as epoch seconds.
     */
    static CampaignStatus checkExpiration(JSONObject config, long currentEpochTimeInMillis) {

        if(config.isNull("expiration_time")) {
            return CampaignStatus.UNSPECIFIED;
        }

        // optLong gives 0 for a value that cannot be read as a number, so non-numeric and
        // non-positive values both end up as INVALID.
        long expirationTime = config.optLong("expiration_time", 0);
        if(expirationTime <= 0) {
            return CampaignStatus.INVALID;
        }

        // Compares whole seconds, and the expiry second itself still counts as allowed. With
        // expiration_time 1000, a time of 1000500 ms gives 1000 and is ALLOW, while 1001000 ms
        // gives 1001 and is BLOCK.
        if(currentEpochTimeInMillis/1000 > expirationTime) {
            return CampaignStatus.BLOCK;
        }
        return CampaignStatus.ALLOW;
    }

    public static void openDeepLink(Context context, String deepLinkUrl, Bundle payload) {
        // An empty URL does nothing.
        if (deepLinkUrl.isEmpty()) {
            return;
        }
        MinevelLogger.d("Starting activity by deep link: %s", deepLinkUrl);
        // FLAG_ACTIVITY_NEW_TASK lets this start an activity from a context that is not an
        // Activity, such as a service or the application context.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(deepLinkUrl))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (payload != null) {
            intent.putExtras(payload);
        }
        // A failure such as no app handling the link is logged as a warning instead of being
        // thrown to the caller.
        try {
            context.startActivity(intent);
        } catch (Throwable error) {
            MinevelLogger.w(error, "Start activity by deep link failed: %s", deepLinkUrl);
        }
    }

    public static void setLastClickNotification(Context context, long notificationId) {
        saveNotificationState(context, "lastClickNotification", notificationId);
    }

    public static void setLastNotification(Context context, long notificationId) {
        saveNotificationState(context, "lastNotification", notificationId);
    }

    /**
     * Stores a JSON string such as {"id":42,"time":12} under the given key, where time is in epoch
     * seconds. A later call with the same key replaces the earlier entry, so only the latest
     * notification is kept.
     */
    private static void saveNotificationState(Context context, String name, long notificationId) {
        final JSONObject object = new JSONObject();
        try {
            object.put("id", notificationId);
            object.put("time", SdkUtils.currentTimeSeconds());
            SdkUtils.saveStringPreference(name, object.toString(), context);
        } catch (JSONException e) {
            MinevelLogger.d(e, "JSONException in setting notification and time");
        }
    }

    /**
     * Tries three sources in order: the current WebView package on Android O and later, the
     * standard WebView package found by name on older versions, and otherwise the version token in
     * the default user agent. Every failure is logged, and the method returns "" instead of null
     * when no version is found.
     */
    public static String getWebViewVersion(Context applicationContext) {
        String webViewVersion = null;
        try {
            PackageInfo packageInfo = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                packageInfo = WebView.getCurrentWebViewPackage();
            } else {
                try {
                    PackageManager packageManager = applicationContext.getPackageManager();
                    packageInfo = packageManager.getPackageInfo(
                            "com.google.android.webview", 0);
                } catch (Throwable t) {
                    MinevelLogger.d(t, "get package info failed");
                }
            }
            if (packageInfo != null) {
                webViewVersion = packageInfo.versionName;
            } else {
                String userAgent = WebSettings.getDefaultUserAgent(applicationContext);
                if (userAgent != null) {
                    try {
                        Pattern pattern = Pattern.compile("Chrome/(\\d+\\.\\d+\\.\\d+\\.\\d+)");
                        Matcher matcher = pattern.matcher(userAgent);
                        if (matcher.find()) {
                            webViewVersion = matcher.group(matcher.groupCount());
                        }
                    } catch (Throwable t) {
                        MinevelLogger.d(t, "parse user agent failed: %s", userAgent);
                    }
                }
            }
        } catch (Throwable t) {
            MinevelLogger.d(t, "failed to get WebView version");
        }
        if (webViewVersion == null) {
            return "";
        } else {
            return webViewVersion;
        }
    }

    /**
     * Package-visible entry point to the private syncPushPreference. It is used both after push
     * initialization and from onActivityResumed when the notification state has changed.
     */
    static void resyncPushPreference(Context context) {
        SdkUtils.syncPushPreference(context);
    }
}
