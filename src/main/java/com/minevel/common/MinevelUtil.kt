package com.minevel.common

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import org.json.JSONObject

/** Main-thread posting, Base64, manifest meta-data and small conversions shared by the SDK. */
class MinevelUtil {
    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())

        /** Runs [runnable] at once on the main thread, or posts it there from any other thread. */
        @JvmStatic
        fun runOnMainThread(runnable: Runnable) {
            if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
        }

        @JvmStatic
        fun runOnMainThread(delayMillis: Long, runnable: Runnable) {
            mainHandler.postDelayed(runnable, delayMillis)
        }

        /** Always posts, so [runnable] runs after the current main-thread work even on the main thread. */
        @JvmStatic
        fun postMainHandler(runnable: Runnable) {
            mainHandler.post(runnable)
        }

        @JvmStatic
        fun cancelRunOnMainThread(runnable: Runnable) {
            mainHandler.removeCallbacks(runnable)
        }

        @JvmStatic
        fun encodeToBase64(text: String): String =
            Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

        /** Null when [base64] is not valid Base64. */
        @JvmStatic
        fun decodeFromBase64(base64: String): String? = try {
            String(Base64.decode(base64, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            null
        }

        /** The name Android gives an app's default shared preferences. */
        @JvmStatic
        fun getDefaultPreferencesName(context: Context): String = context.packageName + "_preferences"

        @JvmStatic
        fun getApplicationInfoWithMeta(context: Context): ApplicationInfo? = try {
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

        /** The configuration map wins over manifest meta-data; the value is trimmed. */
        @Suppress("DEPRECATION")
        @JvmStatic
        fun getManifestMetadata(key: String, configuration: Map<*, *>?, applicationInfo: ApplicationInfo?): String? =
            (configuration?.get(key) ?: applicationInfo?.metaData?.get(key))?.toString()?.trim()

        /** Escapes [text] to sit inside a quoted JavaScript string literal. */
        @JvmStatic
        fun escapeForJavascript(text: String): String {
            val out = StringBuilder(text.length + 16)
            for (c in text) {
                when (c) {
                    '\\' -> out.append("\\\\")
                    '\'' -> out.append("\\'")
                    '"' -> out.append("\\\"")
                    '\n' -> out.append("\\n")
                    '\r' -> out.append("\\r")
                    '\t' -> out.append("\\t")
                    '\u2028' -> out.append("\\u2028")
                    '\u2029' -> out.append("\\u2029")
                    else -> out.append(c)
                }
            }
            return out.toString()
        }

        @JvmStatic
        fun bundleToJson(bundle: Bundle?): JSONObject {
            val json = JSONObject()
            bundle?.keySet()?.forEach { key ->
                @Suppress("DEPRECATION")
                json.put(key, bundle.get(key).let { if (it is Bundle) bundleToJson(it) else JSONObject.wrap(it) })
            }
            return json
        }
    }
}
