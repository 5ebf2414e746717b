/*
 * Holds one in-app message's settings and converts them to and from JSON. fromJson fills every
 * field and uses a default for any missing key. toJson writes the fields back under the same keys,
 * and clone relies on that round trip to copy an instance. Several fields are var, so display
 * state such as shown, expanded, badge or creativeStudio can change after parsing. isSameInApp
 * decides whether two instances denote the same message by comparing only their identifying
 * fields.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.aiqua.sdk.inapp.precondition.Precondition
import com.minevel.common.json.toLongList
import com.minevel.common.json.toMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * As a data class, equals and hashCode cover every constructor property, including the mutable
 * ones, unlike isSameInApp; the private constructor leaves fromJson and clone as the ways to
 * create an instance.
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
    val qgPayload: Map<*,*>?,
    val displayHistory: List<Long>,
    val whenCond: WhenCondition,
    val fbCreative: FBCreative?,
    val preconditions: Precondition?,
    var badge: Badge?,
    var creativeStudio: CreativeStudio?
) : Cloneable {

    /**
     * Copies by writing to JSON and parsing back rather than field by field, so assigning a var on
     * the copy does not change this instance; a value that toJson leaves out comes back as the
     * fromJson default.
     */
    public override fun clone(): InAppContent {
        return fromJson(this.toJson())
    }

    companion object {

        /**
         * Two nulls count as the same and one null as different. Otherwise only notificationId,
         * messageNo and creativeStudio are compared, so two copies that differ in shown or badge
         * still match. creativeStudio is compared with its own equals, and two null studios match.
         */
        fun isSameInApp(inApp1: InAppContent?, inApp2: InAppContent?): Boolean {
            return if (inApp1 == null || inApp2 == null) {
                (inApp1 == null && inApp2 == null)
            } else {
                // Compare notificationId, messageNo and creative studio
                inApp1.notificationId == inApp2.notificationId
                        && inApp1.messageNo == inApp2.messageNo
                        && inApp1.creativeStudio == inApp2.creativeStudio
            }
        }

        @JvmStatic
        fun fromJson(jsonObject: JSONObject): InAppContent {
            // Missing keys fall back to defaults: -1 here and for maxNumTimesToShow and type,
            // false for most flags, 0 for other numbers and empty strings for text.
            val notificationId = jsonObject.optLong("notificationId", -1L)
            val startTime = jsonObject.optLong("startTime", 0)
            val endTime = jsonObject.optLong("endTime", 0)
            val messageNo = jsonObject.optLong("messageNo", 0)
            val showOnce = jsonObject.optBoolean("showOnce", false)
            // showOverlay and sendReceipt default to true, unlike the other flags, so absent keys
            // yield true.
            val showOverlay = jsonObject.optBoolean("showOverlay", true)
            val shown = jsonObject.optBoolean("shown", false)
            val expanded = jsonObject.optBoolean("expanded", false)
            val closePermanent = jsonObject.optBoolean("closePermanent", false)
            val badgeCloseButton = jsonObject.optBoolean("badgeCloseButton", false)
            val killOnCollapse = jsonObject.optBoolean("killOnCollapse", false)
            val sendReceipt = jsonObject.optBoolean("sendReceipt", true)
            val killOnDeepLinkClick = jsonObject.optBoolean("killOnDeepLinkClick", false)
            val creativeCloseButton = jsonObject.optBoolean("creativeCloseButton", false)
            val maxNumTimesToShow = jsonObject.optInt("maxNumTimesToShow", -1)
            val cycle = jsonObject.optInt("cycle", 0)
            val msgInterval = jsonObject.optInt("msgInterval", 0)
            val frequency = jsonObject.optInt("frequency", 0)
            val type = jsonObject.optInt("type", -1)
            val delayTime = jsonObject.optInt("delayTime", 0)
            // The JSON number is read as a double and narrowed to Float, which can lose precision
            // on large or very precise values.
            val margin = jsonObject.optDouble("margin", 0.0).toFloat()
            val deepLink = jsonObject.optString("deepLink", "")
            val qgTag = jsonObject.optString("qgTag", "")
            val icon = jsonObject.optString("icon", "")
            val text = jsonObject.optString("text", "")
            val gravity = jsonObject.optString("gravity", "")
            val variantName = jsonObject.optString("variantName", "")
            val htmlCreative = jsonObject.optString("htmlCreative", "")
            val image = jsonObject.optString("image", "")
            val title = jsonObject.optString("title", "")
            // qgPayload stays null when the key is missing or is not an object, and toJson then
            // leaves it out.
            val qgPayload = jsonObject.optJSONObject("qgPayload")?.toMap()
            // A missing or non-array displayHistory becomes an empty list at construction, so the
            // property is never null.
            val displayHistory = jsonObject.optJSONArray("displayHistory")?.let {
                it.toLongList() as MutableList<Long>
            }
            // whenCond is never null: without the key it is parsed from an empty object and gets
            // whatever defaults WhenCondition.fromJson gives.
            val whenCond = jsonObject.optJSONObject("whenCond")?.let {
                WhenCondition.fromJson(it)
            } ?: WhenCondition.fromJson(JSONObject())
            // The remaining nested objects stay null when their key is absent.
            val fbCreative = jsonObject.optJSONObject("fbCreative")?.let {
                FBCreative.fromJson(it)
            }
            val preconditions = jsonObject.optJSONObject("preconditions")?.let {
                Precondition.fromJson(it)
            }
            val badge = jsonObject.optJSONObject("badge")?.let {
                Badge.fromJson(it)
            }
            val creativeStudio = jsonObject.optJSONObject("creativeStudio")?.let {
                CreativeStudio.fromJson(it)
            }

            return InAppContent(
                notificationId,
                startTime,
                endTime,
                messageNo,
                showOnce,
                showOverlay,
                shown,
                expanded,
                closePermanent,
                badgeCloseButton,
                killOnCollapse,
                sendReceipt,
                killOnDeepLinkClick,
                creativeCloseButton,
                maxNumTimesToShow,
                cycle,
                msgInterval,
                frequency,
                type,
                margin,
                delayTime,
                deepLink,
                qgTag,
                icon,
                text,
                gravity,
                variantName,
                htmlCreative,
                image,
                title,
                qgPayload,
                displayHistory ?: mutableListOf(),
                whenCond,
                fbCreative,
                preconditions,
                badge,
                creativeStudio
            )
        }
    }

    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        // Each field goes under the key that fromJson reads, so fromJson can read back what toJson
        // writes; clone depends on this.
        jsonObject.put("notificationId", notificationId)
        jsonObject.put("startTime", startTime)
        jsonObject.put("endTime", endTime)
        jsonObject.put("messageNo", messageNo)
        jsonObject.put("showOnce", showOnce)
        jsonObject.put("showOverlay", showOverlay)
        jsonObject.put("shown", shown)
        jsonObject.put("expanded", expanded)
        jsonObject.put("closePermanent", closePermanent)
        jsonObject.put("badgeCloseButton", badgeCloseButton)
        jsonObject.put("killOnCollapse", killOnCollapse)
        jsonObject.put("sendReceipt", sendReceipt)
        jsonObject.put("killOnDeepLinkClick", killOnDeepLinkClick)
        jsonObject.put("creativeCloseButton", creativeCloseButton)
        jsonObject.put("maxNumTimesToShow", maxNumTimesToShow)
        jsonObject.put("cycle", cycle)
        jsonObject.put("msgInterval", msgInterval)
        jsonObject.put("frequency", frequency)
        jsonObject.put("type", type)
        jsonObject.put("delayTime", delayTime)
        jsonObject.put("margin", margin)
        jsonObject.put("deepLink", deepLink)
        jsonObject.put("qgTag", qgTag)
        jsonObject.put("icon", icon)
        jsonObject.put("text", text)
        jsonObject.put("gravity", gravity)
        jsonObject.put("variantName", variantName)
        jsonObject.put("htmlCreative", htmlCreative)
        jsonObject.put("image", image)
        jsonObject.put("title", title)
        // org.json removes a key when its value is put as null, so null optional fields are left
        // out and fromJson reads them back as null.
        jsonObject.put("qgPayload", qgPayload?.let {
            JSONObject(it)
        })
        // Always written, even when empty, as an array of longs.
        jsonObject.put("displayHistory", JSONArray(displayHistory.map { it.toLong() }))
        jsonObject.put("whenCond", whenCond.toJson())
        jsonObject.put("fbCreative", fbCreative?.toJson())
        jsonObject.put("preconditions", preconditions?.toJson())
        jsonObject.put("badge", badge?.toJson())
        jsonObject.put("creativeStudio", creativeStudio?.toJson())
        return jsonObject
    }
}
