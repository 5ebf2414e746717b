/*
 * Serves per-screen personalization strings (text, color, deep link, image URL) from an in-memory
 * map that is filled from a JSON document kept in shared preferences and refreshed from a remote
 * endpoint. initialize must run before lookups can find anything. It starts a background handler
 * thread, decides developer mode from a system property, reads the app version, loads the stored
 * JSON and posts one fetch. A 200 response replaces both the map and the stored copy, and a 204
 * response clears them. Instances from getConfigContext hold only a namespace string, and every
 * getter goes through the static getValue, which looks up namespace, type and key in the shared
 * map and, on a miss, may post a report of the missing key back to the endpoint.
 */
package com.syleza.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import com.minevel.aiqua.sdk.Coordinator;
import com.minevel.aiqua.sdk.UserDetails;
import com.minevel.aiqua.sdk.Utility;
import com.minevel.aiqua.sdk.internal.Request;
import com.minevel.aiqua.sdk.internal.Response;
import com.minevel.aiqua.sdk.repo.PreferenceRepository;
import com.minevel.common.MinevelLogger;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIQP {
    /**
     * Keys are built by getKey as prefix, type and key joined with "``|``". The map is never
     * edited in place: loadToConfig and the 204 branch swap in a whole new map, so a reader sees
     * either the old or the new set.
     */
    private static HashMap<String, String> configContextCache = new HashMap<>();
    /**
     * Instances are cached by the namespace passed in, before any version prefix is added.
     */
    private static final HashMap<String, AIQP> aiqpCache = new HashMap<>();
    private static HandlerThread handlerThread;
    private static Handler handler;
    private static Runnable fetchConfigRunnable;

    private static final String AIQP_SETTINGS_LAST_SYNC_TIME = "AIQP_SETTINGS_LAST_SYNC_TIME";
    private static final String AIQP_SETTINGS_SYNC_DELAY = "AIQP_SETTINGS_SYNC_DELAY";
    /**
     * Default for every long read through getAIQPSettings, including the last sync time when none
     * has been stored yet.
     */
    private static final long AIQP_SETTINGS_DEFAULT_SYNC_DELAY = 300;
    private static final String AIQP_SETTINGS_DISABLE = "AIQP_SETTINGS_DISABLE";

    private static boolean initialized = false;
    private static int appVerCode = -1;
    private static String appVerName = "Nothing";

    /**
     * A device system property; when it equals ENABLE, initialize turns on developer mode.
     */
    private static final String SERVICE_AIQP_CONFIG_CONTEXT = "debug.AIQP_DEVELOPER_MODE";
    private static final String ENABLE_SERVICE_AIQP_CONFIG_CONTEXT = "ENABLE";

    private static boolean isReportingEnabled = false;

    private final String namespace;
    private static WeakReference<Context> globalContextReference;

    /**
     * Returns the cached value for configContextKey, type and key, or defaultValue when the entry
     * is absent or null. For example, namespace "1.2``|``com.x.Main", key "title" and type "text"
     * look up "1.2``|``com.x.Main``|``text``|``title".
     */
    public static String getValue(String configContextKey, String key, String type, String defaultValue) {
        String k = getKey(configContextKey, type, key);
        String val = defaultValue;
        HashMap<String, String> cache = configContextCache;

        MinevelLogger.d("configContextCacheis: %s", configContextCache);
        if (cache != null && cache.containsKey(k) && cache.get(k) != null) {
            MinevelLogger.d("Keyis %s", k);
            val = cache.get(k);
        } else {
            if (configContextCache == null){
                MinevelLogger.d("ConfigContextCache is null");
            } else {
                MinevelLogger.d("KeyMissing %b, %s", !configContextCache.containsKey(k), k);
            }
            //Key not present (or) Keys value is null - new key has been accessed and need to be reported to server
            try {
                JSONObject jsonObject = new JSONObject().put("key", key).put("type", type);
                JSONArray jsonArray = new JSONArray().put(jsonObject);
                JSONObject report = new JSONObject().put("device", "android")
                        .put("configInfo", new JSONObject().put(configContextKey, jsonArray));

                if (globalContextReference != null) {
                    Context globalContext = globalContextReference.get();
                    if (globalContext != null) {
                        reportConfigContext(globalContext, report);
                    }
                }
            } catch (JSONException e) {
                MinevelLogger.e(e, "Exception");
            }
        }
        return val;
    }

    /**
     * Returns the live map, not a copy. Each load or 204 response replaces it, so a held reference
     * stops tracking new configs.
     */
    public static HashMap<String, String> getAllPersonalizedConfigs() {
        return configContextCache;
    }

    /**
     * Joins the three parts with "``|``", so prefix "Home", type "color" and key "bg" give
     * "Home``|``color``|``bg". Server prefixes must match the namespace exactly, version prefix
     * included, or lookups miss.
     */
    private static String getKey(String prefix, String type, String key) {
        return prefix + "``|``" + type + "``|``" + key;
    }

    public String getText(String key, String defaultValue) {
        return getValue(namespace, key, "text", defaultValue);
    }

    public String getColor(String key, String defaultValue) {
        return getValue(namespace, key, "color", defaultValue);
    }

    public String getDeepLink(String key, String defaultValue) {
        return getValue(namespace, key, "deepLink", defaultValue);
    }

    public String getImageUrl(String key, String defaultValue) {
        return getValue(namespace, key, "imageUrl", defaultValue);
    }

    /**
     * Expects top-level keys that are namespace prefixes, each mapping to an object whose "data"
     * array holds entries like {"key":"title","type":"text","value":{"text":"Hi"}}. That entry
     * becomes "<prefix>``|``text``|``title" mapped to "Hi". The map is replaced only after every
     * prefix is read.
     */
    private static void loadToConfig(JSONObject jsonObject) throws JSONException {
        if (null == jsonObject) {
            return;
        }
        HashMap<String, String> tempConfig = new HashMap<>();
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            String prefix = it.next();
            // The "campaign" key is not a namespace and holds no "data" array, so it is skipped.
            if ("campaign".equals(prefix)) {
                continue;
            }
            // This read is outside the inner try, so a prefix that is not an object or lacks
            // "data" throws out of the method, and the current map is then left unchanged.
            JSONArray data = jsonObject.getJSONObject(prefix).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject configContext = data.getJSONObject(i);
                String key, type, value;
                // A single malformed entry, or one whose "value" has no field named after its
                // type, is logged and dropped while the rest load.
                try {
                    key = configContext.getString("key");
                    type = configContext.getString("type");
                    value = configContext.getJSONObject("value").getString(type);
                    String k = getKey(prefix, type, key);
                    tempConfig.put(k, value);
                } catch (JSONException e) {
                    MinevelLogger.d(e, "Not in proper format: %s", configContext);
                }
            }
        }
        MinevelLogger.d("tempconfig: %s", tempConfig);
        configContextCache = tempConfig;
    }

    private static void loadConfig(Context context) {
        // Falls back to an empty JSON object when nothing is stored, which yields an empty map.
        String configContextCacheStr = Utility.getSharedPreferences(context).getString("AIQP_CONFIG", "{}");
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(configContextCacheStr);
            loadToConfig(jsonObject);
            MinevelLogger.d("Loading config: %s", configContextCache);
        } catch (JSONException e) {
            MinevelLogger.e(e, "Exception");
        }
    }

    /**
     * Loads first, so a document that loadToConfig rejects is never written to preferences.
     */
    private static void save(JSONObject jsonObject, Context context) throws JSONException {
        loadToConfig(jsonObject);
        Utility.setPreference("AIQP_CONFIG", jsonObject.toString(), context);
    }

    /**
     * Reads appId, user id and the endpoint from preferences and sends the app version fields from
     * initialize as query parameters. It throws MalformedURLException when the endpoint is empty
     * or invalid, which the fetch runnable catches.
     */
    private static Response fetchConfigContextFromServer(Context context) throws MalformedURLException {
        String appId = Utility.getSharedPreferences(context).getString("appId", "");
        String userId = Long.toString(Utility.getMinevelId(context));
        PreferenceRepository repo = new PreferenceRepository(context);
        String personalizationServerUrl = repo.getPersonalizationEndpoint();
        if (!Utility.isValidString(personalizationServerUrl)) {
            throw new MalformedURLException("Personalization server URL is null or empty");
        }
        Uri.Builder uri = Uri.parse(personalizationServerUrl).buildUpon()
                .appendQueryParameter("os", "android")
                .appendQueryParameter("verNo", String.valueOf(appVerCode))
                .appendQueryParameter("appId", appId)
                .appendQueryParameter("userId", userId)
                .appendQueryParameter("appVerName", appVerName);
        return Request.newRequest(uri.toString()).setReadTimeout(3).executeAndWait();
    }

    /**
     * Every key read here falls back to AIQP_SETTINGS_DEFAULT_SYNC_DELAY when unset.
     */
    private static long getAIQPSettings(String key, Context context) {
        long res = AIQP_SETTINGS_DEFAULT_SYNC_DELAY;
        SharedPreferences sp = Utility.getSharedPreferences(context);
        res = sp.getLong(key, res);
        return res;
    }

    private static void setAIQPSettings(String key, long val, Context context) {
        Utility.setPreference(key, val, context);
    }

    private static void setSyncDelay(Context context, long val) {
        setAIQPSettings(AIQP_SETTINGS_SYNC_DELAY, val, context);
    }

    private static long getSyncDelay(Context context) {
        return getAIQPSettings(AIQP_SETTINGS_SYNC_DELAY, context);
    }

    private static void enableConfigContextReporting() {
        isReportingEnabled = true;
    }

    private static void disableConfigContextReporting() {
        isReportingEnabled = false;
    }

    private static boolean isConfigContextReportEnabled() {
        return isReportingEnabled;
    }

    private static void setLastSyncTime(Context context) {
        setAIQPSettings(AIQP_SETTINGS_LAST_SYNC_TIME, System.currentTimeMillis(), context);
    }

    private static long getLastSyncTime(Context context) {
        return getAIQPSettings(AIQP_SETTINGS_LAST_SYNC_TIME, context);
    }

    private static boolean isAdbPropSet() {
        return ENABLE_SERVICE_AIQP_CONFIG_CONTEXT.equals(Utility.getSystemProperty(SERVICE_AIQP_CONFIG_CONTEXT));
    }

    /**
     * Sends only when reporting was enabled by initialize or the developer system property is set
     * right now. The POST goes to the endpoint plus "/info?userId=" on an AsyncTask, and the
     * response is not used.
     */
    private static void reportConfigContext(final Context context, JSONObject configContext) {
        if (isConfigContextReportEnabled() || isAdbPropSet()) {
            @SuppressLint("StaticFieldLeak") AsyncTask<JSONObject, Void, Response> reportConfigContextAsyncTask = new AsyncTask<JSONObject, Void, Response>() {
                @Override
                protected void onPostExecute(Response response) {
                    super.onPostExecute(response);
                }

                @Override
                protected Response doInBackground(JSONObject... jsonObjects) {
                    String appId = Utility.getSharedPreferences(context).getString("appId", "");
                    String userId = Long.toString(Utility.getMinevelId(context));
                    String url = new PreferenceRepository(context).getPersonalizationEndpoint() + "/info?userId=" + userId;
                    return Request.newRequest(url, jsonObjects[0]).setRequestHeader("appId", appId)
                            .setRequestHeader("appSecret", Utility.getAppSecret(Coordinator.getAppId()))
                            .setRequestHeader("algorithm", "SHA256")
                            .setRequestHeader("Content-Type", "application/json")
                            .setRequestHeader("Accept-Encoding", "application/json")
                            .executeAndWait();
                }
            };
            reportConfigContextAsyncTask.execute(configContext);
        }
    }

    /**
     * With isVersionSet the namespace gets the app version name and "``|``" in front, so configs
     * are looked up per app version. appVerName is read when the instance is built, so instances
     * created before initialize carry the "Nothing" placeholder.
     */
    private AIQP(String namespace, Boolean isVersionSet) {
        if (isVersionSet) {
            this.namespace = appVerName + "``|``" + namespace;
        } else {
            this.namespace = namespace;
        }
    }

    /**
     * Returns the existing instance for this namespace if one exists, so isVersionSet only matters
     * for the first request of each namespace.
     */
    private static AIQP getGlobalConfigContext(String namespace, Boolean isVersionSet) {
        if (aiqpCache.containsKey(namespace)) {
            return aiqpCache.get(namespace);
        }
        aiqpCache.put(namespace, new AIQP(namespace, isVersionSet));
        return aiqpCache.get(namespace);
    }

    /**
     * Some steps run on every call and others only until the first call that gets past the context
     * check. Each call refreshes the weak context reference, but the handler thread and fetch
     * runnable are created once.
     */
    public static void initialize(Context context) {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("AIQP_Thread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        if (fetchConfigRunnable == null) {
            // Captured once, so the disable flag is always read through the first caller's
            // application context.
            final Context finalContext = context.getApplicationContext();
            fetchConfigRunnable = new Runnable() {
                @Override
                public void run() {
                    // This reads the disable flag through the application context of the first call, and
                    // the fetch context through the latest weak reference.
                    Boolean aiqpDisabled = Utility.getPreferenceBoolean(finalContext, AIQP_SETTINGS_DISABLE, false);
                    if(aiqpDisabled)
                        return;
                    Context context = globalContextReference.get();
                    if (context == null) {
                        return;
                    }

                    // Read before the fetch and only logged afterwards.
                    long delayBtwnSyncs = getSyncDelay(context);
                    MinevelLogger.d("calling server for new data");
                    try {
                        Response response = fetchConfigContextFromServer(context);
                        if (!response.getError()) {
                            if (response.getResponseCode() == 200) {
                                try {
                                    MinevelLogger.d("responseText: %s", response.getResponseText());
                                    JSONObject jsonObject = new JSONObject(response.getResponseText());
                                    save(jsonObject, context);
                                } catch (JSONException e) {
                                    MinevelLogger.d(e, "exception");
                                }
                            } else if (response.getResponseCode() == 204) {
                                configContextCache = new HashMap<>();
                                Utility.getSharedPreferences(context).edit().remove("AIQP_CONFIG").apply();
                            }
                        }
                        // Runs after any response, error or not, but is skipped when the endpoint
                        // URL is invalid.
                        setLastSyncTime(context);
                        MinevelLogger.d("settingHandler: %d", delayBtwnSyncs);
                    } catch (MalformedURLException e) {
                        MinevelLogger.d(e, "Personalization URL is illegal");
                    }
                }
            };
        }
        // Holds the context the caller passed, not its application context, and it is replaced on
        // every call.
        globalContextReference = new WeakReference<>(context);
        if (initialized) {
            MinevelLogger.d("Already initialized");
            return;
        }
        if (isAdbPropSet()) {
            enableConfigContextReporting();
            // Developer mode caps the stored sync delay at 5. For example, a stored 300 becomes 5,
            // and a stored 2 stays 2. Outside developer mode it is reset to 300.
            setSyncDelay(context, Math.min(getSyncDelay(context), 5L));
            MinevelLogger.d("Enabled developer mode for Personalization");
        } else {
            disableConfigContextReporting();
            setSyncDelay(context, AIQP_SETTINGS_DEFAULT_SYNC_DELAY);
        }
        // From here on, context is the application context, used for the package name fallback and
        // for loading preferences.
        context = context.getApplicationContext();
        MinevelLogger.d("Not Initialized");
        try {
            Context globalContext = globalContextReference.get();
            // Returning here leaves initialized false, so a later call runs the setup again.
            if (globalContext == null) {
                return;
            }
            JSONObject appVersion = UserDetails.getAppVersion(globalContext);
            // A null version object gives code 0 and an empty name, while a missing field inside
            // it gives -1 or the package name.
            appVerCode = appVersion != null ? appVersion.optInt("verCode", -1) : 0;
            appVerName = appVersion != null ? appVersion.optString("verName", context.getPackageName()) : "";
        } catch (JSONException e) {
            MinevelLogger.e(e, "Exception");
        }
        // Stored configs are loaded synchronously, so lookups work at once, before the posted
        // fetch completes.
        loadConfig(context);
        MinevelLogger.d("now - lastSyncTime: %d", (System.currentTimeMillis() - getLastSyncTime(context)) / 1000);
        // Posted once per process on the background thread, and the runnable does not repost
        // itself.
        handler.post(fetchConfigRunnable);
        initialized = true;
    }

    /**
     * Uses the activity's class name as the namespace with the version prefix on. A null activity
     * maps to the shared "INVALID_ACTIVITY" namespace.
     */
    public static AIQP getConfigContext(Activity activity) {
        if (activity == null) {
            MinevelLogger.d("Please provide a valid activity");
        }
        String boxKey =  (activity != null) ? activity.getComponentName().getClassName() : "INVALID_ACTIVITY";
        return getGlobalConfigContext(boxKey, true);
    }

    public static AIQP getConfigContext(Activity activity, Boolean isVersionSet) {
        if (activity == null) {
            MinevelLogger.d("Please provide a valid activity");
        }
        String boxKey =  (activity != null) ? activity.getComponentName().getClassName() : "INVALID_ACTIVITY";
        return getGlobalConfigContext(boxKey, isVersionSet);
    }

    /**
     * The caller's string is used directly as the namespace and cache key.
     */
    public static AIQP getConfigContext(@NonNull String boxKey, Boolean isVersionSet) {
        return getGlobalConfigContext(boxKey, isVersionSet);
    }

    /**
     * Stored in preferences and read by the fetch runnable when it runs, which then skips the
     * network call while the flag is true.
     */
    public static void setPersonalizationDisabledStatus(boolean status, Context context) {
        Utility.setPreference(AIQP_SETTINGS_DISABLE, status, context);
    }
}
