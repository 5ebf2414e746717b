/*
 * Wraps the platform notification manager for the SDK: one shared instance creates and removes
 * notification channels and builds the PendingIntents attached to notifications. Channels whose
 * ids start with AIQUA_ are made per sound and heads-up choice, and they are the only ones the
 * delete path removes. The fixed po and pho channels are created only when missing. PendingIntents
 * are recorded per Android notification id and action key in a shared map. Rebuilding an intent
 * cancels its predecessor, and cancelling a notification cancels all of its intents. Both methods
 * that touch the map are synchronized on the instance.
 */
package com.minevel.aiqua.sdk.notification

import android.app.ActivityOptions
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

import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.aiqua.sdk.NotificationInterceptionActivity
import com.minevel.aiqua.sdk.NotificationInterceptionProcessor
import com.minevel.common.MinevelLogger.Loggers

/**
 * Helper class that handles the details of interfacing with the [NotificationManagerCompat] class.
 */
internal class NotificationHelper(private val notificationManager: NotificationManager, private val managerCompat: NotificationManagerCompat) {
    /**
     * Maps an Android notification id to a map from the key action_broadcastId to the last
     * PendingIntent built for it; entries are dropped only by cancelNotification.
     */
    private val pendingIntents = HashMap<Int, MutableMap<String, PendingIntent>>()

    constructor(context: Context) : this(
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager,
        NotificationManagerCompat.from(context)
    )

    companion object {
        @Volatile
        private var instance: NotificationHelper? = null

        @JvmStatic
        fun getInstance(context: Context): NotificationHelper {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the second check inside the lock keeps two threads from creating two instances.
            // The first context passed wins, and later contexts are ignored.
            return instance ?: synchronized(this) {
                instance ?: NotificationHelper(context).also { instance = it }
            }
        }
    }

    fun areNotificationsEnabled(): Boolean {
        return managerCompat.areNotificationsEnabled()
    }

    fun getNotificationChannels(): List<NotificationChannel> {
        // Any failure yields an empty list instead of propagating.
        return try {
            notificationManager.notificationChannels
        } catch (e: Throwable) {
            Loggers.e(e, "get notificationChannels but with error")
            emptyList()
        }
    }

    fun getActiveChannelsById(): Map<String, NotificationChannel> {
        // With notifications blocked app-wide, no channel counts as active, even when its own
        // importance is not NONE.
        if (!areNotificationsEnabled()) {
            return emptyMap()
        }

        return getNotificationChannels()
            .filterNotNull()
            .filter { it.importance != NotificationManager.IMPORTANCE_NONE }
            .associateBy { it.id }
    }

    fun createDefaultChannels() {
        // Includes disabled channels too, and only ids are compared, so an existing po or pho
        // channel is left as it is.
        val activeChannelIds = getNotificationChannels()
            .filterNotNull()
            // Exclude Aiqua channels as they are handled by [createSoundChannel].
            .map { it.id }.filter { !it.startsWith("AIQUA_") }
            .toHashSet()

        if (!activeChannelIds.contains("po")) {
            notificationManager.createNotificationChannel(
                NotificationChannel("po", "Your Personalized Offers", NotificationManager.IMPORTANCE_DEFAULT))
        }

        if (!activeChannelIds.contains("pho")) {
            notificationManager.createNotificationChannel(
                NotificationChannel("pho", "Your Personalized Heads Up Offers", NotificationManager.IMPORTANCE_HIGH))
        }
    }

    fun createSoundChannel(soundUri: Uri, headsUp: Boolean): String {
        // The id is deterministic: the same URI and flag always give the same hash. For example, a
        // heads-up channel hashes 1 followed by the URI text, so repeated calls produce the same
        // id.
        val channelId = "AIQUA_" + AiquaSdk.sha1((if (headsUp) "1" else "0") + soundUri)

        val importance = if (headsUp) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT

        val channel = NotificationChannel(channelId, "Offers and Updates", importance)
        channel.setSound(soundUri, AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build())
        notificationManager.createNotificationChannel(channel)

        return channelId
    }

