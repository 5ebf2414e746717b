/*
 * Broadcast receiver whose onReceive is empty, so any broadcast it receives does nothing.
 */
package com.minevel.aiqua.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
    }
}
