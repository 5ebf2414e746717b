/*
 * Holds one in-app message's schedule, display flags, creative content and display state, and
 * converts it to and from a JSONObject. from reads each key with an opt getter, so a missing key
 * gets a default instead of an error, and hands nested objects to their own from factories.
 * toJsonObject writes the same keys back, so clone is a round trip through JSON.
 * isSameInAppContent treats two messages as the same by notificationId, messageNo and
 * creativeStudio alone.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.aiqua.sdk.inapp.precondition.Precondition
import com.minevel.common.json.JSONHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances are built through from. The var fields (shown,
 * expanded, margin, deepLink, badge and others) can be changed after parsing, and toJsonObject
 * writes their current values.
 */
data class InAppContent private constructor(

    val notificationId: Long,
    val startTime: Long,
    val endTime: Long,
    val messageNo: Long,
    val showOnce: Boolean,
    val showOverlay: Boolean,
    var shown: Boolean,
    var expanded: Boolean,
    var closePermanent: Boolean,
    val badgeCloseButton: Boolean,
    var killOnCollapse: Boolean,
    var sendReceipt: Boolean,
    var killOnDeepLinkClick: Boolean,
    val creativeCloseButton: Boolean,
    val maxNumTimesToShow: Int,
    val cycle: Int,
    val msgInterval: Int,
    val frequency: Int,
    val type: Int,
    var margin: Float,
    val delayTime: Int,
    var deepLink: String,
    val qgTag: String,
    val icon: String,
    val text: String,
    val gravity: String,
    val variantName: String,
    val htmlCreative: String,
    val image: String,
    val title: String,
    val qgPayload: Map<String, Any>?,
    val displayHistory: MutableList<Long>,
    val whenCond: WhenCondition,
    val fbCreative: FBCreative?,
    val preconditions: Precondition?,
    var badge: Badge?,
    var creativeStudio: CreativeStudio?
) : Cloneable {

    /**
     * The clone is only as complete as the pair toJsonObject and from: a field written by one but
     * not read by the other is defaulted or lost in the clone.
     */
    public override fun clone(): InAppContent {
        return from(this.toJsonObject())
    }

    companion object {
        /**
         * Both null gives true, and exactly one null gives false. For two non-null messages with
         * notificationId 5 and messageNo 2 that differ only in shown, the result is true;
         * creativeStudio is compared with its own equals.
         */
        fun isSameInAppContent(a: InAppContent?, b: InAppContent?): Boolean {
            return if (a != null && b != null) {
                a.notificationId == b.notificationId && a.messageNo == b.messageNo && a.creativeStudio == b.creativeStudio
            } else {
                a == null && b == null
            }
        }

        /**
         * JvmStatic lets Java callers use InAppContent.from directly; the unchecked cast is on the
         * list returned by JSONHelper.toLongList for displayHistory.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun from(jsonObject: JSONObject): InAppContent {

            // Arguments follow the constructor's parameter order, so a new field must be added
            // here at the same position. When a key is missing, notificationId, maxNumTimesToShow
            // and type default to -1, showOverlay and sendReceipt to true, the other flags to
            // false, strings to empty, and displayHistory to an empty list. margin is read as a
            // double and narrowed to Float. A missing whenCond is parsed from an empty JSONObject
            // so it is never null.
            return InAppContent(
                jsonObject.optLong("notificationId", -1),
                jsonObject.optLong("startTime", 0),
                jsonObject.optLong("endTime", 0),
                jsonObject.optLong("messageNo", 0),
                jsonObject.optBoolean("showOnce", false),
                jsonObject.optBoolean("showOverlay", true),
                jsonObject.optBoolean("shown", false),
                jsonObject.optBoolean("expanded", false),
                jsonObject.optBoolean("closePermanent", false),
                jsonObject.optBoolean("badgeCloseButton", false),
                jsonObject.optBoolean("killOnCollapse", false),
                jsonObject.optBoolean("sendReceipt", true),
                jsonObject.optBoolean("killOnDeepLinkClick", false),
                jsonObject.optBoolean("creativeCloseButton", false),
                jsonObject.optInt("maxNumTimesToShow", -1),
                jsonObject.optInt("cycle", 0),
                jsonObject.optInt("msgInterval", 0),
                jsonObject.optInt("frequency", 0),
                jsonObject.optInt("type", -1),
                jsonObject.optDouble("margin", 0.0).toFloat(),
                jsonObject.optInt("delayTime", 0),
                jsonObject.optString("deepLink", ""),
                jsonObject.optString("qgTag", ""),
                jsonObject.optString("icon", ""),
                jsonObject.optString("text", ""),
                jsonObject.optString("gravity", ""),
                jsonObject.optString("variantName", ""),
                jsonObject.optString("htmlCreative", ""),
                jsonObject.optString("image", ""),
                jsonObject.optString("title", ""),
                jsonObject.optJSONObject("qgPayload")?.let { JSONHelper.toMap(it) },
                jsonObject.optJSONArray("displayHistory")?.let { JSONHelper.toLongList(it) as MutableList<Long> } ?: mutableListOf(),
                jsonObject.optJSONObject("whenCond")?.let { WhenCondition.from(it) } ?: WhenCondition.from(JSONObject()),
                jsonObject.optJSONObject("fbCreative")?.let { FBCreative.from(it) },
                jsonObject.optJSONObject("preconditions")?.let { Precondition.from(it) },
                jsonObject.optJSONObject("badge")?.let { Badge.from(it) },
                jsonObject.optJSONObject("creativeStudio")?.let { CreativeStudio.from(it) }
            )
        }
    }

    /**
     * Uses the same key names as from. For a nullable field holding null, org.json's put with a
     * null value removes the key, so from reads it back as null.
     */
    fun toJsonObject(): JSONObject {
        return JSONObject().apply {
            put("notificationId", this@InAppContent.notificationId)
            put("startTime", this@InAppContent.startTime)
            put("endTime", this@InAppContent.endTime)
            put("messageNo", this@InAppContent.messageNo)
            put("showOnce", this@InAppContent.showOnce)
            put("showOverlay", this@InAppContent.showOverlay)
            put("shown", this@InAppContent.shown)
            put("expanded", this@InAppContent.expanded)
            put("closePermanent", this@InAppContent.closePermanent)
            put("badgeCloseButton", this@InAppContent.badgeCloseButton)
            put("killOnCollapse", this@InAppContent.killOnCollapse)
            put("sendReceipt", this@InAppContent.sendReceipt)
            put("killOnDeepLinkClick", this@InAppContent.killOnDeepLinkClick)
            put("creativeCloseButton", this@InAppContent.creativeCloseButton)
            put("maxNumTimesToShow", this@InAppContent.maxNumTimesToShow)
            put("cycle", this@InAppContent.cycle)
            put("msgInterval", this@InAppContent.msgInterval)
            put("frequency", this@InAppContent.frequency)
            put("type", this@InAppContent.type)
            put("delayTime", this@InAppContent.delayTime)
            put("margin", this@InAppContent.margin)
            put("deepLink", this@InAppContent.deepLink)
            put("qgTag", this@InAppContent.qgTag)
            put("icon", this@InAppContent.icon)
            put("text", this@InAppContent.text)
            put("gravity", this@InAppContent.gravity)
            put("variantName", this@InAppContent.variantName)
            put("htmlCreative", this@InAppContent.htmlCreative)
            put("image", this@InAppContent.image)
            put("title", this@InAppContent.title)
            // The payload map is wrapped in a JSONObject so that from can read it back with
            // optJSONObject.
            put("qgPayload", this@InAppContent.qgPayload?.let { JSONObject(it) })
            // The history is written as a JSONArray so that from can read it back as a list of
            // Long values.
            put("displayHistory", JSONArray(this@InAppContent.displayHistory.map { it }))
            // whenCond is non-null, so this key is always written, unlike the nullable nested
            // objects below.
            put("whenCond", this@InAppContent.whenCond.toJsonObject())
            put("fbCreative", this@InAppContent.fbCreative?.toJsonObject())
            put("preconditions", this@InAppContent.preconditions?.toJsonObject())
            put("badge", this@InAppContent.badge?.toJsonObject())
            put("creativeStudio", this@InAppContent.creativeStudio?.toJsonObject())
        }
    }
}
