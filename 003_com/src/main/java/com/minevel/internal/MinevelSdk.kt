/*
 * Holds the single SDK core that an Android app first creates and then configures. create() binds
 * the Application, but only on the main thread and in the main process. It also installs the user
 * attribute and event implementations, replays any data tracking config set too early, and
 * registers an app-state listener. configure() then runs suspendConfigure on a Main-dispatcher
 * coroutine. That step reads settings from the passed map or the manifest, requires an app id and
 * fetches remote config. It then swaps the empty Aiqua and RMN placeholders for real
 * implementations, configures AiDeal in place and publishes Ready. If the fetch fails, it
 * publishes Error and schedules a retry, which also runs early on an app state change.
 */
package com.minevel.internal

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.webkit.WebView

import androidx.annotation.MainThread
import androidx.lifecycle.MutableLiveData

import com.minevel.aiqua.sdk.Coordinator
import com.minevel.aiqua.sdk.SessionTracker
import com.minevel.aiqua.sdk.Utility
import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.minevel.common.ApplicationStateDetector
import com.minevel.common.rest.LegacyRESTClient
import com.minevel.internal.aideal.AiDealSdk
import com.minevel.internal.aiqua.AiquaSdk
import com.minevel.internal.aiqua.EmptyAiquaSdk
import com.minevel.internal.data.EmptyUserAttributeImpl
import com.minevel.internal.data.EmptyUserEventImpl
import com.minevel.internal.data.UserAttributeImpl
import com.minevel.internal.data.UserEventImpl
import com.minevel.internal.push.EmptyPushImpl
import com.minevel.internal.push.PushImpl
import com.minevel.internal.push.PushServiceManager
import com.minevel.internal.push.PushServiceParams
import com.minevel.internal.rmn.EmptyRmnSdk
import com.minevel.internal.rmn.RmnSdk
import com.minevel.sdk.Minevel
import com.minevel.sdk.MinevelError
import com.minevel.sdk.MinevelSdkNotInitializedException
import com.minevel.sdk.aideal.AiDeal
import com.minevel.sdk.aiqua.Aiqua
import com.minevel.sdk.data.DataTrackingConfig
import com.minevel.sdk.data.UserAttribute
import com.minevel.sdk.data.UserEvent
import com.minevel.sdk.push.Push
import com.minevel.sdk.push.notification.NotificationListener
import com.minevel.sdk.rmn.Rmn
import com.google.firebase.FirebaseApp
import com.syleza.qg.BuildConfig

import java.lang.reflect.Method
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The private constructor means only the companion creates the instance, either at class load or
 * in reset().
 */
class MinevelSdk private constructor() {

    /**
     * Assigned once, by create(). While it is null, every accessor that goes through
     * validateApplication or validateContext reports the SDK as not initialized.
     */
    private var application: Application? = null

    /**
     * Returns null after reporting when create() has not run. Otherwise the id is read from the
     * Coordinator bound to the application context.
     */
    val minevelId: String?
        get() {
            return validateContext()
                ?.let(Coordinator::getInstance)
                ?.minevelId
        }

    /**
     * The getter returns a fresh default DataTrackingConfig without storing it when the SDK is not
     * created. The setter stores the value in pendingDataTrackingConfig until create() applies it,
     * so the last value set before create wins.
     */
    var dataTrackingConfig: DataTrackingConfig
        get() {
            val context = application?.applicationContext
            if (context == null) {
                MinevelLogger.Loggers.d("get data tracking config but SDK not initialized")
                return DataTrackingConfig()
            }
            return Coordinator.getInstance(context).dataTrackingConfig
        }
        set(value) {
            application
                ?.applicationContext
                ?.let(Coordinator::getInstance)
                ?.setDataTrackingConfig(value)
                ?: run {
                    pendingDataTrackingConfig = value
                    MinevelLogger.Loggers.d("set data tracking config but not ready (pending): %s", value)
                }
        }

    /**
     * Moves from None to Created in create(), then to Configuring, then to Ready or Error. It is
     * written only by updateInitializationState.
     */
    val initializationState: MutableLiveData<Minevel.InitializationState> =
        MutableLiveData(Minevel.InitializationState.None)

