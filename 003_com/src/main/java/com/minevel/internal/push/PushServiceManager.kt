/*
 * Receives broadcasts from push handlers and keeps per-service device tokens and setup parameters
 * in shared synchronized maps. onReceive makes sure push is initialized, then either forwards a
 * message's data map to Minevel.handlePushMessage or compares a new token with the stored one.
 * When a stored token changes, the profile is reported again. setup decides whether the Firebase
 * handler takes part. logDeviceTokens asks every remaining handler for its token in parallel,
 * storing each one and logging it to Coordinator as the gcmId profile value, which getDeviceToken
 * later reads back.
 */
package com.minevel.internal.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.WorkerThread
import com.minevel.aiqua.sdk.Coordinator
import com.minevel.aiqua.sdk.Utility
import com.minevel.common.MinevelLogger
import com.minevel.common.push.PushHandler
import com.minevel.common.push.PushHandler.PushService
import com.minevel.internal.MinevelSdk
import com.minevel.sdk.Minevel
import java.util.Collections

class PushServiceManager : BroadcastReceiver() {

  override fun onReceive(context: Context?, intent: Intent?) {
    if (context == null || intent == null) return

    MinevelLogger.Loggers.d("onReceive: %s", intent)

    // Done before dispatch so that Minevel.handlePushMessage runs against initialized push.
    MinevelSdk.get().initPushIfNecessary(context)

    // Any other action is ignored.
    when (intent.action) {
      "com.minevel.common.push.PushHandler_RECEIVE_MESSAGE" -> handleReceiveMessage(intent)
      "com.minevel.common.push.PushHandler_DEVICE_TOKEN_UPDATED" -> handleTokenUpdated(context, intent)
    }
  }

  private fun handleReceiveMessage(intent: Intent) {
    val pushServiceString = intent.getStringExtra("push_service")
    if (pushServiceString == null) {
      MinevelLogger.Loggers.d("Handle remote message payload but invalid push service")
      return
    }
    val pushService = try {
      // valueOf throws for a name that is not a PushService constant, which ends handling.
      PushService.valueOf(pushServiceString)
    } catch (e: Throwable) {
      MinevelLogger.Loggers.d(e, "Handle remote message payload but invalid push service: %s", pushServiceString)
      return
    }

    val messageData = try {
      // From API 33 the typed getSerializableExtra is used because the untyped one is deprecated
      // there; either result is then cast to HashMap, and anything else becomes null.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent.getSerializableExtra("message_data", HashMap::class.java)
      } else {
        intent.getSerializableExtra("message_data")
      } as? HashMap<*, *>
    } catch (e: Throwable) {
      null
    }
    if (messageData == null) {
      MinevelLogger.Loggers.d("Handle remote message payload but invalid no data: %s", pushService)
      return
    }

    Minevel.handlePushMessage(messageData)
  }

  private fun handleTokenUpdated(context: Context, intent: Intent) {
    val pushServiceString = intent.getStringExtra("push_service")
    if (pushServiceString == null) {
      MinevelLogger.Loggers.d("Receive token updated but invalid push service")
      return
    }
    val pushService = try {
      PushService.valueOf(pushServiceString)
    } catch (e: Throwable) {
      MinevelLogger.Loggers.d(e, "Receive token updated but invalid push service: %s", pushServiceString)
      return
    }

    val deviceToken = intent.getStringExtra("token")
    if (deviceToken == null) {
      MinevelLogger.Loggers.d("Receive token updated but invalid no token: %s", pushService)
      return
    }

    // Three cases: a token equal to the stored one ends here; with no stored token it is only
    // logged and the map is left unchanged; a different stored token is replaced and the profile
    // is logged again.
    val originalToken = deviceTokens[pushService]
    if (originalToken == deviceToken) {
      MinevelLogger.Loggers.d("Receive token updated but not changed: %s, %s", pushService, deviceToken)
      return
    } else if (originalToken == null) {
      MinevelLogger.Loggers.d("Device token updated (not handle) [%s]: %s", pushService, deviceToken)
    } else {
      MinevelLogger.Loggers.d("Device token updated [%s]: %s", pushService, deviceToken)
      deviceTokens[pushService] = deviceToken
      // On a worker: logDeviceTokens blocks until every handler's getToken call has finished.
      Utility.logFcmId(context)
    }
  }

  companion object {
    /**
     * Both maps are shared by every receiver instance and by the worker threads in
     * logDeviceTokens, hence the synchronized wrappers.
     */
    private val deviceTokens = Collections.synchronizedMap(mutableMapOf<PushService, String>())
    private val pushServiceParams = Collections.synchronizedMap(mutableMapOf<PushService, Map<String, String>>())

    //
    // Push service handling
    //

    @JvmStatic
    @Synchronized
    fun setup(params: PushServiceParams) {
      MinevelLogger.Loggers.d("setup: %s", params)

      // With FCM enabled, parameters are stored only if a Firebase handler is registered, e.g.
      // useMinevelFcmKey true is stored as the string "true"; with FCM disabled the handler is
      // removed, so translateMessage and logDeviceTokens skip it.
      if (params.enableFcm) {
        val fcmHandler = PushHandler.pushHandlers[PushService.Firebase]
        if (fcmHandler != null) {
          MinevelLogger.Loggers.d("fcm handler: %s", fcmHandler)
          pushServiceParams[PushService.Firebase] = mutableMapOf<String, String>().also {
            it["useMinevelFcmKey"] = params.useMinevelFcmKey.toString()
          }
        } else {
          MinevelLogger.Loggers.d("setup fcm but no handler")
        }
      } else {
        MinevelLogger.Loggers.d("fcm is disabled")
        PushHandler.pushHandlers.remove(PushService.Firebase)
      }
    }

    @JvmStatic
    fun translateMessage(message: Any?): Map<String, String>? {
      // Handlers are tried in map order and the first non-null translation wins.
      PushHandler.pushHandlers.values.forEach { pushHandler ->
        val messageData = pushHandler.translateMessage(message)
        if (messageData != null) {
          return messageData
        }
      }
      return null
    }

    @WorkerThread
    @JvmStatic
    fun logDeviceTokens(context: Context) {
      MinevelLogger.Loggers.d("start logging device tokens")
      val threads = mutableListOf<Thread>()
      // One thread per handler lets slow getToken calls overlap; all threads are started, then
      // each is joined, so with handlers taking 2 s and 3 s the call returns after about 3 s.
      PushHandler.pushHandlers.forEach { (pushService, pushHandler) ->
        val thread = Thread {
          try {
            // A service that setup did not configure gets null parameters.
            val deviceToken = pushHandler.getToken(pushServiceParams[pushService])
            if (deviceToken != null) {
              deviceTokens[pushService] = deviceToken
              Coordinator.getInstance(context).logProfile("gcmId", deviceToken)
              Coordinator.getInstance(context).logProfile("qgFcm", true)
              MinevelLogger.Loggers.d("logged device token [%s]: %s", pushService, deviceToken)
            } else {
              MinevelLogger.Loggers.d("no device token [%s]", pushService)
            }
          } catch (e: Throwable) {
            // A failing handler is only logged and does not stop the others.
            MinevelLogger.Loggers.d(e, "handle message failed [%s]", pushService)
          }
        }
        threads.add(thread)
      }
      threads.forEach { thread ->
        thread.start()
      }
      threads.forEach { thread ->
        thread.join()
      }
      MinevelLogger.Loggers.d("finish logging device tokens")
    }

    @JvmStatic
    fun getDeviceToken(pushService: PushService): String? {
      return deviceTokens[pushService]
    }
  }
}
