package com.minevel.aiqua.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.minevel.aiqua.sdk.location.LocationProvider;
import com.minevel.aiqua.sdk.notification.NotificationHelper;
import com.minevel.aiqua.sdk.repo.PreferenceStore;
import com.minevel.common.MinevelLogger;
import com.minevel.common.MinevelUtil;
import com.minevel.common.security.SecurityUtil;
import com.minevel.internal.push.PushServiceManager;
import com.minevel.sdk.data.DataTrackingConfig;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared across the SDK.
 */
public abstract class AiquaSdk {

    // Cached once per process — targetSdkVersion is constant for the app's lifetime.
    private static int cachedTargetSdk;

    public static JSONObject errorDetails(Context context, Throwable t) {
        try {
            JSONObject superObject = new JSONObject();
            // put with a null value leaves the key out, so "msg" or "cause" is absent when the
            // message is null.
            superObject.put("msg", t.getMessage());
            Throwable cause = t.getCause();
            if (cause != null) {
                superObject.put("cause", cause.getMessage());
            }
            // Without a context, only the message and cause are reported. Any JSON failure returns
            // null instead of a partial object.
            if (context == null) {
                return superObject;
            }
            String network = DeviceInfo.getNetworkType(context);
            // "none" is reported when no network type is available.
            if (network == null) {
                superObject.put("networkType", "none");
            } else {
                superObject.put("networkType", network);
            }
            return superObject;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * retrieve minevel id from storage, generating one if none is stored
     *
     * @param context the context
     * @return minevel id
     */
    public static synchronized long getMinevelId(Context context) {
        // A null context gives 0 and does not generate or store an id.
        if (context == null) {
            return 0;
        }
        // -1 means no id is stored. randomPositiveLong never returns -1, so a generated id can
        // never look absent.
        long aid = getDefaultPreferences(context).getLong("QG_USER_ID", -1);
        if (aid == -1) {
            aid = generateId(context);
            setLongPreference("QG_USER_ID", aid, context);
            MinevelLogger.d("Minevel Id is Generated: %s", aid);
        }
        return aid;
    }

    /**
     * set minevel id to storage
     *
     * @param context   the context
     * @param newUserId new minevel id
     */
    static synchronized void setMinevelId(Context context, long newUserId) {
        MinevelLogger.d("set Minevel Id: %s", newUserId);
        setLongPreference("QG_USER_ID", newUserId, context);
    }

    static synchronized long regenerateMinevelId(Context context) {
        long aid = generateId(context);
        setLongPreference("QG_USER_ID", aid, context);
        MinevelLogger.d("Minevel Id is Generated: %s", aid);
        return aid;
    }

    /**
     * Records the creation time as a side effect, before the caller stores the new id.
     */
    private static long generateId(Context context) {
        long aid = randomPositiveLong();
        PreferenceStore store = new PreferenceStore(context);
        store.setUserIdCreateTime(System.currentTimeMillis());
        return aid;
    }

    /**
     * Returns a value from 0 to Long.MAX_VALUE and never -1, the marker getMinevelId uses for "no
     * stored id".
     */
    private static long randomPositiveLong() {
        Random numberGenerator;
        try {
            numberGenerator = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            numberGenerator = new SecureRandom();
        }
        long result = numberGenerator.nextLong();
        // Shifting a negative value up by one before Math.abs keeps Long.MIN_VALUE from staying
        // negative, since Math.abs(Long.MIN_VALUE) is still Long.MIN_VALUE. For example, -5
        // becomes -4 and then 4, and -1 becomes 0.
        if (result < 0) {
            result += 1;
        }
        return Math.abs(result);
    }

    private static Application.ActivityLifecycleCallbacks activityCallbacks;

    /**
     * Initializes push in the background, then registers the lifecycle callbacks once.
     */
    public static void startPushSetup(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    PushServiceManager.initialize(context);
                    AiquaSdk.updatePushEnabledState(context);
                } catch (Throwable t) {
                    MinevelLogger.d(t, "Error");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (activityCallbacks != null) return;
                activityCallbacks = createActivityCallbacks(context);
                ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(activityCallbacks);
            }
        }.execute();

    }

