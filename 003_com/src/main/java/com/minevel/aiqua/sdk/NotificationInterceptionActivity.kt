/*
 * Handles notification clicks in a short-lived activity. A static eligibility check, shared with
 * NotificationInterceptionProcessor, decides whether this activity handles the intent. Eligible
 * intents have their action and extras forwarded to NotificationJobIntentService as queued work.
 * The activity finishes itself from the finally block whatever happens, including early returns
 * and exceptions.
 */
package com.minevel.aiqua.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.minevel.common.MinevelLogger.Loggers
import kotlin.jvm.JvmStatic

class NotificationInterceptionActivity : Activity() {
    companion object {
        @JvmStatic
        fun isEligibleForNotificationTrampoline(action: String?, bundle: Bundle?): Boolean {
            return if (action == "actionClicked") {
                if (bundle?.getBoolean("sharePhoneNumber") == true) return true
                if (bundle?.getBoolean("shareEmail") == true) return true
                val deepLink = bundle?.getString("deepLink")
                if (deepLink != null) {
                    val uri = Uri.parse(deepLink)
                    return uri.host != "next"
                            && uri.host != "prev"
                            && uri.host != "dismiss"
                }
                true
            } else {
                action == "notification_clicked"
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // An ineligible intent is left for the broadcast receiver, and finish still runs.
            if (!isEligibleForNotificationTrampoline(intent.action, intent.extras)) {
                return
            }

            val deepLink = intent.getStringExtra("deepLink")
            Loggers.d("deepLink: %s", deepLink)

            // Mark intents that carry a deep link as coming from a push notification
            if (intent.hasExtra("deepLink")) {
                val deepLinkUri: Uri = Uri.parse(deepLink!!)
                Loggers.d("scheme: %s, %b", deepLinkUri.scheme, "notify" == deepLinkUri.scheme)
                // The flag goes into the activity's own intent before its extras are read below,
                // so the service receives it too.
                intent.putExtra("pn", true)
            }

            startIntentService(intent.action, intent.extras)
        } catch (e: Exception) {
            Loggers.d(e, "Exception")
        } finally {
            finish()
        }
    }

    /**
     * Hands the action and extras over to NotificationJobIntentService.
     *
     * @param action The intent's action
     * @param data   The intent's data bundle
     */
    private fun startIntentService(action: String?, data: Bundle?) {
        val intent = Intent(this, NotificationJobIntentService::class.java)
        if (null != action) {
            intent.action = action
        }
        if (null != data) {
            intent.putExtras(data)
        }
        NotificationJobIntentService.enqueueWork(this, intent)
    }
}
