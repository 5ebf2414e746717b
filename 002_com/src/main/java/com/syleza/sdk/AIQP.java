/*
 * Keeps a deprecated configuration API callable while doing no work: every value lookup hands back
 * the caller's default, the config-map query returns a new empty map, each context factory returns
 * a fresh instance with no state, and the setup and status setters ignore their arguments.
 */
package com.syleza.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

@Deprecated
public class AIQP {
    @Deprecated
    public static String getValue(String configContextKey, String key, String type, String defaultValue) {
        return defaultValue;
    }

    @Deprecated
    public static HashMap<String, String> getAllPersonalizedConfigs() {
        return new HashMap<>();
    }

    @Deprecated
    public static void initialize(Context applicationContext) {
    }

    @Deprecated
    public static AIQP getConfigContext(Activity activity) {
        return new AIQP();
    }

    @Deprecated
    public static AIQP getConfigContext(Activity activity, Boolean versioningEnabled) {
        return new AIQP();
    }

    @Deprecated
    public static AIQP getConfigContext(String screenName, Boolean versioningEnabled) {
        return new AIQP();
    }

    @Deprecated
    public static void setPersonalizationDisabledStatus(boolean status, Context context) {
    }

    @Deprecated
    public String getText(String key, String defaultValue) {
        return defaultValue;
    }

    @Deprecated
    public String getColor(String key, String defaultValue) {
        return defaultValue;
    }

    @Deprecated
    public String getDeepLink(String key, String defaultValue) {
        return defaultValue;
    }

    @Deprecated
    public String getImageUrl(String key, String defaultValue) {
        return defaultValue;
    }

}
