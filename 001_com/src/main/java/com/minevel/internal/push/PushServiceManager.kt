/*
 * Receives push broadcasts and keeps per-service state that several threads share: deviceTokens
 * and pushServiceParams, both synchronized maps. setup decides whether the Firebase handler stays
 * registered and which params it gets. logDeviceTokens later passes those params to each handler's
 * getToken, so setup must run first for them to apply. onReceive makes sure a push object exists
 * and then dispatches either a message or a token update. A token update re-reports tokens only
 * when an earlier token was recorded for that service and the new one differs.
 */
package com.minevel.internal.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.common.MinevelLogger
import com.minevel.common.push.PushHandler
import com.minevel.common.push.PushHandler.PushService
import com.minevel.internal.MinevelCore
import com.minevel.sdk.Minevel
import java.util.Collections

class PushServiceManager : BroadcastReceiver() {

    companion object {

        val deviceTokens: MutableMap<PushHandler.PushService, String> =
            Collections.synchronizedMap(mutableMapOf())
        val pushServiceParams: MutableMap<PushHandler.PushService, Map<String, String>> =
            Collections.synchronizedMap(mutableMapOf())

        /**
         * Synchronized so two setups cannot interleave their writes to the registry and the params
         * map. Turning FCM off removes the Firebase handler, so translation and token logging skip
         * it afterwards.
         */
        @JvmStatic
        @Synchronized
        fun setup(params: PushSetupParams) {
            MinevelLogger.d("setup: %s", params)
            if (params.isFcmEnabled()) {
                val handler: PushHandler? = PushHandler.pushHandlers[PushService.Firebase]
                if (handler != null) {
                    MinevelLogger.d("fcm handler: %s", handler)
                    pushServiceParams[PushService.Firebase] =
                        mutableMapOf("useMinevelFcmKey" to params.isUseMinevelFcmKey().toString())
                } else {
                    MinevelLogger.d("setup fcm but no handler")
                }
            } else {
                MinevelLogger.d("fcm is disabled")
                PushHandler.pushHandlers.remove(PushService.Firebase)
            }
        }

        /**
         * Tries handlers in the iteration order of pushHandlers and returns the first non-null
         * translation. It returns null when no handler recognises the message or none is
         * registered.
         */
        @JvmStatic
        fun translateMessage2(message: Any?): Map<String, String>? {
            for (handler in PushHandler.pushHandlers.values) {
                val data: Map<String, String>? = handler.translateMessage(message)
                if (data != null) {
                    return data
                }
            }
            return null
        }

        /**
         * Starts one thread per registered handler so the fetches overlap, then joins them all.
         * The caller therefore blocks until the slowest fetch finishes; with two handlers, two
         * threads run and both must end.
         */
        @JvmStatic
        fun logDeviceTokens(context: Context) {
            MinevelLogger.d("start logging device tokens")
            val threads: MutableList<Thread> = mutableListOf()
            for ((service, handler) in PushHandler.pushHandlers) {
                threads.add(Thread { logDeviceToken(handler, service, context) })
            }
            threads.forEach { it.start() }
            threads.forEach { it.join() }
            MinevelLogger.d("finish logging device tokens")
        }

        private fun logDeviceToken(
            pushHandler: PushHandler,
            pushService: PushService,
            context: Context
        ) {
            // Any Throwable from getToken is caught here, so a failed service only logs and cannot
            // break the join in logDeviceTokens. The params are null for a service that setup
            // never configured.
            try {
                val token: String? = pushHandler.getToken(pushServiceParams[pushService])
                if (token != null) {
                    // This write can happen from several fetch threads at once, which the
                    // synchronized map tolerates.
                    deviceTokens[pushService] = token
                    EventTracker.getInstance(context).setAttribute("gcmId", token)
                    EventTracker.getInstance(context).setAttribute("qgFcm", true)
                    MinevelLogger.d("logged device token [%s]: %s", pushService, token)
                } else {
                    MinevelLogger.d("no device token [%s]", pushService)
                }
            } catch (e: Throwable) {
                MinevelLogger.d(e, "handle message failed [%s]", pushService)
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            return
        }
        MinevelLogger.d("onReceive: %s", intent)
        // createPush runs before the action check, so even broadcasts with an unknown action still
        // create the push object.
        val sdk: MinevelCore = MinevelCore.getInstance2()
        sdk.createPush(context)
        when (intent.action) {
            "com.minevel.common.push.PushHandler_RECEIVE_MESSAGE" -> handleRemoteMessage(intent)
            "com.minevel.common.push.PushHandler_DEVICE_TOKEN_UPDATED" -> handleTokenUpdated(context, intent)
        }
    }

    private fun handleRemoteMessage(intent: Intent) {
        val serviceName: String = intent.getStringExtra("push_service") ?: let {
            MinevelLogger.d("Handle remote message payload but invalid push service")
            return
        }
        // valueOf throws for names that are not enum constants. That case is logged and the
        // message is dropped.
        val pushService: PushService = try {
            PushService.valueOf(serviceName)
        } catch (e: Throwable) {
            MinevelLogger.d(e, "Handle remote message payload but invalid push service: %s", serviceName)
            return
        }

        // Android 13 and later use the typed getSerializableExtra. Older versions use the untyped
        // call plus a safe cast. Any failure while reading the extra is treated as missing data.
        val data: HashMap<*, *>? = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra("message_data", HashMap::class.java)
            } else {
                intent.getSerializableExtra("message_data") as? HashMap<*, *>
            }
        } catch (e: Throwable) {
            null
        }
        if (data == null) {
            MinevelLogger.d("Handle remote message payload but invalid no data: %s", pushService)
            return
        }
        // The entries' key and value types are not checked before the handover.
        @Suppress("UNCHECKED_CAST")
        Minevel.handlePushMessage(data as Map<String, String>)
    }

    private fun handleTokenUpdated(context: Context, intent: Intent) {
        val serviceName: String = intent.getStringExtra("push_service") ?: let {
            MinevelLogger.d("Receive token updated but invalid push service")
            return
        }
        val pushService: PushService = try {
            PushService.valueOf(serviceName)
        } catch (e: Throwable) {
            MinevelLogger.d(e, "Receive token updated but invalid push service: %s", serviceName)
            return
        }

        val token: String = intent.getStringExtra("token") ?: let {
            MinevelLogger.d("Receive token updated but invalid no token: %s", pushService)
            return
        }
        // An unchanged token is ignored. So is a first token for a service that was never
        // recorded, which only logDeviceToken stores. Only a real change, for example from "a" to
        // "b", is stored and leads to a full re-report.
        val oldToken: String? = deviceTokens[pushService]
        if (oldToken == token) {
            MinevelLogger.d("Receive token updated but not changed: %s, %s", pushService, token)
            return
        }
        if (oldToken == null) {
            MinevelLogger.d("Device token updated (not handle) [%s]: %s", pushService, token)
            return
        }

        MinevelLogger.d("Device token updated [%s]: %s", pushService, token)
        deviceTokens[pushService] = token
        // The new token is stored first, then every service's token is fetched and reported again.
        // This runs on a separate thread so the receiver does not wait for the fetches.
        Thread { logDeviceTokens(context) }.start()
    }
}
