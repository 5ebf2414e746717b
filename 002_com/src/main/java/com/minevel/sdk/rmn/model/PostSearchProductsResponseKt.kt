/*
 * Names the nullable raw JSONObject of a search products response.
 */
@file:JvmName("PostSearchProductsResponseKt")

package com.minevel.sdk.rmn.model

import org.json.JSONObject

internal typealias PostSearchProductsResponseJson = JSONObject?
