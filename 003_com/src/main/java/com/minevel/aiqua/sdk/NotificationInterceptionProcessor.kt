/*
 * Turns notification broadcasts that the activity trampoline does not take into work for
 * NotificationJobIntentService. A deletion is repacked into a new bundle holding only the
 * notification ids and the channel. Any other action is forwarded with all its extras, plus a push
 * flag when a deep link is present. Exceptions are logged and swallowed, so the receiver does not
 * throw.
 */
package com.minevel.aiqua.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.minevel.common.MinevelLogger.Loggers

class NotificationInterceptionProcessor : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Intents eligible for the trampoline are handled by NotificationInterceptionActivity
            if (NotificationInterceptionActivity.isEligibleForNotificationTrampoline(intent.action, intent.extras)) {
                return
            }

            if ("notification_deleted" == intent.action) {
                val data = Bundle()
                data.putLong(
                    "notificationId",
                    intent.getLongExtra("notificationId", 281739L)
                )
                data.putInt(
                    "androidNotificationId",
                    intent.getIntExtra("androidNotificationId", 0)
                )
                data.putString(
                    "androidNotificationChannelId",
                    intent.getStringExtra("androidNotificationChannelId")
                )

                startIntentService(context, "notification_deleted", data)
                return
            }

            val deepLink = intent.getStringExtra("deepLink")
            Loggers.d("deepLink: %s", deepLink)

            // Mark intents that carry a deep link as coming from a push notification
            if (intent.hasExtra("deepLink")) {
                // If the extra exists but holds null, the !! throws. The catch below logs it, and
                // nothing is enqueued.
                val deepLinkUri: Uri = Uri.parse(deepLink!!)
                Loggers.d("scheme: %s, %b", deepLinkUri.scheme, "notify" == deepLinkUri.scheme)
                intent.putExtra("pn", true)
            }

            startIntentService(context, intent.action, intent.extras)
        } catch (e: Exception) {
            Loggers.d(e, "Exception")
        }
    }

    /**
     * Hands the action and extras over to NotificationJobIntentService.
     *
     * @param context The Context
     * @param action The intent's action
     * @param data   The intent's data bundle
     */
    private fun startIntentService(context: Context, action: String?, data: Bundle?) {
        val intent = Intent(context, NotificationJobIntentService::class.java)
        if (null != action) {
            intent.action = action
        }
        if (null != data) {
            intent.putExtras(data)
        }
        NotificationJobIntentService.enqueueWork(context, intent)
    }
}
