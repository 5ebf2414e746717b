/*
 * Contract for sending a JSON body, with callbacks for success and failure.
 */
package com.minevel.aiqua.sdk.datacollection;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public interface DataCollector {
    void send(JSONObject body, Function1 onSucceed, Function1 onFail);
}
