/*
 * Connects Firebase Cloud Messaging to the app's push layer. initialize must run first: it stores
 * a weak Context and an FcmDataExtractor and publishes the handler through instance. Incoming
 * messages are turned into a map by the extractor and sent as a broadcast Intent limited to the
 * app's own package, and new tokens are broadcast the same way. getToken uses either the default
 * FirebaseApp or a separately initialized app named "Minevel" to get a token Task, then blocks the
 * calling thread until that task completes. Failures come back as the second element of the
 * returned Pair instead of being thrown.
 */
package com.minevel.internal.push.fcm

import android.content.Context
import android.content.Intent
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.push.PushHandler
import com.minevel.common.security.SecurityUtil
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.HashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.collections.firstOrNull
import kotlin.concurrent.withLock
import kotlin.text.Charsets

internal class FcmPushHandler : PushHandler {

    companion object {
        /**
         * Null until initialize runs. Only this class can assign it, and the last handler
         * initialized replaces any earlier one.
         */
        @JvmStatic
        internal var instance: FcmPushHandler? = null
            private set
    }

    /**
     * The weak reference does not keep the Context alive. Once it is collected, the context getter
     * returns null, and the message, token and app-initialization paths then give up.
     */
    private var contextRef: WeakReference<Context>? = null

    private var messageTranslator: FcmDataExtractor? = null

    /**
     * Recomputed on every access from the default FirebaseApp. Any throwable, such as when no
     * default app exists, is returned as the second element. senderId is declared outside the try
     * so the catch can log it if it was read before the failure.
     */
    private val fetchDefaultToken: Pair<Task<String>?, Throwable?>
        get() {
            var senderId: String? = null
            return try {
                senderId = FirebaseApp.getInstance().options.gcmSenderId
                Loggers.d("get default token task: %s", senderId)
                Pair(FirebaseMessaging.getInstance().token, null)
            } catch (e: Throwable) {
                Loggers.d(e, "get default token task failed: %s", senderId)
                Pair(null, e)
            }
        }

    /**
     * Gives (null, null) when no Minevel app is available. Otherwise it tries three routes in
     * order and stops at the first that yields a task: the direct call, then a reflective
     * getInstance(FirebaseApp), then any declared method taking one FirebaseApp. A failure in the
     * direct call is only logged and not returned.
     */
    private val fetchMinevelToken: Pair<Task<String>?, Throwable?>
        get() {
            val app = initFirebaseApp() ?: return Pair(null, null)

            var task: Task<String>? = null
            var thrownToBeLogged: Throwable? = null
            // The run block lets return@run skip the reflective routes once the direct call has
            // produced a task.
            run {
                try {
                    val messaging = com.google.firebase.messaging.a.a.a(app)
                    task = messaging?.token
                } catch (error: Throwable) {
                    Loggers.d(error, "get minevel token task with minevel messaging failed")
                }

                if (task != null) {
                    Loggers.d("get minevel token task with minevel messaging")
                    return@run // success
                }

                // runCatching turns a missing getInstance(FirebaseApp) into null so that the
                // broader search below runs.
                val getMethod : Method? = runCatching {
                    FirebaseMessaging::class.java.getDeclaredMethod("getInstance", FirebaseApp::class.java)
                }.getOrNull()

                var err: Throwable? = null
                // fall back to any declared method taking a single FirebaseApp
                val method = getMethod ?: run{
                    try{
                        val declaredMethods = FirebaseMessaging::class.java.declaredMethods
                        declaredMethods.find {
                            it.parameterTypes.size == 1 && it.parameterTypes.firstOrNull() == FirebaseApp::class.java
                        }
                    }catch (error: Throwable) {
                        err = error
                        null
                    }
                }

                // Invoke only if the search itself did not throw. If no method was found, task and
                // err both stay null, and getToken then reports its own IllegalStateException.
                if (err == null) {
                    if (method != null) {
                        try {
                            Loggers.d("get minevel token task")
                            // The method is called with a null receiver, so it has to be static. A
                            // non-static match throws, and that error lands in err. A return value
                            // that is not FirebaseMessaging leaves task null.
                            method.isAccessible = true
                            task = (method.invoke(null, app) as? FirebaseMessaging)?.token
                        } catch (error: Throwable) {
                            err = error
                        }
                    } else {
                        Loggers.d("get minevel token task but no method")
                    }
                }

                err?.let {
                    thrownToBeLogged = it
                    Loggers.d(it, "get minevel token task failed")
                }
            }
            return Pair(task, thrownToBeLogged)
        }

