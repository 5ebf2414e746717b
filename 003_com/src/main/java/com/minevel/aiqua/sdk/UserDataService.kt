/*
 * Declares the callback-based fetch of user data, with in-app and geofence parts toggled by flags.
 */
package com.minevel.aiqua.sdk

import org.json.JSONObject

public interface UserDataService {
    public fun fetchUserData(fetchInApp: Boolean,
                             fetchGeofence: Boolean,
                             response: (JSONObject) -> Unit,
                             error: (Throwable) -> Unit)
}
