/*
 * Contract for fetching a RemoteConfig, reporting the result through callbacks.
 */
package com.minevel.aiqua.sdk.remoteconfig

interface RemoteConfigService {
  fun fetchRemoteConfig(response: (RemoteConfig) -> Unit, error: (Throwable) -> Unit)
}
