/*
 * Receives the raw events string of a silent push, which may be null.
 */
package com.minevel.aiqua.sdk

interface SilentPushHandler {
    fun handleSilentPush(events: String?)
}
