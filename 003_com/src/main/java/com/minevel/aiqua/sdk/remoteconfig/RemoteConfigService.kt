/*
 * Contract for delivering a RemoteConfig or an error through callbacks.
 */
package com.minevel.aiqua.sdk.remoteconfig

interface RemoteConfigService {
    fun fetchRemoteConfig(response: (RemoteConfig) -> Unit, errorCallback: (Throwable) -> Unit)
}
