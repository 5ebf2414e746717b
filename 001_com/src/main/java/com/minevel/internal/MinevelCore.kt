/*
 * Holds the SDK's single process-wide core, which owns the feature objects, the initialization
 * state and the configuration flow. Minevel.create() must run first, on the main thread and in the
 * main process, to bind the Application, the data stores, push and the app-state listener.
 * configure() then reads settings from the passed map or the manifest meta-data and fetches remote
 * config in a main-thread coroutine. After a successful fetch it replaces the placeholder Aiqua,
 * AiDeal and RMN objects and sets the state to Ready; a failed fetch sets Error and schedules a
 * retry. Calls made before the core is ready are queued or stored as pending, then applied once
 * the real objects exist.
 */
package com.minevel.internal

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
import android.os.Process
import android.util.Log
import android.webkit.WebView
import androidx.lifecycle.MutableLiveData
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.aiqua.sdk.SessionTracker
import com.minevel.aiqua.sdk.remoteconfig.RemoteConfig
import com.minevel.aiqua.sdk.repo.SdkPreferences
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.minevel.common.ApplicationStateDetector
import com.minevel.common.rest.RestClient
import com.minevel.internal.aideal.AiDealSdk
import com.minevel.internal.aiqua.CoordinatedAiqua
import com.minevel.internal.aiqua.UninitializedAiqua
import com.minevel.internal.data.AppDataStore
import com.minevel.internal.data.EventDataStore
import com.minevel.internal.data.NoOpUserAttribute
import com.minevel.internal.data.NoOpUserEvent
import com.minevel.internal.push.ContextPushDelegate
import com.minevel.internal.push.EmptyPushImpl
import com.minevel.internal.push.PushOptions
import com.minevel.internal.push.PushServiceManager
import com.minevel.internal.rmn.MinevelRmn
import com.minevel.internal.rmn.NoOpRmn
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The private constructor means the only instance is the one built eagerly in the companion. Every
 * static entry point works on that object.
 */
internal class MinevelCore private constructor() {

  companion object {

    /**
     * Set by doConfigure from "com.minevel.internal.flavor". It falls back to "production" when
     * the key is missing in both the map and the meta-data.
     */
    var flavor: String = "production"
      private set
    var remoteConfigEndpoint: String? = null
      private set

    private val retryDelayMillis = TimeUnit.MINUTES.toMillis(10) // 10 minutes

    private val instance = MinevelCore()

    @JvmStatic
    @Synchronized
    fun getInstance(): MinevelCore {
      return instance
    }

    /**
     * Synchronized on the companion, so two calls cannot both see application == null and run the
     * setup block twice.
     */
    @Synchronized
    fun create(application: Application) {
      // Both guards return silently with only a debug log. A call from a worker thread or a
      // secondary process leaves the SDK uncreated, and requireApplication then reports it as not
      // initialized.
      if (Looper.getMainLooper() != Looper.myLooper()) {
        MinevelLogger.d("Minevel.initialize() and Minevel.create() should be called on the main thread")
        return
      }
      // A secondary process whose name differs from the package name (for example "pkg:remote")
      // fails this check, so only the main process sets up the SDK.
      if (application.packageName != getProcessName(application)) {
        MinevelLogger.d("Minevel SDK should be created on the main process")
        return
      }

      // Runs before the already-created check, which is harmless because createPush only acts
      // while push is still the EmptyPushImpl placeholder.
      instance.createPush(application)

      if (instance.application != null) {
        MinevelLogger.d("Minevel SDK has already been created")
      } else {
        MinevelLogger.d("Minevel SDK is creating")
        instance.apply {
          this.application = application
          userAttribute = AppDataStore(application)
          userEvent = EventDataStore(application)

          // A config set before create was stored in pendingDataTrackingConfig because the setter
          // had no context. Now that application is assigned, the setter writes it through to
          // EventTracker and the pending slot is cleared.
          val dataTrackingConfig = instance.pendingDataTrackingConfig
          if (dataTrackingConfig == null) {
            MinevelLogger.d("data tracking config: %s", this.dataTrackingConfig)
          } else {
            val newConfig = this.pendingDataTrackingConfig
            if (newConfig != null) {
              MinevelLogger.d("restore data tracking config: %s", newConfig)
              this.dataTrackingConfig = newConfig
            }
            this.pendingDataTrackingConfig = null
          }

          // The detector starts in BACKGROUND, so the first move to foreground counts as a state
          // change and starts a session through appStateListener.
          ApplicationStateDetector.initialize(application, ApplicationStateDetector.State.BACKGROUND)
          ApplicationStateDetector.getInstance().addListener(appStateListener)

          updateState(Minevel.InitializationState.Created, null)
        }
      }
    }

    // Tries ActivityThread via reflection first, then falls back to ActivityManager and the package name
    private fun getProcessName(context: Context) : String? {
      var processName: String? = null

      try {
        val classActivityThread = Class.forName("android.app.ActivityThread")

        val methodCurrentActivityThread = classActivityThread.getDeclaredMethod("currentActivityThread")
        val currentActivityThread = methodCurrentActivityThread.invoke(null)

        if (currentActivityThread != null) {
          val methodGetProcessName = classActivityThread.getDeclaredMethod("getProcessName")
          val getProcessNameRtn = methodGetProcessName.invoke(currentActivityThread)
          if (getProcessNameRtn is String) {
            processName = getProcessNameRtn
          }
        }
      } catch (t: Throwable) {
        MinevelLogger.d(t, "get process name failed (ActivityThread)")
      }

      if (processName != null) {
        return processName
      }

      try {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val pid = Process.myPid()

        val runningAppProcesses = activityManager?.runningAppProcesses
        if (runningAppProcesses != null) {
          for (process in runningAppProcesses) {
            if (process.pid == pid) {
              processName = process.processName
              break
            }
          }
        }
      } catch (t: Throwable) {
        MinevelLogger.d(t, "get process name failed")
      }

      if (processName == null) {
        processName = context.packageName
      }

      return processName
    }

    /**
     * Only logs and prints a fresh exception's stack trace; nothing is thrown, so callers continue
     * with null or no-op behaviour.
     */
    fun logNotInitialized() {
      Log.e("Minevel", "Minevel SDK is not initialize")
      MinevelSdkNotInitializedException().printStackTrace()
    }
  }