    fun deleteAiquaChannel(channelId: String) {
        // This guard keeps po, pho and any channel not named by createSoundChannel from being
        // deleted.
        if (!channelId.startsWith("AIQUA_")) {
            return
        }

        notificationManager.deleteNotificationChannel(channelId)
    }

    fun cancelAiquaNotifications() {
        // Only notifications posted with the fixed id 281739 are considered, and the channel of
        // each one is passed to deleteAiquaChannel.
        for(it in notificationManager.activeNotifications
            .filter { it.id == 281739 }) {

            deleteAiquaChannel(it.notification.channelId)
        }
    }

    @Synchronized
    fun cancelNotification(androidNotificationId: Int) {
        val pending = pendingIntents[androidNotificationId]
        Loggers.d("cancel notification: %d, %d",
            androidNotificationId, pending?.size?:0)

        // The notification is removed even when no intents were recorded for it. Each recorded
        // intent is then cancelled; a failure is logged and does not stop the rest.
        notificationManager.cancel(androidNotificationId)
        pending?.values?.forEach {
            try {
                it.cancel()
            } catch (e: Throwable) {
                Loggers.d(e, "cancel PendingIntent failed: %s", it)
            }
        }
        pendingIntents.remove(androidNotificationId)
    }

    @Synchronized
    fun getPendingIntent(context: Context, action: String, androidNotificationId: Int, notificationId: Long, broadcastId: Int, extras: Bundle): PendingIntent {
        // Mutates the caller's bundle, so the new timestamp travels in the intent extras.
        extras.putLong("displayTime", System.currentTimeMillis()) // Resets the display time.

        // Separates intents per notification, action and broadcast. For example, notificationId 5,
        // action open and broadcastId 2 hash the string 5-open-2. Distinct strings can still
        // collide after hashing.
        val requestCode = "$notificationId-$action-$broadcastId".hashCode()
        // FLAG_UPDATE_CURRENT replaces the extras on a matching intent; FLAG_IMMUTABLE is added
        // from Android 6, where it exists.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        val key = "${action}_${broadcastId}"

        val pendings = pendingIntents[androidNotificationId] ?: mutableMapOf()
        // Cancel existing PendingIntent if present
        pendings[key]?.let {
            try {
                it.cancel()
                Loggers.d("Cancelled existing PendingIntent for key: %s, androidNotificationId: %d", key, androidNotificationId)
            } catch (e: Throwable) {
                Loggers.d(e, "Failed to cancel existing PendingIntent for key: %s", key)
            }
        }

        // Intercepted actions open NotificationInterceptionActivity; all other actions go as a
        // broadcast to NotificationInterceptionProcessor.
        val pendingIntent = if (NotificationInterceptionActivity.ActionPolicy.shouldIntercept(action, extras)) {
            Loggers.d("PendingIntent (activity): %s, %d, %d, %d, %d, %s", action, androidNotificationId, notificationId, broadcastId, requestCode, extras)

            // From Android 14, the activity intent carries options that allow a background
            // activity start on the creator's behalf.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val option = ActivityOptions.makeBasic()
                option.setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                PendingIntent.getActivity(context, requestCode,
                    Intent(context, NotificationInterceptionActivity::class.java).setAction(action).putExtras(extras),
                    flags, option.toBundle())
            } else {
                PendingIntent.getActivity(context, requestCode,
                    Intent(context, NotificationInterceptionActivity::class.java).setAction(action).putExtras(extras),
                    flags)
            }
        } else {
            Loggers.d("PendingIntent (broadcast): %s, %d, %d, %d, %s", action, androidNotificationId, notificationId, requestCode, extras)

            PendingIntent.getBroadcast(context, requestCode,
                Intent(context, NotificationInterceptionProcessor::class.java).setAction(action).putExtras(extras),
                flags)
        }

        // Store the new PendingIntent
        pendings[key] = pendingIntent
        // This put is needed because pendings may be a fresh map that is not yet stored in
        // pendingIntents.
        pendingIntents[androidNotificationId] = pendings

        return pendingIntent
    }
}
