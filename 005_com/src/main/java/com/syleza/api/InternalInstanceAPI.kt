/*
 * Declares internal calls that process a push payload string and show an in-app campaign.
 */
package com.syleza.api

import android.app.Activity
import org.json.JSONObject

interface InternalInstanceAPI {
    fun handleRemoteMessagePayload(messageString: String)
    fun displayInAppCampaign(activity: Activity, campaign: JSONObject)
}
