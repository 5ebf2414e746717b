/*
 * Decides, from a coroutine, whether a matched in-app campaign may be shown, then hands it to
 * displayCampaign on the main thread. Assets are checked first by downloading the icon (except for
 * control-group campaigns) and any hero background image. If a check fails, a failure event is
 * sent, and the campaign is rematched if it is still the active one; it is not displayed. The
 * remaining checks read UI state, so they run inside withContext(Dispatchers.Main) and stop at the
 * first one that fails.
 */
package com.minevel.aiqua.sdk

import android.app.Activity
import com.minevel.aiqua.sdk.InAppManager.InAppError
import com.minevel.aiqua.sdk.InAppManager.InAppType
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.ApplicationStateDetector
import com.minevel.internal.util.DownloadUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun InAppManager.checkAndDisplayCampaign(
    inAppContent: InAppContent,
    eventName: String,
    parameters: JSONObject?
) {
    // validation
    var inAppFailed = false
    // Control-group campaigns skip the icon check here and the active-campaign check in step 5.
    val type = InAppManager.InAppType.fromType(inAppContent.type)
    if (type != InAppType.ControlGroup) {
        val icon = inAppContent.icon

        // validate icon
        if (DownloadUtil.downloadFile(context, icon) == null) {
            Loggers.d("display campaign but invalid icon: %s", icon)
            sendInAppFailedEvent(inAppContent.notificationId, InAppError.INVALID_CAMPAIGN_ICON)
            inAppFailed = true
        }
    }

    // The image check runs even when the icon already failed, so one campaign can send two failure
    // events. A null anywhere along the creative chain skips the check.
    val image = inAppContent.fbCreative?.fbPushCard?.hero?.background?.url
    if (image != null) {
        // validate image

        if (DownloadUtil.downloadFile(context, image) == null) {
            Loggers.d("display campaign but invalid image: %s", image)
            sendInAppFailedEvent(
                inAppContent.notificationId,
                InAppError.INVALID_CAMPAIGN_IMAGE
            )
            inAppFailed = true
        }
    }
    if (inAppFailed) {
        // Only the campaign currently held as active is rematched. Any other campaign is dropped,
        // and only its failure events are sent.
        if (activeCampaign?.notificationId == inAppContent.notificationId) {
            // rematch campaign
            rematchAndDisplayIfNecessary(inAppContent.notificationId, eventName, parameters)
        }
        return
    }

    withContext(Dispatchers.Main) {
        // 2. Activity needs to be activated
        val latestActivity: Activity? = ApplicationStateDetector.instance.latestActivity?.get()
        // This is the only main-thread check that sends a failure event; the later checks only log
        // and return.
        if (latestActivity == null) {
            Loggers.d(
                "match and display but no activity: %s, %s, %s",
                inAppContent,
                eventName,
                parameters
            )
            sendInAppFailedEvent(
                inAppContent.notificationId,
                InAppError.DISPLAY_CAMPAIGN_NO_ACTIVITY
            )
            return@withContext
        }
        // 3. Campaign visibility should not be disabled
        if (!campaignVisible) {
            Loggers.d(
                "display campaign but campaign visibility is disabled: %d",
                inAppContent.notificationId
            )
            return@withContext
        }
        // 4. Same activity that is still active
        if (!this@checkAndDisplayCampaign.isInAppCampaignsResumed(latestActivity)) {
            Loggers.d(
                "display campaign but campaign not resumed: %s, %d",
                latestActivity,
                inAppContent.notificationId
            )
            return@withContext
        }
        // 5. Active campaign that matches the Campaign to be displayed
        if (type != InAppType.ControlGroup && activeCampaign?.notificationId != inAppContent.notificationId) {
            Loggers.d(
                "display campaign but not active campaign: %s, %d",
                activeCampaign?.notificationId,
                inAppContent.notificationId
            )
            return@withContext
        }

        // All checks passed, so displayCampaign gets true plus the triggering event and
        // parameters.
        displayCampaign(latestActivity, inAppContent, true, eventName, parameters)
    }
}
