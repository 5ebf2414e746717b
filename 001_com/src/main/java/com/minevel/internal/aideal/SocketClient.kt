/*
 * Wraps a Socket.IO connection to "$socketHost/$apikey" and posts every public request (connect,
 * disconnect, init, conversion, behaviors, emit) to a dedicated HandlerThread. Library events are
 * registered once at construction, and every handler except the disconnect signal reposts its work
 * to that thread. From there it updates the connecting flag or calls the SocketListener. A
 * conversion is emitted only after the server acknowledges an init; that ack sets initialized and
 * flushes the stored conversion. Disconnecting a live socket blocks the socket thread on a lock
 * condition until the disconnect event signals it or one second passes.
 */
package com.minevel.internal.aideal

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.minevel.common.MinevelLogger
import com.minevel.internal.aideal.model.InitData
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Socket.IO client for Aideal service. All socket work is run on the client's own handler
 * thread.
 */
internal class SocketClient(apikey: String, socketHost: String) {

    interface SocketListener {

        fun onConnect()

        fun onReply(reply: JSONObject)

        fun onReceive(attributes: JSONObject)
    }

    /**
     * Started at construction so that its looper exists before the Handler below is built on it.
     */
    private val thread = HandlerThread(SocketClient::class.java.simpleName).apply { start() }
    private val handler = Handler(thread.looper)
    private val socket: Socket = IO.Options().apply {
        // With multiplex off, the library gives this client its own Manager instead of reusing a
        // shared one for the same host.
        multiplex = false
        transports = TRANSPORTS
    }.let {
        IO.socket("$socketHost/$apikey", it)
    }
    /**
     * Pairs the blocking wait in doDisconnect with onDisconnectedEvent, which signals from the
     * event callback itself.
     */
    private val lock = ReentrantLock()
    private val connectedCondition = lock.newCondition()

    /**
     * Set by connecting and reconnecting events, and cleared by connect, error, timeout, reconnect
     * and disconnect events. doConnect uses it to avoid calling socket.connect() twice.
     */
    private var connecting: Boolean = false
    private var listener: SocketListener? = null
    /**
     * Holds only the latest conversion, so a newer queueConversion replaces one that has not been
     * sent yet.
     */
    private var pendingConversion: JSONObject? = null

    /**
     * Volatile because the init ack writes it, while sendPendingConversion reads it and doInit and
     * doDisconnect clear it.
     */
    @Volatile
    private var initialized = false

    init {
        // Handlers are attached before any connect call can run, so early events are not missed.
        registerEventHandlers()
    }

    fun isConnecting(): Boolean {
        // Reflects the last connection event, not whether the socket is actually up; isConnected
        // asks the socket directly.
        return connecting
    }

    fun isConnected(): Boolean {
        return socket.connected()
    }

    fun connect(listener: SocketListener) {
        runOnSocketThread { doConnect(listener) }
    }

    fun disconnect() {
        runOnSocketThread { doDisconnect() }
    }

    fun init(initData: InitData, listener: SocketListener) {
        runOnSocketThread { doInit(initData, listener) }
    }

    fun queueConversion(data: JSONObject) {
        runOnSocketThread { storePendingConversion(data) }
    }

    fun sendBehaviors(behaviors: JSONArray) {
        runOnSocketThread { doSendBehaviors(behaviors) }
    }

    fun emit(event: String, arg: Any?, ack: Ack? = null) {
        runOnSocketThread { doEmit(event, arg, ack) }
    }

    private fun sendPendingConversion() {
        // Before the init ack the conversion stays stored, and the next ack calls this again to
        // send it.
        if (initialized) {
            pendingConversion?.let {
                emit("conversion", it)
                pendingConversion = null
            }
        }
    }

