package com.minevel.inapp

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import com.minevel.stubs.BackendStub
import com.syleza.qg.R
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/** Campaign payloads as the user endpoint serves them, and what the tests read back. */
object InApp {
    /** One served campaign of [type] triggered by [trigger] (with price >= 10 when [priced]); [extra] adds fields. */
    fun campaign(id: Long, type: Int, trigger: String, priced: Boolean = false, extra: JSONObject.() -> Unit = {}): JSONObject {
        val conditions = JSONArray()
        if (priced) conditions.put(JSONObject().put("op", ">=").put("param", "price").put("value", 10))
        return JSONObject().put("notificationId", id).put("inApp", JSONObject()
            .put("notificationId", id).put("type", type).put("startTime", 0).put("endTime", 4102444800L)
            .put("whenCond", JSONObject().put("eventName", trigger).put("operator", "and").put("conditions", conditions))
            .apply(extra))
    }

    /** Hands [campaigns] to the stand-in's user endpoint, with an icon it serves at [icon]. */
    fun serve(stub: BackendStub, vararg campaigns: JSONObject) {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        stub.files = mapOf("icon.png" to png.toByteArray())
        stub.userData = JSONObject().put("inapp", JSONObject().put("campaigns", JSONArray().apply { campaigns.forEach { put(it) } }))
    }

    fun icon(stub: BackendStub) = "${stub.base}/files/icon.png"

    /** Events of [name] the SDK sent to the data endpoint. */
    fun sent(stub: BackendStub, name: String): List<JSONObject> = stub.requests("/dback/").flatMap { request ->
        request.json().optJSONArray("events").let { a -> (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) } }
    }.filter { it.optString("eventName") == name }

    fun container(activity: Activity): ViewGroup? =
        activity.findViewById<ViewGroup>(android.R.id.content)?.findViewById(R.id.inapp_container)

    /** The first view of [type] in [root]'s tree. */
    fun <T : View> find(root: View, type: Class<T>): T? = when {
        type.isInstance(root) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), type) }
        else -> null
    }
}
