/*
 * Adapts in-app view events for one InAppContainer: display is reported to the container's
 * listener on the main thread through ShownTask, errors and closes become container failures, and
 * dismissal is ignored.
 */
package com.minevel.aiqua.sdk;

import com.minevel.aiqua.sdk.InAppCampaignManager.InAppError;
import com.minevel.common.MinevelUtil;

import java.util.Map;

class ContainerCallback implements InAppCampaignManager.InAppCallback {

    final InAppContainer container;
    ContainerCallback(InAppContainer container) {
        this.container = container;
    }

    @Override
    public void onDisplayed() {
        MinevelUtil.runOnMainThread(new ShownTask(this));
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onError(Throwable th) {
        // A null throwable maps to the generic display error; otherwise the error is looked up
        // from the throwable's message.
        if (th == null) {
            container.notifyError(InAppError.DISPLAY_CAMPAIGN_ERROR, null);
        } else {
            container.notifyError(InAppError.fromReason(th.getMessage()), null);
        }
    }

    @Override
    public void onClosed(InAppError errorCode, Map errorProperties) {
        container.notifyError(errorCode, errorProperties);
    }
}