    /**
     * Builds the callbacks that update the stored push state whenever an activity resumes and the
     * notification setting no longer matches it.
     */
    private static Application.ActivityLifecycleCallbacks createActivityCallbacks(final Context context) {
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Stored state defaults to true. The attribute is only re-sent when the live
                // setting differs from what was last stored, not on every resume.
                if (isNotificationEnabled(activity) != getBooleanPreference(context, "aiq_push_enabled", true)) {
                    updatePushEnabledState(context);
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

    private static void updatePushEnabledState(Context context) {
        boolean isNotificationEnabled = isNotificationEnabled(context);
        SdkCoordinator.getInstance(context).setUserAttribute("aiq_push_enabled", isNotificationEnabled);
        setBooleanPreference("aiq_push_enabled", isNotificationEnabled, context);
    }

    private static boolean isNotificationEnabled(Context context) {
        NotificationHelper notificationHelper = NotificationHelper.getInstance(context);
        // On Oreo and higher this is true only when every SDK channel is also among the enabled
        // channels. With no SDK channels at all, 0 == 0 and the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int systemSize = filterSdkChannels(notificationHelper.getAllChannels()).size();
            int appSize = filterSdkChannels(notificationHelper.getEnabledChannels().values()).size();
            return systemSize == appSize;
        } else {
            return notificationHelper.areNotificationsEnabled();
        }
    }

    private static List<NotificationChannel> filterSdkChannels(Collection<NotificationChannel> list) {
        List<NotificationChannel> result = new ArrayList<>();
        for (NotificationChannel channel : list) {
            if (channel == null) continue;
            String id = channel.getId();
            // Only channels with the "AIQUA_" prefix or the ids "po" and "pho" count. Null entries
            // are skipped.
            if (id.startsWith("AIQUA_") || id.equals("po") || id.equals("pho")) {
                result.add(channel);
            }
        }
        return result;
    }

    /**
     * On Oreo and higher, whether {@code channelId} is among the enabled notification channels;
     * on older versions, whether notifications are enabled at all.
     */
    static boolean isChannelEnabled(Context context, String channelId) {
        NotificationHelper helper = NotificationHelper.getInstance(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only checks that channelId is among the enabled channels. The app-wide setting is
            // consulted only below Oreo.
            return helper.getEnabledChannels().containsKey(channelId);
        }
        return helper.areNotificationsEnabled();
    }

    /**
     * Resolves the campaign's {@code channelId} and {@code headsUp} flag to the channel ID to post to.
     * {@code "tm"} and {@code "oau"} pass through unchanged, {@code "po"} becomes {@code "pho"} for
     * heads-up campaigns.
     *
     * @return the channel ID to use for the notification, or {@code null} for any other channel.
     */
    static String resolveChannelId(org.json.JSONObject data) {
        boolean headsUp = data.optBoolean("headsUp", false);
        // A missing channelId becomes "", which matches nothing and yields null.
        String channelId = data.optString("channelId", "");
        if ("tm".equals(channelId) || "oau".equals(channelId)) {
            return channelId;
        }
        if ("po".equals(channelId)) {
            return headsUp ? "pho" : "po";
        }
        return null;
    }

    /**
     * sha 1
     *
     * @param input the input
     * @return the string
     */
    public static String sha1(String input) {
        // getBytes() uses the platform default charset. A null input throws, and an unavailable
        // algorithm returns null.
        return digest("SHA-1", input.getBytes());
    }

    /**
     * sha 256
     *
     * @param input the input
     * @return the string
     */
    public static String sha256(String input) {
        return digest("SHA-256", input.getBytes());
    }

    private static String digest(String algorithm, byte[] input) {
        MessageDigest hash;
        try {
            hash = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        return hexDigest(hash, input);
    }

    private static String hexDigest(MessageDigest hash, byte[] input) {
        hash.update(input);

        byte[] resultBytes = hash.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : resultBytes) {
            // Masking each nibble with 0xf drops the sign extension of negative bytes, so every
            // byte gives exactly two hex digits. For example, byte -1 (0xff) gives "ff" and byte
            // 10 gives "0a", so a SHA-256 result is 64 characters.
            sb.append(Integer.toHexString((b >> 4) & 0xf)).append(Integer.toHexString(b & 0xf));
        }
        return sb.toString();
    }

    /**
     * App signature as SHA256 of the account id followed by a fixed salt
     *
     * @param accountId account id
     * @return SHA256 of the salted account id
     */
    public static String appSignature(String accountId) {
        // The salt is appended after the account id. Changing it changes every signature produced.
        return sha256(accountId + "YOUR_SIGNATURE_SALT");
    }

    /**
     * The user's default SharedPreferences file.
     *
     * @param context The current context.
     */
    public static SharedPreferences getDefaultPreferences(Context context) {
        // All preference helpers here read and write this one file.
        String name = MinevelUtil.getDefaultPreferencesName(context);
        return getPreferences(context, name);
    }

    /**
     * get SharedPreferences from the Context with specify name
     *
     * @param context The current context
     * @param name    String name of the preferences file
     * @return SharedPreferences
     */
    public static SharedPreferences getPreferences(Context context, String name) {
        return SecurityUtil.getSharedPreferences(context, name, Context.MODE_PRIVATE);
    }

    /**
     * close the inputs
     *
     * @param closeable the inputs
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
            // cannot do anything
            MinevelLogger.d(e, "close failed");
        }
    }

    /**
     * request user details
     */
    public static void requestUserDetails(Context context) {
        Intent i = new Intent(context, NotificationJobIntentService.class);
        i.setAction("get_user_details");
        NotificationJobIntentService.enqueue(context, i);
    }

    /**
     * get user details in JSONObject
     *
     * @return json object of user details
     */
    static JSONObject buildUserDetails(Context context) {
        JSONObject ret = new JSONObject();
        DataTrackingConfig config = SdkCoordinator.getInstance(context).getDataTrackingConfig();
        try {
            ret.put("sdkVersion", "8.7.2");
            if (config.getCollectAaid()) {
                // Persist the advertising id as well
                JSONObject advertiseInfo = DeviceInfo.buildAdvertisingInfo(context);
                if (advertiseInfo != null) {
                    ret.put("advInfo", advertiseInfo);
                    // The advertising id is also kept in preferences under "aid".
                    setStringPreference("aid", advertiseInfo.optString("aid"), context);
                }
            }
            JSONObject deviceInfo = DeviceInfo.buildDeviceInfo(context);
            if (deviceInfo != null) {
                ret.put("deviceInfo", deviceInfo);
            }
            String lang = DeviceInfo.getLanguage();
            if (lang != null) {
                ret.put("lang", lang);
            }
            JSONObject versionInfo = DeviceInfo.getAppVersionInfo(context);
            if (versionInfo != null) {
                ret.put("appInfo", versionInfo);
            }
            JSONObject storageInfo = DeviceInfo.getStorageInfo();
            if (storageInfo != null) {
                ret.put("storage", storageInfo);
            }
            String tz = DeviceInfo.getTimeZoneId();
            if (tz != null) {
                ret.put("tz", tz);
            }
            String network = DeviceInfo.getNetworkType(context);
            if (network != null) {
                // On Wi-Fi only "wifi": true is sent and "networkType" is left out.
                if ("WIFI".equals(network)) {
                    ret.put("wifi", true);
                } else {
                    ret.put("networkType", network);
                }
            }
            JSONObject screenInfo = DeviceInfo.getScreenInfo(context);
            if (screenInfo != null) {
                ret.put("screenSize", screenInfo);
            }
            boolean isLocationEnabled = config.getCollectLocation();
            // "locn" is always added. Whether location is actually collected is decided by the
            // flag passed in.
            JSONObject locationObject = DeviceInfo.buildLocationInfo(
                    new LocationProvider(context), isLocationEnabled);
            ret.put("locn", locationObject);

            String sdkSubType = DeviceInfo.getSdkSubType();
            if (!TextUtils.isEmpty(sdkSubType)) {
                ret.put("aiq_sdk_sub_type", sdkSubType);
            }
            String sdkSubVersion = DeviceInfo.getSdkSubVersion();
            if (!TextUtils.isEmpty(sdkSubVersion)) {
                ret.put("aiq_sdk_sub_version", sdkSubVersion);
            }

            String bucket = DeviceInfo.getAppStandbyBucket(context);
            if (!bucket.isEmpty()) {
                ret.put("app_standby_bucket", bucket);
            }

            // -1 means no id was saved before recovery, and the key is then omitted.
            long userIdBeforeRecovery = getDefaultPreferences(context).getLong("userId_before_recovery", -1);
            if (userIdBeforeRecovery != -1) {
                ret.put("userId_before_recovery", userIdBeforeRecovery);
            }
        } catch (JSONException e) {
            MinevelLogger.d(e, "exception in fetching user details");
        }
        return ret;
    }

    /**
     * JSONObject To Bundle
     *
     * @param data input to covert
     */
    public static Bundle jsonToBundle(JSONObject data) throws JSONException {
        Map<String, Object> objectMap = new HashMap<>();
        Iterator keys = data.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = data.get(key);
            // JSON nulls are dropped here. Nested objects or arrays reach mapToBundle and make it
            // throw IllegalArgumentException.
            if (value != JSONObject.NULL) {
                objectMap.put(key, value);
            }
        }
        return mapToBundle(objectMap);
    }

