/*
 * Resolves the notification icon for the host app and turns drawables into bitmaps for
 * notifications. Icons are looked up by resource name: an ic_notification drawable first, then an
 * ic_notification mipmap, then the app's own icon, with 0 or null when none exists. Drawables are
 * drawn onto an ARGB_8888 canvas at their intrinsic size, and adaptive icons can be drawn without
 * their background layer. resizeImageByMaxSideLength scales a bitmap down so that neither side
 * exceeds a cap, keeping its aspect ratio. The object holds no state, and each function reads only
 * the Context it is given.
 */
package com.minevel.aiqua.sdk.notification

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.core.content.res.ResourcesCompat
import com.minevel.common.MinevelLogger

object NotificationUtil {

    /**
     * These side caps are in pixels, and each can be passed as the maxSideLength argument of
     * resizeImageByMaxSideLength.
     */
    const val MAX_SIDE_LENGTH_FOR_NOTIFICATION = 700

    const val MAX_SIDE_LENGTH_FOR_LARGE_ICON = 128

    const val MAX_SIDE_LENGTH_FOR_CAROUSEL_SLIDER_NOTIFICATION = 400

    private const val IC_NOTIFICATION = "ic_notification"
    private const val DEF_TYPE_COLOR = "color"
    private const val DEF_TYPE_DRAWABLE = "drawable"
    private const val DEF_TYPE_MIPMAP = "mipmap"

    @JvmStatic
    fun getSmallIconId(context: Context): Int {
        // An id of 0 means no resource with that name and type was found, so each fallback below
        // is tried in order.
        val notificationIconId = getNotificationIconId(context)
        val appIconId = context.applicationInfo.icon
        return when {
            notificationIconId != 0 -> notificationIconId
            appIconId != 0 -> appIconId
            else -> {
                MinevelLogger.Loggers.e("Failed to get small notification icon since app icon and ic_notification don't exist")
                return 0
            }
        }
    }

    @JvmStatic
    fun getSmallIconBitmap(context: Context): Bitmap? {
        // Passing false leaves out the background layer of an adaptive icon. The app icon is also
        // tried when ic_notification exists but cannot be drawn, not only when it is missing.
        var iconBitmap = getNotificationIconBitmap(context, false)
        if (iconBitmap == null) {
            iconBitmap = getAppIconBitmap(context, false)
            if (iconBitmap == null) {
                MinevelLogger.Loggers.e("Failed to get small notification icon since app icon and ic_notification don't exist")
                return null
            }
        }
        return iconBitmap
    }

    @JvmStatic
    fun getAppIconBitmap(context: Context, drawBackground: Boolean): Bitmap? {
        // applicationInfo.icon is 0 when the manifest declares no application icon, and then no
        // bitmap is built.
        return if (context.applicationInfo.icon != 0) {
            val packageManager = context.packageManager
            val packageName = context.packageName
            val appIcon = packageManager.getApplicationIcon(packageName)
            getBitmapFromDrawable(appIcon, drawBackground)
        } else {
            null
        }
    }

    @JvmStatic
    fun getNotificationIconId(context: Context): Int {
        // Both lookups run even when the drawable is found, and the drawable wins when both exist.
        val drawableId = getDrawableId(context, IC_NOTIFICATION)
        val mipmapId = getMipmapId(context, IC_NOTIFICATION)
        return when {
            drawableId != 0 -> drawableId
            mipmapId != 0 -> mipmapId
            else -> {
                return 0
            }
        }
    }

    @JvmStatic
    fun getNotificationIconBitmap(context: Context, drawBackground: Boolean): Bitmap? {
        val icNotificationIcon = getNotificationIconId(context)
        return if (icNotificationIcon != 0) {
            // When ResourcesCompat returns a null drawable, this returns null instead of trying
            // the mipmap.
            val drawable = ResourcesCompat.getDrawable(context.resources, icNotificationIcon, null) ?: return null
            getBitmapFromDrawable(drawable, drawBackground)
        } else {
            null
        }
    }

    @JvmStatic
    fun getBitmapFromDrawable(drawable: Drawable, drawBackground: Boolean): Bitmap? {
        return try {
            // A drawable without an intrinsic size reports -1 here, which makes createBitmap
            // throw, and the catch below turns that into null.
            val bitmap = Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            // Adaptive icons are drawn layer by layer so the background can be left out
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable is AdaptiveIconDrawable) {
                // Skipping the background leaves only the foreground layer on a transparent
                // bitmap.
                if (drawBackground) {
                    drawable.background.draw(canvas)
                }
                drawable.foreground.draw(canvas)
            } else {
                drawable.draw(canvas)
            }
            bitmap
        } catch (t: Throwable) {
            MinevelLogger.Loggers.d(t, "get bitmap from drawable failed")
            null
        }
    }

    @JvmStatic
    @SuppressLint("DiscouragedApi")
    fun getColorId(context: Context, value: String): Int {
        val packageName = context.packageName
        val resources = context.resources
        // getIdentifier searches the app's own package by name and returns 0 when nothing matches.
        return resources.getIdentifier(value, DEF_TYPE_COLOR, packageName)
    }

    @JvmStatic
    @SuppressLint("DiscouragedApi")
    fun getDrawableId(context: Context, value: String): Int {
        val packageName = context.packageName
        val resources = context.resources
        return resources.getIdentifier(value, DEF_TYPE_DRAWABLE, packageName)
    }

    @JvmStatic
    @SuppressLint("DiscouragedApi")
    fun getMipmapId(context: Context, value: String): Int {
        val packageName = context.packageName
        val resources = context.resources
        return resources.getIdentifier(value, DEF_TYPE_MIPMAP, packageName)
    }

    @JvmStatic
    fun resizeImageByMaxSideLength(bitmap: Bitmap?, maxSideLength: Int): Bitmap? {
        if (bitmap == null) {
            return null
        }
        var result: Bitmap = bitmap
        val originalWidth = result.width.toFloat()
        val originalHeight = result.height.toFloat()
        var newWidth = 0f
        var newHeight = 0f

        // For example, 1400x700 with a cap of 700 takes the else branch and becomes 700x350. A
        // square image also takes the else branch and becomes cap by cap. An image already within
        // the cap is returned as the same instance.
        if (originalHeight > maxSideLength || originalWidth > maxSideLength) {
            if (originalHeight > originalWidth) {
                newWidth = originalWidth * maxSideLength / originalHeight
                newHeight = maxSideLength.toFloat()
            } else {
                newWidth = maxSideLength.toFloat()
                newHeight = originalHeight * maxSideLength / originalWidth
            }
            try {
                // If scaling throws, the error is logged and the unscaled input is returned.
                result = Bitmap.createScaledBitmap(result, Math.round(newWidth), Math.round(newHeight), true)
                MinevelLogger.Loggers.d("resize image: %.2fx%.2f -> %.2fx%.2f, %d",
                        originalWidth, originalHeight, newWidth, newHeight, maxSideLength)
            } catch (t: Throwable) {
                MinevelLogger.Loggers.d(t, "resize image failed: %s, %d", result, maxSideLength)
            }
        }
        return result
    }
}
