/*
 * Describes the running device and OS for the user_agent field of InitData, taking defaults from
 * android.os.Build when the object is built. Each nested class writes its own JSON, and
 * toJsonObject nests them under the device and os keys.
 */
package com.minevel.internal.aideal.model

import android.os.Build
import org.json.JSONObject

data class UserAgent(
    val device: Device = Device(),
    val os: Environment = Environment()
) {
    data class Device(
        val type: String = "mobile",
        val model: String = Build.MODEL,
        val vendor: String = Build.BRAND
    ) {
        fun toJsonObject() = JSONObject().apply {
            put("type", type)
            put("model", model)
            put("vendor", vendor)
        }
    }

    data class Environment(
        val version: String = Build.VERSION.SDK_INT.toString(),
        val name: String = "Android"
    ) {
        fun toJsonObject() = JSONObject().apply {
            put("version", version)
            put("name", name)
        }
    }

    fun toJsonObject(): JSONObject =
        JSONObject().apply {
            put("device", device.toJsonObject())
            put("os", os.toJsonObject())
        }

}