    private fun registerEventHandlers() {
        socket.on("connect") { args -> onConnectedEvent(args) }
        socket.on("connecting") { args -> onConnectingEvent(args) }
        socket.on("connect_error") { args -> onConnectErrorEvent(args) }
        socket.on("connect_timeout") { args -> onConnectTimeoutEvent(args) }
        socket.on("reconnect") { args -> onReconnectEvent(args) }
        socket.on("reconnecting") { args -> onReconnectingEvent(args) }
        socket.on("reconnect_error") { args -> onReconnectErrorEvent(args) }
        socket.on("reconnect_failed") { args -> onReconnectFailedEvent(args) }
        socket.on("disconnect") { args -> onDisconnectedEvent(args) }
        socket.on("external_campaign") { args -> onExternalCampaignEvent(args) }
        socket.on("error") { args -> onErrorEvent(args) }
        socket.on("message") { args -> onMessageEvent(args) }
        socket.on("ping") { args -> onPingEvent(args) }
        socket.on("pong") { args -> onPongEvent(args) }
    }

    private fun runOnSocketThread(runnable: Runnable) {
        // Runs inline when already on the socket thread, so nested calls such as doInit calling
        // emit happen in order. Otherwise it posts to the handler, whose queue keeps the order of
        // calls made from other threads.
        if (Looper.myLooper() == thread.looper) {
            runnable.run()
        } else {
            handler.post(runnable)
        }
    }

    private fun doConnect(listener: SocketListener) {
        // The listener is replaced even while a connect is in progress, so the latest caller gets
        // onConnect.
        this.listener = listener
        if (connecting) {
            MinevelLogger.Loggers.d("connect but is connecting: %s", listener)
        } else {
            MinevelLogger.Loggers.d("connect: %s", listener)
            socket.connect()
        }
    }

    private fun doDisconnect() {
        if (isConnected()) {
            MinevelLogger.Loggers.d("disconnect")
            // Clearing initialized stops conversions until a new init is acknowledged. The wait
            // that follows keeps other queued socket work from running for up to a second.
            initialized = false
            socket.disconnect()
            // Wait up to one second for the disconnect event
            lock.withLock { connectedCondition.await(1, TimeUnit.SECONDS) }
        } else if (connecting) {
            MinevelLogger.Loggers.d("disconnect (connecting)")
            // No wait here, because the socket never reached the connected state.
            connecting = false
            socket.disconnect()
            initialized = false
        } else {
            MinevelLogger.Loggers.d("disconnect but already disconnected: %b, %b", connecting, isConnected())
        }
    }

    private fun doInit(initData: InitData, listener: SocketListener) {
        // Cleared first, so a conversion queued while this handshake is pending waits for the new
        // ack.
        initialized = false

        val ack = Ack { args ->
            initialized = true
            // Assumes the server's first ack argument is a JSONObject; after onReply, any stored
            // conversion is sent.
            listener.onReply(args[0] as JSONObject)
            sendPendingConversion()
        }
        emit("init", initData.toPayload(), ack)
    }

    private fun storePendingConversion(data: JSONObject) {
        pendingConversion = data
        sendPendingConversion()
    }

    private fun doSendBehaviors(behaviors: JSONArray) {
        emit("user_behavior", behaviors)
    }

    private fun doEmit(event: String, arg: Any?, ack: Ack?) {
        MinevelLogger.Loggers.d("send emit: %s, %s, %s", event, arg, ack)

        if (ack == null) {
            socket.emit(event, arg)
        } else {
            // Only calls that carry an ack are wrapped, with this client passed to ThreadedAck.
            socket.emit(event, arg, ThreadedAck(this, ack))
        }
    }

    private fun onConnected(args: Array<out Any?>) {
        MinevelLogger.Loggers.d("connected: %s", args.contentToString())
        connecting = false
        // Only the connect event reaches the listener; reconnect events just clear the connecting
        // flag.
        listener?.onConnect()
    }

    private fun onConnectedEvent(args: Array<out Any?>) {
        // Like the other event wrappers, this moves the library callback onto the socket thread
        // before any state changes.
        runOnSocketThread { onConnected(args) }
    }

    private fun onConnecting(args: Array<out Any?>) {
        MinevelLogger.Loggers.d("connecting: %s", args.contentToString())
        connecting = true
    }

    private fun onConnectingEvent(args: Array<out Any?>) {
        runOnSocketThread { onConnecting(args) }
    }

