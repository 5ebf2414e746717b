/*
 * Tracks how the user behaves on one page and reports it over a socket, together with screen
 * views, cart clicks, conversions and in-app campaigns. init must run before any other call,
 * because configure is the only place the lateinit collaborators are assigned. A page starts in
 * one of two ways. startLogging binds a WebView, and the bridge then calls back into onPage,
 * onEmit and onConversion. startLoggingWithAttributes instead reads page data from native
 * attributes and connects directly. On connect, the socket listener sends init data built from
 * cached ids and the current page state, and a valid reply stores the new ids and answers any
 * pending ack from the web page.
 */
package com.minevel.internal.aideal

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.view.View
import android.webkit.WebView
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.MinevelUtil
import com.minevel.common.ApplicationStateDetector
import com.minevel.internal.aiqua.CoordinatedAiqua
import com.minevel.internal.aideal.model.Conversion
import com.minevel.internal.aideal.model.InitData
import com.minevel.sdk.Minevel
import com.minevel.sdk.aideal.Action
import com.minevel.sdk.aideal.Attributes
import com.minevel.sdk.aideal.PageType
import io.socket.client.Ack
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements the bridge listener, so the WebView bound through AiDealWebBridge reports its page,
 * emit and conversion events back to this instance, which init passes to the bridge.
 */
internal class AiDealTracker : AiDealWebBridge.Listener {
    private val stateHolder = StateHolder()

    private lateinit var application: Application
    private lateinit var apiKey: String
    private lateinit var apiHost: String

    private lateinit var cacheStorage: AiDealCacheStorage
    private lateinit var socket: SocketClient
    private lateinit var behaviorLogger: BehaviorLogger
    private lateinit var webViewBridge: AiDealWebBridge
    private lateinit var socketHandler: AppStateObserver

    /**
     * Null while no page is active; logAction and sendInitData return early then, and the bridge
     * callbacks compare incoming WebViews with this target's webView.
     */
    private var currentTarget: TrackTarget? = null
    /**
     * onConnect sends nothing while this is null or empty, and onAiquaCampaign drops campaigns
     * while it is null.
     */
    private var pageTypes: ArrayList<PageType>? = null
    private var loggedIn: Boolean? = null
    private var itemPrice: Float? = null
    private var cartPrice: Float? = null
    private var dataCollectionEnabled: Boolean = true
    private var resetReceiver: ResetReceiver? = null

    /**
     * Pending payload and ack from the web page's onPage; a valid reply clears both, so the next
     * connect builds init data from the native fields instead.
     */
    private var initData: InitData? = null
    private var ack: Ack? = null

    private val socketListener = object : SocketClient.SocketListener {
        override fun onConnect() {
            // sendInitData uses pageTypes!! when there is no web-supplied initData, so connecting
            // before a page has declared its types sends no init data.
            if (pageTypes.isNullOrEmpty()) {
                Loggers.d("onConnect but no page types")
                return
            }
            Loggers.d("onConnect")
            sendInitData()
        }

        override fun onReply(reply: JSONObject) {
            // If any of the three keys is missing, getString throws; the catch logs it and leaves
            // ack and initData pending for a later reply.
            try {
                val uuid = reply.getString("uuid")
                val usid = reply.getString("usid")
                val sid = reply.getString("sid")
                Loggers.d("onReply: uuid=%s, usid=%s, sid=%s, %s", uuid, usid, sid, reply)
                // The uuid is kept for UUID_EXP_TIME (31536000 s = 365 days), while usid and sid
                // go through saveString with no expiry argument.
                cacheStorage.putString(KEY_UUID, uuid, UUID_EXP_TIME)
                cacheStorage.saveString(KEY_USID, usid)
                cacheStorage.saveString(KEY_SID, sid)
                ack?.call(reply)
                ack = null
                initData = null
                socket.emit("minevel_id", JSONObject().put("minevel_id", Minevel.getMinevelId()))
            } catch (t: Throwable) {
                Loggers.d("onReply (invalid): %s", reply)
            }
        }

        override fun onAiquaCampaign(attributes: JSONObject) {
            if (!dataCollectionEnabled) {
                return
            }
            if (pageTypes == null) {
                return
            }
            // Only a creative.inApp object is forwarded, on the main thread; the return leaves
            // onAiquaCampaign, so the log below runs only when that object is missing.
            attributes.optJSONObject(KEY_CREATIVE)?.optJSONObject("inApp")?.let {
                MinevelUtil.runOnMainThread { logCampaign(it) }
                return
            }
            Loggers.d("onReceive but invalid inApp campaign data: %s", attributes)
        }

        // If Minevel.aiqua is not a CoordinatedAiqua, the campaign is silently dropped.
        private fun logCampaign(campaignJSON: JSONObject) {
            (Minevel.aiqua as? CoordinatedAiqua)?.handlePushPayload(campaignJSON)
        }
    }