    /**
     * to Bundle format
     *
     * @param objectMap input to convert
     * @return Bundle object
     */
    public static Bundle mapToBundle(Map<String, Object> objectMap) {
        Bundle b = new Bundle();
        //blank bundle
        if (objectMap == null) {
            return b;
        }
        String key;
        Object value;
        for (Object o : objectMap.keySet()) {
            key = (String) o;
            value = objectMap.get(key);
            // Null and JSONObject.NULL values are skipped rather than stored as null extras.
            if (value == null || value == JSONObject.NULL) {
                continue;
            }
            if (value instanceof Boolean) {
                b.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                b.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                b.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                b.putDouble(key, (Double) value);
            } else if (value instanceof String) {
                b.putString(key, (String) value);
            } else {
                // Only boolean, int, long, double and string values are supported. Any other type,
                // including float or a nested JSON value, aborts the whole conversion.
                throw new IllegalArgumentException("Unsupported type: " + value.getClass());
            }
        }
        return b;
    }

    /**
     * set string preference
     *
     * @param key     key to be saved
     * @param value   value to be saved as String
     * @param context the context
     */
    public static void setStringPreference(String key, String value, Context context) {
        SharedPreferences prefs = getDefaultPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        // commit() writes synchronously and returns false on failure. The failure is only logged
        // and not reported to the caller.
        if (!edit.commit()) {
            MinevelLogger.e("setPreference fail");
        }
    }