    private fun onConnectError(args: Array<out Any?>) {
        MinevelLogger.Loggers.d("connect error: %s", args.contentToString())
        connecting = false
    }

    private fun onConnectErrorEvent(args: Array<out Any?>) {
        runOnSocketThread { onConnectError(args) }
    }

    private fun onConnectTimeout(args: Array<out Any?>) {
        MinevelLogger.Loggers.d("connect timeout: %s", args.contentToString())
        connecting = false
    }

    private fun onConnectTimeoutEvent(args: Array<out Any?>) {
        runOnSocketThread { onConnectTimeout(args) }
    }

    private fun onReconnect(args: Array<out Any?>) {
        MinevelLogger.Loggers.d("reconnect: %s", args.contentToString())
        connecting = false
    }

    private fun onReconnectEvent(args: Array<out Any?>) {
        runOnSocketThread { onReconnect(args) }
    }

    private fun onReconnecting(args: Array<out Any?>) {
        MinevelLogger.Loggers.d("reconnecting: %s", args.contentToString())
        connecting = true
    }

    private fun onReconnectingEvent(args: Array<out Any?>) {
        runOnSocketThread { onReconnecting(args) }
    }

    private fun onReconnectError(args: Array<out Any?>) {
        MinevelLogger.Loggers.d("reconnect error: %s", args.contentToString())
        connecting = false
    }

    private fun onReconnectErrorEvent(args: Array<out Any?>) {
        runOnSocketThread { onReconnectError(args) }
    }

    private fun onReconnectFailed(args: Array<out Any?>) {
        MinevelLogger.Loggers.d("reconnect failed: %s", args.contentToString())
        connecting = false
    }

    private fun onReconnectFailedEvent(args: Array<out Any?>) {
        runOnSocketThread { onReconnectFailed(args) }
    }

    private fun onDisconnected(args: Array<out Any?>) {
        MinevelLogger.Loggers.d("disconnected: %s", args.contentToString())
        connecting = false
    }

    private fun onDisconnectedEvent(args: Array<out Any?>) {
        // Signalled directly rather than posted, because doDisconnect may be blocking the socket
        // thread in await. A posted signal could only run after that wait timed out.
        lock.withLock {
            connectedCondition.signalAll()
        }
        runOnSocketThread { onDisconnected(args) }
    }

    private fun onExternalCampaign(args: Array<out Any?>) {
        MinevelLogger.Loggers.d("receive external campaign: %s", args.contentToString())
        // Expects a JSONObject as the first argument; an empty array or another type throws inside
        // the handler.
        val campaign = args[0] as JSONObject
        listener?.onReceive(campaign)
    }

    private fun onExternalCampaignEvent(args: Array<out Any?>) {
        runOnSocketThread { onExternalCampaign(args) }
    }

    private fun logError(args: Array<out Any?>) {
        // The error, message, ping and pong events are only logged and change no state.
        MinevelLogger.Loggers.d("error: %s", args.contentToString())
    }

    private fun onErrorEvent(args: Array<out Any?>) {
        runOnSocketThread { logError(args) }
    }

    private fun logMessage(args: Array<out Any?>) {
        MinevelLogger.Loggers.d("message: %s", args.contentToString())
    }

    private fun onMessageEvent(args: Array<out Any?>) {
        runOnSocketThread { logMessage(args) }
    }

    private fun logPing(args: Array<out Any?>) {
        MinevelLogger.Loggers.d("ping: %s", args.contentToString())
    }

    private fun onPingEvent(args: Array<out Any?>) {
        runOnSocketThread { logPing(args) }
    }

    private fun logPong(args: Array<out Any?>) {
        MinevelLogger.Loggers.d("pong: %s", args.contentToString())
    }

    private fun onPongEvent(args: Array<out Any?>) {
        runOnSocketThread { logPong(args) }
    }

    companion object {
        /**
         * Websocket is listed before polling, so the connection tries websocket first.
         */
        private val TRANSPORTS = arrayOf("websocket", "polling")
    }
}
