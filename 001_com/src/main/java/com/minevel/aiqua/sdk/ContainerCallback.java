/*
 * Adapts the close-listener events of the in-app child views to their owning InAppContainer.
 * Closes and errors become container.notifyError calls, and an open reports the campaign as shown
 * on the main thread. Dismissal is ignored.
 */
package com.minevel.aiqua.sdk;

import com.minevel.common.MinevelUtil;

import java.util.Map;

class ContainerCallback implements InAppManager.CloseListener {

    /**
     * The container whose listener and campaign each callback reads. It is fixed at construction.
     */
    final InAppContainer container;

    ContainerCallback(InAppContainer container) {
        this.container = container;
    }

    @Override
    public void onClosed(InAppManager.CampaignError reason, Map<String, ?> data) {
        container.notifyError(reason, data);
    }

    @Override
    public void onOpened() {
        MinevelUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                container.listener.onCampaignShown(container.campaign.getNotificationId(), container.campaign.getType());
            }
        });
    }

    @Override
    public void onDismissed() {

    }

    @Override
    public void onError(Throwable t) {
        // With no throwable, no reason text exists, so the generic display error is reported.
        // Otherwise the error reason is derived from the throwable's message.
        if (t == null) {
            container.notifyError(InAppManager.CampaignError.DISPLAY_CAMPAIGN_ERROR, null);
        } else {
            container.notifyError(InAppManager.CampaignError.fromReason(t.getMessage()), null);
        }
    }
}