  /**
   * Starts at None and moves through Created, Configuring, Ready or Error. It is written only
   * inside updateState, on the main thread.
   */
  val initializationState = MutableLiveData<Minevel.InitializationState>(Minevel.InitializationState.None)

  /**
   * The first lambda is onRemoteConfigFetchedAsync, the constructor-level success handler. Its
   * failure handler only logs and does not change the initialization state.
   */
  val remoteConfigFetcher = RemoteConfigFetcher(::onRemoteConfigFetchedAsync) { error ->
    MinevelLogger.d(error, "fetch remote config failed (async)")
  }

  val restClient = RestClient()

  private var application: Application? = null
  /**
   * A copy of the map from the last configure call. retryConfigure passes it back in, so retries
   * use the same settings.
   */
  private var configuration: Map<String, String>? = null

  /**
   * The configure coroutine in flight. A new configure call cancels it before starting another.
   */
  private var configureJob: Job? = null

  /**
   * Starts as a queueing placeholder and is replaced by a CoordinatedAiqua in configureAiqua. The
   * private setters keep each feature slot under this class's control.
   */
  var aiqua: Aiqua = UninitializedAiqua()
    private set
  var aiDeal: AiDeal = AiDealSdk()
    private set
  var rmn: Rmn = NoOpRmn()
    private set
  var userAttribute: UserAttribute = NoOpUserAttribute()
    private set
  var userEvent: UserEvent = NoOpUserEvent()
    private set
  var push: Push = EmptyPushImpl()
    private set

  private var pendingDataTrackingConfig: DataTrackingConfig? = null

  /**
   * Before create, the getter returns a default DataTrackingConfig and the setter parks the value
   * in pendingDataTrackingConfig. After create, both go straight to the EventTracker singleton.
   */
  var dataTrackingConfig: DataTrackingConfig
    get() {
      val context = this.application?.applicationContext
      if (context == null) {
        MinevelLogger.d("get data tracking config but SDK not initialized")
        return DataTrackingConfig()
      }
      return EventTracker.getInstance(context).dataTrackingConfig
    }
    set(value) {
      val context = this.application?.applicationContext
      if (context == null) {
        pendingDataTrackingConfig = value
        MinevelLogger.d("set data tracking config but not ready (pending): %s", value)
        return
      }
      EventTracker.getInstance(context).dataTrackingConfig = value
    }

