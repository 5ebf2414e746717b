/*
 * Parses a card's JSON description into an immutable tree of nested data classes and writes that
 * tree back out as JSON under the same key names. Each level has a static from() that reads its
 * own keys with optString, optDouble, optInt or optJSONObject, supplying a default for each
 * scalar, and hands each nested object to the child type's from(). The card holds optional alert,
 * hero, body and actions sections. Hero and Body share the Background and Content types, Actions
 * holds a list of Action, and each Action reuses Content. toJsonObject() mirrors from() key for
 * key, so a parsed card can be serialized and parsed again.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.common.json.JSONHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from from(), and every field has passed
 * through the defaulting below.
 */
data class FbPushCard private constructor(
    val size: String,
    val alert: Alert?,
    val contentInset: Float,
    val hero: Hero?,
    val body: Body?,
    val actions: Actions?,
    val version: String,
    val backdropColor: String,
    val cornerRadius: Float,
) {
    companion object {
        @JvmStatic
        fun from(jsonObject: JSONObject): FbPushCard {
            // Missing keys fall back to defaults. For example, an object without "size" yields
            // "medium", and one without "cornerRadius" yields 16f.
            val size = jsonObject.optString("size", "medium")
            // A section is null when its key is absent or does not hold a JSON object, because
            // optJSONObject returns null and the let block is skipped.
            val alert = jsonObject.optJSONObject("alert")?.let { Alert.from(it) }
            // Numbers are read as Double and narrowed to Float, so {"contentInset": 12} becomes
            // 12f and an absent key gives 10f.
            val contentInset = jsonObject.optDouble("contentInset", 10.0).toFloat()
            val hero = jsonObject.optJSONObject("hero")?.let { Hero.from(it) }
            val body = jsonObject.optJSONObject("body")?.let { Body.from(it) }
            val actions = jsonObject.optJSONObject("actions")?.let { Actions.from(it) }
            val version = jsonObject.optString("version", "")
            val backdropColor = jsonObject.optString("backdropColor", "")
            val cornerRadius = jsonObject.optDouble("cornerRadius", 16.0).toFloat()

            return FbPushCard(size, alert, contentInset, hero, body, actions, version, backdropColor, cornerRadius)
        }
    }

    /**
     * A null section reaches put as null, which org.json treats as removing the key, so absent
     * sections are left out of the output rather than written as JSON null.
     */
    fun toJsonObject(): JSONObject {
        return JSONObject().apply {
            put("size", size)
            put("alert", alert?.toJsonObject())
            put("contentInset", contentInset)
            put("hero", hero?.toJsonObject())
            put("body", body?.toJsonObject())
            put("actions", actions?.toJsonObject())
            put("version", version)
            put("backdropColor", backdropColor)
            // A Float written here and read back through optDouble and toFloat returns the same
            // value, so numeric fields survive a round trip.
            put("cornerRadius", cornerRadius)
        }
    }

    /**
     * Alert holds a title and a body string, each defaulting to empty text when absent.
     */
    data class Alert private constructor(val body: String, val title: String) {

        companion object {
            @JvmStatic
            fun from(jsonObject: JSONObject): Alert {
                val body = jsonObject.optString("body", "")
                val title = jsonObject.optString("title", "")
                return Alert(body, title)
            }
        }

        fun toJsonObject(): JSONObject {
            return JSONObject().apply {
                put("body", body)
                put("title", title)
            }
        }
    }

    /**
     * Hero is a section with an optional background and optional content, plus its own height and
     * alignment.
     */
    data class Hero private constructor(
        val background: Background?,
        val content: Content?,
        val height: Float,
        val contentAlign: String,
    ) {
        companion object {
            @JvmStatic
            fun from(jsonObject: JSONObject): Hero {
                val background = jsonObject.optJSONObject("background")?.let { Background.from(it) }
                val content = jsonObject.optJSONObject("content")?.let { Content.from(it) }
                // When the key is absent, height is -1f; no other value is substituted here.
                val height = jsonObject.optDouble("height", -1.0).toFloat()
                // contentAlign defaults to "center", the same default that Content.align uses.
                val contentAlign = jsonObject.optString("contentAlign", "center")
                return Hero(background, content, height, contentAlign)
            }
        }

        fun toJsonObject(): JSONObject {
            return JSONObject().apply {
                put("background", background?.toJsonObject())
                put("content", content?.toJsonObject())
                put("height", height)
                put("contentAlign", contentAlign)
            }
        }
    }

    /**
     * Body carries only background and content, with no height or alignment of its own, unlike
     * Hero.
     */
    data class Body private constructor(
        val background: Background?,
        val content: Content?,
    ) {
        companion object {
            @JvmStatic
            fun from(jsonObject: JSONObject): Body {
                val background = jsonObject.optJSONObject("background")?.let { Background.from(it) }
                val content = jsonObject.optJSONObject("content")?.let { Content.from(it) }
                return Body(background, content)
            }
        }

        fun toJsonObject(): JSONObject {
            return JSONObject().apply {
                put("background", background?.toJsonObject())
                put("content", content?.toJsonObject())
            }
        }
    }

    /**
     * Background keeps both a colour and an optional url. Because from() fills in the colour
     * fields whenever they are missing, a colour is present even when a url is given.
     */
    data class Background private constructor(
        val type: String,
        val rgbaHex: String,
        val url: String?,
    ) {
        companion object {
            @JvmStatic
            fun from(jsonObject: JSONObject): Background {
                // The type is read from the "_type" key, not "type", and is written back under
                // that same key.
                val type = jsonObject.optString("_type", "Color")
                val rgbaHex = jsonObject.optString("rgbaHex", "#FFFFFF")
                // url goes through JSONHelper.getString with null as the fallback, so unlike the
                // other strings it can stay null, and toJsonObject then drops the key.
                return Background(type, rgbaHex, JSONHelper.getString(jsonObject, "url", null))
            }
        }

        fun toJsonObject(): JSONObject {
            return JSONObject().apply {
                put("_type", type)
                put("rgbaHex", rgbaHex)
                put("url", url)
            }
        }
    }

    /**
     * Content is the text description shared by Hero, Body and Action.
     */
    data class Content private constructor(
        val color: String,
        val size: Int,
        val type: String,
        val text: String,
        val align: String,
        val font: String,
        val textV2: String?,
    ) {
        companion object {
            @JvmStatic
            fun from(jsonObject: JSONObject): Content {
                val color = jsonObject.optString("color", "#000000")
                // This size is an integer read with optInt (default 18), unlike the card's size,
                // which is a string.
                val size = jsonObject.optInt("size", 18)
                val type = jsonObject.optString("_type", "")
                val text = jsonObject.optString("text", "")
                val align = jsonObject.optString("align", "center")
                val font = jsonObject.optString("font", "system-regular")
                // textV2 is the only Content field with a null fallback; when it is null, the key
                // is omitted on output.
                val textV2 = JSONHelper.getString(jsonObject, "textV2", null)

                return Content(color, size, type, text, align, font, textV2)
            }
        }

        fun toJsonObject(): JSONObject {
            return JSONObject().apply {
                put("color", color)
                put("size", size)
                put("_type", type)
                put("text", text)
                put("align", align)
                put("font", font)
                put("textV2", textV2)
            }
        }
    }

    /**
     * Actions describes the button area's insets, height and corners, and holds the list of Action
     * entries.
     */
    data class Actions private constructor(
        val background: Background?,
        val contentInset: Float,
        val style: String,
        val layoutStyle: String,
        val topInset: Float,
        val height: Float,
        val cornerRadius: Float,
        val actions: List<Action>,
    ) {
        companion object {
            @JvmStatic
            fun from(jsonObject: JSONObject): Actions {
                val background = jsonObject.optJSONObject("background")?.let { Background.from(it) }
                val contentInset = jsonObject.optDouble("contentInset", 0.0).toFloat()
                val style = jsonObject.optString("style", "")
                val layoutStyle = jsonObject.optString("layoutStyle", "horizontal")
                val topInset = jsonObject.optDouble("topInset", 0.0).toFloat()
                val height = jsonObject.optDouble("height", 44.0).toFloat()
                val cornerRadius = jsonObject.optDouble("cornerRadius", 0.0).toFloat()
                // Each element that JSONHelper.optJSONObjects returns for "actions" is converted
                // by Action.from, keeping its order.
                val actions = JSONHelper.optJSONObjects(jsonObject, "actions").map { Action.from(it) }

                return Actions(background, contentInset, style, layoutStyle, topInset, height, cornerRadius, actions)
            }
        }

        fun toJsonObject(): JSONObject {
            return JSONObject().apply {
                put("background", background?.toJsonObject())
                put("contentInset", contentInset)
                put("style", style)
                put("layoutStyle", layoutStyle)
                put("topInset", topInset)
                put("height", height)
                put("cornerRadius", cornerRadius)
                // The list is written back as a JSONArray of objects, the shape that from() reads.
                // An empty list gives an empty array, not a missing key.
                put("actions", JSONArray(actions.map { it.toJsonObject() }))
            }
        }
    }

    /**
     * Unlike the other nested types, Action has a public constructor, so instances built directly
     * bypass the defaults in from().
     */
    data class Action(
        val backgroundColor: String,
        val borderWidth: Float,
        val borderColor: String,
        val qgTag: String,
        val content: Content?,
        val url: String,
    ) {
        companion object {
            @JvmStatic
            fun from(jsonObject: JSONObject): Action {
                // Without these keys a button gets a "#000000" fill and a "#EEEEEE" border of
                // width 0f.
                val backgroundColor = jsonObject.optString("backgroundColor", "#000000")
                val borderWidth = jsonObject.optDouble("borderWidth", 0.0).toFloat()
                val borderColor = jsonObject.optString("borderColor", "#EEEEEE")
                val qgTag = jsonObject.optString("qgTag", "")
                // content may be null, in which case toJsonObject omits it.
                val content = jsonObject.optJSONObject("content")?.let { Content.from(it) }
                val url = jsonObject.optString("url", "")

                return Action(backgroundColor, borderWidth, borderColor, qgTag, content, url)
            }
        }

        fun toJsonObject(): JSONObject {
            return JSONObject().apply {
                put("backgroundColor", backgroundColor)
                put("borderWidth", borderWidth)
                put("borderColor", borderColor)
                put("qgTag", qgTag)
                put("content", content?.toJsonObject())
                put("url", url)
            }
        }
    }
}
