/*
 * Keeps the SDK's shared instance, which tracks initialization state and replaces placeholder
 * feature objects with working ones after configuration. initialize() must run first, on the main
 * thread of the main process, to store the Application and register an app-state listener;
 * configure() or configureWithOptions() then resolve an app ID and launch a main-dispatcher
 * coroutine. That coroutine reads manifest options, sets up push and fetches remote config,
 * waiting only when none is stored; success builds the Aiqua, AiDeal and RMN clients and reports
 * Ready, failure reports Error and schedules a retry. State reaches the LiveData through
 * updateState() on the main thread.
 */
package com.minevel.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import androidx.lifecycle.MutableLiveData
import com.minevel.aiqua.sdk.AiquaSdk
import com.minevel.aiqua.sdk.SdkCoordinator
import com.minevel.aiqua.sdk.SessionTracker
import com.minevel.aiqua.sdk.repo.PreferenceStore
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.minevel.common.ApplicationStateDetector
import com.minevel.common.rest.QueuedRestClient
import com.minevel.internal.aideal.AiDealSdk
import com.minevel.internal.aiqua.CoordinatedAiqua
import com.minevel.internal.aiqua.DeferredAiqua
import com.minevel.internal.data.EmptyUserAttribute
import com.minevel.internal.data.EmptyUserEvent
import com.minevel.internal.data.UserAttributeImpl
import com.minevel.internal.data.UserEventImpl
import com.minevel.internal.location.LocationTracker
import com.minevel.internal.push.EmptyPushImpl
import com.minevel.internal.push.PushImpl
import com.minevel.internal.push.PushServiceManager
import com.minevel.internal.push.PushServiceParams
import com.minevel.internal.rmn.RmnClient
import com.minevel.internal.rmn.UninitializedRmn
import com.minevel.internal.util.AppIdSwitcher
import com.minevel.sdk.Minevel
import com.minevel.sdk.Minevel.InitializationState.Configuring
import com.minevel.sdk.Minevel.InitializationState.Created
import com.minevel.sdk.Minevel.InitializationState.Error
import com.minevel.sdk.Minevel.InitializationState.None
import com.minevel.sdk.Minevel.InitializationState.Ready
import com.minevel.sdk.MinevelError
import com.minevel.sdk.MinevelError.AppIdNotSet
import com.minevel.sdk.MinevelError.ApplicationNotExist
import com.minevel.sdk.MinevelError.FetchRemoteConfigFailed
import com.minevel.sdk.MinevelError.InvalidOperation
import com.minevel.sdk.MinevelSdkNotInitializedException
import com.minevel.sdk.AsyncResult
import com.minevel.sdk.aideal.AiDeal
import com.minevel.sdk.aiqua.Aiqua
import com.minevel.sdk.data.DataTrackingConfig
import com.minevel.sdk.data.UserAttribute
import com.minevel.sdk.data.UserEvent
import com.minevel.sdk.push.Push
import com.minevel.sdk.push.notification.NotificationListener
import com.minevel.sdk.rmn.Rmn
import com.google.firebase.FirebaseApp
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class InternalSdkManager {
    /**
     * Starts at None and is written only inside updateState's main-thread block; resolveAppId and
     * the state listener read it to decide whether to reject or retry a configuration.
     */
    val initializationState: MutableLiveData<Minevel.InitializationState> = MutableLiveData(None)
    val pendingState: MutableLiveData<Any?> = MutableLiveData(null)

    /**
     * Until configureAiqua runs, setVisible and handleUri reach this DeferredAiqua through its
     * defer methods; configureAiqua then passes it to restoreState on the new CoordinatedAiqua
     * before replacing it.
     */
    var aiqua: Aiqua = DeferredAiqua()
        private set

    /**
     * configureAiDeal casts this to AiDealSdk without a check, so it has to stay an AiDealSdk; the
     * shown code never reassigns it.
     */
    var aiDeal: AiDeal = AiDealSdk()
        private set

    /**
     * Swapped by configureRmn according to the stored marketplace ID: 0 keeps or restores
     * UninitializedRmn, any other value gets an RmnClient.
     */
    var rmn: Rmn = UninitializedRmn()
        private set

    /**
     * This and userEvent are replaced with application-backed implementations in initialize(),
     * once the Application is known.
     */
    var userAttribute: UserAttribute = EmptyUserAttribute()
        private set

    var userEvent: UserEvent = EmptyUserEvent()
        private set

    /**
     * initPush replaces this once, handing the old EmptyPushImpl to transferTo before the swap.
     */
    var push: Push = EmptyPushImpl()
        private set

    /**
     * Holds a value set before initialize() stored the Application; initialize() applies it
     * through the setter and clears it.
     */
    private var pendingDataTrackingConfig: DataTrackingConfig? = null

    /**
     * Without an Application the getter returns a new default DataTrackingConfig, not the pending
     * value, so a config set early is not read back until initialize() has applied it.
     */
    var dataTrackingConfig: DataTrackingConfig
        get() {
            application?.applicationContext?.let {
                return SdkCoordinator.getInstance(it).dataTrackingConfig
            }

            MinevelLogger.Loggers.d("get data tracking config but SDK not initialized")
            return DataTrackingConfig()
        }
        set(value) {
            application?.applicationContext?.let {
                SdkCoordinator.getInstance(it).dataTrackingConfig = value
            } ?: run {
                pendingDataTrackingConfig = value
                MinevelLogger.Loggers.d("set data tracking config but not ready (pending): %s", value)
            }
        }

    /**
     * The first callback, logged as the async fetch result, reapplies AiDeal and RMN settings from
     * stored preferences but leaves Aiqua as it is; errors go to AsyncErrorLogger.
     */
    val remoteConfig = RemoteConfigManager({
        requireApplication()
            ?.let { application ->
                MinevelLogger.Loggers.d("remote config fetched (async)")
                configureAiDeal(application)
                configureRmn(application)
            }
            ?: run {
                MinevelLogger.Loggers.d("remote config fetched (async) but invalid application")
            }
    }, AsyncErrorLogger)

    val restClient = QueuedRestClient()
    private var application: Application? = null
    /**
     * A HashMap copy taken in startConfiguration, so init reads a snapshot rather than the
     * caller's map; init and configureAiqua read it through this field.
     */
    private var configuration: Map<*, *>? = null
    /**
     * The coroutine running init; startConfiguration cancels any earlier one so only the newest
     * configuration is tracked.
     */
    private var configJob: Job? = null

    // Replaced by a retry action once a configuration is attempted
    private var retryRunnable: Runnable = Runnable { }

    /**
     * Null until initialize() has stored an Application, because getContext() then returns null.
     */
    val appId: String?
        get() = getContext()
            ?.let {
                SdkCoordinator.getInstance(it).minevelIdString
            }

    /**
     * Returns quietly when resolveAppId rejects the call or no Application is stored; resolveAppId
     * has already logged or set the error state in those cases.
     */
    @Synchronized
    fun configure(configuration: Map<*, *>?) {
        val appId = resolveAppId(configuration, null) ?: return
        val application = this.application ?: return

        updateState(Configuring)
        // Cancelling before the field is replaced matters because the old Runnable can only be
        // cancelled through this reference; afterwards a retry posted for the earlier arguments
        // could no longer be removed.
        MinevelUtil.cancelRunOnMainThread(retryRunnable)
        // The retry re-enters configure with the same map; init posts it after a failed fetch, and
        // the state listener fires it on app state changes.
        retryRunnable = Runnable {
            MinevelLogger.Loggers.d("retry configuring: %s", configuration)
            configure(configuration)
        }
        MinevelLogger.Loggers.d("configure with app ID: %s, %s", appId, configuration)
        startConfiguration(application, appId, configuration)
    }

    @Synchronized
    fun configureWithOptions(
        configuration: Map<*, *>?,
        abortOnError: Boolean,
        asyncResult: AsyncResult?
    ) {
        val appId = resolveAppId(configuration, asyncResult) ?: return
        val application = this.application ?: return

        updateState(Configuring)
        MinevelUtil.cancelRunOnMainThread(retryRunnable)
        retryRunnable = Runnable {
            MinevelLogger.Loggers.d(
                "retry configuring: %s, %b", configuration, abortOnError
            )
            configureWithOptions(configuration, abortOnError, asyncResult)
        }
        // Compares the ID saved by an earlier startConfiguration with the new one: saved "a" and
        // new "a", or nothing saved, takes the plain path; saved "a" and new "b" goes to
        // AppIdSwitcher.
        val originalAppId = AiquaSdk.getStringPreference(application, "appId")
        MinevelLogger.Loggers.d("original app id: %s", originalAppId)
        if (originalAppId.isNullOrEmpty() || originalAppId == appId) {
            // On this path success is posted before the coroutine has fetched anything, so
            // onSuccess does not mean Ready; a later fetch failure shows only in
            // initializationState.
            asyncResult?.also { result ->
                MinevelUtil.postMainHandler {
                    result.onStarted()
                    result.onSuccess(null)
                    result.onCompleted()
                }
            }
            MinevelLogger.Loggers.d("configure with app ID (not switch): %s, %s", appId, configuration)
            startConfiguration(application, appId, configuration)
        } else {
            // This branch starts no configuration itself; AppIdSwitcher gets the callbacks and the
            // abortOnError flag.
            AppIdSwitcher.switchAppId(
                application,
                configuration,
                originalAppId,
                appId,
                abortOnError,
                asyncResult
            )
        }
    }

    /**
     * Checks in order: a stored Application, no configuration already running, then a non-blank
     * app ID. Each rejection returns null and, when asyncResult is given, posts onStarted, onError
     * and onCompleted on the main handler; only a missing app ID also moves the state to Error.
     */
    private fun resolveAppId(configuration: Map<*, *>?, asyncResult: AsyncResult?): String? {
        val application = requireApplication()
        if (application == null) {
            if (asyncResult != null) {
                MinevelUtil.postMainHandler {
                    asyncResult.onStarted()
                    asyncResult.onError(ApplicationNotExist)
                    asyncResult.onCompleted()
                }
            }

            return null
        }

        // Rejecting while Configuring keeps two init runs from overlapping; retries pass through
        // this check as well.
        if (Configuring == initializationState.value) {
            MinevelLogger.Loggers.d("configure but is configuring")
            if (asyncResult != null) {
                MinevelUtil.postMainHandler {
                    asyncResult.onStarted()
                    asyncResult.onError(InvalidOperation)
                    asyncResult.onCompleted()
                }
            }

            return null
        }

        // Looks the key up with both the configuration map and the application's manifest
        // metadata.
        val appId = MinevelUtil.getManifestMetadata(
            "com.minevel.app_id",
            configuration,
            MinevelUtil.getApplicationInfoWithMeta(application)
        )
        // A blank ID such as "  " is rejected here, before configureAiqua's own isNullOrEmpty
        // check runs.
        if (appId.isNullOrBlank()) {
            MinevelLogger.Loggers.d("configure but invalid app ID: %s", configuration)
            updateState(Error, AppIdNotSet)
            if (asyncResult != null) {
                MinevelUtil.postMainHandler {
                    asyncResult.onStarted()
                    asyncResult.onError(AppIdNotSet)
                    asyncResult.onCompleted()
                }
            }

            return null
        }

        return appId
    }

    private fun startConfiguration(
        application: Application,
        appId: String,
        configuration: Map<*, *>?
    ) {
        // Saved before launching, so a later configureWithOptions treats this as the original ID
        // even if init is cancelled or fails.
        AiquaSdk.setStringPreference("appId", appId, application)
        configJob?.cancel()
        configJob = CoroutineScope(Dispatchers.Main).launch {
            // init reads the configuration from this field rather than from a parameter, so it
            // must be assigned before init is called.
            instance.configuration = configuration?.let { HashMap(it) }
            init(application, appId)
            configJob = null
        }
    }

    fun setNotificationListener(listener: NotificationListener) {
        instance.push.setNotificationListener(listener)
    }

    /**
     * Only the first call creates a PushImpl; later calls find push is no longer EmptyPushImpl and
     * do nothing. Synchronization keeps two callers from both creating one.
     */
    @Synchronized
    fun initPush(context: Context) {
        if (instance.push is EmptyPushImpl) {
            MinevelLogger.Loggers.d("Create Minevel Push")
            val pushImpl = PushImpl(context)
            (instance.push as EmptyPushImpl).transferTo(pushImpl)
            instance.push = pushImpl
        }
    }

    /**
     * Flushes session and location data, then notifies the listener of each live client; the
     * placeholder types fail the type checks and are skipped.
     */
    fun stop() {
        getContext()
            ?.let {
                SessionTracker.flush(it)
            }
        LocationTracker.instance.flush()

        aiqua.let {
            if (it is CoordinatedAiqua) {
                it.listener?.onStart()
            }
        }
        rmn.let {
            if (it is RmnClient) {
                it.listener?.onStart()
            }
        }
        aiDeal.let {
            if (it is AiDealSdk) {
                it.listener?.onStart()
            }
        }
    }

    /**
     * Notifies the same three client listeners as stop() but flushes nothing.
     */
    fun pause() {
        getContext()
        aiqua.let {
            if (it is CoordinatedAiqua) {
                it.listener?.onStop()
            }
        }
        rmn.let {
            if (it is RmnClient) {
                it.listener?.onStop()
            }
        }
        aiDeal.let {
            if (it is AiDealSdk) {
                it.listener?.onStop()
            }
        }
    }

    /**
     * WebView methods must be called on the UI thread, so both bridges are installed inside
     * runOnMainThread; both are static calls and do not depend on the clients being configured.
     */
    fun enableWebViewBridge(webView: WebView) {
        MinevelUtil.runOnMainThread {
            MinevelLogger.Loggers.d("enable WebView bridge: %s", webView)
            CoordinatedAiqua.enableWebViewBridge(webView)
            RmnClient.enableWebViewBridge(webView)
        }
    }

    /**
     * At most one cast matches: before configureAiqua the flag is deferred, afterwards it goes
     * straight to the live client.
     */
    fun setVisible(visible: Boolean) {
        (aiqua as? DeferredAiqua)?.deferInAppCampaignVisible(visible)
        (aiqua as? CoordinatedAiqua)?.setInAppCampaignVisible(visible)
    }

    fun pauseAiqua() {
        (aiqua as? CoordinatedAiqua)?.refresh()
    }

    fun handleUri(uri: Uri) {
        (aiqua as? DeferredAiqua)?.deferUriOpened(uri)
        (aiqua as? CoordinatedAiqua)?.handleUriOpened(uri)
    }

    /**
     * Registered with ApplicationStateDetector in initialize(), so it only runs once an
     * Application is stored.
     */
    private val stateListener = object : ApplicationStateDetector.Listener {
        override fun onStateChanged(
            oldState: ApplicationStateDetector.State,
            newState: ApplicationStateDetector.State
        ) {
            val application = requireApplication() ?: return

            // Equal old and new states are ignored, so only real foreground/background transitions
            // reach the session calls.
            if (oldState == newState) {
                return
            }

            // A transition after a failed fetch retries at once; cancelling first removes the
            // ten-minute retry posted by init, so only one retry is pending.
            if (Error == initializationState.value && FetchRemoteConfigFailed == Minevel.InitializationState.lastError) {
                MinevelUtil.cancelRunOnMainThread(retryRunnable)
                MinevelUtil.runOnMainThread(retryRunnable)
            }

            if (ApplicationStateDetector.State.FOREGROUND == newState) {
                SessionTracker.onForeground(application)
            } else {
                SessionTracker.onBackground()
            }
        }

        // Each of these lifecycle callbacks passes the activity to handleActivityIntent.
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            SdkCoordinator.getInstance(application).handleActivityIntent(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            SdkCoordinator.getInstance(application).handleActivityIntent(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            SdkCoordinator.getInstance(application).handleActivityIntent(activity)
        }
    }

    /**
     * Skips the update only when both state and error match: calling with Error and
     * FetchRemoteConfigFailed twice applies once, but Error with a different error is applied.
     * lastError is set before the value, so observers reacting to the change read the matching
     * error.
     */
    fun updateState(newState: Minevel.InitializationState, error: MinevelError? = null) {
        MinevelUtil.runOnMainThread {
            if (newState == initializationState.value && error == Minevel.InitializationState.lastError) {
                return@runOnMainThread
            }

            MinevelLogger.Loggers.d("initialization state: %s -> %s, %s", initializationState.value, newState, error)
            Minevel.InitializationState.lastError = error
            initializationState.value = newState
        }
    }

    /**
     * Runs inside the configuration coroutine; the order is manifest options, push setup, remote
     * config fetch, then client setup.
     */
    private suspend fun init(application: Application, appId: String) {
        val applicationInfo = MinevelUtil.getApplicationInfoWithMeta(application)
            ?: run {
                MinevelLogger.Loggers.d("configure failed: %s, %s", application, configuration)
                updateState(Error, ApplicationNotExist)
                return
            }

        // A missing key falls back to "false", and toBoolean is true only for "true" in any letter
        // case.
        val useMinevelFcmKey =
            (MinevelUtil.getManifestMetadata("com.minevel.use_minevel_fcm_key", configuration, applicationInfo)
                ?: "false").toBoolean()

        // flavor and remoteConfigEndpoint live in the companion object, so the latest
        // configuration overwrites them for the whole process.
        flavor = MinevelUtil.getManifestMetadata(
            "com.minevel.internal.flavor",
            configuration,
            applicationInfo
        ) ?: "production"
        remoteConfigEndpoint = MinevelUtil.getManifestMetadata(
            "com.minevel.internal.remoteconfig.endpoint",
            configuration,
            applicationInfo
        )

        PushServiceManager.setup(
            PushServiceParams.Builder()
                .setUseMinevelFcmKey(useMinevelFcmKey)
                .build()
        )

        MinevelLogger.Loggers.d(
            "configure: %s, %s, %b, %s, %s, %s",
            flavor, appId, useMinevelFcmKey, remoteConfigEndpoint, application, configuration
        )
        AiquaSdk.setStringPreference("appId", appId, application)

        // The cooldown is ignored only when the app is in the foreground at this moment.
        val appState = ApplicationStateDetector.getInstance().state
        val ignoreCoolDown = ApplicationStateDetector.State.FOREGROUND == appState
        val fetchSuccess = fetchRemoteConfig(application, appId, ignoreCoolDown)
        // On success pending session data is uploaded first, then the three clients are built, and
        // Ready is reported last.
        if (fetchSuccess) {
            SessionTracker.uploadPendingData(application)
            configureAiqua(application, applicationInfo, configuration)
            configureAiDeal(application)
            configureRmn(application)
            updateState(Ready)
        } else {
            // The retry runs retryDelayMillis (ten minutes) later unless a state change in the
            // listener fires it first.
            updateState(Error, FetchRemoteConfigFailed)
            MinevelUtil.cancelRunOnMainThread(retryRunnable)
            MinevelUtil.runOnMainThread(retryDelayMillis, retryRunnable)
        }
    }

    private suspend fun fetchRemoteConfig(
        application: Application,
        appId: String,
        ignoreCoolDown: Boolean
    ): Boolean {
        // With a stored config the fetch is started with no callbacks and not awaited, so init
        // goes on at once using the stored values.
        if (remoteConfig.hasStoredConfig(application)) {
            MinevelLogger.Loggers.d("fetch remote config (async): %s, %b", appId, ignoreCoolDown)
            remoteConfig.fetchRemoteConfig(application, appId, ignoreCoolDown, null, null)
            return true
        } else {
            MinevelLogger.Loggers.d("fetch remote config: %s, %b", appId, ignoreCoolDown)
            // Suspends until one of the two callbacks resumes the continuation; each must fire at
            // most once, since resuming twice throws IllegalStateException.
            return suspendCoroutine { continuation ->
                remoteConfig.fetchRemoteConfig(
                    application,
                    appId,
                    ignoreCoolDown,
                    {
                        MinevelLogger.Loggers.d("remote config fetched")
                        continuation.resume(true)
                    },
                    {
                        MinevelLogger.Loggers.d(it, "fetch remote config failed")
                        continuation.resume(false)
                    }
                )
            }
        }
    }

    private fun configureAiqua(
        application: Application,
        applicationInfo: ApplicationInfo,
        configuration: Map<*, *>?
    ) {
        // Reads the app ID again from configuration and metadata instead of using init's argument;
        // if it is empty, aiqua stays a DeferredAiqua while init still reports Ready.
        val appId = MinevelUtil.getManifestMetadata(
            "com.minevel.app_id",
            configuration,
            applicationInfo
        )
        if (appId.isNullOrEmpty()) {
            MinevelLogger.Loggers.d("configure AIQUA but no app id")
            return
        }

        val sender = MinevelUtil.getManifestMetadata(
            "com.minevel.use_minevel_fcm_key",
            configuration,
            applicationInfo
        )

        // `FirebaseApp.getInstance()` throws when Firebase has not been initialised. Any failure
        // falls back to the same sender ID as the Minevel FCM key path.
        val senderId = if (sender?.toBoolean() == true) {
            "YOUR_FCM_SENDER_ID"
        } else {
            try {
                FirebaseApp.getInstance().options.gcmSenderId
            } catch (e: Throwable) {
                // fallback
                MinevelLogger.Loggers.d(e, "get gcm sender id failed (fallback)")
                "YOUR_FCM_SENDER_ID"
            }
        }
        MinevelLogger.Loggers.d("configure AIQUA: appId=%s, senderId=%s", appId, senderId)
        // The SDK is initialized before getInstance is called, so the coordinator passed to
        // CoordinatedAiqua is the configured one.
        SdkCoordinator.initializeSdk(application, appId, senderId)
        val coordinator = SdkCoordinator.getInstance(application)
        val coordinatedAiqua = CoordinatedAiqua(coordinator)
        (aiqua as? DeferredAiqua)?.restoreState(coordinatedAiqua)
        aiqua = coordinatedAiqua
    }

    /**
     * Compares the stored AiDeal settings with the client's current ones: if any stored value is
     * missing the client is destroyed, if the client has none yet it is configured, if any value
     * differs it is destroyed and reconfigured, and identical values leave it untouched.
     */
    private fun configureAiDeal(application: Application) {
        val config = PreferenceStore(application).aidealConfig
        val apiKey = config?.apiKey
        val socketHost = config?.socketHost
        val apiHost = config?.apiHost

        if (apiKey.isNullOrEmpty() || socketHost.isNullOrEmpty() || apiHost.isNullOrEmpty()) {
            MinevelLogger.Loggers.d("configure AiDeal but invalid configuration")
            (aiDeal as AiDealSdk).destroy()
        } else if ((aiDeal as AiDealSdk).apiKey == null
            && (aiDeal as AiDealSdk).socketHost == null
            && (aiDeal as AiDealSdk).apiHost == null
        ) {
            MinevelLogger.Loggers.d("configure AiDeal")
            (aiDeal as AiDealSdk).configure(application, apiKey, socketHost, apiHost)
        } else if ((aiDeal as AiDealSdk).apiKey != apiKey
            || (aiDeal as AiDealSdk).socketHost != socketHost
            || (aiDeal as AiDealSdk).apiHost != apiHost
        ) {
            MinevelLogger.Loggers.d("configure AiDeal (update)")
            (aiDeal as AiDealSdk).destroy()
            (aiDeal as AiDealSdk).configure(application, apiKey, socketHost, apiHost)
        }
    }

    private fun configureRmn(application: Application) {
        // A missing RMN config or marketplace ID counts as 0, which removes the client.
        val marketPlaceId = PreferenceStore(application).rmnConfig?.marketPlaceId ?: 0
        when (marketPlaceId) {
            0 -> if (rmn !is UninitializedRmn) {
                MinevelLogger.Loggers.d("remove RMN sdk: %s", marketPlaceId)
                (rmn as? RmnClient)?.flush()
                rmn = UninitializedRmn()
            }

            else -> {
                // With 5 stored and an RmnClient for 5 nothing happens; with 7 stored the old
                // client is flushed and an RmnClient for 7 replaces it.
                if (marketPlaceId != (rmn as? RmnClient)?.marketplaceId) {
                    MinevelLogger.Loggers.d("configure RMN: marketPlaceId=%s", marketPlaceId)
                    (rmn as? RmnClient)?.flush()
                    rmn = RmnClient(application, marketPlaceId)
                }
            }
        }
    }

    private fun getContext(): Context? {
        return requireApplication()?.applicationContext
    }

    /**
     * Logs the error but does not throw, so callers must handle the null return themselves.
     */
    private fun requireApplication(): Application? {
        if (application == null) {
            logNotInitialized()
        }

        return application
    }

    internal companion object {
        /**
         * Delay before a retry after a failed fetch: ten minutes in milliseconds.
         */
        private val retryDelayMillis = TimeUnit.MINUTES.toMillis(10L)
        /**
         * Created eagerly with the class; getSdk() always returns this object.
         */
        private val instance = InternalSdkManager()
        var sdkType: String = "android"
            private set
        var sdkVersion: String = AiquaSdk.getSdkVersion()
            private set
        var flavor: String = "production"
            private set
        var remoteConfigEndpoint: String? = null
            private set

        @JvmStatic
        @Synchronized
        fun getSdk(): InternalSdkManager {
            return instance
        }

        /**
         * Refuses calls off the main thread or outside the main process, and ignores repeat calls
         * once an Application is stored.
         */
        @Synchronized
        fun initialize(application: Application) {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                MinevelLogger.Loggers.d("Minevel.initialize() and Minevel.create() should be called on the main thread")
                return
            } else if (application.packageName != MinevelUtil.getProcessName(application)) {
                MinevelLogger.Loggers.d("Minevel SDK should be created on the main process")
                return
            } else if (instance.application == null) {
                MinevelLogger.Loggers.d("Minevel SDK is creating")
                // The Application is stored before the data tracking config is read or written, so
                // the property now goes to SdkCoordinator instead of the pending field.
                instance.application = application
                instance.userAttribute = UserAttributeImpl(application)
                instance.userEvent = UserEventImpl(application)
                if (instance.pendingDataTrackingConfig == null) {
                    val dataTrackingConfig = instance.dataTrackingConfig
                    MinevelLogger.Loggers.d("data tracking config: %s", dataTrackingConfig)
                } else {
                    instance.pendingDataTrackingConfig?.let { dataTrackingConfig ->
                        MinevelLogger.Loggers.d("restore data tracking config: %s", dataTrackingConfig)
                        instance.dataTrackingConfig = dataTrackingConfig
                    }
                    instance.pendingDataTrackingConfig = null
                }
                // Starts the detector in BACKGROUND and then adds the listener, which reacts only
                // to changes from that state.
                ApplicationStateDetector.initialize(
                    application,
                    ApplicationStateDetector.State.BACKGROUND
                )
                ApplicationStateDetector.getInstance()
                    .addListener(instance.stateListener)
                instance.updateState(Created)
            } else {
                MinevelLogger.Loggers.d("Minevel SDK has already been created")
            }
        }

        fun setSdkInfo(sdkType: String, sdkVersion: String) {
            MinevelLogger.Loggers.d("sdk type: %s, version: %s", sdkType, sdkVersion)
            this.sdkType = sdkType
            this.sdkVersion = sdkVersion
        }

        /**
         * Prints a stack trace for visibility without throwing, so the calling code carries on
         * with a null Application.
         */
        fun logNotInitialized() {
            Log.e("Minevel", "Minevel SDK is not initialize")
            MinevelSdkNotInitializedException().printStackTrace()
        }
    }
}
