package com.minevel.stubs

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * STAND-IN, not the real service: a local socket.io server in place of AiDeal's, served by
 * netty-socketio (the protocol socket.io-client 1.0.x speaks). It listens on 127.0.0.1 in the
 * namespace "/[apiKey]", acks `init` with ids it makes (keeping those the client already has),
 * records every listed event as it arrives and can emit `external_campaign` to its clients.
 */
class AiDealSocketStub(
    val apiKey: String,
    events: List<String> = listOf("minevel_id", "user_behavior", "cart_button_click", "conversion")
) : Closeable {

    /** One event as it arrived; [data] is its first argument as JSON text. */
    data class Received(val event: String, val data: String?)

    val received = CopyOnWriteArrayList<Received>()

    /** The ids handed back in each `init` ack, in order. */
    val acked = CopyOnWriteArrayList<JSONObject>()

    private val mapper = ObjectMapper()
    private val port = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    private val server = SocketIOServer(Configuration().apply { hostname = "127.0.0.1"; port = this@AiDealSocketStub.port })
    private val namespace = server.addNamespace("/$apiKey")

    init {
        namespace.addEventListener("init", JsonNode::class.java) { _, data, ack ->
            received.add(Received("init", data?.toString()))
            val ids = listOf("uuid", "usid", "sid").associateWith { key ->
                data?.get(key)?.asText()?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
            }
            acked.add(JSONObject(ids))
            ack.sendAckData(ids)
        }
        events.forEach { event ->
            namespace.addEventListener(event, JsonNode::class.java) { _, data, _ ->
                received.add(Received(event, data?.toString()))
            }
        }
        server.start()
    }

    /** What the remote config's `socketHost` names. */
    val host: String get() = "http://127.0.0.1:$port"

    /** How many clients are connected now. */
    val clients: Int get() = namespace.allClients.size

    /** The received events named [event]. */
    fun events(event: String): List<Received> = received.filter { it.event == event }

    /** Sends `external_campaign` with [data] to every connected client. */
    fun emitExternalCampaign(data: JSONObject) =
        namespace.broadcastOperations.sendEvent("external_campaign", mapper.readTree(data.toString()))

    override fun close() = server.stop()
}
