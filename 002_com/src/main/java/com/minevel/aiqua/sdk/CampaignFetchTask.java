/*
 * Prepares one in-app campaign on a worker thread from SdkCoordinator's executor. It parses the
 * campaign JSON into InAppContent, downloads the icon into ImageCache for most campaign types, and
 * then posts a CampaignDisplayTask to the activity's UI thread. Any failure along the way is
 * logged, wrapped and reported through the coordinator's logException, which records it as a
 * qg_exception event. In that case nothing is displayed.
 */
package com.minevel.aiqua.sdk;

import android.app.Activity;

import com.minevel.aiqua.sdk.inapp.model.InAppContent;
import com.minevel.common.MinevelLogger;
import com.minevel.internal.util.ImageCache;

import org.json.JSONObject;

class CampaignFetchTask implements Runnable {

    final SdkCoordinator coordinator;
    final JSONObject campaign;
    final Activity activity;

    CampaignFetchTask(SdkCoordinator coordinator, JSONObject campaign, Activity activity) {
        this.coordinator = coordinator;
        this.campaign = campaign;
        this.activity = activity;
    }

    public void run() {
        try {
            final InAppContent content = InAppContent.fromJson(this.campaign);
            InAppCampaignManager.CampaignType campaignType = InAppCampaignManager.CampaignType
                    .fromId(content.getType());
            // Control-group and CreativeStudio campaigns skip the icon download, but the display
            // task is still posted for them.
            if (campaignType != InAppCampaignManager.CampaignType.ControlGroup &&
                campaignType != InAppCampaignManager.CampaignType.CreativeStudio
            ) {
                ImageCache.downloadFile(this.activity, content.getIcon());
            }
            this.activity.runOnUiThread(new CampaignDisplayTask(this, content));
        } catch (Throwable ex) {
            MinevelLogger.d(ex, "Failed to fetch resources");

            Exception wrapEx = new Exception("Failed to fetch resources.", ex);
            this.coordinator.logException(SdkUtils.buildExceptionInfo(this.activity, wrapEx));
        }
    }

}