    /**
     * Starts as an empty placeholder. configureAiqua replaces it once, copying the placeholder's
     * settings into the new instance first.
     */
    var aiqua: Aiqua = EmptyAiquaSdk()
        private set

    /**
     * Unlike the other features, this is a real AiDealSdk from the start. configureAiDeal casts it
     * and configures or destroys it in place.
     */
    var aiDeal: AiDeal = AiDealSdk()
        private set

    /**
     * Stays a placeholder until the stored RMN marketplace id is nonzero, as decided in
     * configureRmn.
     */
    var rmn: Rmn = EmptyRmnSdk()
        private set

    /**
     * Replaced together with userEvent by create() once the application is known.
     */
    var userAttribute: UserAttribute = EmptyUserAttributeImpl()
        private set

    var userEvent: UserEvent = EmptyUserEventImpl()
        private set

    // region push
    var push: Push = EmptyPushImpl()
        private set
    // endregion

    // region rest client
    val restClient: LegacyRESTClient = LegacyRESTClient()
    // endregion

    // region configure
    private var pendingDataTrackingConfig: DataTrackingConfig? = null
    private var pendingNotificationListener: NotificationListener? = null
    /**
     * Registered with ApplicationStateDetector by create(). It reacts only to real transitions,
     * where the old state differs from the new one.
     */
    private val appStateListener: ApplicationStateDetector.Listener =
        object : ApplicationStateDetector.Listener {
            override fun onStateChanged(
                oldState: ApplicationStateDetector.State,
                newState: ApplicationStateDetector.State
            ) {
                val application = validateApplication() ?: return
                if (oldState != newState) {
                    // Retries only when the last configure ended in Error with
                    // FetchRemoteConfigFailed. Other errors, such as a missing app id, need a new
                    // configure() call.
                    if (Minevel.InitializationState.Error == initializationState.value) {
                        if (MinevelError.FetchRemoteConfigFailed == Minevel.InitializationState.lastError) {
                            // Cancelling first drops the pending 10-minute retry, so at most one
                            // retry runnable is queued and it runs right away.
                            MinevelUtil.cancelRunOnMainThread(retryConfigureRunnable)
                            MinevelUtil.runOnMainThread(retryConfigureRunnable)
                        }
                    }
                    // Any state other than FOREGROUND is passed to SessionTracker as a background
                    // event.
                    if (ApplicationStateDetector.State.FOREGROUND == newState) {
                        SessionTracker.onForeground(application)
                    } else {
                        SessionTracker.onBackground()
                    }
                }
            }

            // The same activity's intent is handed to the Coordinator at create, start and resume.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                Coordinator.getInstance(application).processActivityIntent(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                Coordinator.getInstance(application).processActivityIntent(activity)
            }

