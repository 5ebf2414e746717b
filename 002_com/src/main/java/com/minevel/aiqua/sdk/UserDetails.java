/*
 * Collects device, app and environment facts as JSON objects or plain strings, one static builder
 * per fact, each reading the Context or platform services directly with no shared state between
 * calls. Builders that can fail catch the failure, log it through MinevelLogger and return null.
 * getMobileNetwork is layered on getNetworkType and the private getCellularGeneration, turning the
 * connectivity type into "WIFI", a generation label or null.
 */
package com.minevel.aiqua.sdk;

import android.Manifest;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.minevel.aiqua.sdk.location.LocationManagerImpl;
import com.minevel.aiqua.sdk.repo.PreferenceRepository;
import com.minevel.common.MinevelLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the device, app and environment fields. Most builders return null rather than throwing.
 */
public abstract class UserDetails {

  /**
   * Returns a point object only when tracking is on and some provider has a last fix.
   */
  static JSONObject getLocation(LocationManagerImpl locationProvider, boolean trackLocation) {
    JSONObject locationInfo = null;

    try {
      locationInfo = new JSONObject();
      // With tracking off, the object stays empty and the method returns null.
      if (trackLocation) {
        Location location = locationProvider.getLocationByGPSProvider();
        // GPS is tried first; the network provider is asked only when GPS gives no fix.
        if (location == null) {
          location = locationProvider.getLocationByNetworkProvider();
        }

        if (location != null) {
          // type holds the name of the provider whose fix was used, so a consumer can tell GPS
          // from network readings apart.
          locationInfo.put("type", location.getProvider());
          // Longitude comes first, then latitude, in GeoJSON point order.
          locationInfo.put("point", new JSONArray().put(location.getLongitude()).put(location.getLatitude()));
        } else {
          MinevelLogger.d("Location is null");
        }
      }

      // Callers get null instead of an empty object.
      if (locationInfo.toString().equals("{}")) {
        locationInfo = null;
      }
    } catch (JSONException e) {
      MinevelLogger.e(e, "Error parsing json");
      return null;
    }
    return locationInfo;
  }

  /**
   * Catching Error as well as Exception means a class that fails to load, such as a missing Play
   * services library, also ends in null.
   */
  static JSONObject getAdvertisingIdInfo(Context context) {
    try {
      AdvertisingIdClient.Info idInfo;
      // This call throws when made on the main thread. That failure is caught below and yields
      // null.
      idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("aid", idInfo.getId());
      // optOut carries the limit-ad-tracking flag, true when the user has limited ad tracking.
      jsonObject.put("optOut", idInfo.isLimitAdTrackingEnabled());
      return jsonObject;
    } catch (Exception e) {
      MinevelLogger.d(e, "Error in fetching androidId");
    } catch (Error err) {
      MinevelLogger.d(err, "package not found androidId");
    }
    return null;
  }

  static JSONObject getDeviceInfo(Context context) {
    try {
      JSONObject distro = new JSONObject();
      distro.put("manufacturer", Build.MANUFACTURER);
      // osVersion is the numeric API level, not the release name.
      distro.put("osVersion", Build.VERSION.SDK_INT);
      distro.put("brand", Build.BRAND);
      distro.put("model", Build.MODEL);

      distro.put("web_view_version", Utility.getWebViewVersion(context));

      return distro;
    } catch (Throwable e) {
      MinevelLogger.d(e, "Error in fetching deviceInfo");
      return null;
    }
  }

  static String getDisplayLanguage() {
    // Returns the language's display name in the default locale, such as "English", not an ISO
    // code.
    return Locale.getDefault().getDisplayLanguage();
  }

  public static JSONObject getAppVersion(Context context) throws JSONException {
    int versionCode;
    String versionName, pkgName;
    JSONObject distro = new JSONObject();
    try {
      pkgName = context.getPackageName();
      // Two getPackageInfo lookups are made, one per field, both with flags 0 since only
      // versionCode and versionName are read.
      versionCode = context.getPackageManager().getPackageInfo(pkgName, 0).versionCode;
      versionName = context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
      distro.put("verCode", versionCode);
      distro.put("verName", versionName);
      return distro;
    } catch (PackageManager.NameNotFoundException | JSONException e) {
      MinevelLogger.d(e, "Exception");
    }
    return null;
  }

  /**
   * Integer division truncates, so 1500 bytes gives 1 KB and anything under 1024 bytes gives 0.
   */
  private static long bytesToKb(long mem) {
    return mem / 1024;
  }

