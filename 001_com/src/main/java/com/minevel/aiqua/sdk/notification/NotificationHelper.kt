/*
 * Manages the SDK's notification channels and the PendingIntents attached to its notifications.
 * Sound channels created on demand carry the "AIQUA_" prefix, and only prefixed channels are ever
 * deleted, so "po", "pho" and the app's own channels stay. Each PendingIntent built by
 * createPendingIntent is remembered under its Android notification id, so cancelNotification can
 * cancel the notification and its intents together; both methods are synchronized on the instance
 * returned by getInstance.
 */
package com.minevel.aiqua.sdk.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import com.minevel.aiqua.sdk.NotificationInterceptionActivity
import com.minevel.aiqua.sdk.NotificationInterceptionProcessor
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.common.MinevelLogger.Loggers

internal class NotificationHelper(
    private val manager: NotificationManager,
    private val managerCompat: NotificationManagerCompat
) {

    /**
     * Filled by createPendingIntent and emptied per id by cancelNotification, and only touched
     * inside synchronized methods.
     */
    private val pendingIntentsByNotificationId = HashMap<Int, MutableSet<PendingIntent>>()

    constructor(context: Context) : this(
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager,
        NotificationManagerCompat.from(context)
    )

    fun areNotificationsEnabled(): Boolean = managerCompat.areNotificationsEnabled()

    fun getNotificationChannels(): List<NotificationChannel> = manager.notificationChannels

    fun getActiveChannels(): Map<String, NotificationChannel> =
        if (areNotificationsEnabled()) {
            // Blocked channels (IMPORTANCE_NONE) are dropped, and the map is empty when
            // notifications are turned off app-wide.
            getNotificationChannels().filter { it.importance != NotificationManager.IMPORTANCE_NONE }.associateBy { it.id }
        } else {
            emptyMap()
        }

    fun createDefaultChannels() {
        // Only missing default channels are created, so repeated calls leave existing ones
        // unchanged.
        val ids = getNotificationChannels().map { it.id }.filter { !it.startsWith("AIQUA_") }.toHashSet()
        if (!ids.contains("po")) {
            val channel = NotificationChannel(
                "po",
                "Your Personalized Offers",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            manager.createNotificationChannel(channel)
        }
        if (!ids.contains("pho")) {
            val channel = NotificationChannel(
                "pho",
                "Your Personalized Heads Up Offers",
                NotificationManager.IMPORTANCE_HIGH
            )
            manager.createNotificationChannel(channel)
        }
    }

    fun createSoundChannel(soundUri: Uri, headsUp: Boolean): String {
        // Android does not let an app change a channel's sound or importance after creation, so
        // both go into the id: headsUp true with sound s gives the identifier "1" followed by s, a
        // separate channel from "0" followed by s.
        val identifier = (if (headsUp) "1" else "0") + soundUri
        val id = "AIQUA_" + SdkUtils.hash(identifier)
        val importance = if (headsUp) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(id, "Offers and Updates", importance)
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        channel.setSound(soundUri, audioAttributes)
        manager.createNotificationChannel(channel)
        return id
    }

    fun deleteChannel(channelId: String) {
        // Channels without the prefix are never deleted.
        if (!channelId.startsWith("AIQUA_")) {
            return
        }

        manager.deleteNotificationChannel(channelId)
    }

    fun deleteChannelsOfActiveNotifications() {
        // Only active notifications posted with id 281739 are considered.
        val notifications = manager.activeNotifications
            .filter { it.id == 281739 }
        for (notification in notifications) {
            deleteChannel(notification.notification.channelId)
        }
    }

    @Synchronized
    fun cancelNotification(androidNotificationId: Int) {
        val pendingIntents = pendingIntentsByNotificationId[androidNotificationId]
        Loggers.d("cancel notification: %d, %d", androidNotificationId, pendingIntents?.size ?: 0)

        manager.cancel(androidNotificationId)
        // Cancelled one at a time, so a failing intent is logged without stopping the rest.
        pendingIntents?.forEach { intent ->
            try {
                intent.cancel()
            } catch (e: Throwable) {
                Loggers.d(e, "cancel PendingIntent failed: %s", intent)
            }
        }
        pendingIntentsByNotificationId.remove(androidNotificationId)
    }

    @Synchronized
    fun createPendingIntent(
        context: Context,
        action: String,
        androidNotificationId: Int,
        notificationId: Long,
        broadcastId: Int,
        extras: Bundle
    ): PendingIntent {
        // Written into the caller's Bundle before it is copied into the Intent.
        extras.putLong("displayTime", System.currentTimeMillis())

        // notificationId 42, action "open" and broadcastId 3 give "42-open-3". Different
        // combinations normally get different request codes, while a repeated combination with the
        // same target matches the existing PendingIntent, and FLAG_UPDATE_CURRENT replaces its
        // extras.
        val requestCode = "$notificationId-$action-$broadcastId".hashCode()
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntents = pendingIntentsByNotificationId[androidNotificationId] ?: mutableSetOf()
        // Intercepted actions target NotificationInterceptionActivity, and all others go as a
        // broadcast to NotificationInterceptionProcessor.
        val pendingIntent = if (NotificationInterceptionActivity.shouldIntercept(action, extras)) {
            Loggers.d(
                "PendingIntent (activity): %s, %d, %d, %d, %d, %s",
                action,
                androidNotificationId,
                notificationId,
                broadcastId,
                requestCode,
                extras
            )
            PendingIntent.getActivity(
                context,
                requestCode,
                Intent(context, NotificationInterceptionActivity::class.java).setAction(action).putExtras(extras),
                flags
            )
        } else {
            Loggers.d(
                "PendingIntent (broadcast): %s, %d, %d, %d, %s",
                action,
                androidNotificationId,
                notificationId,
                requestCode,
                extras
            )
            PendingIntent.getBroadcast(
                context,
                requestCode,
                Intent(context, NotificationInterceptionProcessor::class.java).setAction(action).putExtras(extras),
                flags
            )
        }
        pendingIntents.add(pendingIntent)
        pendingIntentsByNotificationId[androidNotificationId] = pendingIntents
        return pendingIntent
    }

    companion object {

        @Volatile
        private var instance: NotificationHelper? = null

        @JvmStatic
        fun getInstance(context: Context): NotificationHelper =
            instance ?: synchronized(this) {
                instance ?: NotificationHelper(context).also { instance = it }
            }
    }
}
