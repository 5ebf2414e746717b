/*
 * Finds notification icons and turns drawables into bitmaps. Icon lookups prefer an app resource
 * named ic_notification, drawable before mipmap, and fall back to the app's launcher icon; a
 * resource id of 0 means not found and is passed through as the failure signal. Bitmap helpers
 * return null instead of throwing when a drawable cannot be rendered, and resizeBitmap scales
 * large bitmaps down to a maximum side.
 */
package com.minevel.aiqua.sdk.notification

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.core.content.res.ResourcesCompat
import com.minevel.common.MinevelLogger.Loggers

object NotificationResources {

    @JvmStatic
    fun getSmallIconResId(context: Context): Int {
        var resId = getSmallIconResourceId(context)
        // 0 means ic_notification exists in neither drawable nor mipmap, so the app icon is tried
        // next.
        if (resId == 0) {
            val appIconResId = context.applicationInfo.icon
            if (appIconResId != 0) {
                resId = appIconResId
            } else {
                Loggers.e("Failed to get small notification icon since app icon and ic_notification don't exist")
                return 0
            }
        }
        return resId
    }

    @JvmStatic
    fun getSmallIconBitmap(context: Context): Bitmap? {
        // Neither bitmap draws an adaptive icon's background layer.
        val resBitmap = getDrawableIconBitmap(context, false)
        val bitmap = resBitmap ?: getAppIconBitmap(context, false)
        if (bitmap == null) {
            Loggers.e("Failed to get small notification icon since app icon and ic_notification don't exist")
            return null
        }
        return bitmap
    }

    @JvmStatic
    fun getAppIconBitmap(context: Context, drawBackground: Boolean): Bitmap? {
        val resId = context.applicationInfo.icon
        // Returns null without loading anything when the app declares no icon.
        return if (resId == 0) {
            null
        } else {
            val drawable = context.packageManager.getApplicationIcon(context.packageName)
            drawableToBitmap(drawable, drawBackground)
        }
    }

    @JvmStatic
    fun getSmallIconResourceId(context: Context): Int {
        val drawableResId = getDrawableResId(context, "ic_notification")
        val mipmapResId = getMipmapResId(context, "ic_notification")
        // The drawable wins when both exist, and the result is 0 when neither does.
        return if (drawableResId == 0) mipmapResId else drawableResId
    }

    @JvmStatic
    fun getDrawableIconBitmap(context: Context, drawBackground: Boolean): Bitmap? {
        val resId = getSmallIconResourceId(context)
        if (resId == 0) {
            return null
        }
        val drawable = ResourcesCompat.getDrawable(context.resources, resId, null) ?: return null
        return drawableToBitmap(drawable, drawBackground)
    }

    @JvmStatic
    fun drawableToBitmap(drawable: Drawable, drawBackground: Boolean): Bitmap? =
        try {
            // Drawables without an intrinsic size report -1, which createBitmap rejects; the catch
            // below turns that into null.
            val bitmap =
                Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            // Adaptive icons are drawn layer by layer so the background can be left out, which
            // leaves a transparent backdrop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                drawable is AdaptiveIconDrawable
            ) {
                if (drawBackground) {
                    drawable.background.draw(canvas)
                }
                drawable.foreground.draw(canvas)
            } else {
                drawable.draw(canvas)
            }
            bitmap
        } catch (e: Throwable) {
            Loggers.d(e, "get bitmap from drawable failed")
            null
        }

    @JvmStatic
    fun getColorResId(context: Context, value: String): Int = context.resources.getIdentifier(value, "color", context.packageName)

    @JvmStatic
    fun getDrawableResId(context: Context, value: String): Int = context.resources.getIdentifier(value, "drawable", context.packageName)

    @JvmStatic
    fun getMipmapResId(context: Context, value: String): Int = context.resources.getIdentifier(value, "mipmap", context.packageName)

    @JvmStatic
    fun resizeBitmap(bitmap: Bitmap?, maxSideLength: Int): Bitmap? {
        if (bitmap == null) {
            return null
        }
        val w = bitmap.width.toFloat()
        val h = bitmap.height.toFloat()
        val maxSide = maxSideLength.toFloat()
        var newWidth: Float
        var newHeight: Float
        // Bitmaps already within bounds are returned as the same object, not copied.
        if (w <= maxSide && h <= maxSide) {
            return bitmap
        } else if (h > w) { // portrait
            newHeight = maxSide
            // Aspect ratio is kept: 300x600 with max 150 gives 75x150.
            newWidth = w * newHeight / h
        } else { // landscape or square
            newWidth = maxSide
            // A 1000x500 bitmap with max 200 becomes 200x100; a square one is scaled to max on
            // both sides.
            newHeight = h * newWidth / w
        }
        // If scaling throws, the original bitmap is returned unchanged.
        var resized: Bitmap = bitmap
        try {
            resized = Bitmap.createScaledBitmap(bitmap, Math.round(newWidth), Math.round(newHeight), true)
            Loggers.d("resize image: %.2fx%.2f -> %.2fx%.2f, %d", w, h, newWidth, newHeight, maxSideLength)
        } catch (e: Throwable) {
            Loggers.d(e, "resize image failed: %s, %d", resized, maxSideLength)
        }
        return resized
    }
}
