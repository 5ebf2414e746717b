/*
 * Describes the running device and OS as nested JSON, with defaults read from android.os.Build
 * when each instance is built.
 */
package com.minevel.internal.aideal.model

import android.os.Build
import org.json.JSONObject

internal data class UserAgent(
    val device: Device = Device(),
    val os: Environment = Environment()
) {

    fun toJson(): JSONObject {
        return JSONObject()
            .put("device", device.toJson())
            .put("os", os.toJson())
    }

    /**
     * version is the API level as text; SDK_INT 33 gives "33".
     */
    data class Environment(
        val version: String = Build.VERSION.SDK_INT.toString(),
        val name: String = "Android"
    ){
        fun toJson(): JSONObject {
            return JSONObject()
                .put("version", version)
                .put("name",name)
        }
    }
    data class Device(
        val type: String = "mobile",
        val model: String = Build.MODEL,
        val vendor : String = Build.BRAND
    ) {
        fun toJson(): JSONObject {
            return JSONObject()
                .put("type", type)
                .put("model", model)
                .put("vendor",vendor)
        }
    }
}
