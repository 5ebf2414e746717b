/*
 * Turns the host app's notification icon resources into resource ids or bitmaps for notifications.
 * Lookups go by name through Resources.getIdentifier: first ic_notification as a drawable, then as
 * a mipmap, then the application's manifest icon. A 0 id means nothing was found. Drawables are
 * turned into bitmaps by drawableToBitmap, which returns null on any failure, and resizeBitmap
 * scales a bitmap down to fit a given maximum side.
 */
package com.minevel.aiqua.sdk.notification

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.os.Build

import androidx.core.content.res.ResourcesCompat

import com.minevel.common.MinevelLogger

internal object NotificationIconResolver {
    // Prefers the ic_notification resource and falls back to the app icon
    @JvmStatic
    fun getSmallIconId(context: Context): Int {
        // appIcon here holds the ic_notification id and notificationIcon holds the manifest icon.
        // The when below tries them in that order and returns 0 only when both are missing.
        val appIcon = getNotificationIconId(context)
        val notificationIcon = context.applicationInfo.icon
        return when {
            appIcon != 0 -> appIcon
            notificationIcon != 0 -> notificationIcon
            else -> {
                MinevelLogger.e("Failed to get small notification icon since app icon and ic_notification don't exist")
                0
            }
        }
    }

    @JvmStatic
    fun getSmallIcon(context: Context): Bitmap? {
        // Uses the same order as getSmallIconId but returns bitmaps without an adaptive
        // background. The error is logged only when both lookups yield null, which also covers a
        // drawable that exists but could not be turned into a bitmap.
        return getNotificationIconBitmap(context, false) ?: getAppIconBitmap(context, false) ?: run {
            MinevelLogger.e("Failed to get small notification icon since app icon and ic_notification don't exist")
            null
        }
    }

    @JvmStatic
    fun getAppIconBitmap(context: Context, drawBackground: Boolean): Bitmap? {
        // A 0 manifest icon means none is declared. Otherwise the package manager's icon is turned
        // into a bitmap, and its background layer is drawn only if it is adaptive and
        // drawBackground is true.
        return if (context.applicationInfo.icon == 0) {
            null
        } else {
            drawableToBitmap(context.packageManager.getApplicationIcon(context.packageName), drawBackground)
        }
    }

    @JvmStatic
    fun getNotificationIconId(context: Context): Int {
        // getIdentifier returns 0 when no resource of that name and type exists, so a drawable
        // wins over a mipmap of the same name.
        val drawableId = getDrawableResId(context, "ic_notification")
        val mipmapId = getMipmapResId(context, "ic_notification")
        return when {
            drawableId != 0 -> drawableId
            mipmapId != 0 -> mipmapId
            else -> 0
        }
    }

    @JvmStatic
    fun getNotificationIconBitmap(context: Context, drawBackground: Boolean): Bitmap? {
        val icon = getNotificationIconId(context).takeIf { it != 0 } ?: return null
        // A null drawable from ResourcesCompat yields null rather than an exception.
        return ResourcesCompat.getDrawable(context.resources, icon, null)?.let { drawableToBitmap(it, drawBackground) }
    }

    @JvmStatic
    fun drawableToBitmap(drawable: Drawable, drawBackground: Boolean): Bitmap? {
        return try {
            // Drawables with no intrinsic size, such as colour drawables reporting -1, make
            // createBitmap throw, and the catch turns that into null.
            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            // On API 26 and later an adaptive icon is drawn layer by layer, so callers can leave
            // the background transparent (getSmallIcon passes false). Other drawables, and all
            // drawables on older APIs, are drawn whole.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable is AdaptiveIconDrawable) {
                if (drawBackground) drawable.background.draw(canvas)
                drawable.foreground.draw(canvas)
            } else {
                drawable.draw(canvas)
            }
            bitmap
        } catch (e: Throwable) {
            MinevelLogger.d(e, "get bitmap from drawable failed")
            null
        }
    }

    @JvmStatic
    fun getColorResId(context: Context, value: String): Int {
        return context.resources.getIdentifier(value, "color", context.packageName)
    }

    @JvmStatic
    fun getDrawableResId(context: Context, value: String): Int {
        return context.resources.getIdentifier(value, "drawable", context.packageName)
    }

    @JvmStatic
    fun getMipmapResId(context: Context, value: String): Int {
        return context.resources.getIdentifier(value, "mipmap", context.packageName)
    }

    @JvmStatic
    fun resizeBitmap(bitmap: Bitmap?, maxSideLength: Int): Bitmap? {
        if (bitmap == null) return null
        val width = bitmap.width.toFloat()
        val height = bitmap.height.toFloat()
        val maxFloat = maxSideLength.toFloat()
        // A bitmap already within the limit is returned as the same instance.
        if (height <= maxFloat && width <= maxFloat) return bitmap

        // scale proportionally
        val (newWidth, newHeight) = if (height > width) {
            // The longer side becomes maxSideLength. For example, 200x400 with a max of 100 gives
            // 50x100, and a square 300x300 takes the else branch to 100x100.
            Pair(maxFloat * width / height, maxFloat)
        } else {
            Pair(maxFloat, maxFloat * height / width)
        }

        return try {
            val scaled = Bitmap.createScaledBitmap(bitmap, Math.round(newWidth), Math.round(newHeight), true)
            // This inner try guards only the log call, so a formatting failure still returns the
            // scaled bitmap.
            try {
                MinevelLogger.d("resize image: %.2fx%.2f -> %.2fx%.2f, %d", width, height, newWidth, newHeight, maxSideLength)
            } catch (e: Throwable) {
                MinevelLogger.d(e, "resize image failed: %s, %d", scaled, maxSideLength)
            }
            scaled
        } catch (e: Throwable) {
            MinevelLogger.d(e, "resize image failed: %s, %d", bitmap, maxSideLength)
            // If scaling fails, the original oversized bitmap is returned instead of null.
            bitmap
        }
    }
}