    /**
     * set long preference
     *
     * @param key     key to be saved
     * @param value   value to be saved as long
     * @param context the context
     */
    public static void setLongPreference(String key, long value, Context context) {
        SharedPreferences prefs = getDefaultPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(key, value);
        if (!edit.commit()) {
            MinevelLogger.e("setPreference fail");
        }
    }

    /**
     * set int preference
     *
     * @param key to save
     * @param value to be saved as int
     * @param context the context
     */
    public static void setIntPreference(String key, int value, Context context) {
        SharedPreferences prefs = getDefaultPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        if (!edit.commit()) {
            MinevelLogger.e("setPreference fail");
        }
    }

    /**
     * set boolean preference
     *
     * @param key to save
     * @param value to be saved as boolean
     * @param context the context
     */
    public static void setBooleanPreference(String key, boolean value, Context context) {
        SharedPreferences prefs = getDefaultPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        if (!edit.commit()) {
            MinevelLogger.e("setPreference fail");
        }
    }

    /**
     * get string preference, empty if not set
     *
     * @param context the context
     * @param key     preference key to retrieve
     * @return string value
     */
    public static String getStringPreference(Context context, String key) {
        SharedPreferences pref = getDefaultPreferences(context);
        // An absent key yields "", not null.
        return pref.getString(key, "");
    }