  /**
   * Reports total and free space in KB; any failure, such as StatFs rejecting the path, gives
   * null.
   */
  static JSONObject getDeviceStorageDetails() {
    try {
      // This is the internal data partition, despite the variable name.
      File sdcard = Environment.getDataDirectory();
      StatFs statFs = new StatFs(sdcard.getPath());

      long blockSize;
      long blockCount;
      long availCount;
      // Before JELLY_BEAN_MR2, only the int getters exist.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
        blockSize = statFs.getBlockSizeLong();
        blockCount = statFs.getBlockCountLong();
        // Available blocks count only those usable by apps, which can be fewer than the free
        // blocks on the partition.
        availCount = statFs.getAvailableBlocksLong();
      } else {
        blockSize = statFs.getBlockSize();
        blockCount = statFs.getBlockCount();
        availCount = statFs.getAvailableBlocks();
      }

      // The multiplication is done in long before converting to KB. For example, 4096-byte blocks
      // × 1000 blocks = 4096000 bytes → 4000 KB.
      long total = bytesToKb(blockSize * blockCount);
      long free = bytesToKb(blockSize * availCount);

      JSONObject storageInfo = new JSONObject();
      storageInfo.put("total", total);
      storageInfo.put("free", free);

      return storageInfo;
    } catch (Exception e) {
      MinevelLogger.d(e, "Exception");
      return null;
    }
  }

  /**
   * The same default TimeZone supplies both the logged and the returned ID, so they always match.
   */
  static String getTimeZone() {
    TimeZone tz = TimeZone.getDefault();
    String timeZoneName = tz.getID();
    MinevelLogger.d("TimeZone - %s", timeZoneName);
    return tz.getID();
  }

  static int getNetworkType(Context context) {
    // getSystemService may return null, so the manager is checked before use.
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetwork = null;
    if (connectivityManager != null) {
      // A null result here means no network is connected, which the branch below turns into -1.
      activeNetwork = connectivityManager.getActiveNetworkInfo();
    }
    if (activeNetwork != null) {
      if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
        // is WIFI
        return ConnectivityManager.TYPE_WIFI;
      } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
        // is MOBILE data
        return ConnectivityManager.TYPE_MOBILE;
      } else {
        // is some generic network (Ethernet?)
        return activeNetwork.getType();
      }
    } else {
      // -1 means there is no active network or no connectivity manager.
      return -1;
    }
  }

  /**
   * Maps the telephony network type to "2g", "3g" or "4g", returning "unknown" when the service is
   * missing or the type is not mapped.
   */
  private static String getCellularGeneration(Context context) {
    TelephonyManager teleManager;
    teleManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // Without READ_PHONE_STATE, the result is always "unknown".
    if (teleManager != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
      int type;
      // From API 24 the data-network type is read; older releases only offer getNetworkType.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        type = teleManager.getDataNetworkType();
      } else {
        type = teleManager.getNetworkType();
      }
      switch (type) {
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_IDEN:
          return "2g";

        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_EHRPD:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
          return "3g";

        case TelephonyManager.NETWORK_TYPE_LTE:
          return "4g";

        // Types not listed, including generations newer than LTE, fall through to "unknown".
        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
        default:
          return "unknown";
      }
    } else {
      return "unknown";
    }
  }

  /**
   * Returns null for any other network type and for no network at all.
   */
  static String getMobileNetwork(Context context) {
    // Each branch calls getNetworkType anew. On mobile the generation label is returned, for
    // example "4g" on an LTE link.
    if (getNetworkType(context) == ConnectivityManager.TYPE_MOBILE) {
      return getCellularGeneration(context);
    } else if (getNetworkType(context) == ConnectivityManager.TYPE_WIFI) {
      return "WIFI";
    } else {
      return null;
    }
  }

  /**
   * Starts from getMetrics, which can leave out system decorations such as the navigation bar,
   * then replaces both sizes with getRealSize when reflection finds and calls it.
   */
  static JSONObject getDisplayMetrics(Context context) {
    JSONObject deviceDimension = null;
    try {
      WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      if (window == null) {
        MinevelLogger.d("get display metrics but no windowManager");
        return null;
      }

      Display display = window.getDefaultDisplay();
      DisplayMetrics outMetrics = new DisplayMetrics();
      display.getMetrics(outMetrics);

      int screenWidth = outMetrics.widthPixels;
      int screenHeight = outMetrics.heightPixels;

      // Prefer the real display size when it can be read via reflection
      try {
        Point size = new Point();
        // Looked up by reflection so that a missing method only logs and the getMetrics size stays
        // in place.
        Method getRealSize = Display.class.getMethod("getRealSize", Point.class);
        getRealSize.invoke(display, size);
        screenWidth = size.x;
        screenHeight = size.y;
      } catch (Exception e) {
        MinevelLogger.d(e, "FetchingScreenDimensions");
      }

      deviceDimension = new JSONObject();
      // For example, a 1080 by 2400 screen gives {"w":1080,"h":2400}.
      deviceDimension.put("w", screenWidth).put("h", screenHeight);
    } catch (JSONException e) {
      MinevelLogger.d(e, "Error parsing json");
      return null;
    }

    return deviceDimension;
  }

  static String getSdkSubType(Context context) {
    // A new PreferenceRepository is built on each call, so the value reflects whatever is stored
    // at that moment.
    return new PreferenceRepository(context).getSdkType();
  }

  static String getSdkSubVersion(Context context) {
    // Like getSdkSubType, this builds a fresh repository per call.
    return new PreferenceRepository(context).getSdkVersion();
  }

  /**
   * Maps the platform's standby bucket constant to a lowercase name.
   */
  static String getAppStandbyBucket(Context context) {
    // Returns an empty string below API 28. This is distinct from "unknown", which means the
    // manager is missing or the bucket is not mapped.
    if (Build.VERSION.SDK_INT < 28) {
      return "";
    }
    UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    if (usageStatsManager == null) {
      MinevelLogger.d("get app standby bucket but no usageStatsManager");
      return "unknown";
    }

    // Buckets not listed, including any added in later releases, map to "unknown".
    switch (usageStatsManager.getAppStandbyBucket()) {
      case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
        return "active";
      case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
        return "working_set";
      case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
        return "frequent";
      case UsageStatsManager.STANDBY_BUCKET_RARE:
        return "rare";
      case UsageStatsManager.STANDBY_BUCKET_RESTRICTED:
        return "restricted";
      default:
        return "unknown";
    }
  }
}
