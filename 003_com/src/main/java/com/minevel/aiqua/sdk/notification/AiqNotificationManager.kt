/*
 * Wraps the platform and compat notification managers behind one process-wide instance that
 * manages channels and tracks PendingIntents per posted notification. The channel methods need API
 * 26. They create the two default channels "po" and "pho", create sound-specific channels whose
 * ids start with "AIQUA_", and delete only ids carrying that prefix. getPendingIntent builds
 * activity or broadcast intents aimed at the interception components and records each one under
 * its Android notification id in a shared map. cancel later removes the notification, cancels
 * every recorded intent and drops the entry. Both methods are synchronized on the instance, so the
 * map is only touched under that lock.
 */
package com.minevel.aiqua.sdk.notification

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationManagerCompat

import com.minevel.aiqua.sdk.Constants
import com.minevel.aiqua.sdk.NotificationInterceptionActivity
import com.minevel.aiqua.sdk.NotificationInterceptionProcessor
import com.minevel.aiqua.sdk.Utility
import com.minevel.common.MinevelLogger.Loggers

/**
 * Wrapper for the [NotificationManager] and [NotificationManagerCompat] classes.
 */
internal class AiqNotificationManager constructor(
    private val manager: NotificationManager,
    private val managerCompat: NotificationManagerCompat
) {

    companion object {

        /**
         * Volatile so that the unsynchronized first read in getInstance sees an instance fully
         * published by another thread.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: AiqNotificationManager? = null

        @JvmStatic
        fun getInstance(context: Context): AiqNotificationManager {
            // Double-checked locking: the fast path returns the cached instance without locking,
            // and the second check inside synchronized stops two racing callers from each building
            // one. The first context passed is the one used for the life of the process.
            return instance ?: synchronized(this) {
                instance ?: AiqNotificationManager(context).also {
                    instance = it
                }
            }
        }
    }

    constructor(context: Context) : this(
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager,
        NotificationManagerCompat.from(context)
    )

    @JvmName("areNotificationsEnabled")
    fun areNotificationsEnabled(): Boolean {
        return managerCompat.areNotificationsEnabled()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun getNotificationChannels(): List<NotificationChannel> {
        return manager.notificationChannels
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun getEnabledNotificationChannels(): Map<String, NotificationChannel> {
        // When the app's notifications are switched off as a whole, no channel counts as enabled,
        // whatever its own importance.
        if (!areNotificationsEnabled()) {
            return emptyMap()
        }
        // Channels the user has blocked have IMPORTANCE_NONE and are dropped; the rest are keyed
        // by id, so callers can test a channel id with a map lookup.
        return getNotificationChannels().filter {
            it.importance != NotificationManager.IMPORTANCE_NONE
        }.associateBy { it.id }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun createNotificationChannels() {
        // Ids with the "AIQUA_" prefix are filtered out because they belong to custom-sound
        // channels; only the default ids are checked below.
        val channelIdSet = getNotificationChannels()
            .map { it.id }
            .filter { !it.startsWith("AIQUA_") }
            .toHashSet()
        // Each default channel is created only when its id is missing, so repeated calls add
        // nothing.
        if (!channelIdSet.contains("po")) {
            val channel = NotificationChannel(
                "po",
                "Your Personalized Offers",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            manager.createNotificationChannel(channel)
        }
        if (!channelIdSet.contains("pho")) {
            val channel = NotificationChannel(
                "pho",
                "Your Personalized Heads Up Offers",
                NotificationManager.IMPORTANCE_HIGH
            )
            manager.createNotificationChannel(channel)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun createNotificationChannelForCustomSound(soundUri: Uri, headsUp: Boolean): String {
        // The flag is prefixed to the sound URI before hashing, so one sound gives two distinct
        // channels, one heads-up and one not. The same pair always yields the same id, so asking
        // again reuses that channel id rather than producing a new one.
        val headsUpSuffix = if (headsUp) "1" else "0"
        val groupId = "AIQUA_" + Utility.sha1hash(headsUpSuffix + soundUri)
        val importance = if (headsUp) {
            NotificationManager.IMPORTANCE_HIGH
        } else {
            NotificationManager.IMPORTANCE_DEFAULT
        }
        // The sound is fixed on the channel itself, which is why each sound and heads-up choice
        // gets a channel of its own.
        val channel = NotificationChannel(groupId, "Offers and Updates", importance)
        channel.setSound(
            soundUri,
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        manager.createNotificationChannel(channel)
        return groupId
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun deleteNotificationChannelForCustomSound(channelId: String) {
        // The prefix check keeps the default "po" and "pho" channels, and any channel not built by
        // createNotificationChannelForCustomSound, from being deleted.
        if (!channelId.startsWith("AIQUA_")) {
            return
        }
        manager.deleteNotificationChannel(channelId)
    }

    /**
     * Visits each active notification posted with the payload id and passes its channel to
     * deleteNotificationChannelForCustomSound, whose prefix check leaves the default channels in
     * place.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun deleteNotificationChannelsForCustomSound() {
        // 281739 is the id of notifications posted from a payload
        manager.activeNotifications
            .filter { it.id == Constants.CONSTANT_NOTIFICATION_ID }
            .forEach {
                val channelId = it.notification.channelId
                deleteNotificationChannelForCustomSound(channelId)
            }
    }

    // A map of AndroidNotificationId to PendingIntent.
    // A Notification can have PendingIntents: contentIntent, deleteIntent and actions (actionIntent).
    private val pendingIntents = HashMap<Int, MutableSet<PendingIntent>>()

    /**
     * Cancels the notification first, then each PendingIntent that getPendingIntent recorded for
     * it. A failure on one intent is logged and the loop moves on to the next. An id with no
     * recorded intents still has its notification cancelled.
     */
    @Synchronized
    fun cancel(androidNotificationId: Int) {

        val notificationPendingIntents = pendingIntents[androidNotificationId]

        Loggers.d(
            "cancel notification: %d, %d",
            androidNotificationId,
            notificationPendingIntents?.size ?: 0
        )

        manager.cancel(androidNotificationId)

        notificationPendingIntents?.forEach { pendingIntent ->
            try {
                pendingIntent.cancel()
            } catch (e: Throwable) {
                Loggers.d(e, "cancel PendingIntent failed: %s", pendingIntent)
            }
        }

        // Dropping the entry keeps the map from growing with every cancelled notification; a later
        // getPendingIntent for the same id starts a fresh set.
        pendingIntents.remove(androidNotificationId)
    }

    /**
     * Get platform PendingIntent for Notification.
     */
    @Synchronized
    fun getPendingIntent(
        context: Context,
        action: String,
        androidNotificationId: Int,
        notificationId: Long,
        broadcastId: Int,
        extras: Bundle,
    ): PendingIntent {

        // set displayTime when PendingIntent for action is requested
        extras.putLong("displayTime", System.currentTimeMillis())

        // The request code is derived from notification id, action and broadcast id. The same
        // three values therefore map to the same PendingIntent, which FLAG_UPDATE_CURRENT
        // refreshes with the new extras, while different actions on one notification get separate
        // intents.
        @SuppressLint("InlinedApi")
        val requestCode =
            "$notificationId-$action-$broadcastId".hashCode()
        @SuppressLint("InlinedApi")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The immutable bit is OR-ed in only on API 23 and above; older releases get
            // FLAG_UPDATE_CURRENT alone.
            @Suppress("LocalVariableName")
            val FLAG_IMMUTABLE = 0x04000000
            PendingIntent.FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // A new set is stored in the map only after an intent has been added to it, in the also
        // block below.
        val notificationPendingIntents = pendingIntents[androidNotificationId] ?: mutableSetOf()

        // start an Activity when eligible for a notification trampoline, otherwise send a broadcast
        return if (NotificationInterceptionActivity.isEligibleForNotificationTrampoline(action, extras)) {
            Loggers.d(
                "PendingIntent (activity): %s, %d, %d, %d, %d, %s",
                action,
                androidNotificationId,
                notificationId,
                broadcastId,
                requestCode,
                extras,
            )
            // Activity path: the intent opens NotificationInterceptionActivity directly, carrying
            // the action and the extras, including the displayTime set above.
            PendingIntent.getActivity(
                context,
                requestCode,
                Intent(context, NotificationInterceptionActivity::class.java)
                    .setAction(action)
                    .putExtras(extras),
                flags,
            )
        } else {
            Loggers.d(
                "PendingIntent (broadcast): %s, %d, %d, %d, %s",
                action,
                androidNotificationId,
                notificationId,
                requestCode,
                extras,
            )
            // Otherwise the same action and extras go to NotificationInterceptionProcessor as a
            // broadcast.
            PendingIntent.getBroadcast(
                context,
                requestCode,
                Intent(context, NotificationInterceptionProcessor::class.java)
                    .setAction(action)
                    .putExtras(extras),
                flags,
            )
        }.also {
            // Every returned intent is recorded under the Android notification id so that cancel
            // can revoke it later. Because this is a set, adding an intent that is already
            // recorded does not store it a second time.
            notificationPendingIntents.add(it)
            pendingIntents[androidNotificationId] = notificationPendingIntents
        }
    }
}