    /**
     * Builds the collaborators so that BehaviorLogger and AppStateObserver share one SocketClient
     * with this tracker; this must precede every other public call.
     */
    fun init(
        application: Application,
        apikey: String,
        apiHost: String,
        socketHost: String,
        dataCollectionEnabled: Boolean?
    ) {
        val aact = AiDealCacheStorage(application)
        val socket = SocketClient(apikey, socketHost)
        val behaviorLogger = BehaviorLogger(stateHolder, socket)
        val socketHandler = AppStateObserver(socket, behaviorLogger)
        val webViewBridge = AiDealWebBridge(this)

        configure(
            aact,
            socket,
            behaviorLogger,
            socketHandler,
            webViewBridge,
            application,
            apikey,
            apiHost,
            dataCollectionEnabled
        )
    }

    private fun configure(
        aact: AiDealCacheStorage,
        socket: SocketClient,
        behaviorLogger: BehaviorLogger,
        socketHandler: AppStateObserver,
        webViewBridge: AiDealWebBridge,
        application: Application,
        apikey: String,
        apiHost: String,
        dataCollectionEnabled: Boolean?
    ) {
        Loggers.d("configure: %s", apikey)
        this.cacheStorage = aact
        this.socket = socket
        this.behaviorLogger = behaviorLogger
        this.webViewBridge = webViewBridge
        this.apiKey = apikey
        this.apiHost = apiHost
        this.application = application

        ApplicationStateDetector.getInstance().addListener(socketHandler)
        this.socketHandler = socketHandler

        // An explicit value overrides the stored one and is persisted; null falls back to the
        // stored preference (true when unset) without writing it back.
        dataCollectionEnabled?.let { setDataCollectionEnabled(it) } ?: run {
            this.dataCollectionEnabled = loadDataCollectionPref()
            socketHandler.setDataCollectionEnabled(this.dataCollectionEnabled)
        }

        // From Android 13 (TIRAMISU), runtime receivers need an export flag; RECEIVER_EXPORTED
        // lets the reset broadcast arrive from outside the app.
        resetReceiver = ResetReceiver().also { receiver ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                application.registerReceiver(
                    receiver,
                    IntentFilter(RESET_SESSION_INTENT),
                    Context.RECEIVER_EXPORTED
                )
            } else {
                application.registerReceiver(
                    receiver,
                    IntentFilter(RESET_SESSION_INTENT)
                )
            }
        }
    }

    /**
     * Calling this before init throws, because the lateinit fields are unset. The receiver is
     * nulled after unregistering, so a second destroy skips unregisterReceiver.
     */
    fun destroy() {
        Loggers.d("destroy")
        ApplicationStateDetector.getInstance().removeListener(socketHandler)
        socket.disconnect()
        behaviorLogger.stop()
        webViewBridge.unbindWebView()
        resetReceiver?.let {
            application.unregisterReceiver(it)
            resetReceiver = null
        }
    }

    /**
     * Persisted with the same one-year expiry as the uuid, then passed on so the app-state
     * observer follows the same switch.
     */
    fun setDataCollectionEnabled(enabled: Boolean) {
        dataCollectionEnabled = enabled
        cacheStorage.putBoolean(KEY_DATA_COLLECTION, enabled, UUID_EXP_TIME)
        socketHandler.setDataCollectionEnabled(enabled)
    }

    /**
     * This path does not connect the socket itself; the bound page triggers connecting through
     * onPage, onEmit or onConversion.
     */
    fun startLogging(target: TrackTarget, webView: WebView) {
        if (!dataCollectionEnabled) {
            Loggers.d("start logging but data collection not enabled")
            return
        }
        // The target's hashCode serves as the page identity; stopLogging and sendInitData compare
        // it with the stored value to tell whether this page is still the active one.
        val hash = target.hashCode()
        Loggers.d(
            "start logging: %b, %s, %d, %s, %s",
            socket.isConnected(),
            pageTypes,
            hash,
            target,
            webView
        )
        currentTarget = target
        cacheStorage.saveInt(KEY_CURRENT_PAGE, hash)
        webViewBridge.bindWebView(webView)
    }

    fun startLoggingWithAttributes(target: TrackTarget, scrollView: View?, attributes: Attributes) {
        if (!dataCollectionEnabled) {
            Loggers.d("start logging but data collection not enabled")
            return
        }
        val pageTypes: ArrayList<PageType>? = attributes.getPageTypes()
        currentTarget = target
        // Clearing the pending web payload makes sendInitData build InitData from the attributes
        // copied below.
        initData = null
        ack = null
        this.pageTypes = pageTypes
        loggedIn = attributes.getLoggedIn()
        itemPrice = attributes.getItemPrice()
        cartPrice = attributes.getCartPrice()
        // Dropping any old connection means the connect below performs a fresh handshake carrying
        // this page's data.
        socket.disconnect()

        val hash = target.hashCode()
        cacheStorage.saveInt(KEY_CURRENT_PAGE, hash)
        Loggers.d(
            "start logging: %b, %s, %s, %s, %d, %s",
            socket.isConnected(),
            pageTypes,
            scrollView,
            attributes,
            hash,
            target
        )
        socket.connect(socketListener)

        logScreenViewed(pageTypes)

        behaviorLogger.start()

        // Replaces the window callback with a ScrollLogCallback that feeds the behavior logger;
        // stopLogging detaches it again.
        target.window2?.let { window ->
            val context = target.context2
            window.callback = ScrollLogCallback(context, window, behaviorLogger, scrollView)
        }
    }

    fun stopLogging(target: TrackTarget) {
        if (!dataCollectionEnabled) {
            Loggers.d("stop logging but data collection not enabled")
            return
        }
        val hash = target.hashCode()
        // A late stop from an earlier page is ignored. For example, if A starts, then B starts,
        // then A stops, the stored hash is B's, so B keeps logging.
        if (hash != cacheStorage.getInt(KEY_CURRENT_PAGE)) {
            Loggers.d(
                "stop logging but invalid context: %d, %d, %s",
                target.hashCode(),
                cacheStorage.getInt(KEY_CURRENT_PAGE),
                target
            )
            return
        }
        Loggers.d("stop logging: %s", target)

        currentTarget = null
        // The callback is only detached if it is still a ScrollLogCallback, so a callback
        // installed by other code is left alone.
        target.window2?.let { window ->
            (window.callback as? ScrollLogCallback)?.detach(window)
        }
        behaviorLogger.stop()
        socket.disconnect()
        // Resets the stored page identity, so a later sendInitData for this target no longer
        // reuses the cached sid.
        cacheStorage.saveInt(KEY_CURRENT_PAGE, -1)
    }

    fun logAction(action: Action) {
        // Actions are ignored while no page is active, and only DidAddToCart emits an event.
        currentTarget ?: return
        when (action) {
            Action.DidAddToCart -> socket.emit("cart_button_click", null)
            else -> {}
        }
    }

    fun clearCache() {
        cacheStorage.clearSessionIds()
    }

    fun setCacheExpiry(timeInSec: Int) {
        cacheStorage.refreshSessionIds(timeInSec)
    }

    override fun onPage(webView: WebView?, initData: String, ack: Ack?) {
        // applyPageData always runs on the main thread, so the state it writes is updated there.
        MinevelUtil.runOnMainThread { applyPageData(webView, initData, ack) }
    }

    private fun applyPageData(webView: WebView?, initData: String, ack: Ack?) {
        // Callbacks are handled only when they come from the current target's WebView.
        if (currentTarget?.webView != webView) {
            return
        }
        if (!dataCollectionEnabled) {
            Loggers.d("onPage but data collection disabled: %s, %s", initData, ack)
            return
        }
        this.initData = InitData.parse(initData)
        this.ack = ack
        // Assumes InitData.parse returns a non-null value.
        pageTypes = this.initData!!.getPageTypes()
        logScreenViewed(pageTypes)
        Loggers.d("onPage: %s %s, %s", pageTypes, initData, ack)
        // Reconnecting makes onConnect send the web page's init data, and the reply then answers
        // its ack.
        socket.disconnect()
        socket.connect(socketListener)
    }

    override fun onEmit(webView: WebView?, event: String, arg: Any?, ack: Ack?) {
        if (currentTarget?.webView != webView) {
            return
        }
        // When the socket is not connected, the event is neither queued nor retried; at most a
        // connect is started if none is already in progress.
        if (socket.isConnected()) {
            socket.emit(event, arg, ack)
            return
        }
        if (!socket.isConnecting()) {
            Loggers.d("onEmit but socket is not connected: %s", event)
            socket.connect(socketListener)
        }
    }

    override fun onConversion(webView: WebView?, attr: String) {
        if (currentTarget?.webView != webView) {
            return
        }
        // The conversion is queued whatever the connection state, and an idle socket is told to
        // connect.
        logConversion(Conversion.parse(JSONObject(attr)))
        if (socket.isConnected()) {
            return
        }
        if (!socket.isConnecting()) {
            Loggers.d("onConversion but socket is not connected: %s", attr)
            socket.connect(socketListener)
        }
    }

    private fun sendInitData() {
        val target = currentTarget ?: return
        val uuid = cacheStorage.getString(KEY_UUID)
        val usid = cacheStorage.getString(KEY_USID)
        val hash = target.hashCode()
        val cached = cacheStorage.getInt(KEY_CURRENT_PAGE)
        // The stored session id is only reused while the same page is still active
        val sid: String? = if (cached != null && hash == cached) {
            cacheStorage.getString(KEY_SID)
        } else {
            null
        }
        // Web-supplied init data gets the fresh ids; otherwise InitData is built from the native
        // fields, where pageTypes!! relies on the non-empty check in onConnect.
        val initData = this.initData?.apply {
            setUuid(uuid)
            setUsid(usid)
            setSid(sid)
        } ?: InitData(uuid, usid, sid, pageTypes!!, loggedIn, itemPrice, cartPrice)
        Loggers.d("send init data: %s", initData)
        socket.init(initData, socketListener)
    }

    /**
     * Defaults to true when nothing has been stored.
     */
    private fun loadDataCollectionPref(): Boolean =
        cacheStorage.getBoolean(KEY_DATA_COLLECTION) ?: true

    fun logConversion(conversion: Conversion) {
        if (!dataCollectionEnabled) {
            return
        }
        val itemArray = JSONArray()
        // Null item or coupon lists still produce empty arrays, so those keys are always present.
        conversion.getItems()?.forEach { item ->
            itemArray.put(
                JSONObject()
                    .put("id", item.getId())
                    .put("name", item.getName())
                    .put("url", item.getUrl())
                    .put("price", item.getPrice())
                    .put("count", item.getCount())
            )
        }
        val couponArray = JSONArray()
        conversion.getCouponCodes()?.forEach { coupon ->
            couponArray.put(coupon)
        }
        // A getter returning null leaves its key out, because JSONObject.put with a null value
        // removes the name.
        val data = JSONObject()
            .put("id", conversion.getId())
            .put("name", conversion.getName())
            .put("coupon_codes", couponArray)
            .put("item_count", conversion.getItemCount())
            .put("price", conversion.getPrice())
            .put("currency", conversion.getCurrency())
            .put("items", itemArray)
        socket.queueConversion(data)
    }

    private fun logScreenViewed(screenTypes: ArrayList<PageType>?) {
        screenTypes?.let {
            // Page types are sent as their toString values, and flush pushes the event out right
            // away.
            val screenTypesJson = JSONArray(screenTypes.map { it.toString() })
            val properties = JSONObject().put("screen_types", screenTypesJson)
            Minevel.logEvent("mobile_screen_viewed", properties)
            Minevel.flush()
        }
    }

    private companion object {
        private const val KEY_UUID = "aiDealUuid"
        private const val KEY_USID = "aiDealUsid"
        private const val KEY_SID = "aiDealSid"
        private const val KEY_CURRENT_PAGE = "aiDealCurrentPage"
        private const val KEY_CREATIVE = "creative"
        private const val KEY_DATA_COLLECTION = "aprDataCollection"
        /**
         * Seconds in 365 days, used for both the uuid and the data-collection preference.
         */
        private const val UUID_EXP_TIME = 31536000
        private const val RESET_SESSION_INTENT = "com.minevel.aideal.RESET_SESSION"
    }
}
