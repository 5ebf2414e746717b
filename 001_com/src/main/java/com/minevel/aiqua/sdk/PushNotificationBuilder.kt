/*
 * Turns one StandardCreative payload into an Android Notification by filling a single
 * NotificationCompat.Builder field step by step. build() is the entry point: it picks the channel,
 * priority and accent color, sets the title, text and small icon, optionally swaps in a custom
 * collapsed RemoteViews layout, adds a large icon, big text or big picture style and sound, and
 * finally attaches click, delete and per-button PendingIntents that share one extras Bundle. All
 * apply* helpers mutate the same builder, so a later call overrides an earlier one; for example, a
 * loaded big picture replaces the big text style. applySound may rewrite
 * notificationData.channelId, and createPendingIntent copies that field into extras, so sound must
 * be applied before attachIntents runs.
 */
package com.minevel.aiqua.sdk

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import com.minevel.aiqua.sdk.notification.NotificationHelper
import com.minevel.aiqua.sdk.notification.NotificationResources
import com.minevel.common.MinevelLogger
import com.minevel.internal.util.ImageCache
import com.syleza.qg.R
import org.json.JSONObject

internal class PushNotificationBuilder(
    private val context: Context,
    private val notificationData: StandardCreative,
    private val androidNotificationId: Int,
    private val notificationManager: NotificationHelper
) : Builder<Notification> {

    /**
     * The builder starts on channel "po"; build() only switches it for the channel ids it matches,
     * and applySound may switch it again on Android O and later.
     */
    private val builder = NotificationCompat.Builder(context, "po")

    /**
     * Convenience constructor that takes the NotificationHelper from
     * NotificationHelper.getInstance(context) instead of receiving one.
     */
    constructor(context: Context, data: StandardCreative, androidNotificationId: Int) : this(
        context, data, androidNotificationId, NotificationHelper.getInstance(context)
    )

    init {
        MinevelLogger.d("data: %s", notificationData)
    }

    /**
     * Returns null for a null or empty url without touching the cache. The aspect ratio is only
     * honoured when isResizeImage is set, and the loaded image is then passed through resizeBitmap
     * with 700; the single-image layout calls this with 2f.
     */
    private fun loadBitmap(url: String?, aspectRatio: Float): Bitmap? {
        if (url.isNullOrEmpty()) return null
        val bitmap = if (notificationData.isResizeImage) {
            ImageCache.loadImage(context, url, aspectRatio)
        } else {
            ImageCache.loadImage(context, url)
        }
        return NotificationResources.resizeBitmap(bitmap, 700)
    }

    private fun applyBasicContent() {
        builder.setContentTitle(notificationData.title)
        builder.setContentText(notificationData.message)
        // Sub text is only set when non-empty, so an empty field adds no extra line.
        if (notificationData.subText.isNotEmpty()) {
            builder.setSubText(notificationData.subText)
        }
        // With auto-cancel off, tapping the notification does not dismiss it by itself.
        builder.setAutoCancel(false)

        applySmallIcon()
    }

    private fun applySmallIcon() {
        // From API 23 the icon is built from a bitmap through IconCompat; older devices need a
        // resource id, and 0 is skipped because it means no resource was found. If neither path
        // yields an icon, none is set here.
        if (Build.VERSION.SDK_INT >= 23) {
            NotificationResources.getSmallIconBitmap(context)?.let {
                builder.setSmallIcon(IconCompat.createWithBitmap(it))
            }
        } else {
            NotificationResources.getSmallIconResId(context).takeIf { it != 0 }
                ?.let { builder.setSmallIcon(it) }
        }
    }


    private fun applySingleImageLayout() {
        try {
            // The _target_v31 layout is used only when the app targets S or later and the device
            // also runs S or later; if either is older, the classic layout is used.
            val layout: Int = if ((context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.S) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                R.layout.collapsed_push_single_image_preview_target_v31
            } else {
                R.layout.collapsed_push_single_image_preview
            }

            val collapsedRemoteViews = RemoteViews(context.packageName, layout)
            collapsedRemoteViews.setTextViewText(R.id.q10_title, notificationData.title)
            collapsedRemoteViews.setTextViewText(R.id.q10_message, notificationData.message)
            val bitmap = loadBitmap(notificationData.bigImageUrl, 2f)
            if (bitmap != null) {
                collapsedRemoteViews.setImageViewBitmap(R.id.q10_single_image, bitmap)
            }
            if (notificationData.bgColor.isNotEmpty()) {
                // Color.parseColor throws on a malformed string, and the catch below then skips
                // setContent, so the notification keeps the standard layout instead of a
                // half-styled one.
                collapsedRemoteViews.setInt(R.id.q10_style, "setBackgroundColor", Color.parseColor(notificationData.bgColor))
            }
            if (notificationData.textColor.isNotEmpty()) {
                collapsedRemoteViews.setTextColor(R.id.q10_title, Color.parseColor(notificationData.textColor))
                collapsedRemoteViews.setTextColor(R.id.q10_message, Color.parseColor(notificationData.textColor))
            }
            builder.setContent(collapsedRemoteViews)
        } catch (throwable: Throwable) {
            MinevelLogger.d(throwable, "Exception while setting custom color for title and text")
        }
    }


    private fun applyNoImageLayout() {
        try {
            val layout: Int = if ((context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.S) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                R.layout.collapsed_push_no_image_preview_target_v31
            } else {
                R.layout.collapsed_push_no_image_preview
            }

            val collapsedRemoteViews = RemoteViews(context.packageName, layout)
            var bitmap: Bitmap? = null
            // Falls back to the default icon when there is no image url or loading returns null,
            // then scales the result with 128 for the small icon slot.
            if (notificationData.imageUrl.isNotEmpty()) bitmap = ImageCache.loadImage(context, notificationData.imageUrl)
            if (bitmap == null) bitmap = NotificationResources.getDefaultIcon(context, true)
            bitmap = NotificationResources.resizeBitmap(bitmap, 128)
            collapsedRemoteViews.setImageViewBitmap(R.id.icon, bitmap)
            collapsedRemoteViews.setTextViewText(R.id.title, notificationData.title)
            collapsedRemoteViews.setTextViewText(R.id.message, notificationData.message)
            if (notificationData.textColor.isNotEmpty()) {
                collapsedRemoteViews.setTextColor(R.id.title, Color.parseColor(notificationData.textColor))
                collapsedRemoteViews.setTextColor(R.id.message, Color.parseColor(notificationData.textColor))
            }
            if (notificationData.bgColor.isNotEmpty()) {
                collapsedRemoteViews.setInt(R.id.bg_and_text_color, "setBackgroundColor", Color.parseColor(notificationData.bgColor))
            }
            builder.setContent(collapsedRemoteViews)
        } catch (throwable: Throwable) {
            MinevelLogger.d(throwable, "Exception while setting custom color for title and text")
        }
    }

    private fun applySound() {
        try {
            // The && short-circuits, so an empty soundUrl never starts a download and goes
            // straight to DEFAULT_ALL.
            val soundDownloaded = notificationData.soundUrl.isNotEmpty() && SoundCache.downloadSound(context, notificationData.soundUrl)
            if (soundDownloaded) {
                val soundUri = SoundCache.getSoundUri(
                    context, SoundCache.getSoundFilePath(context, notificationData.soundUrl)
                )
                // Grants the system UI package read access to the content URI so it can open the
                // downloaded sound file.
                context.grantUriPermission("com.android.systemui", soundUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                builder.setSound(soundUri)
                // From Android O the sound comes from the channel, not from setSound, so a sound
                // channel is created and its id is written back into notificationData.channelId,
                // replacing the channel build() chose.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationData.channelId =
                        notificationManager.createSoundChannel(soundUri, notificationData.isHeadsUp)
                    builder.setChannelId(notificationData.channelId)
                }
                // DEFAULT_SOUND is left out here so the default sound does not override the custom
                // one.
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
            } else {
                builder.setDefaults(NotificationCompat.DEFAULT_ALL)
            }
        } catch (throwable: Throwable) {
            // On any failure the error is logged and reported as an event, and the defaults fall
            // back to DEFAULT_ALL.
            MinevelLogger.d(throwable, "set sound failed: %s", notificationData)
            EventTracker.getInstance(context).trackError(
                createErrorEvent(context, Exception("Error in downloading notification sound"))
            )
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        }
    }

    /**
     * Uses the payload image scaled with 128 when it loads, otherwise the default icon scaled the
     * same way; if both are null, no large icon is set.
     */
    private fun applyLargeIcon() {
        var bitmap = if (notificationData.imageUrl.isNotEmpty()) {
            NotificationResources.resizeBitmap(ImageCache.loadImage(context, notificationData.imageUrl), 128)
        } else {
            null
        }
        if (bitmap != null) {
            builder.setLargeIcon(bitmap)
        } else {
            bitmap = NotificationResources.resizeBitmap(NotificationResources.getDefaultIcon(context, true), 128)
            bitmap?.let { builder.setLargeIcon(it) }
        }
    }

    private fun applyBigTextStyle() {
        // This style is replaced by applyBigPictureStyle, which runs next, whenever a big image
        // loads.
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(notificationData.message).setBigContentTitle(notificationData.title))
    }

    private fun applyBigPictureStyle() {
        // Without a big image url, or when the bitmap comes back null, the big text style set just
        // before stays in place.
        if (notificationData.bigImageUrl.isEmpty()) return
        val bitmap = NotificationResources.resizeBitmap(
            if (notificationData.isResizeImage) {
                // Unlike loadBitmap's fixed 2f, this uses getAspectRatio(context) when resizing is
                // requested.
                ImageCache.loadImage(context, notificationData.bigImageUrl, getAspectRatio(context))
            } else {
                ImageCache.loadImage(context, notificationData.bigImageUrl)
            },
            700
        )

        if (bitmap != null) {
            builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(notificationData.message))
        }
    }

    private fun attachIntents(extras: Bundle) {
        // A negative notificationId attaches no content, delete or button intents, so tapping or
        // clearing the notification triggers nothing from here.
        if (notificationData.notificationId < 0) return

        // When notification is clicked, fire the intent with action "notification_clicked"
        val contentIntent = createPendingIntent("notification_clicked", notificationData.notificationId, androidNotificationId, extras)
        builder.setContentIntent(contentIntent)

        // When notification is deleted/cleared, fire the intent with action "notification_deleted"
        val deleteIntent = createPendingIntent("notification_deleted", notificationData.notificationId, androidNotificationId, extras)
        builder.setDeleteIntent(deleteIntent)

        // for each custom button attach a pending intent
        notificationData.actions?.let { actions ->
            for (idx in 0 until actions.length()) {
                val action = actions.getJSONObject(idx)

                // Icon 0 is kept when "icon" is missing or JSON null; otherwise the looked-up
                // resource id is used as it comes back.
                var icon = 0
                if (!action.isNull("icon")) {
                    val iconId = action.getString("icon")
                    icon = NotificationResources.getIconResId(context, iconId)
                }

                // Each button gets its own copy of the shared extras, so its actionId and deepLink
                // do not leak into other buttons. The copy already holds packageName and ids,
                // because the content and delete intents wrote them into extras first.
                val actionExtras = Bundle()
                actionExtras.putAll(extras)
                actionExtras.putBoolean("poll", notificationData.isPoll)

                val pendingIntent = createActionPendingIntent(action, notificationData.notificationId, idx, actionExtras)
                builder.addAction(icon, action.getString("text"), pendingIntent)
            }
        }
    }

    private fun createPendingIntent(
        action: String,
        notificationId: Long,
        broadcastId: Int,
        extras: Bundle
    ): PendingIntent {
        // The caller's bundle is mutated, not copied. Content and delete both pass
        // androidNotificationId as broadcastId, and buttons pass their offset position.
        extras.putString("packageName", context.packageName)
        extras.putLong("notificationId", notificationId)
        extras.putInt("androidNotificationId", androidNotificationId)
        // The channel id is read at call time, so it reflects any channel created in applySound.
        extras.putString("androidNotificationChannelId", notificationData.channelId)
        return notificationManager.buildPendingIntent(
            context, action, androidNotificationId, notificationId, broadcastId, extras
        )
    }

    /**
     * Example: the first button (idx 0) gets position 2 and the second gets 3.
     */
    private fun createActionPendingIntent(action: JSONObject, notificationId: Long, position: Int, extras: Bundle): PendingIntent {
        // action positions are offset by 2
        val intentPosition = position + 2
        val deepLink = action.optString("deepLink")
        extras.putString("actionId", action.optString("id"))
        // optString yields "" for a missing key. When the button has no deepLink, the
        // notification-level deepLink copied from build()'s extras stays in the bundle, so the
        // button opens that link.
        if (!deepLink.isNullOrEmpty()) {
            extras.putString("deepLink", deepLink)
        }
        return createPendingIntent("actionClicked", notificationId, intentPosition, extras)
    }

    override fun build(): Notification {
        // Later updates posted under the same id will not sound or vibrate again.
        builder.setOnlyAlertOnce(true)

        // "tm" and "oau" are used as given, and "po" becomes "pho" for heads-up; any other id
        // leaves the builder on its initial "po".
        when (notificationData.channelId) {
            "tm", "oau" -> builder.setChannelId(notificationData.channelId)
            "po" -> {
                if (notificationData.isHeadsUp) {
                    builder.setChannelId("pho")
                } else {
                    builder.setChannelId(notificationData.channelId)
                }
            }
        }

        if (notificationData.isHeadsUp) {
            // High priority drives heads-up display before Android O; on later versions the
            // channel importance decides.
            builder.priority = NotificationCompat.PRIORITY_HIGH
        }

        // A payload accent color wins, and a parse failure is only logged, leaving the
        // notification uncolored. Otherwise the app resource is used, where id 0 means it does not
        // exist.
        if (notificationData.accentColor.isNotEmpty()) {
            try {
                val color = Color.parseColor(notificationData.accentColor)
                builder.setColorized(true)
                builder.color = color
            } catch (throwable: Throwable) {
                MinevelLogger.d(throwable, "failed to parse accent color")
            }
        } else {
            // otherwise fall back to the app's "accent_color_notification" resource
            val colorResId = NotificationResources.getColorResId(context, "accent_color_notification")
            if (colorResId != 0) {
                builder.setColorized(true)
                builder.color = ContextCompat.getColor(context, colorResId)
            }
        }

        applyBasicContent()

        // The single-image collapsed layout takes precedence; the no-image layout is used only
        // when a background or text color is given.
        if (notificationData.isQ10CF) {
            MinevelLogger.d("calling setQ10CollapsedFormat")
            applySingleImageLayout()
        } else {
            if ((notificationData.bgColor.isNotEmpty() || notificationData.textColor.isNotEmpty())) {
                applyNoImageLayout()
            }
        }

        // Show image and all only if it is compatible else use large icon
        if ((!notificationData.isShowTextOnly) || notificationData.isCompatibleNetworkType) {
            applyLargeIcon()
            applyBigTextStyle()
            applyBigPictureStyle()
            applySound()
        } else {
            var bitmap = NotificationResources.resizeBitmap(NotificationResources.getDefaultIcon(context, true), 128)
            if (bitmap != null) builder.setLargeIcon(bitmap)
            applySound()
        }

        // These extras travel in every PendingIntent that attachIntents creates.
        val extras = Bundle()
        extras.putString("rawData", notificationData.rawJson)

        notificationData.qgPayload?.let {
            extras.putBundle("qgPayload", it.toBundle())
        }

        if (notificationData.deepLink.isNotEmpty()) {
            extras.putString("deepLink", notificationData.deepLink)
        }

        attachIntents(extras)

        return builder.build()
    }
}