  /**
   * Registered in create. It drives session start and end, retries a failed remote-config fetch,
   * and reports each created, started or resumed activity to EventTracker.
   */
  private val appStateListener: ApplicationStateDetector.Listener = object : ApplicationStateDetector.Listener {
    override fun onStateChanged(oldState: ApplicationStateDetector.State, newState: ApplicationStateDetector.State) {
      val application = this@MinevelCore.requireApplication() ?: return

      if (oldState != newState) {
        // A move between foreground and background while stuck on FetchRemoteConfigFailed triggers
        // the retry now rather than after the 10-minute delay. Cancelling first keeps only one
        // retry queued.
        if (Minevel.InitializationState.Error == this@MinevelCore.initializationState.value) {
          val lastError = Minevel.InitializationState.lastError
          if (MinevelError.FetchRemoteConfigFailed == lastError) {
            MinevelUtil.cancelRunOnMainThread(retryConfigure)
            MinevelUtil.runOnMainThread(retryConfigure)
          }
        }

        if (ApplicationStateDetector.State.FOREGROUND == newState) {
          SessionTracker.onForeground(application)

        } else {
          SessionTracker.onBackground()
        }
      }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
      EventTracker.getInstance(this@MinevelCore.application).trackActivity(activity)
    }

    override fun onActivityStarted(activity: Activity) {
      EventTracker.getInstance(this@MinevelCore.application).trackActivity(activity)
    }

    override fun onActivityResumed(activity: Activity) {
      EventTracker.getInstance(this@MinevelCore.application).trackActivity(activity)
    }
  }

  /**
   * Re-enters configure with the stored map. It is posted on a delay by doConfigure or immediately
   * by appStateListener.
   */
  private val retryConfigure: Runnable = Runnable {
    MinevelLogger.d("retry configuring")
    this@MinevelCore.configure(this@MinevelCore.configuration)
  }

  /**
   * Null before create; afterwards read from EventTracker.
   */
  val userId: String?
    get() {
      val context = this.getContext()
      if (context == null) {
        return null
      }
      return EventTracker.getInstance(context).userId
    }

  /**
   * Synchronized so the Configuring check and the job replacement happen as one step. A call made
   * while Configuring is ignored rather than queued.
   */
  @Synchronized
  fun configure(configuration: Map<String, String>?) {
    val application = this.requireApplication() ?: return

    if (Minevel.InitializationState.Configuring == initializationState.value) {
      MinevelLogger.d("configure but is configuring")
      return
    } else {
      updateState(Minevel.InitializationState.Configuring, null)
    }

    // Reads only the passed map here (no ApplicationInfo yet), so the app id is saved early.
    // doConfigure later re-reads it with the manifest as a fallback.
    val appId = getConfigValue("com.minevel.app_id", configuration, null)
    if (appId != null) {
      SdkUtils.saveString("appId", appId, application)
    }

    // Cancels a pending 10-minute retry, since this call starts a fresh attempt.
    MinevelUtil.cancelRunOnMainThread(retryConfigure)

    configureJob?.cancel()
    configureJob = CoroutineScope(Dispatchers.Main).launch {
      // Stored inside the coroutine before doConfigure runs, because doConfigure reads this field
      // rather than the parameter.
      instance.configuration = configuration?.let { HashMap(it) }
      this@MinevelCore.doConfigure(application)
      this@MinevelCore.configureJob = null
    }
  }

  /**
   * getContext here only logs when create has not run. The refresh then goes to whichever features
   * are real implementations, and placeholders are skipped by the safe casts.
   */
  fun refreshAiqua() {
    this.getContext()
    (this.aiqua as? CoordinatedAiqua)?.getStateListener()?.let { it.refresh() }
    (this.rmn as? MinevelRmn)?.getStateListener()?.let { it.refresh() }
    (this.aiDeal as? AiDealSdk)?.getStateListener()?.let { it.refresh() }
  }

  fun resumeTasks() {
    val context = this.getContext()
    if (context != null) {
      SessionTracker.resumeSession(context)
    }
    (this.aiqua as? CoordinatedAiqua)?.getStateListener()?.let { it.resume() }
    (this.rmn as? MinevelRmn)?.getStateListener()?.let { it.resume() }
    (this.aiDeal as? AiDealSdk)?.getStateListener()?.let { it.resume() }
  }

  /**
   * Posted to the main thread because WebView methods must be called on the thread that owns the
   * view.
   */
  fun attachWebView(webView: WebView) {
    MinevelUtil.runOnMainThread {
      MinevelLogger.d("enable WebView bridge: %s", webView)
      CoordinatedAiqua.enableWebViewBridge(webView)
      MinevelRmn.enableWebViewBridge(webView)
    }
  }

