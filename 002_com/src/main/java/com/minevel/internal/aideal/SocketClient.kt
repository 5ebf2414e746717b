/*
 * Manages one Socket.IO connection to the host-plus-apikey URL. Every public call and every socket
 * event handler is funnelled onto a private HandlerThread, so the connecting, listener and
 * pendingConversion state is changed from that thread. Callers connect with a Listener and then
 * send init. The init acknowledgement marks the session initialized and releases a queued
 * conversion, while behaviours and other events are emitted directly. Disconnect blocks for up to
 * one second until the disconnect event signals a lock condition.
 */
package com.minevel.internal.aideal

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.internal.aideal.model.InitData
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONArray
import org.json.JSONObject
import java.util.Arrays
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class SocketClient(
    apikey: String,
    socketHost: String,
) {
    interface Listener {
        fun onConnected()
        fun onInitialized(distinctUser: JSONObject)
        fun onExternalCampaign(data: JSONObject)
    }

    /**
     * A dedicated looper thread is started at construction, and runOnSocketThread targets it.
     */
    private val thread = HandlerThread(SocketClient::class.java.simpleName).apply { start() }
    private val handler: Handler = Handler(thread.looper)

    /**
     * The lock and condition let disconnect() block the socket thread until the disconnect event
     * arrives, and that event signals from whichever thread delivers it.
     */
    private val lock = ReentrantLock()
    private val condition: Condition = lock.newCondition()

    /**
     * Set by connect() or a reconnect attempt, and cleared by the connect, error, reconnect and
     * disconnect events; it prevents a second socket.connect() while an attempt is running.
     */
    private var connecting = false
    private var listener: Listener? = null
    private val socket: Socket = IO.socket(socketHost + "/" + apikey, IO.Options().apply {
        this.multiplex = false
        this.transports = SocketClient.transports
    })

    @Volatile
    private var initialized = false
    /**
     * Holds only the latest conversion, so a second sendConversion before init overwrites one that
     * has not been sent.
     */
    private var pendingConversion: JSONObject? = null

    val isConnecting: Boolean get() = connecting
    val isConnected: Boolean get() = socket.connected()

    init {
        registerListeners()
    }

    fun connect(listener: Listener) = runOnSocketThread {
        // The listener is replaced even while a connection is in progress, so the latest caller
        // receives onConnected.
        this.listener = listener

        if (connecting) {
            Loggers.d("connect but is connecting: %s", listener)
            return@runOnSocketThread
        }

        Loggers.d("connect: %s", listener)
        connecting = true
        socket.connect()
    }

    fun disconnect() = runOnSocketThread {
        if (isConnected) {
            Loggers.d("disconnect")
            initialized = false
            socket.disconnect()
            // Wait briefly for the "disconnect" event to be received
            lock.withLock { condition.await(1, TimeUnit.SECONDS) }
        } else if (connecting) {
            Loggers.d("disconnect (connecting)")
            connecting = false
            socket.disconnect()
            initialized = false
        } else {
            Loggers.d("disconnect but already disconnected: %b, %b", connecting, isConnected)
        }
    }

    fun init(initData: InitData, listener: Listener) = runOnSocketThread {
        // Reset so that a conversion queued during the handshake waits for this init's
        // acknowledgement.
        initialized = false
        // The ack runs on the socket thread through AckWrapper; the cast throws unless the first
        // ack argument is a JSONObject.
        emit("init", initData.toJson(), Ack {
            initialized = true
            listener.onInitialized(it[0] as JSONObject)
            sendPendingConversion()
        })
    }

    fun sendConversion(data: JSONObject) = runOnSocketThread {
        pendingConversion = data
        sendPendingConversion()
    }

    fun sendBehaviors(behaviors: JSONArray) = runOnSocketThread {
        emit("user_behavior", behaviors)
    }

    /**
     * When already on the socket thread this emits immediately, otherwise it posts. Acks are
     * wrapped so their callbacks come back to the socket thread.
     */
    fun emit(event: String, arg: Any?, ack: Ack? = null) = runOnSocketThread {
        Loggers.d("send emit: %s, %s, %s", event, arg, ack)
        if (ack != null) {
            socket.emit(event, arg, AckWrapper(this, ack))
        } else {
            socket.emit(event, arg)
        }
    }

    // A conversion is only sent once the "init" handshake has been acknowledged
    private fun sendPendingConversion() {
        // For example, a conversion stored while initialized is false stays put; the init ack sets
        // initialized and calls this again, which clears the field and emits it.
        pendingConversion?.also {
            if (initialized) {
                pendingConversion = null
                emit("conversion", it)
            }
        }
    }

    private fun registerListeners() {
        // Reconnect events come from the Manager returned by io(), while connection and data
        // events come from the Socket itself.
        socket.io()
            .on("reconnect") { handleReconnect(it) }
            .on("reconnect_attempt") { handleReconnecting(it) }
            .on("reconnect_error") { handleReconnectError(it) }
            .on("reconnect_failed") { handleReconnectFailed(it) }

        socket
            .on("connect") { handleConnected(it) }
            .on("connect_error") { handleConnectError(it) }
            .on("disconnect") { handleDisconnect(it) }
            .on("external_campaign") { handleExternalCampaign(it) }
            .on("message") { handleMessage(it) }
    }

    private fun handleReconnect(args: Array<out Any>) = runOnSocketThread {
        Loggers.d("reconnect: %s", Arrays.toString(args))
        connecting = false
    }

    private fun handleReconnecting(args: Array<out Any>) = runOnSocketThread {
        Loggers.d("reconnecting: %s", Arrays.toString(args))
        connecting = true
    }

    private fun handleReconnectError(args: Array<out Any>) = runOnSocketThread {
        Loggers.d("reconnect error: %s", Arrays.toString(args))
        connecting = false
    }

    private fun handleReconnectFailed(args: Array<out Any>) = runOnSocketThread {
        Loggers.d("reconnect failed: %s", Arrays.toString(args))
        connecting = false
    }

    private fun handleConnected(args: Array<out Any>) = runOnSocketThread {
        Loggers.d("connected: %s", Arrays.toString(args))
        connecting = false
        listener?.onConnected()
    }

    private fun handleConnectError(args: Array<out Any>) = runOnSocketThread {
        Loggers.d("connect error: %s", Arrays.toString(args))
        connecting = false
    }

    private fun handleDisconnect(args: Array<out Any>) {
        // Signals directly instead of posting, because disconnect() may be blocking the socket
        // thread in await, and a posted signal would only run after the one-second timeout.
        lock.withLock {
            condition.signalAll()
        }
        runOnSocketThread {
            Loggers.d("disconnected: %s", Arrays.toString(args))
            connecting = false
        }
    }

    private fun handleExternalCampaign(args: Array<out Any>) = runOnSocketThread {
        Loggers.d("receive external campaign: %s", Arrays.toString(args))
        // The cast throws a ClassCastException on the socket thread if the first argument is not a
        // JSONObject.
        val data = args[0] as JSONObject
        listener?.onExternalCampaign(data)
    }

    private fun handleMessage(args: Array<out Any>) = runOnSocketThread {
        Loggers.d("message: %s", Arrays.toString(args))
    }

    private fun runOnSocketThread(runnable: Runnable) {
        // Runs inline when already on the socket thread, so a nested call such as emit from inside
        // a task runs in order without being posted again.
        if (Looper.myLooper() == thread.looper) {
            runnable.run()
        } else {
            handler.post(runnable)
        }
    }

    companion object {
        private val transports = arrayOf("websocket", "polling")

        /**
         * Gives AckWrapper access to the private runOnSocketThread.
         */
        fun postToSocketThread(client: SocketClient, runnable: Runnable) =
            client.runOnSocketThread(runnable)
    }
}
