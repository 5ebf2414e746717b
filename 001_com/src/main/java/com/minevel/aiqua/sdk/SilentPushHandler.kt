package com.minevel.aiqua.sdk

/**
 * An interface that provides the definition for the method schedule
 */
interface SilentPushHandler {
    /**
     * Schedule a job to handle silent push
     */
    fun schedule(events: String?)
}