  /**
   * Before configureAiqua runs, the visibility is queued on the placeholder; configureAiqua
   * replays it into the CoordinatedAiqua. After that it is applied directly.
   */
  fun setVisible(visible: Boolean) {
    if (aiqua is UninitializedAiqua) {
      (aiqua as? UninitializedAiqua)?.queueInAppCampaignVisible(visible)
    }
    (aiqua as? CoordinatedAiqua)?.setInAppCampaignVisible(visible)
  }

  fun resetInAppState() {
    (aiqua as? CoordinatedAiqua)?.resetInAppState()
  }

  /**
   * Follows the same queue-then-replay pattern as setVisible, for opened URIs.
   */
  fun handleUri(uri: Uri) {
    if (aiqua is UninitializedAiqua) {
      (aiqua as? UninitializedAiqua)?.queueUriOpened(uri)
    }
    (aiqua as? CoordinatedAiqua)?.handleUriOpened(uri)
  }

  /**
   * Before create, push is the EmptyPushImpl placeholder; createPush later hands its listener over
   * through forwardListenerTo.
   */
  fun setNotificationListener(listener: NotificationListener) {
    instance.push.setNotificationListener(listener)
  }

  /**
   * Replaces the placeholder at most once, and may be called before create. A default logger is
   * installed only when none is registered, so a logger set by the app is kept.
   */
  @Synchronized
  fun createPush(context: Context) {
    if (instance.push is EmptyPushImpl) {
      if (MinevelLogger.loggerCount() == 0) {
        MinevelLogger.setLogger(MinevelLogger.getDefaultLogger(context, false))
      }
      MinevelLogger.d("Create Minevel Push")
      val realPush = ContextPushDelegate(context)
      (instance.push as EmptyPushImpl).forwardListenerTo(realPush)
      instance.push = realPush
    }
  }

  /**
   * The order is: manifest info, push options, app id, remote config, then feature setup. Any
   * early failure ends in Error with the matching MinevelError and skips the rest.
   */
  private suspend fun doConfigure(application: Application) {
    val applicationInfo = this.loadApplicationInfo(application)
    if (applicationInfo == null) {
      MinevelLogger.d("configure failed: %s, %s", application, configuration)
      updateState(Minevel.InitializationState.Error, MinevelError.ApplicationNotExist)

      return
    }

    // A missing key or any text other than "true" (case-insensitive) gives false.
    val useMinevelFcmKey = getConfigValue("com.minevel.use_minevel_fcm_key", configuration, applicationInfo)?.toBoolean() ?: false
    flavor = getConfigValue("com.minevel.internal.flavor", configuration, applicationInfo) ?: "production"
    remoteConfigEndpoint = getConfigValue("com.minevel.internal.remoteconfig.endpoint", configuration, applicationInfo)
    PushServiceManager.setOptions(PushOptions.PushOptionsBuilder().useMinevelFcmKey(useMinevelFcmKey).build())

    val appId = getConfigValue("com.minevel.app_id", configuration, applicationInfo)
    if (appId == null) {
      MinevelLogger.d(
        "configure but no app id: %s, %s, %s",
        flavor,
        application,
        configuration
      )
      updateState(Minevel.InitializationState.Error, MinevelError.AppIdNotSet)
      return
    }
    MinevelLogger.d(
      "configure: %s, %s, %b, %s, %s, %s",
      flavor,
      appId,
      useMinevelFcmKey,
      remoteConfigEndpoint,
      application,
      configuration
    )
    SdkUtils.saveString("appId", appId, application)

    // A foreground app passes ignoreCoolDown = true to the fetcher, while a background configure
    // passes false.
    val ignoreCoolDown = ApplicationStateDetector.getInstance().state == ApplicationStateDetector.State.FOREGROUND

    // Aiqua, AiDeal and RMN are set up only after a successful fetch. AiDeal and RMN read their
    // settings from SdkPreferences, which is where they expect the fetched config to be.
    if (fetchRemoteConfig(application, appId, ignoreCoolDown)) {
      SessionTracker.initialize(application)
      configureAiqua(application, applicationInfo, configuration)
      configureAiDeal(application)
      configureRmn(application)
      updateState(Minevel.InitializationState.Ready, null)
    } else {
      // The retry is posted after retryDelayMillis. appStateListener can bring it forward on the
      // next foreground or background change.
      updateState(Minevel.InitializationState.Error, MinevelError.FetchRemoteConfigFailed)
      MinevelUtil.cancelRunOnMainThread(retryConfigure)
      MinevelUtil.runOnMainThread(retryDelayMillis, retryConfigure)
    }
  }

