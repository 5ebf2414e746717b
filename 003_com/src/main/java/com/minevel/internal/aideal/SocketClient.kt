/*
 * Wraps one Socket.IO connection to the host and API key path and runs the public calls and most
 * socket events on a private HandlerThread, so connecting, listener and pendingConversion are
 * written on that one thread. A caller connects with a Listener, then calls sendInit; conversion
 * data from sendConversionData is held until the server acknowledges init, then emitted once.
 * disconnect() blocks the worker thread for up to one second until the "disconnect" event handler
 * signals the shared condition. Event handlers update the connecting flag and pass connect,
 * campaign and reply events to the listener.
 */
package com.minevel.internal.aideal

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import androidx.annotation.VisibleForTesting
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.internal.aideal.model.InitData
import com.syleza.qg.BuildConfig
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.parser.Packet
import java.util.Arrays
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONArray
import org.json.JSONObject

internal class SocketClient {

    interface Listener {
        fun onConnect()
        fun onReceive(attributes: JSONObject)
        fun onReply(reply: JSONObject)
    }

    companion object {
        private const val MULTIPLEX = false
        private val TRANSPORTS = arrayOf("websocket", "polling")
    }

    val isConnected: Boolean
        get() = socket.connected()

    /**
     * True from a "connecting" or "reconnecting" event until a connect, error, timeout, reconnect
     * or disconnect event; connect() reads it to avoid calling socket.connect() twice.
     */
    var connecting: Boolean = false
        private set

    /**
     * Started here because workerHandler, on the next line, binds to its looper, so the two fields
     * must stay in this order.
     */
    private val handlerThread = HandlerThread(SocketClient::class.java.simpleName).apply { start() }
    private val workerHandler = Handler(handlerThread.looper)
    private val socket: Socket
    /**
     * Holds only the latest payload; a second sendConversionData before init is acknowledged
     * replaces the first.
     */
    private var pendingConversion: JSONObject? = null
    private var listener: Listener? = null
    private val disconnectLock = ReentrantLock()
    private val disconnectLockCondition = disconnectLock.newCondition()
    /**
     * Set only by the init acknowledgement and cleared by sendInit and disconnect, so after a
     * reconnect conversions wait for a fresh init reply.
     */
    @Volatile private var receivedInitAct = false

    constructor(apikey: String, socketHost: String) {
        val builder = IO.Options().apply {
            multiplex = MULTIPLEX
            transports = TRANSPORTS
        }
        // For host H and key K this gives "H/K", so the API key is used as the Socket.IO
        // namespace.
        val host = "$socketHost/$apikey"
        socket = IO.socket(host, builder)

        registerEvents()
    }

    @VisibleForTesting
    internal constructor(socket: Socket) {
        this.socket = socket

        registerEvents()
    }

    fun connect(listener: Listener) {
        execute {
            // The listener is replaced even while a connection attempt is running, so the newest
            // listener receives onConnect.
            this@SocketClient.listener = listener
            if (connecting) {
                Loggers.d("connect but is connecting: %s", listener)
            } else {
                Loggers.d("connect: %s", listener)
                socket.connect()
            }
        }
    }

    fun disconnect() {
        execute {
            if (isConnected) {
                Loggers.d("disconnect")
                receivedInitAct = false

                // socket's disconnect is async; the disconnect-event handler signals when it is done
                socket.disconnect()

                // wait until disconnected, at most one second
                disconnectLock.lock()
                try {
                    // Returns when the disconnect handler signals or after one second, whichever
                    // comes first; a timeout is not reported.
                    disconnectLockCondition.await(1, TimeUnit.SECONDS)
                } finally {
                    disconnectLock.unlock()
                }
            } else if (connecting) {
                Loggers.d("disconnect (connecting)")
                connecting = false
                socket.disconnect()
                receivedInitAct = false
            } else {
                Loggers.d("disconnect but already disconnected: %b, %b", connecting, isConnected)
            }
        }
    }

    fun sendInit(initData: InitData, listener: Listener) {
        execute {
            receivedInitAct = false
            // The ack is routed through the worker thread, so the flag update, the reply and the
            // flush of pending conversion data run in order with other queued work; the reply is
            // read as a JSONObject from the first argument.
            sendEmit("init", initData.toJsonObject(), Ack { objs ->
                receivedInitAct = true
                listener.onReply(objs[0] as JSONObject)
                sendingPendingConversionData()
            })
        }
    }

