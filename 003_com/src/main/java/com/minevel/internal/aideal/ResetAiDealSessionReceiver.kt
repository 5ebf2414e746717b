/*
 * Handles the reset-session broadcast by asking the AiDeal SDK instance to expire the session
 * after the number of seconds in the timer extra.
 */
package com.minevel.internal.aideal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.minevel.common.MinevelLogger
import com.minevel.sdk.Minevel
import com.minevel.sdk.aideal.AiDeal

class ResetAiDealSessionReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null && RESET_SESSION_ACTION == intent.action) {
            // A broadcast without the extra gives 0.
            val timerInSec = intent.getIntExtra("timer", 0)
            MinevelLogger.Loggers.d("Resetting AiDeal session in $timerInSec seconds")
            (Minevel.aiDeal as? AiDealSdk)?.let {
                // Runs only when Minevel.aiDeal is an AiDealSdk; otherwise the broadcast is just
                // logged.
                it.setSessionExpires(timerInSec)
            }
        }
    }

}