  /**
   * If a fetch is already running, another fetch is issued with no callbacks and true is returned
   * at once. Its result then arrives through onRemoteConfigFetchedAsync, which sets up only AiDeal
   * and RMN. Otherwise the coroutine suspends until the success or failure callback resumes it
   * with true or false.
   */
  private suspend fun fetchRemoteConfig(application: Application, appId: String, ignoreCoolDown: Boolean): Boolean {
    if (remoteConfigFetcher.isFetching(application)) {
      MinevelLogger.d("fetch remote config (async): %s, %b", appId, ignoreCoolDown)
      remoteConfigFetcher.fetch(application, appId, ignoreCoolDown, null, null)
      return true
    } else {
      MinevelLogger.d("fetch remote config: %s, %b", appId, ignoreCoolDown)
      return suspendCoroutine { continuation ->
        remoteConfigFetcher.fetch(
          application,
          appId,
          ignoreCoolDown,
          { _ ->
            MinevelLogger.d("remote config fetched")
            continuation.resume(true)
          },
          { t ->
            MinevelLogger.d(t, "fetch remote config failed")
            continuation.resume(false)
          }
        )
      }
    }
  }

  /**
   * Handler for fetches that complete outside the suspended path. It reapplies the AiDeal and RMN
   * settings from SdkPreferences and leaves Aiqua unchanged.
   */
  private fun onRemoteConfigFetchedAsync(remoteConfig: RemoteConfig) {
    val application = this.requireApplication()
    if (application == null) {
      MinevelLogger.d("remote config fetched (async) but invalid application")
      return
    }
    MinevelLogger.d("remote config fetched (async)")
    configureAiDeal(application)
    configureRmn(application)
  }

