/*
 * Contract for sending a JSON payload, with a success callback and a failure callback.
 */
package com.minevel.aiqua.sdk.datacollection

import org.json.JSONObject

internal interface DataCollectionService {
    fun sendDataToServer(data: JSONObject, response: (Boolean) -> Unit, error: (Throwable) -> Unit)
}
