/*
 * Turns a JSON reply read from a Reader into one of two recommendation reply models, building each
 * field by hand. deserialize parses the whole text once and picks the model by the requested
 * class. It reads plain keys through str, which turns an absent key or a JSON null into a
 * fallback. It reads the "items" array through items, which turns each entry into a model object
 * that keeps its own raw JSON text as its last constructor argument.
 */
package com.minevel.common.json.deserialization

import com.minevel.aiqua.api.model.NORMAL
import com.minevel.aiqua.api.model.Product
import com.minevel.aiqua.api.model.ProductsResponse
import com.minevel.aiqua.api.model.Tag
import com.minevel.aiqua.api.model.TagsResponse
import java.io.Reader
import kotlin.reflect.KClass
import org.json.JSONObject

/**
 * Reads the JSON text into an instance of [type]; missing keys keep the model's defaults.
 * Supports the recommendation replies (TagsResponse, ProductsResponse).
 */
fun Reader.deserialize(type: KClass<*>): Any {
    // readText consumes the whole reader, and malformed JSON makes the JSONObject constructor
    // throw JSONException.
    val json = JSONObject(readText())
    // Classes are matched exactly, so a subclass of either reply falls to the else branch and
    // throws.
    return when (type) {
        TagsResponse::class -> TagsResponse(
            items = json.items { Tag(it.str("id"), it.str("tagName"), it.str("alg"), it.toString()) },
            message = json.str("message"), scenarioId = json.str("scenarioId"),
            modelId = json.str("modelId"), recId = json.str("recId"),
            expType = json.str("expType", NORMAL)
        )
        ProductsResponse::class -> ProductsResponse(
            items = json.items {
                // score and position fall back to 0 when they are missing or not numeric, so
                // "score":"x" gives 0.0f.
                Product(
                    it.str("id"), it.str("availability"), it.str("price"), it.str("originalPrice"),
                    it.str("title"), it.str("description"), it.str("image"), it.str("url"),
                    it.str("category"), it.str("currency"), it.optDouble("score", 0.0).toFloat(),
                    it.optInt("position", 0), it.toString()
                )
            },
            message = json.str("message"), scenarioId = json.str("scenarioId"),
            modelId = json.str("modelId"), recId = json.str("recId"),
            expType = json.str("expType", NORMAL),
            totalItem = json.optInt("total_items", 0), perPage = json.optInt("per_page", 0),
            pageNum = json.optInt("page_num", 0)
        )
        else -> throw IllegalArgumentException("Cannot deserialize ${type.simpleName}")
    }
}

/**
 * isNull is true for both a missing key and a JSON null, so {"message":null} and {} both give the
 * fallback. Values that are not strings come back as their text, so 5 reads as "5".
 */
private fun JSONObject.str(name: String, fallback: String = ""): String =
    if (isNull(name)) fallback else optString(name, fallback)

/**
 * Entries of "items" that are not objects are dropped, so items [{...}, 3, null] gives a
 * one-element list.
 */
private fun <T> JSONObject.items(read: (JSONObject) -> T): List<T> {
    // A missing "items" key, or one that is not an array, gives an empty list instead of failing.
    val array = optJSONArray("items") ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(read) }
}