    /**
     * Synchronized so two threads cannot both call initializeApp with the name "Minevel";
     * FirebaseApp rejects a duplicate app name.
     */
    @Synchronized
    private fun initFirebaseApp(): FirebaseApp? {
        // Without a live Context no app can be looked up or created.
        val context = context ?: return null

        var app: FirebaseApp? = null
        try {
            // Reuses an app already registered with this sender ID, so later calls skip decryption
            // and initialization.
            app = FirebaseApp.getApps(context).find { it.options.gcmSenderId == "YOUR_GCM_SENDER_ID" }

            if (app != null) {
                Loggers.d("Minevel FirebaseApp has already been initialized: %s", app.options.gcmSenderId)
                return app
            }

            // All three decryptions use the same key bytes. Only the API key and app ID are
            // checked for null; the project ID is passed on as returned.
            val keyBytes = "YOUR_AES_KEY_16B".toByteArray(Charsets.UTF_8)
            val privateKey = SecurityUtil.decryptAES("cb+PUIfN6uv5uXaPeo+nBg6xnsCTigPeNUxvNuiidV16IrTGEagKgx5TeYn7Cw572EKdftNQHA==:B2I/66lepUGyVe/X", keyBytes)
            val appId = SecurityUtil.decryptAES("FKj/Rj0eKioD+zthgdYSlfoQS+LPxzNGgncBUqJgYuCILLiEQpyxdA5ZeX8hM20qXYQWygJuTg==:2Sr1GlrWSTTwwY9+", keyBytes)
            // If either decrypt returns null, no app is created. The minevel fetch then yields
            // (null, null).
            if (privateKey != null && appId != null) {
                Loggers.d("initialize Minevel FirebaseApp")
                val option = FirebaseOptions.Builder()
                    .setGcmSenderId("YOUR_GCM_SENDER_ID")
                    .setProjectId(SecurityUtil.decryptAES("vkZnoRRO/crvRhtIRow29riH38wfmeLhbiY/BgqI3IWLdXGKUFzz7w==:4j/T6aa3hpPsJpEB", keyBytes))
                    .setApiKey(privateKey)
                    .setApplicationId(appId)
                    .build()
                // If the name is already taken, this throws. The outer catch logs it and app stays
                // null.
                app = FirebaseApp.initializeApp(context, option, "Minevel")

                try {
                    // Turns off data collection for this secondary app only. If that fails, the
                    // app is still returned.
                    app.setDataCollectionDefaultEnabled(false as Boolean?)
                } catch (error: Throwable) {
                    Loggers.d(error, "disable data collection failed")
                }
            } else {
                Loggers.d("initialize Minevel FirebaseApp but invalid key and app ID")
            }
        } catch (error: Throwable) {
            Loggers.d(error, "initialize Minevel FirebaseApp failed")
        }
        return app
    }

    private val context: Context?
        get() = contextRef?.get() ?: run {
            Loggers.d("invalid context")
            null
        }

    /**
     * Each call replaces the stored context, extractor and instance.
     */
    override fun initialize(context: Context) {
        Loggers.d("initialize")
        instance = this
        contextRef = WeakReference(context)
        messageTranslator = FcmDataExtractor()
    }

    /**
     * Returns false when the handler is not initialized, the Context is gone, or the extractor
     * yields null. Returns true once the broadcast has been sent.
     */
    fun handleRemoteMessage(message: Any?): Boolean {
        val context = context
        val messageTranslator = messageTranslator
        if (context == null || messageTranslator == null) {
            Loggers.d("handle remote message but not ready: %s, %s", context, messageTranslator)
            return false
        }

        val data = translateMessage(message)
        return if (data != null) {
            Intent("com.minevel.common.push.PushHandler_RECEIVE_MESSAGE").apply {
                setPackage(context.packageName)
                putExtra("push_service", PushHandler.PushService.Firebase.name)
                // putExtra needs a Serializable value. A HashMap is sent as is, and any other Map
                // is copied into one.
                if (data is HashMap<*, *>) { putExtra("message_data", data) } else { putExtra("message_data", HashMap(data)) }
            }.let {
                context.sendBroadcast(it)
                true
            }
        } else {
            false
        }
    }

    /**
     * Returns null before initialize, because the extractor is still unset.
     */
    override fun translateMessage(message: Any?): Map<Any?, Any?>? {
        return messageTranslator?.extractData(message)
    }

    override fun getToken(params: Map<Any?, Any?>?): Pair<Any?, Throwable?> {
        var token: String? = null
        var getTokenError: Throwable? = null
        // The flag is read as a String and parsed with toBoolean, which ignores case. A missing
        // key, null params or any text other than "true" selects the default app.
        val useMinevel = (params?.get("useMinevelFcmKey") as String?)?.toBoolean() ?: false
        try {
            val (task, taskError) = if (useMinevel) {
                Loggers.d("start to get token (minevel)")
                fetchMinevelToken
            } else {
                Loggers.d("start to get token (default)")
                fetchDefaultToken
            }

            // Passes on the fetch error if there is one. Otherwise it reports a new
            // IllegalStateException, as when no Minevel app could be created.
            if (task == null) {
                Loggers.d("get token but no task")
                getTokenError = taskError ?: IllegalStateException("Get FCM token but invalid task")
                return Pair(token, getTokenError)
            }

            // The lock is held while the listeners are attached. The completion listener must take
            // the same lock to signal, so it cannot signal until await has released the lock, and
            // the wake-up cannot be missed.
            val lock = ReentrantLock()
            val condition = lock.newCondition()
            // block until the task completes and signals the condition
            lock.withLock {
                val onSuccess: (String) -> Unit = { result ->
                    Loggers.d("get token success: %s", result)
                    token = result
                }
                task.addOnFailureListener { failure ->
                    Loggers.d(failure, "failed to get token")
                    getTokenError = failure
                }
                    .addOnSuccessListener(onSuccess)
                    .addOnCompleteListener {
                        Loggers.d("finish getting token")
                        lock.withLock { condition.signal() }
                    }
                // Waits with no timeout. token and getTokenError are set by the listeners and read
                // after the wait ends.
                condition.await()
            }
        } catch (e: Throwable) {
            Loggers.d(e, "failed to get token")
            getTokenError = e
        }
        return Pair(token, getTokenError)
    }

    /**
     * Returns false when the Context is gone. Otherwise it broadcasts the token to the app's own
     * package, even when the token is null.
     */
    fun onNewToken(token: String?): Boolean {
        val context = context ?: return false
        Loggers.d("onNewToken: %s", token)
        return Intent("com.minevel.common.push.PushHandler_DEVICE_TOKEN_UPDATED").apply {
            setPackage(context.packageName)
            putExtra("push_service", PushHandler.PushService.Firebase.name)
            putExtra("token", token)
        }.let {
            context.sendBroadcast(it)
            true
        }
    }
}
