/*
 * Provides the SDK's shared static helpers. It creates and stores the persistent user id, and
 * gathers device details into a JSON payload. It tracks whether the SDK's notification channels
 * are enabled and reports changes to Coordinator. It also wraps the default SharedPreferences,
 * downloads with a retry back-off, hashes, gzips and Base64-decodes data, and checks campaigns
 * against blackout and expiry rules. Most helpers load the preferences through SecurityUtil on
 * each call, so they all share one preference file. The only shared mutable state is the lazily
 * created executors and the single lifecycle callback.
 */
package com.minevel.aiqua.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.minevel.aiqua.sdk.location.LocationManagerImpl;
import com.minevel.aiqua.sdk.notification.AiqNotificationManager;
import com.minevel.aiqua.sdk.notification.BlackoutWindow;
import com.minevel.aiqua.sdk.notification.DisplayAuditing;
import com.minevel.aiqua.sdk.notification.IllegalSchemaException;
import com.minevel.aiqua.sdk.repo.PreferenceRepository;
import com.minevel.common.MinevelLogger;
import com.minevel.common.MinevelUtil;
import com.minevel.common.security.SecurityUtil;
import com.minevel.internal.push.PushServiceManager;
import com.minevel.sdk.data.DataTrackingConfig;

import java.io.ByteArrayInputStream;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {

  public static final String MINEVEL_ID = "QG_USER_ID";
  public static final long NOT_PRESENT = -1;
  /**
   * Reported as "sdkVersion" in getUserDetails and returned by getNativeSdkVersion.
   */
  private static final String SDK_VERSION = "0.0.2-release.2-SNAPSHOT";

  private static final String SHA1_HASH_ALGORITHM = "SHA-1";
  private static final String SHA256_HASH_ALGORITHM = "SHA-256";
  // appended to the app id before the sha256 hash that generates the app secret
  private static final String SECRET_APPEND = "SECRET_APPEND_PLACEHOLDER";

  /**
   * Created lazily on first use by getScheduledBackgroundExecutor and reused after that.
   */
  private static ScheduledThreadPoolExecutor scheduledBackgroundExecutor;
  private static Executor backgroundExecutor;

  // Thread Pool Sizes
  private static final int DEFAULT_CORE_POOL_SIZE = 5;
  private static final int DEFAULT_MAXIMUM_POOL_SIZE = 128;
  private static final int DEFAULT_KEEP_ALIVE = 1;
  /**
   * Static, so every task submitted through getBackgroundExecutor shares these 10 queue slots.
   */
  private static final BlockingQueue<Runnable> DEFAULT_WORK_QUEUE =
      new LinkedBlockingQueue<>(10);

  // Customize the ThreadFactory so the threads are named.
  private static final ThreadFactory DEFAULT_THREAD_FACTORY = new ThreadFactory() {
    private final AtomicInteger counter = new AtomicInteger(0);

    @Override
    public Thread newThread(@NonNull Runnable runnable) {
      // The counter starts at 0 and is incremented before use, so threads are named with suffixes
      // 1, 2, 3 and so on, in creation order.
      return new Thread(runnable, "SyleZaSDK #" + counter.incrementAndGet());
    }
  };

  /**
   * Builds a small error record with the throwable's message, its cause's message when there is
   * one, and the network type when a context is given ("none" when the network type is null);
   * returns null if building the JSON fails.
   */
  @Nullable
  public static JSONObject getException(Context context, Throwable e) {
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("msg", e.getMessage());
      Throwable cause = e.getCause();
      if (cause != null) {
        jsonObject.put("cause", cause.getMessage());
      }
      if (context != null) {
        String networkType = UserDetails.getMobileNetwork(context);
        if (networkType == null) {
          jsonObject.put("networkType", "none");
        } else {
          jsonObject.put("networkType", networkType);
        }
      }
      return jsonObject;
    } catch (Exception exception) {
      return null;
    }
  }

  // Fetch minevel Id from preference
  // If not present generate minevel Id & store in preference and return same
  public static synchronized long getMinevelId(Context context) {

    // A null context yields 0 and nothing is stored. The method is static synchronized, like
    // getNewMinevelId, so both lock Utility.class and cannot create two ids at once.
    if (context == null) {
      return 0;
    }
    long minevelId = 0;
    SharedPreferences sharedPreferences = Utility.getSharedPreferences(context);
    minevelId = sharedPreferences.getLong(Utility.MINEVEL_ID, Utility.NOT_PRESENT);

    // NOT_PRESENT (-1) is only the lookup default; generated ids are never negative, so -1 always
    // means no id has been stored yet.
    if (minevelId == Utility.NOT_PRESENT) {
      // Create Minevel Id and Save In Preferences
      minevelId = Utility.generateMinevelId(context);
      // Save Minevel ID
      Utility.setPreference(Utility.MINEVEL_ID, minevelId, context);
      MinevelLogger.d("Minevel Id is Generated: %s", minevelId);
    }

    return minevelId;
  }

  /**
   * Unlike getMinevelId, this always replaces any stored id.
   */
  static synchronized long getNewMinevelId(Context context) {
    // Create Minevel Id and Save In Preferences
    long minevelId = Utility.generateMinevelId(context);
    // Save Minevel ID
    Utility.setPreference(Utility.MINEVEL_ID, minevelId, context);
    // Any code that cached the old id keeps it; only later reads of MINEVEL_ID see the new value.
    MinevelLogger.d("Minevel Id is Generated: %s", minevelId);
    return minevelId;
  }

  // Generate MinevelId using Secure Random Generator
  private static long generateMinevelId(Context context) {
    // Also records the creation time through PreferenceRepository, so each new id, whether created
    // on first use or forced, gets a fresh timestamp.
    long minevelId = generateSecureRandomNumberLong();
    PreferenceRepository repo = new PreferenceRepository(context);
    repo.setMinevelIdCreateTime(System.currentTimeMillis());
    return minevelId;
  }

  // Use Secure Random Generator to generate positive long values
  private static long generateSecureRandomNumberLong() {
    SecureRandom sr;
    try {
      // Falls back to the default SecureRandom provider when SHA1PRNG is not available.
      sr = SecureRandom.getInstance("SHA1PRNG");
    } catch (NoSuchAlgorithmException e) {
      sr = new SecureRandom();
    }

    // Get 8 random bytes
    long random = sr.nextLong();
    // Make sure value is positive
    if (random < 0) {
      // Adding 1 before Math.abs keeps Long.MIN_VALUE from staying negative: MIN_VALUE + 1 becomes
      // -MAX_VALUE, whose absolute value is MAX_VALUE. For example, -5 becomes -4 and then 4, and
      // -1 becomes 0, so the result always lies in 0..Long.MAX_VALUE.
      random += 1;
    }
    return Math.abs(random);
  }

  /**
   * Logs the device tokens and the notification status off the main thread, then registers a
   * lifecycle listener. The listener logs the status again each time it changes while the app is
   * in use.
   */
  public static void logFcmId(final Context context) {

    // Log the device tokens and notification status on a worker AsyncTask.
    AsyncTask<Void, Void, Void> generateFCMIdAsyncTask = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        try {
          PushServiceManager.logDeviceTokens(context);
          logNotificationsEnabled(context);
        } catch (Throwable e) {
          MinevelLogger.d(e, "Error");
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        // register the lifecycle callback to detect when the user allows/disallows notification.
        if (activityLifecycleCallbacks == null) {
          // onPostExecute runs on the main thread, and the static field guards registration, so
          // repeated calls register the callback only once per process.
          activityLifecycleCallbacks = createLifeCycleListener(context);
          ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
              activityLifecycleCallbacks);
        }
      }
    };
    generateFCMIdAsyncTask.execute();
  }

  /**
   * Holds the single registered listener; it stays non-null for the life of the process once
   * logFcmId has completed.
   */
  private static Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;

  private static Application.ActivityLifecycleCallbacks createLifeCycleListener(
      final Context context) {
    return new Application.ActivityLifecycleCallbacks() {
      public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
      }

      public void onActivityStarted(@NonNull Activity activity) {
      }

      // The stored "aiq_push_enabled" value defaults to true, so the status is logged on resume
      // only when it differs from the last value written by logNotificationsEnabled, which also
      // updates that value and stops repeat logs.
      public void onActivityResumed(@NonNull Activity activity) {
        boolean enabled = areNotificationsEnabled(activity);
        boolean previousStatus =
            Utility.getPreferenceBoolean(context, "aiq_push_enabled", true);
        if (enabled != previousStatus) {
          logNotificationsEnabled(context);
        }
      }

      public void onActivityPaused(@NonNull Activity activity) {
      }

      public void onActivityStopped(@NonNull Activity activity) {
      }

      public void onActivitySaveInstanceState(@NonNull Activity activity,
          @NonNull Bundle outState) {
      }

      public void onActivityDestroyed(@NonNull Activity activity) {
      }
    };
  }

  /**
   * Sends the status as the "aiq_push_enabled" profile attribute and also stores it, so the resume
   * check has a baseline to compare against.
   */
  private static void logNotificationsEnabled(Context context) {
    Boolean enabled = areNotificationsEnabled(context);
    Coordinator.getInstance(context).logProfile("aiq_push_enabled", enabled);
    setPreference("aiq_push_enabled", enabled.booleanValue(), context);
  }

  /**
   * On Android O and later, this counts only the SDK's own channels. It returns true only when
   * each of them is enabled, and also when there are none, since then 0 equals 0. On older
   * versions it uses the app-wide notification setting.
   */
  private static boolean areNotificationsEnabled(Context context) {
    AiqNotificationManager notificationManager = AiqNotificationManager.getInstance(context);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      int numberOfTotalChannels =
          filterAiqChannels(notificationManager.getNotificationChannels()).size();
      int numberOfEnabledChannels =
          filterAiqChannels(notificationManager.getEnabledNotificationChannels().values()).size();
      return numberOfEnabledChannels == numberOfTotalChannels;
    } else {
      return notificationManager.areNotificationsEnabled();
    }
  }

  /**
   * Keeps channels whose id starts with "AIQUA_" or is exactly "po" or "pho"; any other channels
   * of the host app are ignored.
   */
  @RequiresApi(api = android.os.Build.VERSION_CODES.O)
  private static List<NotificationChannel> filterAiqChannels(
      Collection<NotificationChannel> channels) {
    List<NotificationChannel> filteredChannels = new ArrayList<>();
    for (NotificationChannel channel : channels) {
      String id = channel.getId();
      if (id.startsWith("AIQUA_") || id.equals("po")
          || id.equals("pho")) {
        filteredChannels.add(channel);
      }
    }
    return filteredChannels;
  }

  static boolean isNotificationChannelEnabled(Context context, String channelId) {
    AiqNotificationManager notificationManager = AiqNotificationManager.getInstance(context);
    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      // Before Android O there are no channels, so the app-wide setting stands in for every
      // channel id.
      return notificationManager.getEnabledNotificationChannels().containsKey(channelId);
    }
    return notificationManager.areNotificationsEnabled();
  }

  /**
   * Maps a payload's "channelId" to a channel: "tm" and "oau" pass through unchanged, and "po"
   * becomes "pho" when "headsUp" is true. Any other value, including a missing key (which reads as
   * ""), yields null.
   */
  static String getNotificationChannelId(JSONObject jsonObject) {
    boolean headsUp = jsonObject.optBoolean("headsUp", false);
    String channelId = jsonObject.optString("channelId", "");
    if ("tm".equals(channelId)) {
      return channelId;
    } else if ("oau".equals(channelId)) {
      return channelId;
    } else if ("po".equals(channelId)) {
      if (headsUp) {
        return "pho";
      } else {
        return "po";
      }
    }
    return null;
  }

  public static String sha1hash(String key) {
    return hashWithAlgorithm(SHA1_HASH_ALGORITHM, key.getBytes());
  }

  public static String sha256hash(String key) {
    return hashWithAlgorithm(SHA256_HASH_ALGORITHM, key.getBytes());
  }

  /**
   * Returns null when the platform lacks the algorithm instead of throwing.
   */
  private static String hashWithAlgorithm(String algorithm, byte[] bytes) {
    MessageDigest hash;
    try {
      hash = MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      return null;
    }

    return hashBytes(hash, bytes);
  }

  private static String hashBytes(MessageDigest hash, byte[] bytes) {
    hash.update(bytes);
    byte[] digest = hash.digest();
    StringBuilder builder = new StringBuilder();
    for (byte b : digest) {
      // Each byte becomes two lowercase hex digits, high nibble first, with the leading zero kept:
      // 0x0A gives "0a" and 0xF3 gives "f3". A SHA-1 digest therefore yields 40 characters, and
      // SHA-256 yields 64.
      builder.append(Integer.toHexString((b >> 4) & 0xf));
      builder.append(Integer.toHexString((b >> 0) & 0xf));
    }
    return builder.toString();
  }

  /**
   * Derives the secret as the SHA-256 hex of the app id followed by SECRET_APPEND, so the same app
   * id always gives the same secret.
   */
  public static String getAppSecret(String appId) {
    return sha256hash(appId + Utility.SECRET_APPEND);
  }

  /*
   * Preference related methods
   */
  public static SharedPreferences getSharedPreferences(Context context) {
    // Opens the app's default preference file by name in private mode; every getter and setter
    // below goes through this method.
    return SecurityUtil.getSharedPreferences(context,
        MinevelUtil.getDefaultPreferencesName(context),
        Context.MODE_PRIVATE);
  }

  public static SharedPreferences getSharedPreferences(Context context, String name) {
    return SecurityUtil.getSharedPreferences(context, name, Context.MODE_PRIVATE);
  }

  /**
   * Null is allowed, and any failure while closing is only logged, so this method never throws.
   */
  public static void closeQuietly(Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (Throwable e) {
      MinevelLogger.d(e, "close failed");
    }
  }

  // Get User Details & Send To JobIntentService
  public static void sendDeviceDetails(Context context) {

    // The "get_user_details" action tells NotificationJobIntentService what work to do;
    // enqueueWork runs it in the background instead of on the caller's thread.
    Intent intent = new Intent(context, NotificationJobIntentService.class);
    intent.setAction("get_user_details");

    NotificationJobIntentService.enqueueWork(context, intent);
  }

  /*
   Get User Details For Device
   */
  static JSONObject getUserDetails(Context context) {

    // Builds the device profile payload. Optional fields are added only when their source returns
    // a value, and advertising-id and location collection follow DataTrackingConfig.
    JSONObject userDetails = new JSONObject();
    DataTrackingConfig dataTrackingConfig =
        Coordinator.getInstance(context).getDataTrackingConfig();

    // A JSONException stops filling at the failing field, but the fields added so far are still
    // returned.
    try {
      // SDK Version
      userDetails.put("sdkVersion", SDK_VERSION);

      // Advertising id info, if collecting it is allowed
      if (dataTrackingConfig.getCollectAaid()) {
        JSONObject deviceInfoJson = UserDetails.getAdvertisingIdInfo(context);
        if (deviceInfoJson != null) {
          userDetails.put("advInfo", deviceInfoJson);
          // Save the AAID into preference
          Utility.setPreference("aid",
              deviceInfoJson.optString("aid"), context);
        }
      }

      // Get Device Info
      JSONObject deviceInfoJson = UserDetails.getDeviceInfo(context);
      if (deviceInfoJson != null) {
        userDetails.put("deviceInfo", deviceInfoJson);
      }

      // Language
      String lang = UserDetails.getDisplayLanguage();
      if (lang != null) {
        userDetails.put("lang", lang);
      }

      // App Version
      JSONObject appInfo = UserDetails.getAppVersion(context);
      if (appInfo != null) {
        userDetails.put("appInfo", appInfo);
      }

      // Storage Details
      JSONObject storageDetails = UserDetails.getDeviceStorageDetails();
      if (storageDetails != null) {
        userDetails.put("storage", storageDetails);
      }

      // Time Zone
      String timeZone = UserDetails.getTimeZone();
      if (timeZone != null) {
        userDetails.put("tz", timeZone);
      }

      // Network Type
      String networkType = UserDetails.getMobileNetwork(context);
      if (networkType != null) {
        // Wi-Fi is reported as "wifi": true instead of a networkType value, so the payload carries
        // only one of the two keys.
        if ("WIFI".equals(networkType)) {
          userDetails.put("wifi", true);
        } else {
          userDetails.put("networkType", networkType);
        }
      }

      // Screen Size
      JSONObject screenSize = UserDetails.getDisplayMetrics(context);
      if (screenSize != null) {
        userDetails.put("screenSize", screenSize);
      }

      // Location
      boolean trackLocation = dataTrackingConfig.getCollectLocation();
      // Always added. Whether real location data is included is left to UserDetails.getLocation,
      // based on the collectLocation setting.
      userDetails.put("locn", UserDetails.getLocation(
          new LocationManagerImpl(context),
          trackLocation));

      // Integrated SDK Type/Version
      String sdkSubType = UserDetails.getSdkSubType(context);
      if (!sdkSubType.isEmpty()) {
        userDetails.put("aiq_sdk_sub_type",  sdkSubType);
      }

      String sdkSubVersion = UserDetails.getSdkSubVersion(context);
      if (!sdkSubVersion.isEmpty()) {
        userDetails.put("aiq_sdk_sub_version",  sdkSubVersion);
      }

      String appStandbyBucket = UserDetails.getAppStandbyBucket(context);
      if (!appStandbyBucket.isEmpty()) {
        userDetails.put("app_standby_bucket",  appStandbyBucket);
      }

      // userId before recovery (empty by default)
      SharedPreferences sharedPreferences = getSharedPreferences(context);
      // Sent only when a value was stored under "userId_before_recovery"; NOT_PRESENT marks that
      // no value exists.
      long userIdBeforeRecovery = sharedPreferences.
          getLong("userId_before_recovery", Utility.NOT_PRESENT);
      if (userIdBeforeRecovery != Utility.NOT_PRESENT) {
        userDetails.put("userId_before_recovery", userIdBeforeRecovery);
      }
    } catch (JSONException e) {
      MinevelLogger.d(e, "exception in fetching user details");
    }
    return userDetails;
  }

  /**
   * Copies the keys while dropping JSON nulls, then hands the map to the Map overload. A nested
   * object or array therefore causes an IllegalArgumentException there.
   */
  public static Bundle convertToBundle(JSONObject source) throws JSONException {
    Map<String, Object> data = new HashMap<>();
    for (Iterator<String> it = source.keys(); it.hasNext(); ) {
      String key = it.next();
      Object value = source.get(key);
      if (value != JSONObject.NULL) {
        data.put(key, value);
      }
    }
    return convertToBundle(data);
  }

  /**
   * Supports Boolean, Integer, Long, Double and String values only, and skips null and
   * JSONObject.NULL. Any other type, such as a Float, a JSONObject or a JSONArray, throws. A null
   * map gives an empty Bundle.
   */
  public static Bundle convertToBundle(Map<String, Object> data)
      throws IllegalArgumentException {
    Bundle bundle = new Bundle();
    if (data == null) {
      return bundle;
    }

    for (String key : data.keySet()) {
      Object value = data.get(key);
      if (value == null || value == JSONObject.NULL) {
        continue;
      }
      if (value instanceof Boolean) {
        bundle.putBoolean(key, (Boolean) value);
      } else if (value instanceof Integer) {
        bundle.putInt(key, (Integer) value);
      } else if (value instanceof Long) {
        bundle.putLong(key, (Long) value);
      } else if (value instanceof Double) {
        bundle.putDouble(key, (Double) value);
      } else if (value instanceof String) {
        bundle.putString(key, (String) value);
      } else {
        throw new IllegalArgumentException("Unsupported type: " + value.getClass());
      }
    }
    return bundle;
  }

  /*
   Preferences Getter & Setter
   */
  public static void setPreference(String key, String val, Context context) {
    // Each setter commits synchronously, so the value is on disk when the method returns. A failed
    // commit is only logged; nothing is thrown and the caller is not told.
    SharedPreferences.Editor editor = getSharedPreferences(context).edit();
    editor.putString(key, val);
    if (!editor.commit()) {
      MinevelLogger.e("setPreference fail");
    }
  }

  public static void setPreference(String key, long val, Context context) {
    SharedPreferences.Editor editor = getSharedPreferences(context).edit();
    editor.putLong(key, val);
    if (!editor.commit()) {
      MinevelLogger.e("setPreference fail");
    }
  }

  static void setPreference(String key, float val, Context context) {
    SharedPreferences.Editor editor = getSharedPreferences(context).edit();
    editor.putFloat(key, val);
    if (!editor.commit()) {
      MinevelLogger.e("setPreference fail");
    }
  }

  public static void setPreference(String key, int val, Context context) {
    SharedPreferences.Editor editor = getSharedPreferences(context).edit();
    editor.putInt(key, val);
    if (!editor.commit()) {
      MinevelLogger.e("setPreference fail");
    }
  }

  public static void setPreference(String key, boolean val, Context context) {
    SharedPreferences.Editor editor = getSharedPreferences(context).edit();
    editor.putBoolean(key, val);
    if (!editor.commit()) {
      MinevelLogger.e("setPreference fail");
    }
  }

  // Preference Getters
  public static String getPreference(Context context, String key) {
    SharedPreferences sharedPreferences = getSharedPreferences(context);
    return sharedPreferences.getString(key, "");
  }

  public static String getPreference(Context context, String key, String defVal) {
    SharedPreferences sharedPreferences = getSharedPreferences(context);
    return sharedPreferences.getString(key, defVal);
  }

  public static long getPreferenceLong(Context context, String key, long defVal) {
    try {
      SharedPreferences sharedPreferences = getSharedPreferences(context);
      return sharedPreferences.getLong(key, defVal);
    } catch (ClassCastException e) {
      // When the key holds a value of another type, the stored value is replaced by the default,
      // so later reads succeed without throwing. The float and int getters below do the same.
      setPreference(key, defVal, context);
      return defVal;
    }
  }

  static float getPreferenceFloat(Context context, String key, float defVal) {
    try {
      SharedPreferences sharedPreferences = getSharedPreferences(context);
      return sharedPreferences.getFloat(key, defVal);
    } catch (ClassCastException e) {
      setPreference(key, defVal, context);
      return defVal;
    }
  }

  public static int getPreferenceInt(Context context, String key, int defVal) {
    try {
      SharedPreferences sharedPreferences = getSharedPreferences(context);
      return sharedPreferences.getInt(key, defVal);
    } catch (ClassCastException e) {
      setPreference(key, defVal, context);
      return defVal;
    }
  }

  /**
   * Unlike the long, float and int getters, this one does not catch ClassCastException, so a
   * non-boolean value stored under the key makes it throw.
   */
  public static boolean getPreferenceBoolean(Context context, String key, boolean defVal) {
    SharedPreferences sharedPreferences = getSharedPreferences(context);
    return sharedPreferences.getBoolean(key, defVal);
  }

  // Remove Preference
  static void removePreference(Context context, String key) {
    SharedPreferences.Editor editor = getSharedPreferences(context).edit();
    editor.remove(key);
    if (!editor.commit()) {
      MinevelLogger.e("removePreference fail");
    }
  }

  // Clear Preference
  public static void clearPreference(Context context) {
    // Removes every key in the default preference file, including the stored MINEVEL_ID, so the
    // next getMinevelId call creates a new id.
    SharedPreferences.Editor editor = getSharedPreferences(context).edit();
    editor.clear();
    if (!editor.commit()) {
      MinevelLogger.e("clearPreference fail");
    }
  }

  /*
   Get current time in seconds
   */
  public static long getCurrentTimeInSeconds() {
    // Integer division truncates, so 1999 ms gives 1 second.
    return System.currentTimeMillis() / 1000;
  }

  /*
   Return True if String matches with one of the String in variable argument
   */
  public static boolean oneOf(String match, String... arr) {
    // Returns true when match equals any of the given strings; a null match is always false, even
    // if null is among them.
    MinevelLogger.d("oneOf - %s", match);
    if (match == null) {
      return false;
    }

    for (String str : arr) {
      if (match.equals(str)) {
        return true;
      }
    }
    return false;
  }

  /*
  Get device aspect ratio
  */
  static float getDeviceAspectRatio(Context context) {
    final Resources resources = context.getResources();
    // The cast comes before the division, so it is not integer division; a 2400 by 1080 display
    // gives about 2.22.
    return (float) resources.getDisplayMetrics().heightPixels / resources.getDisplayMetrics().widthPixels;
  }

  /**
   * A single-thread scheduler, so its delayed tasks run one at a time in due order.
   */
  static ScheduledThreadPoolExecutor getScheduledBackgroundExecutor() {
    if (scheduledBackgroundExecutor == null) {
      scheduledBackgroundExecutor = new ScheduledThreadPoolExecutor(1);
    }
    return scheduledBackgroundExecutor;
  }

  static Executor getBackgroundExecutor() {
    if (backgroundExecutor == null) {
      // New tasks first fill up to 5 core threads, then wait in the shared 10-slot queue, and only
      // after that extra threads start, up to 128. Threads above the core count stop after 1
      // second idle. Once all threads and slots are taken, the default policy rejects new tasks
      // with RejectedExecutionException.
      backgroundExecutor = new ThreadPoolExecutor(
          DEFAULT_CORE_POOL_SIZE,
          DEFAULT_MAXIMUM_POOL_SIZE,
          DEFAULT_KEEP_ALIVE,
          TimeUnit.SECONDS,
          DEFAULT_WORK_QUEUE,
          DEFAULT_THREAD_FACTORY);
    }
    return backgroundExecutor;
  }

  static byte[] download(String urlString) throws IOException {

    URL url = new URL(urlString);
    HttpURLConnection conn = null;
    // Back-off starts at 0.5 s with a random spread of 50 percent and grows 1.5 times per failed
    // response. The first three waits fall within 0.25-0.75 s, 0.375-1.125 s and 0.5625-1.6875 s.
    double backOffInitialInterval = 0.5;
    double randomizationFactor = 0.5;
    double multiplicationFactor = 1.5;
    SecureRandom random = new SecureRandom();
    int count = 0;
    // Non-200 responses and exceptions both use up one of the three attempts, but only non-200
    // responses wait before retrying; an exception retries at once.
    final int maximumRetry = 3;

    ByteArrayOutputStream bos = null;
    do {
      InputStream is = null;
      try {
        conn = (HttpURLConnection) url.openConnection();
        conn.connect();
        int response = conn.getResponseCode();
        if (response == HttpURLConnection.HTTP_OK) {
          is = conn.getInputStream();
          bos = new ByteArrayOutputStream();
          byte[] data = new byte[8192];
          int len;
          while ((len = is.read(data)) != -1) {
            bos.write(data, 0, len);
          }
          // break still runs the finally block. Closing a ByteArrayOutputStream has no effect, so
          // bos keeps its bytes for the return below.
          break;
        } else {
          // The wait is chosen uniformly between these two bounds. For example, with an interval
          // of 0.5 and a random draw of 0.4, the wait is 1000 * (0.25 + 0.5 * 0.4) = 450 ms.
          double randomizedIntervalLowerBound =
              backOffInitialInterval * (1 - randomizationFactor);
          double randomizedIntervalUpperBound =
              backOffInitialInterval * (1 + randomizationFactor);
          long randomBackOffTimeInMillis = (long) (1000
              * (randomizedIntervalLowerBound + (randomizedIntervalUpperBound
              - randomizedIntervalLowerBound) * random.nextDouble()));
          MinevelLogger.d("randomBackOffTimeInMillis: %d, %d", randomBackOffTimeInMillis, count);
          Thread.sleep(randomBackOffTimeInMillis);
          backOffInitialInterval *= multiplicationFactor;
          count++;
        }
      } catch (InterruptedException interruptedException) {
        MinevelLogger.d(interruptedException, "Thread interrupted");
        // Restore the interrupted status
        Thread.currentThread().interrupt();
        // Stops retrying immediately and returns whatever bos holds, which is null here, so the
        // result is empty.
        break;
      } catch (Exception e) {
        count++;
        MinevelLogger.d(e, "Exception in downloading");
      } finally {
        if (conn != null) {
          conn.disconnect();
        }
        Utility.closeQuietly(is);
        Utility.closeQuietly(bos);
      }
    } while (count < maximumRetry);
    // When every attempt fails, an empty array is returned instead of null, so callers must check
    // the length rather than check for null.
    if (bos == null) {
      return new ByteArrayOutputStream().toByteArray();
    } else {
      return bos.toByteArray();
    }
  }

  /**
   * Accepts numbers, strings, booleans, Java null and JSONObject.NULL as scalar values.
   */
  static boolean isValidValue(Object value) {
    return value instanceof Number || value instanceof String || value instanceof Boolean
        || value == null || value == JSONObject.NULL;
  }

  /**
   * Accepts a scalar, or a JSONArray whose elements are all scalars. An empty array is valid; a
   * nested array or object, in an array or on its own, is not.
   */
  static boolean isValidParam(Object value) {
    if (isValidValue(value)) {
      return true;
    } else if (value instanceof JSONArray) {
      final JSONArray valueArray = (JSONArray) value;
      for (int i = 0; i < valueArray.length(); i++) {
        try {
          if (!isValidValue(valueArray.get(i))) {
            return false;
          }
        } catch (JSONException e) {
          MinevelLogger.d(e, "Exception");
          return false;
        }
      }
      return true;
    } else {
      return false;
    }
  }

  public static boolean isValidString(String str) {
    return str != null && !str.isEmpty();
  }

  /**
   * Reverses a URL-safe Base64 encoding of gzip data and returns the text. Malformed gzip input
   * throws IOException.
   */
  static String decompress(String base64) throws IOException {
    final byte[] compressed = Base64.decode(base64.getBytes(), Base64.URL_SAFE);
    final int BUFFER_SIZE = 32;
    ByteArrayInputStream is = new ByteArrayInputStream(compressed);
    GZIPInputStream gis = new GZIPInputStream(is, BUFFER_SIZE);
    ByteArrayOutputStream string = new ByteArrayOutputStream();
    byte[] data = new byte[BUFFER_SIZE];
    int bytesRead;
    while ((bytesRead = gis.read(data)) != -1) {
      string.write(data, 0, bytesRead);
    }
    // The ByteArrayOutputStream needs no closing; its content is read directly below.
    closeQuietly(gis);
    closeQuietly(is);
    return string.toString();
  }

  /**
   * The output buffer is sized to the input length only as a starting capacity; it grows if the
   * compressed data is larger.
   */
  public static byte[] gzip(String input) throws IOException {

    ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length());
    GZIPOutputStream gzip = new GZIPOutputStream(bos);
    gzip.write(input.getBytes());
    // Closing the gzip stream writes the final block and trailer, so this step must come before
    // toByteArray or the result would be cut short.
    closeQuietly(gzip);
    byte[] compressed = bos.toByteArray();
    closeQuietly(bos);
    return compressed;
  }

  /**
   * Reads an Android system property through reflection on android.os.SystemProperties; returns
   * null when the lookup fails.
   */
  public static String getSystemProperty(String propName) {
    String value = null;
    try {
      value = (String) Class.forName("android.os.SystemProperties")
          .getMethod("get", String.class)
          .invoke(null, propName);
    } catch (Exception e) {
      MinevelLogger.d(e, "Get system property exception");
    }
    return value;
  }

  /**
   * Get native SDK Version.
   *
   * @return the native SDK Version
   */
  public static String getNativeSdkVersion() {
    return SDK_VERSION;
  }

  /**
   * Returns UNSPECIFIED when the campaign has no "blackout" object and INVALID when the object
   * fails to parse. Otherwise it returns BLOCK or ALLOW, depending on whether the given time falls
   * inside the window.
   */
  static DisplayAuditing auditBlackoutWindow(JSONObject campaign, long currentTimeMillis) {
    try {
      JSONObject rawBlackout = campaign.optJSONObject("blackout");
      if (rawBlackout == null) {
        return DisplayAuditing.UNSPECIFIED;
      }
      BlackoutWindow blackout = BlackoutWindow.from(rawBlackout);
      if (blackout.inBlackoutWindow(currentTimeMillis)) {
        return DisplayAuditing.BLOCK;
      } else {
        return DisplayAuditing.ALLOW;
      }
    } catch (IllegalSchemaException e) {
      MinevelLogger.d(e, "Invalid blackout window schema");
      return DisplayAuditing.INVALID;
    }
  }

  static DisplayAuditing auditExpiration(JSONObject campaign, long currentTimeMillis) {
    // isNull is true both when the key is missing and when it holds JSON null, and both cases
    // count as no expiry.
    if (campaign.isNull("expiration_time")) {
      return DisplayAuditing.UNSPECIFIED;
    }
    // The expiry is in seconds. A value that cannot be read as a number becomes 0 and so is
    // reported as INVALID below.
    long expiredTime = campaign.optLong("expiration_time", 0);
    // Fail safe if expired time is invalid.
    if (expiredTime <= 0) {
      return DisplayAuditing.INVALID;
    }
    // Block the campaign if compare the current time with expired time and the campaign is expired.
    if ((currentTimeMillis / 1000) > expiredTime) {
      // For example, a current time of 1700000000500 ms becomes 1700000000 s. An expiry of
      // 1699999999 blocks, while an expiry equal to the current second still allows.
      return DisplayAuditing.BLOCK;
    }
    return DisplayAuditing.ALLOW;
  }

  public static void startActivityByDeepLink(
      @NonNull Context context,
      @NonNull String deepLink,
      Bundle extras) {
    // An empty link is ignored, with nothing logged or started.
    if (deepLink.isEmpty()) {
      return;
    }
    MinevelLogger.d("Starting activity by deep link: %s", deepLink);
    // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity, such as an application
    // or service context.
    Intent intent = new Intent(Intent.ACTION_VIEW)
        .setData(Uri.parse(deepLink))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (extras != null) {
      intent.putExtras(extras);
    }
    // Any failure, such as no app handling the link, is logged as a warning and not passed to the
    // caller.
    try {
      context.startActivity(intent);
    } catch (Throwable throwable) {
      MinevelLogger.w(throwable, "Start activity by deep link failed: %s", deepLink);
    }
  }

  public static void setLastNotificationClicked(@NonNull Context context, long notificationId) {
    setLastNotification(context, "lastClickNotification", notificationId);
  }

  public static void setLastNotificationViewed(@NonNull Context context, long notificationId) {
    setLastNotification(context, "lastNotification", notificationId);
  }

  /**
   * Stores a JSON string holding the notification id and the current time in seconds under the
   * given key, replacing any earlier value.
   */
  private static void setLastNotification(@NonNull Context context, String notificationConst,
      long notificationId) {
    JSONObject json = new JSONObject();
    try {
      json.put("id", notificationId);
      json.put("time", getCurrentTimeInSeconds());
      setPreference(notificationConst, json.toString(), context);
    } catch (JSONException e) {
      MinevelLogger.d(e, "JSONException in setting notification and time");
    }
  }

  /**
   * Returns the WebView provider's version name, or an empty string when it cannot be found; the
   * result is never null.
   */
  public static String getWebViewVersion(Context context) {
    String versionName = null;
    try {
      PackageInfo packageInfo = null;
      // Android O and later report the active WebView package directly. Older versions look up the
      // standard system WebView package, and a missing package leaves packageInfo null.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        packageInfo = WebView.getCurrentWebViewPackage();
      } else {
        try {
          // Android System WebView
          packageInfo = context.getPackageManager()
              .getPackageInfo("com.google.android.webview", 0);
        } catch (Throwable e) {
          MinevelLogger.d(e, "get package info failed");
        }
      }
      // When there is no package info, the version is read from the "Chrome/" token in the default
      // user agent instead.
      if (packageInfo == null) {
        // Get version from user agent.
        String userAgent = WebSettings.getDefaultUserAgent(context);
        if (userAgent != null) {
          try {
            Pattern versionPattern = Pattern.compile("Chrome/(\\d+\\.\\d+\\.\\d+\\.\\d+)");
            Matcher matcher = versionPattern.matcher(userAgent);
            if (matcher.find()) {
              // The pattern has one group, so this reads group 1, the four-part version such as
              // "96.0.4664.45".
              versionName = matcher.group(matcher.groupCount());
            }
          } catch (Throwable e) {
            MinevelLogger.d(e, "parse user agent failed: %s", userAgent);
          }
        }
      } else {
        versionName = packageInfo.versionName;
      }
    } catch (Throwable e) {
      MinevelLogger.d(e, "failed to get WebView version");
    }

    return versionName == null ? "" : versionName;
  }

}
