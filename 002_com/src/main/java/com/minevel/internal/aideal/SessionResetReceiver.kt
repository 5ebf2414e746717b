/*
 * Handles the session-reset broadcast by passing the int extra "timer", or 0 when it is absent, to
 * setSessionTimeout. A null intent fails the action check and is ignored, as is a non-AiDealImpl
 * instance.
 */
package com.minevel.internal.aideal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.minevel.common.MinevelLogger
import com.minevel.sdk.Minevel

internal class SessionResetReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if ("com.minevel.aideal.RESET_SESSION" == intent?.action) {
            val timer = intent.getIntExtra("timer", 0)
            MinevelLogger.Loggers.d("Resetting AiDeal session in $timer seconds")
            (Minevel.getAiDeal() as? AiDealImpl)?.setSessionTimeout(timer)
        }
    }
}
