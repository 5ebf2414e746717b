package com.minevel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.HttpVersion
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * STAND-IN, not the real service: a small local HTTP server in place of the SDK's back end (remote
 * config, data upload, user data, analytics and error reports, the RMN ad service). It listens on
 * 127.0.0.1 only, builds the remote config from its own address, answers the user endpoint, the
 * ads, recommendation and personalization endpoints from the data it is handed and records every
 * request so a run can show what the SDK sent.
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

    /** Ads of the RMN ad service by placement id: {"<placementId>": [ad, ...]}. */
    @Volatile var ads = JSONObject()

    /**
     * Catalogue the recommendation endpoints answer from: "products" (each with a "tags" array of tag
     * names), "tags" ({"id","tagName","alg"}) and "modelId"/"recId"/"expType" copied into every reply.
     */
    @Volatile var recommendations = JSONObject()

    /** Answer of the personalization endpoint: {"<namespace>": {"data": [{"key","type","value":{"<type>": v}}]}}. */
    @Volatile var personalization = JSONObject()

    /** Files (in-app icons, images) served as they are at {base}/files/<name>, by name. */
    @Volatile var files = mapOf<String, ByteArray>()

    /** When set, the RMN events endpoint answers 503, so the SDK keeps the events and resends them. */
    @Volatile var failRmnEvents = false

    /** The "retailMediaNetwork" config section pointing RMN's ads and events endpoints at this stand-in. */
    fun rmnConfig(marketPlaceId: Int): JSONObject =
        JSONObject().put("marketPlaceId", marketPlaceId).put("api", "$rmnBase/rmn").put("event", "$rmnBase/rmn")

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { handle(it) }
        start()
    }

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    /**
     * The RMN ad service, on Netty: it sends header names as they are given (X-Request-Id), where the
     * JDK server above rewrites them (X-request-id).
     */
    private val rmnThreads = NioEventLoopGroup(1)
    private val rmnServer = ServerBootstrap().group(rmnThreads).channel(NioServerSocketChannel::class.java)
        .childHandler(object : ChannelInitializer<SocketChannel>() {
            override fun initChannel(channel: SocketChannel) {
                channel.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(1 shl 20), object : SimpleChannelInboundHandler<FullHttpRequest>() {
                    override fun channelRead0(context: ChannelHandlerContext, message: FullHttpRequest) {
                        val uri = URI(message.uri())
                        val request = Received(message.method().name(), uri.path, uri.rawQuery, message.content().toString(Charsets.UTF_8))
                        received.add(request)
                        val (status, reply) = when (request.path) {
                            "/rmn/v0/proxy/ads" -> 200 to adsReply(request.json())
                            "/rmn/v0/proxy/events" -> (if (failRmnEvents) 503 else 200) to JSONObject()
                            else -> 404 to JSONObject().put("error", "not found")
                        }
                        val bytes = reply.toString().toByteArray()
                        val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status), Unpooled.wrappedBuffer(bytes))
                        response.headers().set("Content-Type", "application/json").set("Content-Length", bytes.size)
                        if (request.path == "/rmn/v0/proxy/ads") response.headers().set("X-Request-Id", "request-${received.size}")
                        context.writeAndFlush(response)
                    }
                })
            }
        }).bind("127.0.0.1", 0).sync().channel()

    private val rmnBase: String get() = "http://127.0.0.1:${(rmnServer.localAddress() as InetSocketAddress).port}"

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
        files[path.removePrefix("/files/")]?.takeIf { path.startsWith("/files/") }?.let { file ->
            exchange.sendResponseHeaders(200, file.size.toLong())
            return exchange.responseBody.use { it.write(file) }
        }
        val reply: JSONObject? = when {
            path.startsWith("/config/") && path.endsWith(".json") -> remoteConfig()
            path.startsWith("/dback/") -> dataReply
            path.startsWith("/user") -> userData
            path.startsWith("/analytics") || path.startsWith("/errors") -> JSONObject()
            path.startsWith("/recommendation/") -> recommendationReply(path, request.query)
            path.startsWith("/personalization") -> personalization
            else -> null
        }
        val status = if (reply == null) 404 else 200
        val bytes = (reply ?: JSONObject().put("error", "not found")).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The ads handed in for each requested placement, at most max_ads of them when it is given. */
    private fun adsReply(body: JSONObject): JSONObject {
        val placements = JSONArray()
        val requested = body.getJSONArray("placements")
        for (i in 0 until requested.length()) {
            val id = requested.getJSONObject(i).getInt("placement_id")
            val all = ads.optJSONArray("$id") ?: JSONArray()
            val max = body.optInt("max_ads", all.length()).coerceAtMost(all.length())
            placements.put(JSONObject().put("placement_id", id)
                .put("ads", JSONArray().apply { for (j in 0 until max) put(all.get(j)) }))
        }
        return JSONObject().put("response_id", "response-${received.size}").put("placements", placements)
    }

    /** {base}/.../scenarios/{sid}/recommendation | tags | user/tags | p/{id}/tags | t/{tag}/tags | products */
    private fun recommendationReply(path: String, rawQuery: String?): JSONObject? {
        val query = rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val segments = path.substringAfter("/scenarios/").split("/")
        fun objects(key: String) = recommendations.optJSONArray(key).let { a -> (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) } }
        val allProducts = objects("products")
        fun tagNames(product: JSONObject?) = product?.optJSONArray("tags")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        fun tagsNamed(names: Collection<String>?) = objects("tags").filter { names == null || it.optString("tagName") in names }
        val num = query["num_items"]?.toInt() ?: Int.MAX_VALUE
        val reply = JSONObject().put("scenarioId", segments[0])
        listOf("modelId", "recId", "expType").forEach { key -> recommendations.opt(key)?.let { reply.put(key, it) } }
        val rest = segments.drop(1)
        val items: List<JSONObject> = when {
            rest == listOf("recommendation") -> query["product_id"]?.let { id ->
                val shared = tagNames(allProducts.find { it.optString("id") == id })
                allProducts.filter { it.optString("id") != id && tagNames(it).any { t -> t in shared } }
            } ?: allProducts
            rest == listOf("tags") || rest == listOf("user", "tags") -> tagsNamed(null)
            rest.size == 3 && rest[0] == "p" -> tagsNamed(tagNames(allProducts.find { it.optString("id") == rest[1] }))
            rest.size == 3 && rest[0] == "t" ->
                tagsNamed(allProducts.filter { rest[1] in tagNames(it) }.flatMap { tagNames(it) }.toSet() - rest[1])
            rest == listOf("products") -> {
                val wanted = query["tags"].orEmpty().split(",")
                val matching = allProducts.filter { tagNames(it).any { t -> t in wanted } }
                val page = query["page_num"]?.toInt() ?: 0
                reply.put("total_items", matching.size).put("per_page", num).put("page_num", page)
                return reply.put("items", JSONArray(matching.drop(page * num).take(num)))
            }
            else -> return null
        }
        return reply.put("items", JSONArray(items.take(num)))
    }

    override fun close() {
        server.stop(0)
        rmnServer.close()
        rmnThreads.shutdownGracefully()
    }
}