    /**
     * getStringPreferenceOrDefault
     *
     * @param context the context
     * @param key the key
     * @param text the default value
     * @return string value
     */
    public static String getStringPreferenceOrDefault(Context context, String key, String text) {
        SharedPreferences pref = getDefaultPreferences(context);
        return pref.getString(key, text);
    }

    /**
     * get long preference
     *
     * @param context the context
     * @param key the key
     * @param def the default value
     * @return long value
     */
    public static long getLongPreference(Context context, String key, long def) {
        long value;
        try {
            SharedPreferences pref = getDefaultPreferences(context);
            value = pref.getLong(key, def);
        } catch (ClassCastException e) {
            setLongPreference(key, def, context);
            value = def;
        }
        return value;
    }

    /**
     * get int preference
     *
     * @param context the context
     * @param key the key
     * @param def the default value
     * @return int value
     */
    public static int getIntPreference(Context context, String key, int def) {
        int value;
        try {
            SharedPreferences pref = getDefaultPreferences(context);
            value = pref.getInt(key, def);
        } catch (ClassCastException e) {
            setIntPreference(key, def, context);
            value = def;
        }
        return value;
    }

    /**
     * get boolean preference
     *
     * @param context the context
     * @param key the key
     * @param defValue the default value
     * @return boolean value
     */
    public static boolean getBooleanPreference(Context context, String key, boolean defValue) {
        SharedPreferences pref = getDefaultPreferences(context);
        return pref.getBoolean(key, defValue);
    }

    /**
     * Clear all records in AiquaSdk SharedPreferences
     *
     * @param context the context
     */
    public static void clearPreferences(Context context) {
        SharedPreferences prefs = getDefaultPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // Also removes QG_USER_ID, so the next getMinevelId call generates a new id.
        edit.clear();
        if (!edit.commit()) {
            MinevelLogger.e("clearPreference fail");
        }
    }

