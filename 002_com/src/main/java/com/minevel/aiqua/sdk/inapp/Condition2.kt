/*
 * Holds one JSON-parsed condition: an unknown or missing op gives null, a missing param gives an
 * empty string, and toJson writes op back by symbol.
 */
package com.minevel.aiqua.sdk.inapp

import org.json.JSONObject

class Condition2(val op: Operator?, val param: String, val value: Any?) {
    constructor(json: JSONObject)
        : this(Operator.fromSymbol(json.optString("op", "")), json.optString("param", ""), json.opt("value"))

    fun toJson(): JSONObject = JSONObject().apply {
        put("op", op?.symbol)
        put("param", param)
        put("value", value)
    }
}
