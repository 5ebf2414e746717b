/*
 * Turns a push card description in JSON into an immutable tree of data classes and writes it back
 * out. FbPushCardFactory.fromJson reads the top-level fields, and each nested object (alert, hero,
 * body, actions) is handed to its own companion fromJson. Background and Content are the leaf
 * nodes, shared by hero, body and each action. Any key that is missing or of the wrong kind falls
 * back to a fixed default instead of throwing. Every toJson writes the same keys its fromJson
 * reads, so a parsed card can be serialised and parsed again without changing.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.common.json.getString
import com.minevel.common.json.optJSONObjects
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every constructor except Action's is private, so cards and most sub-objects are created only
 * through the companion fromJson methods.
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
    val cornerRadius: Float
) {
    /**
     * Absent sections are passed to put as null, and org.json's JSONObject.put removes the key for
     * a null value. A card without alert, hero, body or actions therefore serialises without those
     * keys, and reading it back gives null for them again.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("size", size)
            put("alert", alert?.toJson())
            put("contentInset", contentInset)
            put("hero", hero?.toJson())
            put("body", body?.toJson())
            put("actions", actions?.toJson())
            put("version", version)
            put("backdropColor", backdropColor)
            put("cornerRadius", cornerRadius)
        }
    }

    /**
     * Action is the only nested class with a public constructor, so code outside this file can
     * build single buttons directly.
     */
    data class Action(
        val backgroundColor: String,
        val borderWidth: Float,
        val borderColor: String,
        val qgTag: String,
        val content: Content?,
        val url: String,
    ) {
        fun toJson(): JSONObject {
            return JSONObject().apply {
                put("backgroundColor", backgroundColor)
                put("borderWidth", borderWidth)
                put("borderColor", borderColor)
                put("qgTag", qgTag)
                put("content", content?.toJson())
                put("url", url)
            }
        }

        companion object {
            /**
             * If a key is missing, the button gets black background, light grey border, zero
             * border width, and empty tag and url; content stays null unless a "content" object is
             * present.
             */
            fun fromJson(jsonObject: JSONObject): Action {
                return Action(
                    backgroundColor = jsonObject.optString("backgroundColor", "#000000"),
                    borderWidth = jsonObject.optDouble("borderWidth", 0.0).toFloat(),
                    borderColor = jsonObject.optString("borderColor", "#EEEEEE"),
                    qgTag = jsonObject.optString("qgTag", ""),
                    content = jsonObject.optJSONObject("content")?.let { Content.fromJson(it) },
                    url = jsonObject.optString("url", "")
                )
            }
        }
    }

    /**
     * Holds the button row: shared layout values plus the individual Action entries in their JSON
     * order.
     */
    data class Actions private constructor(
        val background: Background?,
        val contentInset: Float,
        val style: String,
        val layoutStyle: String,
        val topInset: Float,
        val height: Float,
        val cornerRadius: Float,
        val actions: List<Action>
    ) {
        fun toJson(): JSONObject {
            return JSONObject().apply {
                put("background", background?.toJson())
                put("contentInset", contentInset)
                put("style", style)
                put("layoutStyle", layoutStyle)
                put("topInset", topInset)
                put("height", height)
                put("cornerRadius", cornerRadius)
                // The list is written as a JSON array in list order, which is the same order
                // fromJson builds it in.
                put("actions", JSONArray(actions.map { it.toJson() }))
            }
        }

        companion object {
            /**
             * Defaults give a horizontal row 44 high with no inset or rounding. Each element that
             * optJSONObjects returns for "actions" becomes one Action, and the list order is kept.
             */
            fun fromJson(jsonObject: JSONObject): Actions {
                return Actions(
                    background = jsonObject.optJSONObject("background")?.let {
                        Background.fromJson(
                            it
                        )
                    },
                    contentInset = jsonObject.optDouble("contentInset", 0.0).toFloat(),
                    style = jsonObject.optString("style", ""),
                    layoutStyle = jsonObject.optString("layoutStyle", "horizontal"),
                    topInset = jsonObject.optDouble("topInset", 0.0).toFloat(),
                    height = jsonObject.optDouble("height", 44.0).toFloat(),
                    cornerRadius = jsonObject.optDouble("cornerRadius", 0.0).toFloat(),
                    actions = jsonObject.optJSONObjects("actions").map { actionJson ->
                        Action.fromJson(actionJson)
                    }
                )
            }
        }
    }

    data class Alert private constructor(
        val body: String,
        val title: String
    ) {
        fun toJson(): JSONObject {
            return JSONObject().apply {
                put("body", body)
                put("title", title)
            }
        }

        companion object {
            fun fromJson(jsonObject: JSONObject): Alert {
                return Alert(
                    body = jsonObject.optString("body", ""),
                    title = jsonObject.optString("title", "")
                )
            }
        }
    }

    /**
     * A fill described by a type tag, a colour string and an optional url. It is used by Actions,
     * Body and Hero.
     */
    data class Background private constructor(
        val type: String,
        val rgbaHex: String,
        val url: String?
    ) {
        fun toJson(): JSONObject {
            return JSONObject().apply {
                // The type is stored under "_type", not "type", matching the key fromJson reads.
                put("_type", type)
                put("rgbaHex", rgbaHex)
                put("url", url)
            }
        }

        companion object {
            /**
             * If nothing is set, the result is type "Color" with white "#FFFFFF". url is read
             * through the project's two-argument getString extension with a null default, which is
             * why it is one of only two nullable strings in this file.
             */
            fun fromJson(jsonObject: JSONObject): Background {
                return Background(
                    type = jsonObject.optString("_type", "Color"),
                    rgbaHex = jsonObject.optString("rgbaHex", "#FFFFFF"),
                    url = jsonObject.getString("url", null)
                )
            }
        }
    }

    data class Body private constructor(
        val background: Background?,
        val content: Content?
    ) {
        fun toJson(): JSONObject {
            return JSONObject().apply {
                put("background", background?.toJson())
                put("content", content?.toJson())
            }
        }

        companion object {
            fun fromJson(jsonObject: JSONObject): Body {
                return Body(
                    background = jsonObject.optJSONObject("background")?.let { Background.fromJson(it) },
                    content = jsonObject.optJSONObject("content")?.let { Content.fromJson(it) }
                )
            }
        }
    }

    /**
     * Text styling shared by the hero, the body and each action.
     */
    data class Content private constructor(
        val color: String,
        val size: Int,
        val type: String,
        val text: String,
        val align: String,
        val font: String,
        val textV2: String?
    ) {
        fun toJson(): JSONObject {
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

        companion object {
            /**
             * An empty object gives black text of size 18, centred, in "system-regular", with
             * empty text and type. textV2, like Background.url, is read through the getString
             * extension with a null default.
             */
            fun fromJson(jsonObject: JSONObject): Content {
                return Content(
                    color = jsonObject.optString("color", "#000000"),
                    size = jsonObject.optInt("size", 18),
                    type = jsonObject.optString("_type", ""),
                    text = jsonObject.optString("text", ""),
                    align = jsonObject.optString("align", "center"),
                    font = jsonObject.optString("font", "system-regular"),
                    textV2 = jsonObject.getString("textV2", null)
                )
            }
        }
    }

    data class Hero private constructor(
        val background: Background?,
        val content: Content?,
        val height: Float,
        val contentAlign: String
    ) {
        fun toJson(): JSONObject {
            return JSONObject().apply {
                put("background", background?.toJson())
                put("content", content?.toJson())
                put("height", height)
                put("contentAlign", contentAlign)
            }
        }

        companion object {
            /**
             * A missing height becomes -1f, unlike the positive defaults used elsewhere.
             * contentAlign defaults to "center".
             */
            fun fromJson(jsonObject: JSONObject): Hero {
                return Hero(
                    background = jsonObject.optJSONObject("background")?.let { Background.fromJson(it) },
                    content = jsonObject.optJSONObject("content")?.let { Content.fromJson(it) },
                    height = jsonObject.optDouble("height", -1.0).toFloat(),
                    contentAlign = jsonObject.optString("contentAlign", "center")
                )
            }
        }
    }

    companion object FbPushCardFactory {
        /**
         * For example, {"hero":{"height":120}} gives size "medium", contentInset 10f, cornerRadius
         * 16f, and empty version and backdropColor. The hero has height 120f, contentAlign
         * "center" and null background and content. alert, body and actions stay null.
         */
        fun fromJson(jsonObject: JSONObject): FbPushCard {
            return FbPushCard(
                size = jsonObject.optString("size", "medium"),
                alert = jsonObject.optJSONObject("alert")?.let { Alert.fromJson(it) },
                contentInset = jsonObject.optDouble("contentInset", 10.0).toFloat(),
                hero = jsonObject.optJSONObject("hero")?.let { Hero.fromJson(it) },
                body = jsonObject.optJSONObject("body")?.let { Body.fromJson(it) },
                actions = jsonObject.optJSONObject("actions")?.let { Actions.fromJson(it) },
                version = jsonObject.optString("version", ""),
                backdropColor = jsonObject.optString("backdropColor", ""),
                cornerRadius = jsonObject.optDouble("cornerRadius", 16.0).toFloat()
            )
        }
    }
}
