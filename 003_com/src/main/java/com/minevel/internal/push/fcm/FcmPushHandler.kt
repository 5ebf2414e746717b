/*
 * Bridges Firebase Cloud Messaging to the app's push layer. initialize stores a weak context and a
 * translator, and handleRemoteMessage and onNewToken need both before they rebroadcast messages
 * and tokens as package-scoped intents. getToken blocks a worker thread while it fetches a token
 * from either the default FirebaseApp or a separately named app, which
 * initializeMinevelFirebaseApp finds or creates from encrypted options. Failures are logged and
 * turned into false or null instead of being thrown.
 */
package com.minevel.internal.push.fcm

import android.content.Context
import android.content.Intent
import androidx.annotation.WorkerThread
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.push.PushHandler
import com.minevel.common.security.SecurityUtil
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.MinevelFirebaseMessaging
import com.google.firebase.messaging.FirebaseMessaging
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class FcmPushHandler : PushHandler {

    companion object {
        /**
         * Set by initialize and null until it runs.
         */
        var instance: FcmPushHandler? = null

        private const val FIREBASE_APP_NAME = "Minevel"
    }

    /**
     * Held weakly so the handler does not keep the context alive; once it is cleared, every method
     * that needs a context returns false or null.
     */
    private var contextRef: WeakReference<Context>? = null
    private var translator: FcmPushTranslator? = null

    fun initialize(context: Context) {
        Loggers.d("initialize")

        instance = this
        contextRef = WeakReference(context)
        translator = FcmPushTranslator()
    }

    /**
     * Returns false when initialize has not run, the context is gone, or the translator rejects
     * the message; returns true only after the broadcast is sent.
     */
    fun handleRemoteMessage(message: Any?): Boolean {
        val context = validateContext()
        val translator = translator
        if (context == null || translator == null) {
            Loggers.d("handle remote message but not ready: %s, %s", context, translator)
            return false
        }

        val messageData = translateMessage(message) ?: return false

        val intent = Intent("com.minevel.common.push.PushHandler_RECEIVE_MESSAGE")
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(context.packageName)
        intent.putExtra("push_service", PushHandler.PushService.Firebase.name)
        // Intent extras need a Serializable map, so any other Map from the translator is copied
        // into a HashMap.
        if (messageData is HashMap<*, *>) intent.putExtra("message_data", messageData)
        else intent.putExtra("message_data", HashMap(messageData))
        context.sendBroadcast(intent)
        return true
    }

    override fun translateMessage(message: Any?): Map<String, String>? {
        return translator?.translate(message)
    }

    /**
     * Returns null when no task can be built, when the task fails, or when anything throws; it
     * must run off the main thread because it waits for the task to finish.
     */
    @WorkerThread
    override fun getToken(params: Map<String, String>?): String? {
        var token: String? = null
        // Only a value of "true", in any case, selects the Minevel key; a missing key or null
        // params give false.
        val useMinevelFirebaseKey = params?.get("useMinevelFcmKey").toBoolean()

        try {
            val task: Task<String>? = if (useMinevelFirebaseKey) {
                Loggers.d("start to get token (minevel)")
                getMinevelTokenTask()
            } else {
                Loggers.d("start to get token (default)")
                getDefaultTokenTask()
            }

            if (task != null) {
                // block the calling thread until the task completes
                val lock = ReentrantLock()
                val condition = lock.newCondition()
                // Listeners are added while the lock is held, so the completion listener cannot
                // signal until await has released the lock, and a task that finishes at once
                // cannot signal before the wait begins.
                lock.withLock {
                    task.addOnFailureListener {
                        Loggers.d(it, "failed to get token")
                    }.addOnSuccessListener {
                        Loggers.d("get token success: %s", it)
                        token = it
                    }.addOnCompleteListener {
                        Loggers.d("finish getting token")
                        lock.withLock { condition.signal() }
                    }
                    condition.await()
                }
            } else {
                Loggers.d("get token but no task")
            }
        } catch (e: Throwable) {
            Loggers.d(e, "failed to get token")
        }

        return token
    }

    /**
     * Broadcasts the new token, even a null one; returns false only when the context is gone.
     */
    fun onNewToken(token: String?): Boolean {
        val context = validateContext() ?: return false

        Loggers.d("onNewToken: %s", token)

        val intent = Intent("com.minevel.common.push.PushHandler_DEVICE_TOKEN_UPDATED")
        intent.setPackage(context.packageName)
        intent.putExtra("push_service", PushHandler.PushService.Firebase.name)
        intent.putExtra("token", token)
        context.sendBroadcast(intent)
        return true
    }

    private fun getDefaultTokenTask(): Task<String>? {
        var id: String? = null
        try {
            // The sender ID is read only for logging; FirebaseApp.getInstance throws when no
            // default app exists, and that path returns null.
            id = FirebaseApp.getInstance().options.gcmSenderId
            Loggers.d("get default token task: %s", id)
            return FirebaseMessaging.getInstance().token
        } catch (e: Throwable) {
            Loggers.d(e, "get default token task failed: %s", id)
            return null
        }
    }

    private fun getMinevelTokenTask(): Task<String>? {
        // No token task is possible without the named app, so a failed lookup or creation returns
        // null here.
        val app = initializeMinevelFirebaseApp() ?: return null

        // MinevelFirebaseMessaging is tried first; any exception there falls through to the
        // reflection path below.
        var task: Task<String>? = try {
            MinevelFirebaseMessaging.getInstance(app)?.token
        } catch (e: Throwable) {
            Loggers.d(e, "get minevel token task with minevel messaging failed")
            null
        }

        if (task == null) {
            try {
                // fall back to FirebaseMessaging.getInstance(FirebaseApp) by reflection
                var method: Method? = try {
                    FirebaseMessaging::class.java.getDeclaredMethod("getInstance", FirebaseApp::class.java)
                } catch (e: Throwable) {
                    null
                }
                // If the exact lookup failed, the first declared method that takes a single
                // FirebaseApp is used instead.
                if (method == null) {
                    method = FirebaseMessaging::class.java.declaredMethods
                        .firstOrNull { it.parameterTypes.size == 1 && it.parameterTypes.firstOrNull() == FirebaseApp::class.java }
                }
                if (method == null) {
                    Loggers.d("get minevel token task but no method")
                } else {
                    Loggers.d("get minevel token task")
                    method.isAccessible = true
                    // The method is invoked with a null receiver, so it must be static; a result
                    // that is not a FirebaseMessaging gives a null task.
                    task = (method.invoke(null, app) as? FirebaseMessaging)?.token
                }
            } catch (e: Throwable) {
                Loggers.d(e, "get minevel token task failed")
            }
        } else {
            Loggers.d("get minevel token task with minevel messaging")
        }

        return task
    }

    /**
     * Synchronized so that concurrent callers cannot both try to register the same named app,
     * which FirebaseApp rejects for a duplicate name.
     */
    @Synchronized
    private fun initializeMinevelFirebaseApp(): FirebaseApp? {
        val context = validateContext() ?: return null
        var app: FirebaseApp? = null
        try {
            // An app already registered with this sender ID is reused, so decryption and creation
            // happen only while no such app exists.
            app = FirebaseApp.getApps(context).find { it.options.gcmSenderId == "YOUR_FCM_SENDER_ID" }
            if (app == null) {
                val key = "YOUR_DECRYPTION_KEY".toByteArray()
                val apiKey = SecurityUtil.decryptAES("cb+PUIfN6uv5uXaPeo+nBg6xnsCTigPeNUxvNuiidV16IrTGEagKgx5TeYn7Cw572EKdftNQHA==:B2I/66lepUGyVe/X", key)
                val minevelFcmAppId = SecurityUtil.decryptAES("FKj/Rj0eKioD+zthgdYSlfoQS+LPxzNGgncBUqJgYuCILLiEQpyxdA5ZeX8hM20qXYQWygJuTg==:2Sr1GlrWSTTwwY9+", key)
                // The app is created only when both the API key and the application ID decrypt to
                // non-null values; otherwise app stays null and is returned as null.
                if (apiKey != null && minevelFcmAppId != null) {
                    Loggers.d("initialize Minevel FirebaseApp")
                    app = FirebaseApp.initializeApp(
                        context,
                        FirebaseOptions.Builder()
                            .setGcmSenderId("YOUR_FCM_SENDER_ID")
                            .setProjectId(SecurityUtil.decryptAES("vkZnoRRO/crvRhtIRow29riH38wfmeLhbiY/BgqI3IWLdXGKUFzz7w==:4j/T6aa3hpPsJpEB", key))
                            .setApiKey(apiKey)
                            .setApplicationId(minevelFcmAppId)
                            .build(),
                        FIREBASE_APP_NAME
                    )
                } else {
                    Loggers.d("initialize Minevel FirebaseApp but invalid key and app ID")
                }

                // disable data collection for the Minevel FirebaseApp
                try {
                    // Runs only on the creation path, so a reused app keeps whatever
                    // data-collection setting it already has.
                    app?.isDataCollectionDefaultEnabled = false
                } catch (e: Throwable) {
                    Loggers.d(e, "disable data collection failed")
                }
            } else {
                Loggers.d("Minevel FirebaseApp has already been initialized: %s", app.options.gcmSenderId)
            }
        } catch (e: Throwable) {
            Loggers.d(e, "initialize Minevel FirebaseApp failed")
        }

        return app
    }

    /**
     * Logs and returns null when initialize never ran or the weak reference has been cleared.
     */
    private fun validateContext(): Context? {
        val context = contextRef?.get()
        if (context == null) {
            Loggers.d("invalid context")
        }
        return context
    }

}
