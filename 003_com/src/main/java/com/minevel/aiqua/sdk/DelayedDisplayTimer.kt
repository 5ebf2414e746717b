/*
 * Countdown that waits delayMs and then asks the manager to display the stored campaign for its
 * triggering event. Its one-second ticks do nothing.
 */
package com.minevel.aiqua.sdk

import android.os.CountDownTimer
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import org.json.JSONObject

 class DelayedDisplayTimer(
    delayMs: Long, private val manager: InAppManager,
    private val inAppContent: InAppContent,
    private val eventName: String,
    private val parameters: JSONObject?

) : CountDownTimer(delayMs, 1000) {

    override fun onTick(millisUntilFinished: Long) {
    }

    /**
     * Runs once, only if the caller has started the timer and has not cancelled it.
     */
    override fun onFinish() {
        manager.displayCampaignTriggeredByCondition(inAppContent,eventName,parameters)
    }

}
