/*
 * Merges one new campaign into the manager's existing campaigns and passes the combined list to
 * updateCampaigns.
 */
package com.minevel.aiqua.sdk

import com.minevel.aiqua.sdk.InAppManager.InAppError
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.internal.util.DownloadUtil
import kotlin.concurrent.withLock

internal suspend fun InAppManager.addImmediateCampaign(inAppContent: InAppContent) {
    // download check
    val iconUrl = inAppContent.icon
    // A failed icon download only reports the failure; the campaign is still added.
    if (DownloadUtil.downloadFile(context, iconUrl) == null) {
        sendInAppFailedEvent(
            inAppContent.notificationId,
            InAppError.INVALID_CAMPAIGN_ICON
        )

    }
    // The new campaign comes first in order. If an existing entry has the same id, it replaces the
    // value but keeps that first position.
    val data = LinkedHashMap<Long, InAppContent>()
    data[inAppContent.notificationId] = inAppContent


    lock.withLock {
        data.putAll(campaigns ?: emptyMap())
    }
    updateCampaigns(data.values.toList())

}