    fun sendConversionData(data: JSONObject) {
        execute {
            pendingConversion = data
            sendingPendingConversionData()
        }
    }

    fun sendBehavior(behaviors: JSONArray) {
        execute { sendEmit("user_behavior", behaviors) }
    }

    /**
     * When an ack is given, it is wrapped so that a callback arriving on the socket's thread is
     * re-posted to the worker thread.
     */
    fun sendEmit(event: String, arg: Any?, ack: Ack? = null) {
        execute {
            Loggers.d("send emit: %s, %s, %s", event, arg, ack)
            ack?.let {
                socket.emit(event, arg, Ack { objs ->
                    execute {
                        it.call(*objs)
                    }
                })
            } ?: socket.emit(event, arg)
        }
    }

    /**
     * Called both when conversion data arrives and when init is acknowledged, so whichever comes
     * second sends it; for example, data queued before the ack is emitted from the ack callback.
     */
    private fun sendingPendingConversionData() {
        if (!receivedInitAct || pendingConversion == null) return

        // Running on the worker thread, sendEmit executes inline, so the payload is emitted before
        // the field is cleared.
        sendEmit("conversion", pendingConversion)
        pendingConversion = null
    }

    private fun registerEvents() {
        if (BuildConfig.DEBUG) {
            // Debug builds log every raw packet seen by the manager.
            socket.io().on("packet") { value -> (value[0] as? Packet<*>)?.let {
                Loggers.d("packet: %d, %d, %d, %s, %s, %s",
                    it.id, it.type, it.attachments, it.data, it.query, it.nsp) }
            }
        }

        socket.on("connect") { value ->
            execute {
                Loggers.d("connected: %s", Arrays.toString(value))
                connecting = false
                listener?.onConnect()
            }

        }.on("connecting") { value ->
            execute {
                Loggers.d("connecting: %s", Arrays.toString(value))
                connecting = true
            }
        }.on("connect_error") { value ->
            execute {
                Loggers.d("connect error: %s", Arrays.toString(value))
                connecting = false
            }
        }.on("connect_timeout") { value ->
            execute {
                Loggers.d("connect timeout: %s", Arrays.toString(value))
                connecting = false
            }
        }.on("reconnect") { value ->
            execute {
                Loggers.d("reconnect: %s", Arrays.toString(value))
                connecting = false
            }
        }.on("reconnecting") { value ->
            execute {
                Loggers.d("reconnecting: %s", Arrays.toString(value))
                connecting = true
            }
        }.on("reconnect_error") { value ->
            execute {
                Loggers.d("reconnect error: %s", Arrays.toString(value))
                connecting = false
            }
        }.on("reconnect_failed") { value ->
            execute {
                Loggers.d("reconnect failed: %s", Arrays.toString(value))
                connecting = false
            }
        }.on("disconnect") { value ->
            disconnectLock.lock()
            try {
                disconnectLockCondition.signalAll()
            } finally {
                disconnectLock.unlock()
            }
            execute {
                Loggers.d("disconnected: %s", Arrays.toString(value))
                connecting = false
            }
        }

        socket.on("external_campaign") { value ->
            execute {
                Loggers.d("receive external campaign: %s", Arrays.toString(value))
                // Expects the campaign payload as a JSONObject in the first argument.
                listener?.onReceive(value[0] as JSONObject)
            }
        }.on("error") { value ->
            execute {
                Loggers.d("error: %s", Arrays.toString(value))
            }
        }.on("message") { value ->
            execute {
                Loggers.d("message: %s", Arrays.toString(value))
            }
        }.on("ping") { value ->
            execute {
                Loggers.d("ping: %s", Arrays.toString(value))
            }
        }.on("pong") { value ->
            execute {
                Loggers.d("pong: %s", Arrays.toString(value))
            }
        }
    }

    @VisibleForTesting
    internal fun execute(runnable: Runnable) {
        with(handlerThread.looper) {
            if (Looper.myLooper() == this) {
                runnable.run()
            } else {
                workerHandler.post(runnable)
            }
        }
    }
}
