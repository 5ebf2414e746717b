/*
 * Serves personalized string values (text, color, deep link, image URL) from an in-memory map that
 * is filled from a server response and persisted in SDK preferences. initialize must run first. It
 * starts one background handler thread, reads the app version, loads the stored config into the
 * cache and posts a single fetch. That fetch replaces the cache and the stored JSON on a 200 and
 * clears both on a 204. Instances from getConfigContext only carry a namespace, and their getters
 * call getValue, which returns the cached string or the caller's default. On a miss, the requested
 * key is posted back to the server when developer reporting is on.
 */
package com.syleza.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;

import com.minevel.aiqua.sdk.EventTracker;
import com.minevel.aiqua.sdk.internal.HttpRequest;
import com.minevel.aiqua.sdk.internal.HttpResponse;
import com.minevel.aiqua.sdk.repo.SdkPreferences;
import com.minevel.aiqua.sdk.AppInfo;
import com.minevel.aiqua.sdk.SdkUtils;
import com.minevel.common.MinevelLogger;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIQP {
    /**
     * Keys have the form namespace, type, key joined by getKey. The map is never changed in place:
     * loadToConfig and the 204 path swap in a new map.
     */
    private static HashMap<String,String> configContextCache = new HashMap<>();
    /**
     * Keyed by the namespace as passed in, before any version prefix is added in the constructor.
     */
    private static final HashMap<String, AIQP> aiqpCache = new HashMap<>();

    private final String namespace;
    private static HandlerThread handlerThread;
    private static Handler handler;
    private static Runnable fetchConfigRunnable;

    private static final String AIQP_SETTINGS_LAST_SYNC_TIME = "AIQP_SETTINGS_LAST_SYNC_TIME";
    private static final String AIQP_SETTINGS_SYNC_DELAY = "AIQP_SETTINGS_SYNC_DELAY";
    /**
     * Also serves as the fallback for every long read through getAIQPSettings, including the last
     * sync time.
     */
    private static final long AIQP_SETTINGS_DEFAULT_SYNC_DELAY = 300L;
    private static final String AIQP_SETTINGS_DISABLE = "AIQP_SETTINGS_DISABLE";

    private static boolean initialized = false;

    private static int appVerCode = -1;
    private static String appVerName = "Nothing";

    /**
     * Developer mode is on when this system property reads exactly ENABLE.
     */
    private static final String SERVICE_AIQP_CONFIG_CONTEXT = "debug.AIQP_DEVELOPER_MODE";
    private static final String ENABLE_SERVICE_AIQP_CONFIG_CONTEXT = "ENABLE";

    private static boolean isReportingEnabled = false;
    /**
     * Replaced on every initialize call, even after the first one, and read by both the fetch
     * runnable and getValue.
     */
    private static WeakReference<Context> globalContextReference;

    /**
     * @param contextKey, namespace the value belongs to
     * @param atomKey, key of the value inside the namespace
     * @param type, type of the value
     * @param defaultValue, value returned when no personalized value is cached
     */
    public static String getValue(String contextKey, String atomKey, String type, String defaultValue) {
        // Builds the same composite key that loadToConfig writes, so a hit needs the server's
        // top-level name, type and key to match exactly.
        String key = getKey(contextKey, type, atomKey);
        MinevelLogger.d("configContextCacheis: %s", configContextCache);

        // A key that maps to a null value is treated the same as a missing key.
        if(configContextCache != null && configContextCache.containsKey(key) && configContextCache.get(key) != null){
            MinevelLogger.d("Keyis %s", key);
            return configContextCache.get(key);
        } else {
            if(configContextCache == null)
                MinevelLogger.d("ConfigContextCache is null");
            else
                MinevelLogger.d("KeyMissing %b, %s", !configContextCache.containsKey(key), key);

            try {
                // report the requested key to the server when reporting is enabled
                JSONObject configInfo = new JSONObject()
                        .put("key", atomKey)
                        .put("type", type);

                JSONArray atomArray = new JSONArray().put(configInfo);

                // For a miss this produces
                // {"device":"android","configInfo":{contextKey:[{"key":atomKey,"type":type}]}}.
                JSONObject finalDataJSON = new JSONObject()
                        .put("device", "android")
                        .put("configInfo",
                                new JSONObject()
                                .put(contextKey,
                                        atomArray
                                )
                        );

                // If initialize was never called or the context has been collected, the report is
                // skipped and the default is still returned.
                if(globalContextReference != null){
                    Context context = globalContextReference.get();
                    if(context != null)
                        reportConfigContext(context, finalDataJSON);
                }
            } catch (JSONException e) {
                MinevelLogger.e(e, "Exception");
            }
            return defaultValue;
        }
    }
    /**
     * Returns the live cache map rather than a copy. A map obtained here does not reflect later
     * syncs, because each sync replaces the reference.
     */
    public static HashMap<String,String> getAllPersonalizedConfigs(){
        return configContextCache;
    }

    /**
     * For example, screen "Main", type "text" and key "title" give "Main``|``text``|``title".
     */
    private static String getKey(String screenName, String type, String key) {
        return screenName + "``|``" + type + "``|``" + key;
    }

    /**
     * Parses {screenName: {"data": [atoms]}} into a fresh map and publishes it only at the end. A
     * null argument leaves the cache untouched.
     */
    private static void loadToConfig(JSONObject configContext) throws JSONException {
        String screenName, type, key, value;
        HashMap<String, String> tempConfig;
        JSONObject atomData;
        if (configContext == null)
            return;

        tempConfig = new HashMap<>();
        Iterator<String> dataParsingKeys = configContext.keys();
        while (dataParsingKeys.hasNext()) {
            screenName = dataParsingKeys.next();
            // The "campaign" entry is not a screen and is skipped.
            if ("campaign".equals(screenName))
                continue;


            // A screen without an object or a "data" array throws out of the method, so the whole
            // load stops and the previous cache stays in place.
            JSONArray atoms = configContext.getJSONObject(screenName).getJSONArray("data");

            for (int i = 0; i < atoms.length(); i++) {
                JSONObject atom = atoms.getJSONObject(i);
                try {
                    key = atom.getString("key");
                    type = atom.getString("type");
                    atomData = atom.getJSONObject("value");
                    // The value is looked up under the atom's own type name. For example,
                    // {"key":"title","type":"text","value":{"text":"Hi"}} stores "Hi". A bad atom
                    // is only logged and skipped.
                    value = atomData.getString(type);
                    tempConfig.put(getKey(screenName, type, key), value);
                } catch (JSONException e) {
                    MinevelLogger.d(e, "Not in proper format: %s", atom);
                }
            }
        }
        MinevelLogger.d("tempconfig: %s", tempConfig);
        configContextCache = tempConfig;
    }

    private static void loadConfig(Context context) {
        JSONObject configContext;
        // When nothing has been stored, "{}" parses to an empty cache.
        String configContextStr = SdkUtils.getPreferences(context)
                .getString("AIQP_CONFIG", "{}");
        try {
            configContext = new JSONObject(configContextStr);
            loadToConfig(configContext);
            MinevelLogger.d("Loading config: %s", configContextCache);
        } catch (JSONException e) {
            MinevelLogger.e(e, "Exception");
        }
    }

    /**
     * The cache is updated first, so a parse error thrown by loadToConfig leaves the stored JSON
     * unchanged.
     */
    private static void save(JSONObject configContext, Context context) throws JSONException {
        loadToConfig(configContext);
        SdkUtils.putString("AIQP_CONFIG", configContext.toString(), context);
    }

    private static HttpResponse fetchConfigContextFromServer(Context context) throws MalformedURLException {
        String appId = SdkUtils.getPreferences(context)
                .getString("appId", "");
        String identity = Long.toString(SdkUtils.getUserId(context));
        String personalizationEndpoint = new SdkPreferences(context).getPersonalizationEndpoint();
        Uri.Builder uriBuilder;

        // An empty endpoint is reported as MalformedURLException, which the fetch runnable catches
        // to skip the sync.
        if(SdkUtils.isNotEmpty(personalizationEndpoint)) {
            uriBuilder = Uri.parse(personalizationEndpoint).buildUpon();
        } else {
            throw new MalformedURLException("Personalization server URL is null or empty");
        }

        // Uses the app version read during initialize. The 3-second read timeout becomes 3000 ms,
        // while the connect timeout stays at 5000 ms.
        return HttpRequest.get(uriBuilder.appendQueryParameter("os", "android")
                .appendQueryParameter("verNo", String.valueOf(appVerCode))
                .appendQueryParameter("appId", appId)
                .appendQueryParameter("userId", identity)
                .appendQueryParameter("appVerName", appVerName)
                .toString()).setReadTimeout(3).send();
    }
    /**
     * Every key shares the 300 fallback.
     */
    private static long getAIQPSettings(String key, Context context){
        return SdkUtils.getPreferences(context)
                .getLong(key, AIQP_SETTINGS_DEFAULT_SYNC_DELAY);
    }

    private static void setAIQPSettings(String key, long value, Context context){
        SdkUtils.putLong(key, value, context);
    }

    private static void setSyncDelay(Context context, long value){
        setAIQPSettings(AIQP_SETTINGS_SYNC_DELAY, value, context);
    }
    private static long getSyncDelay(Context context){
        return getAIQPSettings(AIQP_SETTINGS_SYNC_DELAY, context);
    }

    private static void enableConfigContextReporting(){
        AIQP.isReportingEnabled = true;
    }

    private static void disableConfigContextReporting(){
        AIQP.isReportingEnabled = false;
    }

    private static boolean isConfigContextReportEnabled(){
        return isReportingEnabled;
    }

    private static void setLastSyncTime(Context context){
        setAIQPSettings(AIQP_SETTINGS_LAST_SYNC_TIME, System.currentTimeMillis(), context);
    }

    /**
     * Reads 300 when no sync has ever been stored, because of the shared fallback in
     * getAIQPSettings.
     */
    private static long getLastSyncTime(Context context){
        return getAIQPSettings(AIQP_SETTINGS_LAST_SYNC_TIME, context);
    }

    private static boolean isAdbPropSet(){
        return ENABLE_SERVICE_AIQP_CONFIG_CONTEXT.equals(SdkUtils.getSystemProperty(SERVICE_AIQP_CONFIG_CONTEXT));
    }
    /**
     * Sends the missed-key report on an AsyncTask, but only when reporting was enabled during
     * initialize or the developer system property is currently set.
     */
    private static void reportConfigContext(Context context, JSONObject finalJSON){
        if(isConfigContextReportEnabled() || isAdbPropSet()){
            AsyncTask<JSONObject, Void, HttpResponse> requestQueue = new AsyncTask<JSONObject, Void, HttpResponse>() {
                protected void onPostExecute(HttpResponse httpResponse) {
                    super.onPostExecute(httpResponse);
                }
                // Runs off the main thread. The anonymous task holds the context strongly until it
                // finishes.
                protected HttpResponse doInBackground(JSONObject... args) {
                    String appId = SdkUtils.getPreferences(context)
                            .getString("appId", "");
                    String identity = Long.toString(SdkUtils.getUserId(context));
                    String signature;

                    signature = SdkUtils.signature(EventTracker.getSecret());
                    // The user id is appended straight into the query string. The headers carry
                    // the app id and a signature computed by SdkUtils from the EventTracker
                    // secret.
                    return HttpRequest.post("personalization_endpoint/info?userId=" + identity, args[0])
                            .putHeader("appId", appId)
                            .putHeader("appSecret",signature)
                            .putHeader("algorithm","SHA256")
                            .putHeader("Content-Type","application/json")
                            .putHeader("Accept-Encoding","application/json")
                            .send();
                }
            };

            // The response is passed to onPostExecute, which does nothing beyond super, so the
            // outcome of the report is not examined.
            requestQueue.execute(finalJSON);
        }
    }

    /**
     * With flexibleKey, the namespace becomes appVerName, the separator and then the given name,
     * so lookups only match server screens named that way.
     */
    private AIQP(String namespace, Boolean flexibleKey){
        if(flexibleKey){
            this.namespace = appVerName + "``|``" + namespace;
        }else{
            this.namespace = namespace;
        }
    }

    /**
     * Whichever flexibleKey arrives first for a namespace decides the instance, and later calls
     * get that cached instance whatever flag they pass.
     */
    private static AIQP getGlobalConfigContext(String namespace, Boolean flexibleKey) {
        // aiqpCache is used as a singleton map to keep the AIQP objects against activity
        // so that same AIQP object is returned
        if(aiqpCache.containsKey(namespace)){
            return aiqpCache.get(namespace);
        }else{
            aiqpCache.put(namespace, new AIQP(namespace, flexibleKey));
            return aiqpCache.get(namespace);
        }
    }

    /**
     * Sets up the thread, handler and runnable once, refreshes the weak context and does the
     * remaining setup only on the first call that gets past the context check.
     */
    public static void initialize(Context context) {
        if(handlerThread == null){
            handlerThread = new HandlerThread("AIQP_Thread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        if(fetchConfigRunnable == null){
            fetchConfigRunnable = new Runnable() {
                public void run() {
                    HttpResponse httpResponseObj;
                    // Reads the context at run time, so a collected context makes the run do
                    // nothing.
                    Context context = globalContextReference.get();

                    if(context == null)
                        return ;

                    // The disable flag is checked on every run.
                    if((Boolean)SdkUtils.getBoolean(context, AIQP_SETTINGS_DISABLE, false)){
                        return ;
                    }

                    // The delay is read but only logged, and it does not schedule anything.
                    long settingsHandler = getSyncDelay(context);

                    MinevelLogger.d("calling server for new data");

                    try {
                        httpResponseObj = fetchConfigContextFromServer(context);

                        // An error response leaves the cache and the stored JSON as they were, but
                        // still records the sync time below.
                        if(!httpResponseObj.isError()) {
                            if (httpResponseObj.getResponseCode() == HttpURLConnection.HTTP_OK){
                                try {
                                    MinevelLogger.d("responseText: %s", httpResponseObj.getResponseText());
                                    JSONObject configContext = new JSONObject(httpResponseObj.getResponseText());
                                    save(configContext, context);
                                } catch (JSONException e) {
                                    MinevelLogger.d(e, "exception");
                                }
                            } else if (httpResponseObj.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT){
                                // A 204 clears both the in-memory cache and the persisted config.
                                configContextCache = new HashMap<>();
                                SdkUtils.getPreferences(context).edit().remove("AIQP_CONFIG").apply();
                            }
                        }

                        // Recorded for any non-exception outcome, including error responses and
                        // statuses other than 200 and 204.
                        setLastSyncTime(context);
                        MinevelLogger.d("settingHandler: %d", settingsHandler);
                    } catch (MalformedURLException mue) {
                        // A missing endpoint skips recording the sync time.
                        MinevelLogger.d(mue, "Personalization URL is illegal");
                    }
                }
            };
        }

        globalContextReference = new WeakReference<>(context);

        // Later calls only refresh the context reference.
        if (initialized) {
            MinevelLogger.d("Already initialized");
            return;
        }

        // In developer mode the stored delay is capped at 5, so 300 becomes 5 and 2 stays 2.
        // Otherwise it is reset to 300.
        if(isAdbPropSet()) {
            enableConfigContextReporting();
            setSyncDelay(
                    context,
                    Math.min(getSyncDelay(context), 5)
            );
            MinevelLogger.d("Enabled developer mode for Personalization");
        }else{
            disableConfigContextReporting();
            setSyncDelay(
                    context,
                    AIQP_SETTINGS_DEFAULT_SYNC_DELAY
            );
        }

        Context appContext = context.getApplicationContext();

        MinevelLogger.d("Not Initialized");

            try {
                Context context1 = globalContextReference.get();
                // Returning here leaves initialized false, so a later call runs the setup again.
                if(context1 == null)
                    return ;

                JSONObject appInfoReturned = AppInfo.getAppInfo(context1);
                // With no app info the version code becomes 0 and the name empty. Otherwise a
                // missing verCode gives -1 and a missing verName gives the package name.
                appVerCode = appInfoReturned != null ? appInfoReturned.optInt("verCode", -1) : 0;
                appVerName = appInfoReturned != null ? appInfoReturned.optString("verName", appContext.getPackageName()) : "";
            } catch (JSONException e) {
                MinevelLogger.e(e, "Exception");
            }

        // The stored config is loaded before the fetch is posted, so getters serve the last saved
        // values while the fetch is pending.
        loadConfig(appContext);
        long now = System.currentTimeMillis();
        long lastSyncTime = getLastSyncTime(appContext);
        MinevelLogger.d("now - lastSyncTime: %d", (now - lastSyncTime) / 1000);

        // The fetch is posted once here, and this class posts it nowhere else.
        handler.post(fetchConfigRunnable);
        initialized = true;
    }

    public static AIQP getConfigContext(Activity activity){
        if(activity == null)
            MinevelLogger.d("Please provide a valid activity");

        // Every null activity shares the single "INVALID_ACTIVITY" namespace.
        String key = activity != null ? activity.getComponentName().getClassName() : "INVALID_ACTIVITY";
        return getGlobalConfigContext(key, true);
    }

    public static AIQP getConfigContext(Activity activity, Boolean flexibleKey){
        if(activity == null)
            MinevelLogger.d("Please provide a valid activity");

        String key = activity != null ? activity.getComponentName().getClassName() : "INVALID_ACTIVITY";
        return getGlobalConfigContext(key, flexibleKey);
    }

    public static AIQP getConfigContext(String customKey, Boolean flexibleKey){
        // what will be the key in ConfigContext
        String key =customKey;
        return getGlobalConfigContext(key, flexibleKey);
    }

    /**
     * The fetch runnable reads this flag on each run, so setting it before initialize stops the
     * first sync.
     */
    public static void setPersonalizationDisabledStatus(boolean status, Context context) {
        SdkUtils.putBoolean(AIQP_SETTINGS_DISABLE, status, context);
    }

    /**
     * Each getter passes its fixed type name, which must equal the atom's "type" string in the
     * server data.
     */
    public String getText(String key, String defaultValue){
        return getValue(namespace, key, "text", defaultValue);
    }
    public String getColor(String key, String defaultValue){
        return getValue(namespace, key, "color", defaultValue);
    }
    public String getDeepLink(String key, String defaultValue){
        return getValue(namespace, key, "deepLink", defaultValue);
    }
    public String getImageUrl(String key, String defaultValue){
        return getValue(namespace, key, "imageUrl", defaultValue);
    }
}
