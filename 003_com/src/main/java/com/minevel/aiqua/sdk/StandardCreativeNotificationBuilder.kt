/*
 * Turns a StandardCreative payload into an Android Notification using one shared
 * NotificationCompat.Builder. build() is the single entry point and calls the private helpers in a
 * fixed order: channel and priority, accent colour, title and text defaults, an optional custom
 * collapsed layout, then images and sound, and finally the click, delete and action
 * PendingIntents. Later helpers can overwrite what earlier ones set. A downloaded big picture
 * replaces the BigTextStyle, and setSound may replace data.channelId, which the pending-intent
 * extras then carry. Every image and sound download returns its result directly, so build() waits
 * for them.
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

import com.minevel.aiqua.sdk.notification.AiqNotificationManager
import com.minevel.aiqua.sdk.notification.NotificationUtil
import com.minevel.common.MinevelLogger
import com.minevel.internal.util.DownloadUtil
import com.syleza.qg.R

import org.json.JSONObject

/**
 * intentExtras is copied inside build(), so the caller's Bundle is never written to; it defaults
 * to an empty Bundle.
 */
internal class StandardCreativeNotificationBuilder(
    val context: Context,
    private val data: StandardCreative,
    private val androidNotificationId: Int,
    private val notificationManager: AiqNotificationManager,
    private val intentExtras: Bundle = Bundle()
) : Builder<Notification> {
    /**
     * "po" is the fallback channel. It stays in effect whenever data.channelId matches none of the
     * branches in build().
     */
    private val builder = NotificationCompat.Builder(context, "po")

    init {
        MinevelLogger.d("data: %s", data)
    }

    /**
     * Convenience constructor that uses the shared AiqNotificationManager instance and empty
     * intent extras.
     */
    constructor(
        context: Context,
        data: StandardCreative,
        androidNotificationId: Int
    ) : this(
        context,
        data,
        androidNotificationId,
        AiqNotificationManager.getInstance(context)
    )

    override fun build(): Notification {
        builder.setOnlyAlertOnce(true)
        // "po" becomes "pho" only for heads-up creatives, while "tm" and "oau" pass through
        // unchanged. Any other id, for example "xyz", leaves the constructor's "po".
        // data.channelId itself is not rewritten here.
        when (data.channelId) {
            "po" -> {
                if (data.headsUp) {
                    builder.setChannelId("pho")
                } else {
                    builder.setChannelId(data.channelId)
                }
            }

            "tm" -> {
                builder.setChannelId(data.channelId)
            }

            "oau" -> {
                builder.setChannelId(data.channelId)
            }
        }
        if (data.headsUp) {
            builder.priority = NotificationCompat.PRIORITY_HIGH
        }

        // An explicit colour such as "#FF6600" wins. An unparseable string throws inside
        // parseColor, gets logged, and leaves the notification uncoloured rather than falling back
        // to the resource.
        if (data.accentColor.isNotEmpty()) {
            try {
                val accentColor = Color.parseColor(data.accentColor)

                builder.setColorized(true)
                builder.color = accentColor
            } catch (t: Throwable) {
                MinevelLogger.d(t, "failed to parse accent color")
            }
        } else {
            // A result of 0 means the app defines no accent_color_notification colour resource, so
            // no colour is applied.
            val colorId = NotificationUtil.getColorId(context, "accent_color_notification")
            if (colorId != 0) {
                builder.setColorized(true)
                builder.color = ContextCompat.getColor(context, colorId)
            }
        }

        setNotificationDefaults()

        // The Q10 layout takes precedence. The bg/text colour layout is used only when Q10 is off
        // and at least one of the two colours is given.
        if (data.q10CollapsedFormat) {
            MinevelLogger.d("calling setQ10CollapsedFormat")
            setQ10CollapsedFormat()
        } else if (data.bgColor.isNotEmpty() || data.textColor.isNotEmpty()) {
            changeColorOfTitleAndText()
        }

        // The rich path runs unless showTextOnly is true and the network type is not compatible.
        // For example, showTextOnly=true with a compatible network still downloads images.
        if (!data.showTextOnly || data.isCompatibleNetworkType) {
            setQGLargeIcon()
            setBigText()
            setBigImage()
            setSound()
        } else {
            // text-only notification: use the app icon as large icon
            var appIcon = NotificationUtil.getAppIconBitmap(
                context,
                true
            )

            // Caps the longest side at ICON_SIZE (128 px). A null result simply leaves the large
            // icon unset.
            appIcon = NotificationUtil.resizeImageByMaxSideLength(appIcon, ICON_SIZE)

            if (appIcon != null) {
                builder.setLargeIcon(appIcon)
            }
            setSound()
        }

        // Values are added to a copy of intentExtras, so repeated build() calls start from the
        // same input.
        val extras = Bundle(intentExtras)
        extras.putString("rawData", data.rawJsonString)
        data.metadata?.let { metadata ->
            extras.putBundle("qgPayload", Utility.convertToBundle(metadata))
        }

        if (data.deepLink.isNotEmpty()) {
            extras.putString("deepLink", data.deepLink)
        }
        // This must run after setSound, because the channel id put into the intents can be
        // replaced there.
        setIntentAndPayloads(extras)

        return builder.build()
    }

    /**
     * Returns null for a null or empty URL. aspectRatio is honoured only when useImageScaling is
     * true, and the result is capped at BIG_IMAGE_SIZE.
     */
    private fun getRequiredBitmap(bitmapUrl: String?, aspectRatio: Float): Bitmap? {
        if (bitmapUrl.isNullOrEmpty()) return null
        val bitmap = if (data.useImageScaling) {
            DownloadUtil.downloadImage(context, bitmapUrl, aspectRatio)
        } else {
            DownloadUtil.downloadImage(context, bitmapUrl)
        }
        return NotificationUtil.resizeImageByMaxSideLength(bitmap, BIG_IMAGE_SIZE)
    }

    private fun setNotificationDefaults() {
        builder.setContentTitle(data.title)
        builder.setContentText(data.message)
        if (data.subText.isNotEmpty()) {
            builder.setSubText(data.subText)
        }
        // Tapping the notification does not remove it by itself.
        builder.setAutoCancel(false)
        setSmallIcon()
    }

    private fun setSmallIcon() {
        // From API 23 a bitmap icon is used through IconCompat, and older versions use a resource
        // id. If neither is found, no small icon is set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val bitmap = NotificationUtil.getSmallIconBitmap(context)
            if (bitmap != null) {
                builder.setSmallIcon(IconCompat.createWithBitmap(bitmap))
            }
        } else {
            val smallIconId = NotificationUtil.getSmallIconId(context)
            if (smallIconId != 0) builder.setSmallIcon(smallIconId)
        }
    }

    private fun setQ10CollapsedFormat() {
        try {
            val remoteViews: RemoteViews
            // The v31 layout is chosen only when the app targets S and the device also runs S or
            // later; every other combination gets the older layout.
            if (context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.S &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ) {
                remoteViews = RemoteViews(context.packageName, R.layout.collapsed_push_single_image_preview_target_v31)
            } else {
                remoteViews = RemoteViews(context.packageName, R.layout.collapsed_push_single_image_preview)
            }
            remoteViews.setTextViewText(R.id.q10_title, data.title)
            remoteViews.setTextViewText(R.id.q10_message, data.message)
            // 2f is passed as the aspect ratio for the single preview image. If the download
            // fails, the image view keeps whatever the layout provides.
            getRequiredBitmap(data.bigImageUrl, 2f)?.let {
                remoteViews.setImageViewBitmap(R.id.q10_single_image, it)
            }
            if (data.bgColor.isNotEmpty()) {
                remoteViews.setInt(R.id.q10_style, "setBackgroundColor", Color.parseColor(data.bgColor))
            }
            if (data.textColor.isNotEmpty()) {
                remoteViews.setTextColor(R.id.q10_title, Color.parseColor(data.textColor))
                remoteViews.setTextColor(R.id.q10_message, Color.parseColor(data.textColor))
            }
            // setContent comes last, so an invalid colour string that throws above leaves the
            // builder without any custom view.
            builder.setContent(remoteViews)
        } catch (e: Throwable) {
            MinevelLogger.d(e, "Exception while setting custom color for title and text")
        }
    }

    private fun changeColorOfTitleAndText() {
        try {
            // load appIcon if no image url is given and scale the bitmap
            val remoteViews: RemoteViews
            if (context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.S &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ) {
                remoteViews = RemoteViews(context.packageName, R.layout.collapsed_push_no_image_preview_target_v31)
            } else {
                remoteViews = RemoteViews(context.packageName, R.layout.collapsed_push_no_image_preview)
            }

            // When imageUrl is empty or its download yields null, the app icon is used instead.
            var iconBitmap: Bitmap? = if (data.imageUrl.isNotEmpty()) {
                DownloadUtil.downloadImage(context, data.imageUrl)
            } else {
                null
            }

            iconBitmap = iconBitmap ?: NotificationUtil.getAppIconBitmap(context, true)

            iconBitmap = NotificationUtil.resizeImageByMaxSideLength(iconBitmap, ICON_SIZE)
            remoteViews.setImageViewBitmap(R.id.icon, iconBitmap)

            remoteViews.setTextViewText(R.id.title, data.title)
            remoteViews.setTextViewText(R.id.message, data.message)

            if (data.textColor.isNotEmpty()) {
                remoteViews.setTextColor(R.id.title, Color.parseColor(data.textColor))
                remoteViews.setTextColor(R.id.message, Color.parseColor(data.textColor))
            }
            if (data.bgColor.isNotEmpty()) {
                remoteViews.setInt(R.id.bg_and_text_color, "setBackgroundColor", Color.parseColor(data.bgColor))
            }

            builder.setContent(remoteViews)
        } catch (t: Throwable) {
            MinevelLogger.d(t, "Exception while setting custom color for title and text")
        }
    }

    private fun setQGLargeIcon() {
        if (data.imageUrl.isNotEmpty()) {
            val largeIcon = DownloadUtil.downloadImage(context, data.imageUrl)
            val resizedImage = NotificationUtil.resizeImageByMaxSideLength(largeIcon, ICON_SIZE)
            // The early return happens only when download and resize both succeed. A null at
            // either step falls through to the app icon.
            if (resizedImage != null) {
                builder.setLargeIcon(resizedImage)
                return
            }
        }

        // use app icon if no image url is given
        val appIcon = NotificationUtil.getAppIconBitmap(
            context,
            true
        )
        val resizedImage = NotificationUtil.resizeImageByMaxSideLength(appIcon, ICON_SIZE)
        if (resizedImage != null) {
            builder.setLargeIcon(resizedImage)
        }
    }

    private fun setBigText() {
        val style = NotificationCompat.BigTextStyle()
        style.bigText(data.message)
        style.setBigContentTitle(data.title)
        // This style is replaced by setBigImage whenever a big picture is obtained.
        builder.setStyle(style)
    }

    private fun setBigImage() {
        // An empty bigImageUrl keeps the BigTextStyle set just before.
        if (data.bigImageUrl.isEmpty()) {
            return
        }
        // With scaling on, the device aspect ratio guides the download. Either way the image is
        // then capped at 700 px on its longest side.
        val bigIconBitmap = if (data.useImageScaling) {
            DownloadUtil.downloadImage(
                context,
                data.bigImageUrl,
                Utility.getDeviceAspectRatio(context)
            )
        } else {
            DownloadUtil.downloadImage(context, data.bigImageUrl)
        }
        val resizedImage = NotificationUtil.resizeImageByMaxSideLength(bigIconBitmap, BIG_IMAGE_SIZE)
        if (resizedImage != null) {
            builder.setStyle(
                NotificationCompat.BigPictureStyle().bigPicture(resizedImage)
                    .setSummaryText(data.message)
            )
        }
    }

    private fun setSound() {
        try {
            if (data.soundUrl.isNotEmpty()) {
                // The sound is used only when the download reports success. A false result falls
                // back to every default, including the system sound.
                if (DownloadUtility.downloadSound(context, data.soundUrl)) {
                    val uri = DownloadUtility.getUriForFile(
                        context,
                        DownloadUtility.getSoundUriPath(context, data.soundUrl)!!
                    )
                    // The system UI package needs read access to the file URI to play the sound.
                    context.grantUriPermission(
                        "com.android.systemui",
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                    builder.setSound(uri)
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        // On Android 8+ sound belongs to the channel, so a dedicated channel is
                        // created for this URI. Its id replaces data.channelId and therefore also
                        // appears in the pending-intent extras.
                        data.channelId = notificationManager.createNotificationChannelForCustomSound(uri, data.headsUp)
                        builder.setChannelId(data.channelId)
                    }
                    // DEFAULT_SOUND is left out so the default sound does not take the place of
                    // the custom one.
                    builder.setDefaults(Notification.DEFAULT_LIGHTS or Notification.DEFAULT_VIBRATE)
                } else {
                    builder.setDefaults(Notification.DEFAULT_ALL)
                }
            } else {
                builder.setDefaults(Notification.DEFAULT_ALL)
            }
        } catch (t: Throwable) {
            MinevelLogger.d(t, "set sound failed: %s", data)
            Coordinator.getInstance(context).logException(
                Utility.getException(
                    context,
                    Exception(
                        "Error in downloading " +
                            "notification sound"
                    )
                )
            )
            // Any failure, including a null sound path hitting the !! operator, is logged and
            // reported, then ends with every default.
            builder.setDefaults(Notification.DEFAULT_ALL)
        }
    }

    private fun setIntentAndPayloads(extras: Bundle) {
        // A negative notificationId produces a notification with no content intent, delete intent
        // or action buttons.
        if (data.notificationId < 0) return
        val intent = getPendingIntent(
            "notification_clicked",
            data.notificationId,
            androidNotificationId,
            extras
        )
        builder.setContentIntent(intent)

        // Set delete intent
        val deleteIntent = getPendingIntent(
            "notification_deleted",
            data.notificationId,
            androidNotificationId,
            extras
        )
        builder.setDeleteIntent(deleteIntent)

        if (data.actions == null) {
            return
        }

        // Each button's icon is 0 when "icon" is null or absent. "text" is read with getString, so
        // a missing text throws a JSONException that is not caught in build().
        for (i in 0 until data.actions.length()) {
            var iconId = 0
            val action = data.actions.getJSONObject(i)
            if (!action.isNull("icon")) {
                val iconString =
                    action.getString("icon")
                iconId = NotificationUtil.getDrawableId(
                    context,
                    iconString
                )
            }
            // Each button gets a fresh copy, so one button's actionId and deepLink cannot leak
            // into the next button or into the shared extras.
            val _extras = Bundle()
            _extras.putAll(extras)
            _extras.putBoolean("poll", data.poll)
            val actionIntent = getActionButtonPendingIntent(
                action,
                data.notificationId,
                i,
                _extras
            )
            builder.addAction(
                iconId,
                action.getString("text"),
                actionIntent
            )
        }
    }

    /**
     * Identifying values are written into the caller's Bundle, which is therefore modified. The
     * request code is androidNotificationId for click and delete, and index + 2 for action
     * buttons.
     */
    private fun getPendingIntent(
        notificationReceiverAction: String,
        notificationId: Long,
        notificationRequestCode: Int,
        extras: Bundle
    ): PendingIntent {
        extras.putString("packageName", context.packageName)
        extras.putLong("notificationId", notificationId)
        extras.putInt("androidNotificationId", androidNotificationId)
        extras.putString("androidNotificationChannelId", data.channelId)
        return notificationManager.getPendingIntent(
            context,
            notificationReceiverAction,
            androidNotificationId,
            notificationId,
            notificationRequestCode,
            extras
        )
    }

    private fun getActionButtonPendingIntent(
        action: JSONObject,
        notificationId: Long,
        index: Int,
        extras: Bundle
    ): PendingIntent {
        // request codes of action buttons start with 2
        val notificationRequestCode = index + 2
        // optString returns an empty string when a key is missing. An empty actionId is still
        // stored, while an empty button deepLink leaves the notification-level deepLink in place.
        val deepLink = action.optString("deepLink")
        val id = action.optString("id")
        extras.putString("actionId", id)
        if (deepLink.isNotEmpty()) extras.putString("deepLink", deepLink)

        return getPendingIntent(
            "actionClicked",
            notificationId,
            notificationRequestCode,
            extras
        )
    }

    companion object {
        /**
         * Maximum side length in pixels for large icons and the collapsed-layout icon.
         */
        private const val ICON_SIZE = 128

        /**
         * Maximum side length in pixels for big pictures and the Q10 preview image.
         */
        private const val BIG_IMAGE_SIZE = 700
    }
}
