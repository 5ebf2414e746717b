/*
 * Holds one in-app message's settings and display state as an object that round-trips through
 * JSON. fromJson reads each key with a fixed default, and toJson writes the same keys back. clone
 * builds its copy through that round trip. Several flags, the margin, deep link, badge and
 * creative studio are vars, so callers can change state after parsing. equals and hashCode cover
 * every field, while isSameNotification matches only on id, message number and creative studio.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.aiqua.sdk.inapp.precondition.Precondition
import com.minevel.common.json.toLongList
import com.minevel.common.json.toMap
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList

/**
 * Instances come only from fromJson or clone, since the constructor is private. The var fields are
 * the ones callers may update on a parsed instance, and each is still written by toJson.
 */
class InAppContent private constructor(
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
    val displayHistory: List<Long>,
    val whenCond: TriggerCondition,
    val fbCreative: FbCreative?,
    val preconditions: Precondition?,
    var badge: Badge?,
    var creativeStudio: CreativeStudio?
) : Cloneable {
    /**
     * The copy is toJson then fromJson, so it carries exactly what toJson writes. A field that
     * toJson leaves out, or writes in a form fromJson reads differently, would not carry over.
     * Nullable members written as null drop their key and parse back as null.
     */
    public override fun clone(): InAppContent = fromJson(toJson())
    companion object {
        // Same notification id, message number and creative studio; two nulls also count as the same.
        fun isSameNotification(first: InAppContent?, second: InAppContent?): Boolean {
            // If either side is null, the result is true only when both are null.
            if (first == null || second == null) return first == second
            if (first.notificationId != second.notificationId || first.messageNo != second.messageNo) {
                return false
            }
            // Two entries with the same id and message number still count as different when their
            // creative studios are not equal.
            return first.creativeStudio == second.creativeStudio
        }

        // Every key is optional. Absent keys, or values org.json cannot coerce, take the listed
        // default: -1 for notificationId, type and maxNumTimesToShow, true for showOverlay and
        // sendReceipt, and false, 0 or an empty string elsewhere.
        @JvmStatic
        fun fromJson(jsonObject: JSONObject): InAppContent = InAppContent(
            notificationId = jsonObject.optLong("notificationId", -1L),
            startTime = jsonObject.optLong("startTime", 0L),
            endTime = jsonObject.optLong("endTime", 0L),
            messageNo = jsonObject.optLong("messageNo", 0L),
            showOnce = jsonObject.optBoolean("showOnce", false),
            showOverlay = jsonObject.optBoolean("showOverlay", true),
            shown = jsonObject.optBoolean("shown", false),
            expanded = jsonObject.optBoolean("expanded", false),
            closePermanent = jsonObject.optBoolean("closePermanent", false),
            badgeCloseButton = jsonObject.optBoolean("badgeCloseButton", false),
            killOnCollapse = jsonObject.optBoolean("killOnCollapse", false),
            sendReceipt = jsonObject.optBoolean("sendReceipt", true),
            killOnDeepLinkClick = jsonObject.optBoolean("killOnDeepLinkClick", false),
            creativeCloseButton = jsonObject.optBoolean("creativeCloseButton", false),
            maxNumTimesToShow = jsonObject.optInt("maxNumTimesToShow", -1),
            cycle = jsonObject.optInt("cycle", 0),
            msgInterval = jsonObject.optInt("msgInterval", 0),
            frequency = jsonObject.optInt("frequency", 0),
            type = jsonObject.optInt("type", -1),
            delayTime = jsonObject.optInt("delayTime", 0),
            margin = jsonObject.optDouble("margin", 0.0).toFloat(),
            deepLink = jsonObject.optString("deepLink", ""),
            qgTag = jsonObject.optString("qgTag", ""),
            icon = jsonObject.optString("icon", ""),
            text = jsonObject.optString("text", ""),
            gravity = jsonObject.optString("gravity", ""),
            variantName = jsonObject.optString("variantName", ""),
            htmlCreative = jsonObject.optString("htmlCreative", ""),
            image = jsonObject.optString("image", ""),
            title = jsonObject.optString("title", ""),
            qgPayload = jsonObject.optJSONObject("qgPayload")?.toMap(),
            displayHistory = jsonObject.optJSONArray("displayHistory")?.let { it.toLongList() as MutableList<Long> } ?: ArrayList(),
            whenCond = jsonObject.optJSONObject("whenCond")?.let(TriggerCondition.Companion::fromJson) ?: TriggerCondition.fromJson(JSONObject()),
            fbCreative = jsonObject.optJSONObject("fbCreative")?.let(FbCreative.Companion::fromJson),
            preconditions = jsonObject.optJSONObject("preconditions")?.let(Precondition.Companion::fromJson),
            badge = jsonObject.optJSONObject("badge")?.let(Badge.Companion::parse),
            creativeStudio = jsonObject.optJSONObject("creativeStudio")?.let(CreativeStudio.Companion::parse),
        )
    }


    /**
     * Writes the same 37 keys that fromJson reads, so the output feeds straight back into
     * fromJson. For the nullable members, org.json's put with a null value removes the key, which
     * fromJson then reads as null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("notificationId", notificationId)
        put("startTime", startTime)
        put("endTime", endTime)
        put("messageNo", messageNo)
        put("showOnce", showOnce)
        put("showOverlay", showOverlay)
        put("shown", shown)
        put("expanded", expanded)
        put("closePermanent", closePermanent)
        put("badgeCloseButton", badgeCloseButton)
        put("killOnCollapse", killOnCollapse)
        put("sendReceipt", sendReceipt)
        put("killOnDeepLinkClick", killOnDeepLinkClick)
        put("creativeCloseButton", creativeCloseButton)
        put("maxNumTimesToShow", maxNumTimesToShow)
        put("cycle", cycle)
        put("msgInterval", msgInterval)
        put("frequency", frequency)
        put("type", type)
        put("delayTime", delayTime)
        // margin goes in as a boxed Float and returns through optDouble and toFloat. A Float
        // widened to double and narrowed back is unchanged, so the round trip keeps the value.
        put("margin", margin)
        put("deepLink", deepLink)
        put("qgTag", qgTag)
        put("icon", icon)
        put("text", text)
        put("gravity", gravity)
        put("variantName", variantName)
        put("htmlCreative", htmlCreative)
        put("image", image)
        put("title", title)
        // The payload map is wrapped in a JSONObject, and a null payload leaves the key out.
        put("qgPayload", qgPayload?.let(::JSONObject))
        put("displayHistory", JSONArray(displayHistory.map { it.toLong() }))
        put("whenCond", whenCond.toJson())
        put("fbCreative", fbCreative?.toJson())
        put("preconditions", preconditions?.toJson())
        put("badge", badge?.toJson())
        put("creativeStudio", creativeStudio?.toJson())
    }

    override fun toString(): String = "InAppContent(notificationId=$notificationId, startTime=$startTime, endTime=$endTime, " +
        "messageNo=$messageNo, showOnce=$showOnce, showOverlay=$showOverlay, shown=$shown, expanded=$expanded, " +
        "closePermanent=$closePermanent, badgeCloseButton=$badgeCloseButton, killOnCollapse=$killOnCollapse, " +
        "sendReceipt=$sendReceipt, killOnDeepLinkClick=$killOnDeepLinkClick, " +
        "creativeCloseButton=$creativeCloseButton, maxNumTimesToShow=$maxNumTimesToShow, cycle=$cycle, " +
        "msgInterval=$msgInterval, frequency=$frequency, type=$type, margin=$margin, delayTime=$delayTime, " +
        "deepLink=$deepLink, qgTag=$qgTag, icon=$icon, text=$text, gravity=$gravity, variantName=$variantName, " +
        "htmlCreative=$htmlCreative, image=$image, title=$title, qgPayload=$qgPayload, " +
        "displayHistory=$displayHistory, whenCond=$whenCond, fbCreative=$fbCreative, " +
        "preconditions=$preconditions, badge=$badge, creativeStudio=$creativeStudio)"

    /**
     * Folds every field into the hash in the same order as equals, multiplying by 31 each step.
     * Booleans count as 1 or 0, and null members as 0. The hash includes vars such as shown and
     * expanded, so changing them on an instance held in a hash-based set or map key moves its
     * bucket.
     */
    override fun hashCode(): Int {
        var result = notificationId.hashCode()
        result = 31 * result + startTime.hashCode()
        result = 31 * result + endTime.hashCode()
        result = 31 * result + messageNo.hashCode()
        result = 31 * result + (if (showOnce) 1 else 0)
        result = 31 * result + (if (showOverlay) 1 else 0)
        result = 31 * result + (if (shown) 1 else 0)
        result = 31 * result + (if (expanded) 1 else 0)
        result = 31 * result + (if (closePermanent) 1 else 0)
        result = 31 * result + (if (badgeCloseButton) 1 else 0)
        result = 31 * result + (if (killOnCollapse) 1 else 0)
        result = 31 * result + (if (sendReceipt) 1 else 0)
        result = 31 * result + (if (killOnDeepLinkClick) 1 else 0)
        result = 31 * result + (if (creativeCloseButton) 1 else 0)
        result = 31 * result + maxNumTimesToShow.hashCode()
        result = 31 * result + cycle.hashCode()
        result = 31 * result + msgInterval.hashCode()
        result = 31 * result + frequency.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + margin.hashCode()
        result = 31 * result + delayTime.hashCode()
        result = 31 * result + deepLink.hashCode()
        result = 31 * result + qgTag.hashCode()
        result = 31 * result + icon.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + gravity.hashCode()
        result = 31 * result + variantName.hashCode()
        result = 31 * result + htmlCreative.hashCode()
        result = 31 * result + image.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + (qgPayload?.hashCode() ?: 0)
        result = 31 * result + displayHistory.hashCode()
        result = 31 * result + whenCond.hashCode()
        result = 31 * result + (fbCreative?.hashCode() ?: 0)
        result = 31 * result + (preconditions?.hashCode() ?: 0)
        result = 31 * result + (badge?.hashCode() ?: 0)
        result = 31 * result + (creativeStudio?.hashCode() ?: 0)
        return result
    }

    /**
     * Checks identity and type first, then compares each field in turn, returning false at the
     * first difference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InAppContent) return false
        if (notificationId != other.notificationId) return false
        if (startTime != other.startTime) return false
        if (endTime != other.endTime) return false
        if (messageNo != other.messageNo) return false
        if (showOnce != other.showOnce) return false
        if (showOverlay != other.showOverlay) return false
        if (shown != other.shown) return false
        if (expanded != other.expanded) return false
        if (closePermanent != other.closePermanent) return false
        if (badgeCloseButton != other.badgeCloseButton) return false
        if (killOnCollapse != other.killOnCollapse) return false
        if (sendReceipt != other.sendReceipt) return false
        if (killOnDeepLinkClick != other.killOnDeepLinkClick) return false
        if (creativeCloseButton != other.creativeCloseButton) return false
        if (maxNumTimesToShow != other.maxNumTimesToShow) return false
        if (cycle != other.cycle) return false
        if (msgInterval != other.msgInterval) return false
        if (frequency != other.frequency) return false
        if (type != other.type) return false
        // compareTo treats 0.0f and -0.0f as different and NaN as equal to itself. This matches
        // Float.hashCode, so equal margins always hash alike.
        if (margin.compareTo(other.margin) != 0) return false
        if (delayTime != other.delayTime) return false
        if (deepLink != other.deepLink) return false
        if (qgTag != other.qgTag) return false
        if (icon != other.icon) return false
        if (text != other.text) return false
        if (gravity != other.gravity) return false
        if (variantName != other.variantName) return false
        if (htmlCreative != other.htmlCreative) return false
        if (image != other.image) return false
        if (title != other.title) return false
        if (qgPayload != other.qgPayload) return false
        // The lists compare element by element in order, so the same ids in a different order are
        // unequal.
        if (displayHistory != other.displayHistory) return false
        if (whenCond != other.whenCond) return false
        if (fbCreative != other.fbCreative) return false
        if (preconditions != other.preconditions) return false
        if (badge != other.badge) return false
        if (creativeStudio != other.creativeStudio) return false
        return true
    }
}