            override fun onActivityResumed(activity: Activity) {
                Coordinator.getInstance(application).processActivityIntent(activity)
            }
        }
    /**
     * Reruns configure with the map stored from the previous configure call. It is posted either
     * immediately or after RETRY_CONFIGURE_INTERVAL.
     */
    private val retryConfigureRunnable = Runnable {
        MinevelLogger.Loggers.d("retry configuring")
        configure(configuration)
    }
    /**
     * Its success callback re-applies the AiDeal and RMN settings from stored preferences, so a
     * newer remote config can change them without a full configure. Aiqua is not rebuilt here.
     */
    val remoteConfigManager = RemoteConfigManager(
        fixedSuccessCallback = { remoteConfig ->
            val application = validateApplication()
            if (application == null) {
                // The fetched config is logged in full only in debug builds; release builds log
                // just the event.
                BuildConfig.DEBUG.let { debug ->
                    if (debug) {
                        MinevelLogger.Loggers.d(
                            "remote config fetched (async) but invalid application: %s",
                            remoteConfig
                        )
                    } else {
                        MinevelLogger.Loggers.d("remote config fetched (async) but invalid application")
                    }
                }
            } else {
                BuildConfig.DEBUG.let { debug ->
                    if (debug) {
                        MinevelLogger.Loggers.d("remote config fetched (async): %s", remoteConfig)
                    } else {
                        MinevelLogger.Loggers.d("remote config fetched (async)")
                    }
                }
                configureAiDeal(application)
                configureRmn(application)
            }
        },
        fixedErrorCallback = { e ->
            MinevelLogger.Loggers.d(e, "fetch remote config failed (async)")
        }
    )
    /**
     * A copy of the map from the last configure call. suspendConfigure and the retry runnable read
     * it.
     */
    private var configuration: Map<String, String>? = null
    /**
     * The configure coroutine currently running. It is cancelled when configure starts again and
     * cleared when the coroutine finishes.
     */
    private var configureJob: Job? = null
    // endregion

    @Synchronized
    fun configure(configuration: Map<String, String>? = null) {
        // Does nothing when the SDK is not created, and does nothing while the state is
        // Configuring, so overlapping calls do not start a second run.
        val application = validateApplication() ?: return
        if (Minevel.InitializationState.Configuring == initializationState.value) {
            MinevelLogger.Loggers.d("configure but is configuring")
            return
        }
        updateInitializationState(Minevel.InitializationState.Configuring)
        // With no ApplicationInfo, only the map is searched here. An app id that exists only in
        // the manifest is stored later, in suspendConfigure.
        getMetadata("com.minevel.app_id", configuration, null)?.let { appId ->
            Utility.setPreference("appId", appId, application)
        }
        // A queued retry and an older run are both stopped before the new run starts, so only one
        // configure run proceeds.
        MinevelUtil.cancelRunOnMainThread(retryConfigureRunnable)
        configureJob?.cancel()
        configureJob = CoroutineScope(Dispatchers.Main).launch {
            // Stored as a HashMap copy, so later changes to the caller's map do not affect
            // retries.
            instance.configuration = configuration?.let { HashMap(it) }
            suspendConfigure(application)
            // Reached after suspendConfigure returns on every path, including its error returns,
            // but not when the job is cancelled.
            configureJob = null
        }
    }

    // region tracking function
    fun renewMinevelId() {
        // The context is used only to report a missing create(). Only real sub-SDK implementations
        // are notified; placeholders are skipped.
        validateContext()
        (aiqua as? AiquaSdk)?.common?.onRenewMinevelId()
        (rmn as? RmnSdk)?.common?.onRenewMinevelId()
        (aiDeal as? AiDealSdk)?.common?.onRenewMinevelId()
    }

    /**
     * SessionTracker is flushed only when a context exists, but the sub-SDKs are flushed either
     * way.
     */
    fun flush() {
        validateContext()?.let { context ->
            SessionTracker.flush(context)
        }
        (aiqua as? AiquaSdk)?.common?.onFlush()
        (rmn as? RmnSdk)?.common?.onFlush()
        (aiDeal as? AiDealSdk)?.common?.onFlush()
    }

    // web sdk bridge
    fun enableWebSdkBridge(webView: WebView) {
        // Posted to the main thread because WebView methods must run on the thread that owns the
        // view. Both bridges are enabled whether or not RMN is configured.
        MinevelUtil.runOnMainThread {
            MinevelLogger.Loggers.d("enable WebView bridge: %s", webView)
            AiquaSdk.onEnableWebSdkBridge(webView)
            RmnSdk.onEnableWebSdkBridge(webView)
        }
    }
    // endregion

    // region aiqua configure
    fun setInAppCampaignVisible(visible: Boolean) {
        (aiqua as? EmptyAiquaSdk)?.setInAppCampaignVisible(visible)
        (aiqua as? AiquaSdk)?.setInAppCampaignVisible(visible)
    }

    /**
     * Has no effect until configureAiqua has installed the real implementation.
     */
    fun removeInAppCampaign() {
        (aiqua as? AiquaSdk)?.removeInAppCampaign()
    }

    /**
     * The URI reaches whichever implementation is current, including the placeholder before
     * configuration.
     */
    fun handleUriOpened(uri: Uri) {
        (aiqua as? EmptyAiquaSdk)?.handleUriOpened(uri)
        (aiqua as? AiquaSdk)?.handleUriOpened(uri)
    }
    // endregion

    // region push configure
    fun setNotificationListener(listener: NotificationListener) {
        // Before initPushIfNecessary has run, the listener goes to the EmptyPushImpl placeholder.
        instance.push.setNotificationListener(listener)
    }

    /**
     * Acts only while push is still the placeholder, so PushImpl is created at most once per
     * instance. A default logger is installed first when none exists, so the creation is logged.
     * The placeholder's settings are copied into the new PushImpl before the swap.
     */
    @MainThread
    @Synchronized
    internal fun initPushIfNecessary(context: Context) {
        if (instance.push is EmptyPushImpl) {
            if (MinevelLogger.Loggers.loggerCount() == 0) {
                MinevelLogger.Loggers.setLogger(
                    MinevelLogger.Loggers.getDefaultLogger(
                        context,
                        BuildConfig.DEBUG
                    )
                )
            }
            MinevelLogger.Loggers.d("Create Minevel Push")
            val pushInstance = PushImpl(context)
            instance.push.let { push ->
                (push as EmptyPushImpl).restoreSettings(pushInstance)
            }
            instance.push = pushInstance
        }
    }
    // endregion

    // region internal configure
    private suspend fun suspendConfigure(application: Application) {
        // Without ApplicationInfo no manifest settings can be read, so configuration ends in Error
        // with ApplicationNotExist.
        val applicationInfo = getApplicationInfo(application)
        if (applicationInfo == null) {
            MinevelLogger.Loggers.d("configure failed: %s, %s", application, configuration)
            updateInitializationState(Minevel.InitializationState.Error, MinevelError.ApplicationNotExist)
            return
        }

        // Keys are looked up in the map first and in manifest meta-data second. A missing value or
        // any text other than "true" (ignoring case) gives false.
        val useMinevelFcmKey = getMetadata(
            "com.minevel.use_minevel_fcm_key",
            configuration,
            applicationInfo
        )?.toBoolean() ?: false
        // Stored in the companion, so it is shared by every instance and overwritten by each
        // configure run.
        flavor = getMetadata(
            INTERNAL_CONFIG_FLAVOR,
            configuration,
            applicationInfo
        ) ?: FLAVOR_PRODUCTION
        remoteConfigEndpoint = getMetadata(
            INTERNAL_CONFIG_REMOTE_CONFIG_ENDPOINT,
            configuration,
            applicationInfo
        )
        // Push service setup runs before the app id check, so it happens even when configuration
        // then fails.
        PushServiceManager.setup(
            PushServiceParams.Builder()
                .enableFcm(useMinevelFcmKey)
                .build()
        )

        // The app id is required; without it the state becomes Error with AppIdNotSet and no retry
        // is scheduled.
        val appId = getMetadata("com.minevel.app_id", configuration, applicationInfo)
        if (appId == null) {
            MinevelLogger.Loggers.d(
                "configure but no app id: %s, %s, %s", flavor, application, this@MinevelSdk.configuration
            )
            updateInitializationState(Minevel.InitializationState.Error, MinevelError.AppIdNotSet)
            return
        }

        MinevelLogger.Loggers.d(
            "configure: %s, %s, %b, %s, %s, %s",
            flavor, appId, useMinevelFcmKey, remoteConfigEndpoint, application, this@MinevelSdk.configuration
        )
        Utility.setPreference("appId", appId, application)

        // A run that starts in the foreground ignores the remote-config cool-down; a run in any
        // other state respects it.
        val applicationState = ApplicationStateDetector.instance.state
        val shouldIgnoreCoolDown = ApplicationStateDetector.State.FOREGROUND == applicationState
        // On success the steps run in order: crash upload, Aiqua, AiDeal, RMN, and then Ready is
        // published. On failure, Error is published and a retry is queued after 600000 ms.
        if (fetchRemoteConfig(application, appId, shouldIgnoreCoolDown)) {
            SessionTracker.uploadCrashIfNecessary(application)
            configureAiqua(application, applicationInfo, this@MinevelSdk.configuration)
            configureAiDeal(application)
            configureRmn(application)
            updateInitializationState(Minevel.InitializationState.Ready)
        } else {
            updateInitializationState(
                Minevel.InitializationState.Error,
                MinevelError.FetchRemoteConfigFailed
            )
            MinevelUtil.cancelRunOnMainThread(retryConfigureRunnable)
            MinevelUtil.runOnMainThread(RETRY_CONFIGURE_INTERVAL, retryConfigureRunnable)
        }
    }

    /**
     * After the first successful fetch, this starts a background refresh and returns true at once,
     * so configuration continues with the stored config. On the first fetch it suspends until a
     * callback runs: true on success, false on failure. If neither callback runs, the coroutine
     * stays suspended.
     */
    private suspend fun fetchRemoteConfig(
        application: Application,
        appId: String,
        ignoreCoolDown: Boolean
    ): Boolean {
        return if (remoteConfigManager.hasBeenFetched(application)) {
            MinevelLogger.Loggers.d("fetch remote config (async): %s, %b", appId, ignoreCoolDown)
            // Async
            remoteConfigManager.fetchRemoteConfig(
                application, appId, ignoreCoolDown, successCallback = null, failedCallback = null
            )
            true
        } else {
            MinevelLogger.Loggers.d("fetch remote config: %s, %b", appId, ignoreCoolDown)
            // Suspend
            suspendCoroutine { continuation ->
                remoteConfigManager.fetchRemoteConfig(
                    application, appId, ignoreCoolDown,
                    successCallback = { remoteConfig ->
                        BuildConfig.DEBUG.let { debug ->
                            if (debug) {
                                MinevelLogger.Loggers.d("remote config fetched: %s", remoteConfig)
                            } else {
                                MinevelLogger.Loggers.d("remote config fetched")
                            }
                        }
                        continuation.resume(true)
                    },
                    failedCallback = { e ->
                        MinevelLogger.Loggers.d(e, "fetch remote config failed")
                        continuation.resume(false)
                    }
                )
            }
        }
    }

    /**
     * Runs on the IO dispatcher. API 33 and later require the ApplicationInfoFlags overload. Any
     * throwable, such as an unknown package, is logged and becomes null.
     */
    private suspend fun getApplicationInfo(application: Application): ApplicationInfo? {
        return withContext(Dispatchers.IO) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    application.packageManager.getApplicationInfo(
                        application.packageName,
                        PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                    )
                } else {
                    application.packageManager.getApplicationInfo(
                        application.packageName,
                        PackageManager.GET_META_DATA
                    )
                }
            } catch (e: Throwable) {
                MinevelLogger.Loggers.d(e, "get application info failed")
                null
            }
        }
    }

    /**
     * Reads the settings again from the map and the manifest. Sub type and version fall back to
     * the companion's sdkType and sdkVersion. The five-argument initializer is used only when both
     * are non-null. Because values are trimmed, an app id of "  " becomes "" here and Aiqua is
     * skipped, even though the earlier null check passed.
     */
    private fun configureAiqua(
        application: Application,
        applicationInfo: ApplicationInfo,
        configuration: Map<String, String>?,
    ) {
        val appId = getMetadata("com.minevel.app_id", configuration, applicationInfo)
        val subType = getMetadata("aiq_sdk_sub_type", configuration, applicationInfo) ?: sdkType
        val subVer = getMetadata("aiq_sdk_sub_version", configuration, applicationInfo) ?: sdkVersion
        if (appId.isNullOrEmpty().not()) {
            val useMinevelFcmKey = getMetadata(
                "com.minevel.use_minevel_fcm_key",
                configuration,
                applicationInfo
            )?.toBoolean() ?: false
            // The Firebase lookup throws when no default FirebaseApp is initialized. In that case
            // the Minevel sender id is used as well.
            val senderId = if (useMinevelFcmKey) {
                // Apps that opt in use this fixed sender id. The catch below also falls back to it
                // when the Firebase lookup throws.
                MINEVEL_FCM_SENDER_ID
            } else {
                try {
                    FirebaseApp.getInstance().options.gcmSenderId
                } catch (e: Throwable) {
                    MinevelLogger.Loggers.d(e, "get gcm sender id failed (fallback)")
                    MINEVEL_FCM_SENDER_ID
                }
            }
            MinevelLogger.Loggers.d("configure AIQUA: appId=%s, senderId=%s", appId, senderId)
            if (subType != null && subVer != null) {
                Coordinator.initializeSdk(
                    application, appId, senderId, subType, subVer
                )
            } else {
                Coordinator.initializeSdk(application, appId, senderId)
            }
            // On a later configure, aiqua is already an AiquaSdk. The cast then yields null, and
            // the new instance replaces it without any settings being copied.
            val aiquaInstance = AiquaSdk(Coordinator.getInstance(application))
            (aiqua as? EmptyAiquaSdk)?.restoreSettings(aiquaInstance)
            aiqua = aiquaInstance
        } else {
            MinevelLogger.Loggers.d("configure AIQUA but no app id")
        }
    }

    /**
     * All three values from the stored AiDeal config must be non-empty. If the instance holds no
     * values yet, it is configured. If any value differs, it is destroyed and then reconfigured;
     * identical values leave it untouched. For example, only apiHost changing from A to B still
     * triggers destroy and configure. Any missing value destroys the instance.
     */
    internal fun configureAiDeal(application: Application) {
        val config = PreferenceRepository(application).aiDealConfig
        val apiKey = config?.apiKey
        val socketHost = config?.socketHost
        val apiHost = config?.apiHost
        val existingInstance = aiDeal as AiDealSdk
        if (!apiKey.isNullOrEmpty() && !socketHost.isNullOrEmpty() && !apiHost.isNullOrEmpty()) {
            if (null == existingInstance.apikey && null == existingInstance.socketHost && null == existingInstance.apiHost) {
                MinevelLogger.Loggers.d("configure AiDeal")
                existingInstance.configure(application, apiKey, socketHost, apiHost)
            } else if (existingInstance.apikey != apiKey || existingInstance.socketHost != socketHost || existingInstance.apiHost != apiHost) {
                MinevelLogger.Loggers.d("configure AiDeal (update)")
                existingInstance.destroy()
                existingInstance.configure(application, apiKey, socketHost, apiHost)
            }
        } else {
            MinevelLogger.Loggers.d("configure AiDeal but invalid configuration")
            existingInstance.destroy()
        }
    }

    /**
     * A missing config or marketplace id counts as 0, which removes a real RMN instance. A nonzero
     * id equal to the current one keeps it. A different id, such as 5 changing to 7, destroys the
     * old instance and creates a new one for 7.
     */
    private fun configureRmn(application: Application) {
        val marketPlaceId = PreferenceRepository(application).rmnConfig?.marketPlaceId ?: 0
        if (0 == marketPlaceId) {
            if (rmn !is EmptyRmnSdk) {
                MinevelLogger.Loggers.d("remove RMN sdk: %s", marketPlaceId)
                (rmn as? RmnSdk)?.destroy()
                rmn = EmptyRmnSdk()
            }
        } else {
            (rmn as? RmnSdk)?.let { exist ->
                if (marketPlaceId == exist.marketPlaceId) {
                    return
                }
            }
            MinevelLogger.Loggers.d("configure RMN: marketPlaceId=%s", marketPlaceId)
            (rmn as? RmnSdk)?.destroy()
            rmn = RmnSdk(application, marketPlaceId)
        }
    }

    /**
     * Posted to the main thread because LiveData.setValue must be called there. It publishes only
     * when the state or the error differs. For example, a repeated Error with the same error emits
     * nothing, but Error with a new error emits again. lastError is set before value, so observers
     * read the matching error.
     */
    private fun updateInitializationState(
        newState: Minevel.InitializationState,
        error: MinevelError? = null
    ) {
        MinevelUtil.runOnMainThread {
            if (newState != initializationState.value || Minevel.InitializationState.lastError != error) {
                MinevelLogger.Loggers.d(
                    "initialization state: %s -> %s, %s",
                    initializationState.value,
                    newState,
                    error
                )
                Minevel.InitializationState.lastError = error
                initializationState.value = newState
            }
        }
    }
    /**
     * A map entry wins over manifest meta-data, and the result is trimmed. Bundle.getString
     * returns null for a meta-data value of another type, such as a boolean, so that counts as
     * missing.
     */
    private fun getMetadata(
        key: String,
        configuration: Map<String, String>?,
        applicationInfo: ApplicationInfo?
    ): String? {
        return (configuration?.get(key)
            ?: applicationInfo?.metaData?.getString(key))
            ?.trim()
    }
    // endregion

    // region private
    private fun validateApplication(): Application? {
        // Reports through handleSdkNotInitialized instead of throwing, so callers simply get null.
        return application ?: run {
            handleSdkNotInitialized()
            null
        }
    }

    /**
     * Same check as validateApplication, but returns the application context.
     */
    private fun validateContext(): Context? {
        return (application ?: run {
            handleSdkNotInitialized()
            null
        })?.applicationContext
    }
    // endregion

    companion object {
        @Suppress("SpellCheckingInspection", "SameParameterValue")
        private const val FLAVOR_PRODUCTION = "production"
        @Suppress("SpellCheckingInspection", "SameParameterValue")
        private const val INTERNAL_CONFIG_FLAVOR = "com.minevel.internal.flavor"
        private const val INTERNAL_CONFIG_REMOTE_CONFIG_ENDPOINT = "com.minevel.internal.remoteconfig.endpoint"
        private const val MINEVEL_FCM_SENDER_ID = "<FCM_SENDER_ID>"
        /**
         * 10 minutes, which is 600000 ms, between a failed remote-config fetch and the next
         * configure attempt.
         */
        private val RETRY_CONFIGURE_INTERVAL = TimeUnit.MINUTES.toMillis(10)

        /**
         * Production is the default until a configure run reads a flavor setting.
         */
        var flavor: String = FLAVOR_PRODUCTION
            private set

        var remoteConfigEndpoint: String? = null
            private set

        /** Sub-SDK type and version from the manifest, set by MinevelContentProvider. */
        var sdkType: String? = null
        var sdkVersion: String? = null

        /**
         * The shared instance. reset() replaces it with a fresh one that has no application, so
         * that one needs create() again.
         */
        internal var instance = MinevelSdk()

        /**
         * Only logs and prints a stack trace; it never throws to the caller.
         */
        fun handleSdkNotInitialized() {
            Log.e("Minevel", "Minevel SDK is not initialize")
            MinevelSdkNotInitializedException().printStackTrace()
        }

        @JvmStatic
        @Synchronized
        fun get(): MinevelSdk {
            return instance
        }

        fun reset() {
            instance = MinevelSdk()
        }

        @MainThread
        @Synchronized
        fun create(application: Application) {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                MinevelLogger.Loggers.d("Minevel.initialize() and Minevel.create() should be called on the main thread")
                return
            }
            if (application.packageName != getProcessName(application)) {
                MinevelLogger.Loggers.d("Minevel SDK should be created on the main process")
                return
            }
            instance.initPushIfNecessary(application)
            if (null == instance.application) {
                MinevelLogger.Loggers.d("Minevel SDK is creating")
                instance.application = application
                instance.userAttribute = UserAttributeImpl(application)
                instance.userEvent = UserEventImpl(application)
                // data tracking config
                instance.pendingDataTrackingConfig?.let { dataTrackingConfig ->
                    MinevelLogger.Loggers.d("restore data tracking config: %s", dataTrackingConfig)
                    // The setter now reaches the Coordinator, because the application was assigned
                    // above.
                    instance.dataTrackingConfig = dataTrackingConfig
                } ?: run {
                    MinevelLogger.Loggers.d("data tracking config: %s", instance.dataTrackingConfig)
                }
                instance.pendingDataTrackingConfig = null
                // The detector is given BACKGROUND as its initial state before the listener is
                // added.
                ApplicationStateDetector.initialize(application, ApplicationStateDetector.State.BACKGROUND)
                ApplicationStateDetector.instance.addListener(instance.appStateListener)
                instance.updateInitializationState(Minevel.InitializationState.Created)
            } else {
                MinevelLogger.Loggers.d("Minevel SDK has already been created")
            }
        }

        @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
        private fun getProcessName(context: Context): String {
            return try {
                var processName: String? = null
                try {
                    val activityThreadClass = Class.forName("android.app.ActivityThread")
                    val method: Method = activityThreadClass.getDeclaredMethod("currentActivityThread")
                    val activityThread: Any? = method.invoke(null)
                    if (activityThread != null) {
                        val getProcessName: Method = activityThreadClass.getDeclaredMethod("getProcessName")
                        processName = getProcessName.invoke(activityThread) as? String
                    }
                } catch (e: Throwable) {
                    MinevelLogger.Loggers.d(e, "get process name failed (ActivityThread)")
                }
                if (processName == null) {
                    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                    am?.runningAppProcesses?.let { processes ->
                        val myPid = android.os.Process.myPid()
                        for (process in processes) {
                            if (process.pid == myPid) {
                                processName = process.processName
                                break
                            }
                        }
                    }
                }
                processName ?: context.packageName
            } catch (e: Throwable) {
                MinevelLogger.Loggers.d(e, "get process name failed")
                context.packageName
            }
        }
    }
}
