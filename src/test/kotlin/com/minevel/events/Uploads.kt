package com.minevel.events

import com.minevel.stubs.BackendStub
import org.json.JSONObject

/** The events of every upload the stand-in received at the data endpoint, in arrival order. */
fun BackendStub.events(): List<JSONObject> = requests("/dback/").flatMap { r ->
    r.json().getJSONArray("events").let { a -> List(a.length()) { a.getJSONObject(it) } }
}

/** The received events named [name]. */
fun BackendStub.events(name: String): List<JSONObject> = events().filter { it.optString("eventName") == name }

/** The profile keys of every upload merged, later uploads winning. */
fun BackendStub.profiles(): JSONObject = JSONObject().also { merged ->
    requests("/dback/").forEach { r -> r.json().optJSONObject("profiles")?.let { p -> p.keys().forEach { merged.put(it, p.get(it)) } } }
}
