/*
 * Handles the result of a Play Install Referrer connection started by
 * DataCollector.collectInstallReferrer. On OK, it reads the referrer details and merges them into
 * the collector's user details under referrer_ keys, which go out with the next payload. It then
 * marks the referrer as collected so later calls skip the fetch. FEATURE_NOT_SUPPORTED is also
 * marked as collected, while other response codes leave the flag unset so a later call tries
 * again. The connection is ended after setup finishes, whatever the outcome.
 */
package com.minevel.aiqua.sdk.datacollection

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import com.minevel.aiqua.sdk.repo.SdkPreferences
import com.minevel.common.MinevelLogger
import kotlin.concurrent.withLock
import org.json.JSONObject

class InstallReferrerListener(private val client: InstallReferrerClient, private val dataCollector: DataCollector, private val preferences: SdkPreferences) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        try {
            if (responseCode == InstallReferrerResponse.OK) {
                client.installReferrer.let {
                    val referrer = it.installReferrer
                    val referrerClickTimestampSeconds = it.referrerClickTimestampSeconds
                    val referrerClickTimestampServerSeconds = it.referrerClickTimestampServerSeconds
                    val installBeginTimestampSeconds = it.installBeginTimestampSeconds
                    val installBeginTimestampServerSeconds = it.installBeginTimestampServerSeconds
                    val installVersion = it.installVersion
                    val googlePlayInstantParam = it.googlePlayInstantParam
                    MinevelLogger.d("install referrer: %d, %d, %d, %d, %s, %b, %s", referrerClickTimestampSeconds, referrerClickTimestampServerSeconds, installBeginTimestampSeconds, installBeginTimestampServerSeconds, installVersion, googlePlayInstantParam, referrer)
                    // The lock is reentrant, so mergeUserDetails can take it again inside this
                    // block. Merging a copy of the current details rewrites existing keys with the
                    // same values, and the net effect is to add the referrer keys.
                    dataCollector.lock.withLock {
                        val data = JSONObject(dataCollector.getUserDetails().toString())
                        data.put("referrer_url", referrer)
                        data.put("referrer_click_time", referrerClickTimestampSeconds)
                        data.put("referrer_click_server_time", referrerClickTimestampServerSeconds)
                        data.put("referrer_install_begin_time", installBeginTimestampSeconds)
                        data.put("referrer_install_begin_server_time", installBeginTimestampServerSeconds)
                        data.put("referrer_install_version", installVersion)
                        data.put("referrer_instant_experienced", googlePlayInstantParam)
                        dataCollector.mergeUserDetails(data)
                    }
                    // The flag is set only after the merge, so an exception thrown earlier leaves
                    // it unset and the referrer is fetched again next time.
                    preferences.setInstallReferrerUpdated(true)
                }
            } else if (InstallReferrerResponse.FEATURE_NOT_SUPPORTED == responseCode) {
                MinevelLogger.d("install referrer unsupported")
                preferences.setInstallReferrerUpdated(true)
            } else {
                // Codes such as an unavailable service leave the flag unset, so the next
                // collectInstallReferrer call retries.
                MinevelLogger.d("install referrer unavailable: %d", responseCode)
            }
        } catch (t: Throwable) {
            MinevelLogger.d(t, "handle install referrer setup finish failed")
        } finally {
            // Runs also when an exception is thrown above.
            client.endConnection()
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
        // No reconnect is attempted, and the collected flag is left unchanged.
        MinevelLogger.d("install referrer service disconnected")
    }
}