  /**
   * Runs the PackageManager lookup on the IO dispatcher. GET_META_DATA is needed so metaData is
   * filled for getConfigValue. Any thrown error becomes null, which doConfigure reports as
   * ApplicationNotExist.
   */
  private suspend fun loadApplicationInfo(application: Application): ApplicationInfo? {
    val appInfo = withContext(Dispatchers.IO) {
      try {
        // API 33 and later use the ApplicationInfoFlags overload; older releases use the int-flag
        // overload.
        return@withContext if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          application.packageManager.getApplicationInfo(
            application.packageName,
            PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
          )
        } else {
          application.packageManager.getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
        }
      } catch (t: Throwable) {
        MinevelLogger.d(t, "get application info failed")
        return@withContext null
      }
    }
    return appInfo
  }

  private fun configureAiqua(application: Application, applicationInfo: ApplicationInfo?, configuration: Map<String, String>?) {
    val appId = getConfigValue("com.minevel.app_id", configuration, applicationInfo)
    val type = getConfigValue("aiq_sdk_sub_type", configuration, applicationInfo)
    val version = getConfigValue("aiq_sdk_sub_version", configuration, applicationInfo)

    val appIdStr = appId
    if (appIdStr.isNullOrEmpty()) {
      MinevelLogger.d("configure AIQUA but no app id")
      return
    }

    // With the Minevel FCM key flag set, or when FirebaseApp.getInstance() throws because Firebase
    // was not initialized, the fixed placeholder sender id is used.
    val senderId = if (getConfigValue("com.minevel.use_minevel_fcm_key", configuration, applicationInfo)?.toBoolean() == true) {
      "000000000000"
    } else {
      try {
        FirebaseApp.getInstance().options.gcmSenderId
      } catch (t: Throwable) {
        MinevelLogger.d(t, "get gcm sender id failed (fallback)")
        "000000000000"
      }
    }
    MinevelLogger.d("configure AIQUA: appId=%s, senderId=%s", appIdStr, senderId)

    // The sub type and version are passed only when both are present. With one missing, the
    // three-argument configure is used.
    if (type != null && version != null) {
      EventTracker.configure(application, appIdStr, senderId, type, version)
    } else {
      EventTracker.configure(application, appIdStr, senderId)
    }

    // The placeholder replays the visibility and URIs it queued into the new object before the
    // swap, so calls made during setup are not lost.
    val eventTracker = EventTracker.getInstance(application)
    val coordinatedAiqua = CoordinatedAiqua(eventTracker)
    (aiqua as? UninitializedAiqua)?.replayPendingState(coordinatedAiqua)
    aiqua = coordinatedAiqua
  }

  private fun configureAiDeal(application: Application) {
    val appId = SdkPreferences(application).aIdealConfig
    val apiKey = appId?.apiKey
    val socketHost = appId?.socketHost
    val apiHost = appId?.apiHost
    // aiDeal is only assigned at its declaration, so this cast holds.
    val aiDealSdk = aiDeal as AiDealSdk

    // All three values must be non-empty. Otherwise any running AiDeal is destroyed, so removing
    // the config turns the feature off.
    if (!apiKey.isNullOrEmpty() && !socketHost.isNullOrEmpty() && !apiHost.isNullOrEmpty()) {
      // All three fields are null only before the first configure. Later calls rebuild the SDK
      // only when a value changed: for example, an unchanged key with a new apiHost causes destroy
      // then configure, and identical values do nothing.
      if (aiDealSdk.apiKey == null && aiDealSdk.socketHost == null && aiDealSdk.apiHost == null) {
        MinevelLogger.d("configure AiDeal")
        aiDealSdk.configure(application, apiKey, socketHost, apiHost)

      } else {
        val socketHostVal = aiDealSdk.socketHost
        val apiHostVal = aiDealSdk.apiHost
        if (aiDealSdk.apiKey != apiKey || socketHostVal != socketHost || apiHostVal != apiHost) {
          MinevelLogger.d("configure AiDeal (update)")
          aiDealSdk.destroy()
          aiDealSdk.configure(application, apiKey, socketHost, apiHost)
        }
      }
    } else {
      MinevelLogger.d("configure AiDeal but invalid configuration")
      aiDealSdk.destroy()
    }
  }

  private fun configureRmn(application: Application) {
    val config = SdkPreferences(application).rmnConfig
    // A missing config and an id of 0 are treated the same: the feature is turned off and a
    // NoOpRmn is put back in place.
    val marketPlaceId = config?.marketPlaceId ?: 0
    if (marketPlaceId == 0) {
      if (rmn !is NoOpRmn) {
        MinevelLogger.d("remove RMN sdk: %s", marketPlaceId)
        (rmn as? MinevelRmn)?.destroy()
        rmn = NoOpRmn()
      }
    } else {
      val minevelRmn = rmn as? MinevelRmn
      // A new MinevelRmn is built only when none exists or the marketplace id changed. Example: id
      // 5 fetched twice keeps one instance; a change to 7 destroys it and builds a new one.
      if (minevelRmn == null || marketPlaceId != minevelRmn.getMarketPlaceId()) {
        MinevelLogger.d("configure RMN: marketPlaceId=%s", marketPlaceId)
        (rmn as? MinevelRmn)?.destroy()
        rmn = MinevelRmn(application, marketPlaceId)
      }
    }
  }

  /**
   * Posted to the main thread because MutableLiveData.value must be set there. lastError is
   * written before value so observers read the error that matches the new state.
   */
  private fun updateState(newState: Minevel.InitializationState, error: MinevelError?) {
    MinevelUtil.runOnMainThread {
      // Skips a write only when both the state and the error are unchanged. Error with AppIdNotSet
      // followed by Error with FetchRemoteConfigFailed still notifies observers.
      if (newState != this.initializationState.value || Minevel.InitializationState.lastError != error) {
        val oldState = initializationState.value
        MinevelLogger.d("initialization state: %s -> %s, %s", oldState, newState, error)
        Minevel.InitializationState.lastError = error
        initializationState.value = newState
      }
    }
  }

  /**
   * The configure map takes precedence over manifest meta-data, and the result is trimmed. For
   * example, a map value " abc " gives "abc"; a blank value trims to "" rather than null, so
   * callers that need content check isNullOrEmpty.
   */
  private fun getConfigValue(key: String, configuration: Map<String, String>?, applicationInfo: ApplicationInfo?): String? {
    var value = configuration?.get(key)
    if (value == null) {
      value = applicationInfo?.metaData?.getString(key)
    }
    return value?.trim()
  }

  /**
   * Returns null and logs the not-initialized error until create has stored the Application;
   * callers then return early.
   */
  private fun requireApplication(): Application? {
    if (application == null) {
      Companion.logNotInitialized()
    }
    return application
  }

  private fun getContext(): Context? {
    if (application == null) {
      Companion.logNotInitialized()
    }
    return application?.applicationContext
  }
}
