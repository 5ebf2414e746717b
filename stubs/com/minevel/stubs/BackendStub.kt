package com.minevel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * STAND-IN, not the real service: a small local HTTP server in place of the SDK's back end (remote
 * config, data upload, user data, analytics and error reports). It listens on 127.0.0.1 only, builds
 * the remote config from its own address, answers the user endpoint from the data it is handed and
 * records every request so a run can show what the SDK sent.
 */
class BackendStub : Closeable {

    /** One request as it arrived. */
    data class Received(val method: String, val path: String, val query: String?, val body: String) {
        fun json(): JSONObject = JSONObject(body)
    }

    val received = CopyOnWriteArrayList<Received>()

    /** Answer of the user endpoint: in-app campaigns, push booster campaigns, geofences... */
    @Volatile var userData = JSONObject()

    /** Answer of the data endpoint; only {"success":true} makes the SDK delete what it sent. */
    @Volatile var dataReply = JSONObject().put("success", true)

    /** Extra remote config sections (e.g. aiDeal, retailMediaNetwork) merged into the served config. */
    @Volatile var extraConfig = JSONObject()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { handle(it) }
        start()
    }

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    /** The setting that points the SDK at this stand-in (meta-data or configuration map key). */
    val remoteConfigEndpoint: String get() = "$base/config"

    fun remoteConfig(): JSONObject {
        val config = JSONObject()
            .put("endpoints", JSONObject()
                .put("dback", "$base/dback")
                .put("user", "$base/user")
                .put("recommendation", "$base/recommendation")
                .put("personalization", "$base/personalization")
                .put("cstudio", "$base/cstudio"))
            .put("dataCollector", JSONObject().put("batchInterval", 0))
            .put("analytics", JSONObject()
                .put("airis", JSONObject().put("api", "$base/analytics").put("domain", "android"))
                .put("rollbar", JSONObject().put("api", "$base/errors")))
        extraConfig.keys().forEach { config.put(it, extraConfig.get(it)) }
        return config
    }

    /** Requests whose path starts with [prefix]. */
    fun requests(prefix: String): List<Received> = received.filter { it.path.startsWith(prefix) }

    private fun handle(exchange: HttpExchange) {
        val request = Received(
            exchange.requestMethod, exchange.requestURI.path, exchange.requestURI.rawQuery,
            exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        )
        received.add(request)
        val path = request.path
        val reply: JSONObject? = when {
            path.startsWith("/config/") && path.endsWith(".json") -> remoteConfig()
            path.startsWith("/dback/") -> dataReply
            path.startsWith("/user") -> userData
            path.startsWith("/analytics") || path.startsWith("/errors") -> JSONObject()
            else -> null
        }
        val bytes = (reply ?: JSONObject().put("error", "not found")).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (reply == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
