/*
 * Runs on the UI thread once CampaignFetchTask has prepared a campaign's resources, and passes the
 * parsed content and the fetch task's activity to the coordinator's in-app manager for display.
 */
package com.minevel.aiqua.sdk;

import com.minevel.aiqua.sdk.inapp.model.InAppContent;

class CampaignDisplayTask implements Runnable {

    final CampaignFetchTask parent;
    final InAppContent content;

    CampaignDisplayTask(CampaignFetchTask parent, InAppContent content) {
        this.parent = parent;
        this.content = content;
    }

    public void run() {
        this.parent.coordinator.inAppManager.displayContent(this.parent.activity, this.content, true, null, null);
    }
}
