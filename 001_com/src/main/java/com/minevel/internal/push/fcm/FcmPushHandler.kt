/*
 * Bridges Firebase Cloud Messaging into the app through broadcasts: incoming messages and
 * refreshed tokens become package-scoped intents tagged with the Firebase push service name.
 * initialize must run first, since it keeps a weak reference to the context, creates the parser
 * and publishes the handler as instance; before that, handleRemoteMessage and onNewToken return
 * false. getToken blocks its thread until a Firebase token task finishes. It takes that task
 * either from the default FirebaseApp or from a separately named app that initializeFirebaseApp
 * creates once, with a fixed sender ID and decrypted options. Failures while getting a token are
 * logged and end in a null token rather than an exception.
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
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref

class FcmPushHandler : PushHandler {
    companion object {
        /**
         * Set by initialize to the most recently initialized handler; only this class can assign
         * it.
         */
        var instance: FcmPushHandler? = null
            private set

        /**
         * Returns the default app's token task, or null if the app or its messaging instance
         * cannot be obtained; senderId is declared outside the try so the failure log can still
         * show it when only the messaging lookup failed.
         */
        private fun getDefaultToken(): Task<String>? {
            var senderId: String? = null
            return try {
                senderId = FirebaseApp.getInstance().options.gcmSenderId
                Loggers.d("get default token task: %s", senderId)
                FirebaseMessaging.getInstance().token
            } catch (t: Throwable) {
                Loggers.d(t, "get default token task failed: %s", senderId)
                null
            }
        }
    }

    /**
     * Held weakly so the handler does not keep the context alive; once it is collected, the
     * context getter returns null and no more broadcasts are sent.
     */
    private var contextRef: WeakReference<Context>? = null

    private var messageParser: RemoteMessageParser? = null

    fun initialize(context: Context) {
        Loggers.d("initialize")
        instance = this
        contextRef = WeakReference(context)
        messageParser = RemoteMessageParser()
    }

    /**
     * Returns true only when the parser yields data and a broadcast was sent; input that is not a
     * RemoteMessage, or lacks a sender or data, gives null from the parser and false here.
     */
    fun handleRemoteMessage(message: Any?): Boolean {
        val context = context
        return if (context != null && messageParser != null) {
            val data = translateMessage(message)
            if (data != null) {
                val intent = Intent("com.minevel.common.push.PushHandler_RECEIVE_MESSAGE")
                intent.setPackage(context.packageName)
                intent.putExtra("push_service", PushHandler.PushService.Firebase.name)
                // A HashMap is Serializable, so a map of any other type is copied into one before
                // it is put as an extra.
                intent.putExtra("message_data",
                    if (data is HashMap<String, String>) data else HashMap<String, String>(data))
                context.sendBroadcast(intent)
                true
            } else false
        } else {
            Loggers.d("handle remote message but not ready: %s, %s", context, messageParser)
            false
        }
    }

    override fun translateMessage(message: Any?): Map<String, String>? {
        return messageParser?.extractData(message)
    }

    override fun getToken(params: Map<String, String>?): String? {
        val token = Ref.ObjectRef<String?>()
        try {
            // The flag counts as set only for the text "true" in any letter case; null params, a
            // missing key or any other value select the default app.
            val task = if (params?.get("useMinevelFcmKey")?.toBoolean() ?: false) {
                // get token with the Minevel FirebaseApp
                Loggers.d("start to get token (minevel)")
                getMinevelToken()
            } else {
                Loggers.d("start to get token (default)")
                getDefaultToken()
            }
            if (task != null) {
                // The lock is held while the listeners are added and is released only inside
                // await, so the completion listener's signal cannot run before this thread is
                // waiting and be lost.
                val lock = ReentrantLock()
                val condition = lock.newCondition()
                // block until the task completes, successfully or not
                lock.withLock {
                    // Only the success listener writes the token, so a failed task still completes
                    // the wait but leaves the result null.
                    task
                        .addOnFailureListener { onTokenFailure(it) }
                        .addOnSuccessListener(TokenCallback(token))
                        .addOnCompleteListener {
                            Loggers.d("finish getting token")
                            lock.withLock { condition.signal() }
                        }
                    condition.await()
                }
            } else {
                Loggers.d("get token but no task")
            }
        } catch (t: Throwable) {
            Loggers.d(t, "failed to get token")
        }
        // Null when no task was available, the task failed, or an exception was caught.
        return token.element
    }

    /**
     * Returns false without broadcasting when initialize was never called or the context has been
     * collected; a null token is still broadcast.
     */
    fun onNewToken(token: String?): Boolean {
        val context = context
        return if (context != null) {
            Loggers.d("onNewToken: %s", token)
            val intent = Intent("com.minevel.common.push.PushHandler_DEVICE_TOKEN_UPDATED")
            intent.setPackage(context.packageName)
            intent.putExtra("push_service", PushHandler.PushService.Firebase.name)
            intent.putExtra("token", token)
            context.sendBroadcast(intent)
            true
        } else false
    }

    /**
     * Null both before initialize and after the referenced context has been garbage collected.
     */
    private val context: Context?
        get() {
            val context = contextRef?.get()
            if (context == null)
                Loggers.d("invalid context")
            return context
        }

    /**
     * Tries two ways to get a FirebaseMessaging for the separate app and returns the first
     * non-null token task, or null if the app could not be set up or both ways fail.
     */
    private fun getMinevelToken(): Task<String>? {
        var task: Task<String>? = null
        val app = initializeFirebaseApp()
        if (app != null) {
            try {
                var firebaseMessaging: FirebaseMessaging? = null
                try {
                    firebaseMessaging = com.google.firebase.messaging.a.a.a(app)
                    task = firebaseMessaging?.token
                } catch (t: Throwable) {
                    Loggers.d(t, "get minevel token task with minevel messaging failed")
                }
                if (task == null) {
                    // fall back to FirebaseMessaging's own factory taking a FirebaseApp
                    var method: Method? = null
                    try {
                        method =
                            FirebaseMessaging::class.java.getDeclaredMethod("getInstance", FirebaseApp::class.java)
                    } catch (t: Throwable) {
                        // not declared under that name; searched for below
                    }
                    // The lookup by name comes first; the scan then accepts any declared method
                    // whose single parameter is a FirebaseApp, so one under another name is still
                    // found.
                    if (method == null) {
                        for (m in FirebaseMessaging::class.java.declaredMethods) {
                            if (m.parameterTypes.size == 1 && m.parameterTypes.firstOrNull() == FirebaseApp::class.java) {
                                method = m
                                break
                            }
                        }
                    }
                    if (method != null) {
                        Loggers.d("get minevel token task")
                        // setAccessible lets invoke call the method even when it is not public;
                        // invoking with a null receiver works only for a static method.
                        method.isAccessible = true
                        firebaseMessaging = method.invoke(null, app) as? FirebaseMessaging
                        task = firebaseMessaging?.token
                    } else
                        Loggers.d("get minevel token task but no method")
                } else {
                    Loggers.d("get minevel token task with minevel messaging")
                }
            } catch (t: Throwable) {
                Loggers.d(t, "get minevel token task failed")
            }
        }
        return task
    }

    /**
     * Synchronized so two concurrent callers cannot both find no app and both register the name
     * "Minevel". A second registration under an existing name would throw.
     */
    @Synchronized
    private fun initializeFirebaseApp(): FirebaseApp? {
        var app: FirebaseApp? = null
        val context = context
        if (context != null) {
            try {
                val apps = FirebaseApp.getApps(context)
                // An existing app is recognised by its sender ID rather than by its name, so any
                // app already configured with this sender ID is reused as it is.
                app = apps.firstOrNull { it.options.gcmSenderId == "YOUR_SENDER_ID" }
                if (app == null) {
                    val key = "AES_KEY_16_BYTES".toByteArray(Charsets.UTF_8)
                    // The app ID, API key and project ID are all decrypted with the same key, but
                    // only the app ID and API key are checked for null before the options are
                    // built.
                    val appId = SecurityUtil.decryptAES("FKj/Rj0eKioD+zthgdYSlfoQS+LPxzNGgncBUqJgYuCILLiEQpyxdA5ZeX8hM20qXYQWygJuTg==:2Sr1GlrWSTTwwY9+", key)
                    val apiKey = SecurityUtil.decryptAES("cb+PUIfN6uv5uXaPeo+nBg6xnsCTigPeNUxvNuiidV16IrTGEagKgx5TeYn7Cw572EKdftNQHA==:B2I/66lepUGyVe/X", key)
                    if (appId != null && apiKey != null) {
                        Loggers.d("initialize Minevel FirebaseApp")
                        app = FirebaseApp.initializeApp(context,
                            FirebaseOptions.Builder()
                                .setGcmSenderId("YOUR_SENDER_ID")
                                .setProjectId(SecurityUtil.decryptAES("vkZnoRRO/crvRhtIRow29riH38wfmeLhbiY/BgqI3IWLdXGKUFzz7w==:4j/T6aa3hpPsJpEB", key))
                                .setApplicationId(appId)
                                .setApiKey(apiKey)
                                .build(),
                            "Minevel")
                    } else {
                        Loggers.d("initialize Minevel FirebaseApp but invalid key and app ID")
                    }
                } else {
                    Loggers.d("Minevel FirebaseApp has already been initialized: %s", app.options.gcmSenderId)
                    // An app found here is returned without going through the data collection step
                    // below.
                    return app
                }
            } catch (t: Throwable) {
                Loggers.d(t, "initialize Minevel FirebaseApp failed")
                // Returns straight away, skipping the data collection step.
                return app
            }
            try {
                // Reached only when the app was created in this call or could not be built; with
                // no context, or when a decrypted value is null, the method returns null.
                app?.setDataCollectionDefaultEnabled(false)
            } catch (t: Throwable) {
                Loggers.d(t, "disable data collection failed")
            }
        }
        return app
    }

    /**
     * Only logs; the token stays null because the success listener never runs.
     */
    private fun onTokenFailure(e: Exception) {
        Loggers.d(e, "failed to get token")
    }

}