    /**
     * get current time in seconds unit
     *
     * @return long value
     */
    public static long currentTimeSeconds() {
        // Truncates toward zero, so 1999 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }


    /**
     * is one of
     *
     * @param value the value
     * @param list the list
     * @return boolean value
     */
    public static boolean isOneOf(String value, String... list) {
        MinevelLogger.d("oneOf - %s", value);
        // A null value never matches, even if the list contains null.
        if (value == null)
            return false;
        for (String s : list) {
            if (value.equals(s))
                return true;
        }
        return false;
    }

    /**
     * Ratio of the screen height to its width, in pixels.
     *
     * @param context any context
     * @return height divided by width
     */
    static float getScreenAspectRatio(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The cast to float comes before the division, so 2400 by 1080 gives about 2.22 rather
        // than 2. A zero width gives Infinity or NaN rather than throwing.
        return (float) metrics.heightPixels / metrics.widthPixels;
    }

    /**
     * downloadWithRetry
     *
     * @param urlString the urlString
     * @return return downloaded result
     */
    static byte[] downloadWithRetry(String urlString) throws IOException {
        URL url;
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;
        // Attempts wait random times around 0.5 s, 0.75 s and 1.125 s. Each wait is drawn between
        // half and one and a half times the base, so the first falls in 0.25–0.75 s.
        double backOffSeconds = 0.5;
        double backOffMultiplier = 1.5;

        double randomBackOffTimeInMillis;
        Random rand = new SecureRandom();
        int retryCount = 0;
        // At most three failed attempts are made. Non-200 responses sleep before counting, while
        // exceptions count immediately without waiting.
        int maxRetryLimit = 3;
        boolean isDownloadSucceed = false;

        try {
            url = new URL(urlString);
            do {
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.connect();
                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode == 200) {
                        in = urlConnection.getInputStream();
                        out = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024 * 8];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        isDownloadSucceed = true;
                    } else {
                        // wait a random time between half and one and a half times the current back-off
                        double lowerLimit = backOffSeconds * 0.5;
                        double upperLimit = backOffSeconds * 1.5;
                        randomBackOffTimeInMillis = (lowerLimit + ((upperLimit - lowerLimit) * rand.nextDouble())) * 1000;
                        MinevelLogger.d("randomBackOffTimeInMillis: %d, %d", (long) randomBackOffTimeInMillis, retryCount);
                        Thread.sleep((long) randomBackOffTimeInMillis);
                        backOffSeconds *= backOffMultiplier;

                        retryCount++;
                        urlConnection.disconnect();
                        closeQuietly(in);
                        closeQuietly(out);

                        in = null;
                    }
                } catch (InterruptedException e) {
                    MinevelLogger.d(e, "Thread interrupted");
                    // Restores the interrupt flag for the caller and stops retrying.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    retryCount++;
                    MinevelLogger.d(e, "Exception in downloading");

                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    closeQuietly(in);
                    closeQuietly(out);

                    in = null;
                }

                // Ends the loop after the third failure, since the do-while condition alone would
                // retry forever.
                if (!isDownloadSucceed && retryCount >= maxRetryLimit) {
                    break;
                }
            } while (!isDownloadSucceed);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            closeQuietly(in);
            closeQuietly(out);
        }

        // Closing a ByteArrayOutputStream has no effect, so its bytes are still readable after the
        // finally block. An empty array is returned when no response body was ever read.
        return out == null ? new ByteArrayOutputStream().toByteArray() : out.toByteArray();
    }

    /**
     * isValidValue = number / string / boolean / null
     *
     * @param value the value
     */
    static boolean isValidValue(Object value) {
        return value instanceof Number ||
                value instanceof String ||
                value instanceof Boolean ||
                value == null ||
                value == JSONObject.NULL;
    }

    public static boolean isNonEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static String getSdkVersion() {
        return "8.7.2";
    }

    /**
     * getBlackoutStatus
     *
     * @param config push config object
     * @param current current time object
     * @return blackout status
     */
    static com.minevel.aiqua.sdk.notification.InterceptMode getBlackoutStatus(JSONObject config, long current) {
        try {
            JSONObject blackout = config.optJSONObject("blackout");
            // No blackout object means unspecified, and a malformed time window means INVALID, so
            // callers can tell both cases apart from ALLOW.
            if (blackout == null) {
                return com.minevel.aiqua.sdk.notification.InterceptMode.UNSPECIFIED;
            }
            com.minevel.aiqua.sdk.notification.QuietHours quietHours = com.minevel.aiqua.sdk.notification.QuietHours.fromJson(blackout);
            if (quietHours.isInQuietHours(current))
                return com.minevel.aiqua.sdk.notification.InterceptMode.BLOCK;
            else
                return com.minevel.aiqua.sdk.notification.InterceptMode.ALLOW;
        } catch (com.minevel.aiqua.sdk.notification.TimeFormatException d) {
            MinevelLogger.d(d, "Invalid blackout window schema");
            return com.minevel.aiqua.sdk.notification.InterceptMode.INVALID;
        }
    }

    /**
     * getExpirationStatus
     *
     * @param config push config object
     * @param current current time object
     * @return expiration status
     */
    static com.minevel.aiqua.sdk.notification.InterceptMode getExpirationStatus(JSONObject config, long current) {
        // Both a missing key and a JSON null count as unspecified.
        if (config.isNull("expiration_time")) {
            return com.minevel.aiqua.sdk.notification.InterceptMode.UNSPECIFIED;
        } else {
            // A non-numeric value reads as 0 and is reported as INVALID.
            long expiration = config.optLong("expiration_time", 0);
            // expiration in seconds
            if (expiration <= 0)
                return com.minevel.aiqua.sdk.notification.InterceptMode.INVALID;

            // current is in milliseconds and expiration_time in seconds. For example, current
            // 10_500 gives 10, so expiration 10 is ALLOW and expiration 9 is BLOCK. Equal seconds
            // are still allowed.
            if (current / 1000 > expiration) {
                return com.minevel.aiqua.sdk.notification.InterceptMode.BLOCK;
            } else {
                return com.minevel.aiqua.sdk.notification.InterceptMode.ALLOW;
            }
        }
    }

    /**
     * The deep link to be open.
     *
     * @param context  the context
     * @param deepLink deep link to open
     * @param extra    extras to add to the intent, may be null
     */
    public static void openDeepLink(Context context, String deepLink, Bundle extra) {
        // An empty link is ignored.
        if (deepLink.isEmpty()) {
            return;
        }
        MinevelLogger.d("Starting activity by deep link: %s", deepLink);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(deepLink))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extra != null) {
            intent.putExtras(extra);
        }
        try {
            context.startActivity(intent);
        } catch (Throwable throwable) {
            MinevelLogger.w(throwable, "Start activity by deep link failed: %s", deepLink);
        }
    }

    /**
     * Save last click notification
     *
     * @param context the context
     * @param id      notification built id
     */
    public static void saveLastClickNotification(Context context, long id) {
        saveNotificationRecord(context, "lastClickNotification", id);
    }

    /**
     * Save last notification
     *
     * @param context the context
     * @param id      notification built id
     */
    public static void saveLastNotification(Context context, long id) {
        saveNotificationRecord(context, "lastNotification", id);
    }

    private static void saveNotificationRecord(Context context, String key, long id) {
        // Stored as a JSON string {"id": id, "time": seconds}. Each call replaces the previous
        // record under the same key.
        JSONObject record = new JSONObject();
        try {
            record.put("id", id);
            record.put("time", currentTimeSeconds());
            setStringPreference(key, record.toString(), context);
        } catch (JSONException e) {
            MinevelLogger.d(e, "JSONException in setting notification and time");
        }
    }

    /**
     * Get the Version of WebView provider, or an empty string if it cannot be found
     */
    public static String getWebViewVersion(Context context) {
        String version = null;
        try {
            PackageInfo packageInfo = null;
            // Oreo and higher report the current WebView provider; older versions look up the Google WebView package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                packageInfo = WebView.getCurrentWebViewPackage();
            } else {
                try {
                    packageInfo = context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
                } catch (Throwable throwable) {
                    MinevelLogger.d(throwable, "get package info failed");
                }
            }
            // With no package info, the version comes from the default user agent instead.
            if (packageInfo == null) {
                // Fall back to the Chrome version in the default user agent
                String userAgentString = WebSettings.getDefaultUserAgent(context);
                if (userAgentString == null) {
                    return "";
                }
                try {
                    Matcher matcher = Pattern.compile("Chrome/(\\d+\\.\\d+\\.\\d+\\.\\d+)")
                            .matcher(userAgentString);
                    if (matcher.find()) {
                        version = matcher.group(matcher.groupCount());
                    }
                } catch (Throwable throwable) {
                    MinevelLogger.d(throwable, "parse user agent failed: %s", userAgentString);
                }
            } else {
                version = packageInfo.versionName;
            }
        } catch (Throwable throwable) {
            MinevelLogger.d(throwable, "failed to get WebView version");
        }
        // Every failure path ends as "", never null.
        if (version == null) version = "";
        return version;
    }

    /**
     * Get the target SDK version from AndroidManifest (targetSdkVersion from Gradle)
     *
     * @param context the context
     * @return The target version of this App or 0
     */
    public static int getTargetSdkVersion(Context context) {
        // 0 doubles as "not cached", so a failed lookup is retried on the next call and 0 is
        // returned meanwhile.
        if (cachedTargetSdk != 0) return cachedTargetSdk;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                PackageInfo pkgInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                ApplicationInfo appInfo = pkgInfo.applicationInfo;
                if (appInfo != null) {
                    cachedTargetSdk = appInfo.targetSdkVersion;
                }
            }
        } catch (Throwable throwable) {
            MinevelLogger.e(throwable, "get App target SDK version but failed");
        }
        return cachedTargetSdk;
    }
}
