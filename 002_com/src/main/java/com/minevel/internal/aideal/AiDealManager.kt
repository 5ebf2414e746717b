/*
 * Runs a behavior-tracking session for one screen at a time. start builds the storage, socket
 * client, behavior logger, app-state listener and web-view bridge, and configure wires them
 * together. startLoggingWithAttributes or onPage then set the page types and reconnect the socket.
 * On connect, socketCallback sends init data built from cached ids, and the reply stores fresh
 * uuid, usid and sid, answers any waiting web-page ack and reports the Minevel id. The target's
 * hash code saved under "aiDealCurrentPage" links start and stop calls and decides whether a
 * cached sid is reused.
 */
package com.minevel.internal.aideal

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.view.View
import android.webkit.WebView
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.minevel.common.ApplicationStateDetector
import com.minevel.internal.aideal.model.Cart
import com.minevel.internal.aideal.model.InitData
import com.minevel.internal.aiqua.CoordinatedAiqua
import com.minevel.sdk.Minevel
import com.minevel.sdk.aideal.Action
import com.minevel.sdk.aideal.Attributes
import com.minevel.sdk.aideal.PageType
import io.socket.client.Ack
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as the bridge's listener, so WebViewBridge calls back onEmit, onConversion and onPage.
 * start must run first, because the lateinit fields are set only in configure.
 */
internal class AiDealManager : WebViewBridge.BridgeListener {
    /**
     * Handed to every BehaviorLogger that start creates.
     */
    private val session = Clock()
    private lateinit var apiKey: String
    private lateinit var apiHost: String
    private lateinit var application: Application
    private lateinit var cacheStorage: AiDealStorage
    private lateinit var socket: SocketClient
    private lateinit var behaviorLogger: BehaviorLogger
    private lateinit var socketHandler: AppStateListener
    private lateinit var webViewBridge: WebViewBridge
    /**
     * Overwritten in configure, either by the start argument or by the stored value.
     */
    private var dataCollectionEnabled = true
    /**
     * Set by onPage from the web page's JSON; when present, sendInitData reuses it and only
     * refreshes its ids. It is cleared after a valid reply and by startLoggingWithAttributes.
     */
    private var initData: InitData? = null
    /**
     * Ack from the web page's page event, answered with the server reply in onInitialized.
     */
    private var pendingAck: io.socket.client.Ack? = null
    /**
     * Null means no screen is tracked; bridge events are accepted only when their web view equals
     * this target's webView.
     */
    private var currentTarget: TrackTarget? = null
    /**
     * Must be non-empty before onConnected sends init data, which is what makes the pageTypes!! in
     * sendInitData hold.
     */
    private var pageTypes: ArrayList<PageType>? = null
    private var loggedIn: Boolean? = null
    private var itemPrice: Float? = null
    private var cartPrice: Float? = null
    private var resetReceiver: SessionResetReceiver? = null

    fun clearCache() {
        cacheStorage.clearSessionIds()
    }

    /**
     * Passes the seconds straight to the storage, which extends the stored session ids.
     */
    fun setCacheExpiry(timeInSec: Int) {
        cacheStorage.extendSessionIds(timeInSec)
    }

    /**
     * Unlike trackAction, this does not require a current target. Null item or coupon lists become
     * empty JSON arrays.
     */
    fun trackConversion(conversion: Cart) {
        if (!dataCollectionEnabled) return
        val items = JSONArray()
        conversion.getItems()?.forEach {
            items.put(
                JSONObject()
                    .put("id", it.getId())
                    .put("name", it.getName())
                    .put("url", it.getUrl())
                    .put("price", it.getPrice())
                    .put("count", it.getQuantity())
            )
        }
        val couponCodes = JSONArray()
        conversion.getCouponCodes()?.forEach {
            couponCodes.put(it)
        }
        val data = JSONObject()
            .put("id", conversion.getId())
            .put("name", conversion.getName())
            .put("coupon_codes", couponCodes)
            .put("item_count", conversion.getTotalQuantity())
            .put("price", conversion.getTotalPrice())
            .put("currency", conversion.getCurrency())
            .put("items", items)
        socket.sendConversion(data)
    }

    fun trackAction(action: Action) {
        // Only DidAddToCart is emitted; every other action is dropped.
        if (currentTarget == null) return
        when (action) {
            Action.DidAddToCart -> {
                socket.emit("cart_button_click", null)
            }
            else -> {}
        }
    }

    fun setDataCollectionEnabled(enabled: Boolean) {
        dataCollectionEnabled = enabled
        // Persisted so that a later start with a null flag reads it back; the lifetime argument
        // matches the one used for the uuid.
        cacheStorage.putBoolean("aprDataCollection", enabled, 31536000)
        socketHandler.setDataCollectionEnabled(enabled)
    }

    /**
     * Reverses start. Unregister errors are logged and swallowed, and resetReceiver is nulled so a
     * repeated destroy skips unregistering.
     */
    @Synchronized
    fun destroy() {
        MinevelLogger.Loggers.d("destroy")
        ApplicationStateDetector.getInstance().apply {
            removeListener(socketHandler)
        }
        socket.disconnect()
        behaviorLogger.stop()
        webViewBridge.detach()

        try {
            val rec = resetReceiver
            if (null != rec) {
                application.unregisterReceiver(rec)
                resetReceiver = null
            }
        } catch (throwable: Throwable) {
            MinevelLogger.Loggers.d(throwable, "unregister receiver failed")
        }
    }

    /**
     * This single listener is passed to every connect and init call, so all connections report
     * back here.
     */
    private val socketCallback = object : SocketClient.Listener {
        override fun onConnected() {
            // Without page types no InitData can be built, so the connection stays idle until
            // onPage or startLoggingWithAttributes supplies them.
            if (pageTypes.isNullOrEmpty()) {
                MinevelLogger.Loggers.d("onConnect but no page types")
                return
            }
            MinevelLogger.Loggers.d("onConnect")
            sendInitData()
        }

        override fun onInitialized(reply: JSONObject) {
            // getString throws if any of the three keys is missing; then nothing is stored, the
            // ack is not called and initData stays for the next handshake.
            try {
                val uuid = reply.getString("uuid")
                val usid = reply.getString("usid")
                val sid = reply.getString("sid")
                MinevelLogger.Loggers.d("onReply: uuid=%s, usid=%s, sid=%s, %s", uuid, usid, sid, reply)
                // The uuid is kept with the long lifetime, while usid and sid use plain saves.
                cacheStorage.putString("aiDealUuid", uuid, 31536000)
                cacheStorage.saveString("aiDealUsid", usid)
                cacheStorage.saveString("aiDealSid", sid)
                pendingAck?.call(reply)
                pendingAck = null
                // Clearing initData makes the next sendInitData build a fresh object from the
                // stored pageTypes and attribute values.
                initData = null

                // Sent only after the ids are stored and the ack is answered.
                socket.emit("minevel_id", JSONObject().put("minevel_id", Minevel.getMinevelId()))
            } catch (throwable: Throwable) {
                MinevelLogger.Loggers.d("onReply (invalid): %s", reply)
            }
        }

        override fun onExternalCampaign(attributes: JSONObject) {
            if (!dataCollectionEnabled) return
            // Null page types drop the campaign, but an empty list passes.
            if (pageTypes == null) return
            val inApp = attributes
                .optJSONObject("creative")
                ?.optJSONObject("inApp")
            if (inApp == null) {
                MinevelLogger.Loggers.d("onReceive but invalid inApp campaign data: %s", attributes)
                return
            }
            // Delivered on the main thread, and only when Minevel.getAiqua() returns a
            // CoordinatedAiqua; otherwise the payload is silently dropped.
            MinevelUtil.runOnMainThread { sendCampaignToAiqua(inApp) }
        }

        private fun sendCampaignToAiqua(campaignJSONObject: JSONObject) {
            val adapter = Minevel.getAiqua()
            if (adapter is CoordinatedAiqua) {
                adapter.handlePayload(campaignJSONObject)
            }
        }
    }

    /**
     * A non-null flag goes through setDataCollectionEnabled and is persisted. A null flag reads
     * the stored value (default true) and only forwards it to socketHandler, without rewriting
     * storage.
     */
    private fun configure(
        aiDealCacheStorage: AiDealStorage,
        socket: SocketClient,
        behaviorLogger: BehaviorLogger,
        socketHandler: AppStateListener,
        webViewBridge: WebViewBridge,
        application: Application,
        apikey: String,
        apiHost: String,
        dataCollectionEnabled: Boolean?
    ) {
        MinevelLogger.Loggers.d("configure: %s", apikey)
        cacheStorage = aiDealCacheStorage
        this.socket = socket
        this.behaviorLogger = behaviorLogger
        this.webViewBridge = webViewBridge
        this.apiKey = apikey
        this.apiHost = apiHost
        this.application = application
        val app = ApplicationStateDetector.getInstance()
        app.addListener(socketHandler)
        this.socketHandler = socketHandler
        if (dataCollectionEnabled != null) {
            setDataCollectionEnabled(dataCollectionEnabled)
        } else {
            this.dataCollectionEnabled = readDataCollectionEnabled()
            socketHandler.setDataCollectionEnabled(this.dataCollectionEnabled)
        }

        // Listens for the "com.minevel.aideal.RESET_SESSION" broadcast; from API 33 the exported
        // flag is passed explicitly.
        resetReceiver = SessionResetReceiver()
        val filter = IntentFilter("com.minevel.aideal.RESET_SESSION")
        if (Build.VERSION.SDK_INT >= 33) {
            application.registerReceiver(resetReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            application.registerReceiver(resetReceiver, filter)
        }
    }

    /**
     * Creates new collaborators on every call. The socket gets apikey and socketHost, while
     * apiHost is only stored.
     */
    @Synchronized
    fun start(
        application: Application,
        apikey: String,
        apiHost: String,
        socketHost: String,
        dataCollectionEnabled: Boolean?
    ) {
        val aiDealCacheStorage = AiDealStorage(application)
        val socket = SocketClient(apikey, socketHost)
        val behaviorLogger = BehaviorLogger(session, socket)
        val socketHandler = AppStateListener(socket, behaviorLogger)
        val webViewBridge = WebViewBridge(this)
        configure(
            aiDealCacheStorage,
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

    /**
     * Called only from onConnected. The cached sid is reused only when the saved page hash equals
     * this target's hash. For example, saved 12345 and hash 12345 send the cached sid; after
     * stopLogging saves -1, sid is null.
     */
    private fun sendInitData() {
        val target = currentTarget ?: return
        val uuid = cacheStorage.getString("aiDealUuid")
        val usid = cacheStorage.getString("aiDealUsid")
        var sid: String? = null
        val hashCode = target.hashCode()
        val currentPageHash = cacheStorage.getInt("aiDealCurrentPage")
        if (currentPageHash != null && hashCode == currentPageHash) {
            sid = cacheStorage.getString("aiDealSid")
        }

        // Web-page init data keeps its own fields and only gets the ids; otherwise the data comes
        // from the attributes set in startLoggingWithAttributes.
        val initData = initData?.apply {
            setUuid(uuid)
            setUsid(usid)
            setSid(sid)
        } ?: InitData(uuid, usid, sid, pageTypes!!, loggedIn, itemPrice, cartPrice)
        MinevelLogger.Loggers.d("send init data: %s", initData)
        socket.init(initData, socketCallback)
    }

    private fun readDataCollectionEnabled(): Boolean {
        return cacheStorage.getBoolean("aprDataCollection") ?: true
    }

    /**
     * Null types skip both the event and the flush.
     */
    private fun logScreenViewed(screenTypes: ArrayList<PageType>?) {
        if (screenTypes != null) {
            val screenTypesVal = screenTypes.map { it.toString() }
            Minevel.logEvent(
                "mobile_screen_viewed",
                JSONObject().put("screen_types", JSONArray(screenTypesVal))
            )
            Minevel.flush()
        }
    }

    /**
     * Web-view mode does not connect here; the connection starts when the page sends a page event
     * (onPage) or an emit (onEmit).
     */
    fun startLogging(target: TrackTarget, webView: WebView) {
        if (!dataCollectionEnabled) {
            MinevelLogger.Loggers.d("start logging but data collection not enabled")
            return
        }
        val hashcode = target.hashCode()
        MinevelLogger.Loggers.d("start logging: %b, %s, %d, %s, %s", socket.isConnected(), pageTypes, hashcode, target, webView)
        currentTarget = target
        cacheStorage.saveInt("aiDealCurrentPage", hashcode)
        webViewBridge.attach(webView)
    }

    /**
     * Native-screen mode. initData and pendingAck are cleared so sendInitData builds from these
     * attributes.
     */
    fun startLoggingWithAttributes(
        target: TrackTarget,
        scrollView: View?,
        attributes: Attributes
    ) {
        if (!dataCollectionEnabled) {
            MinevelLogger.Loggers.d("start logging but data collection not enabled")
            return
        }
        val types = attributes.getPageTypes()
        currentTarget = target
        initData = null
        pendingAck = null
        pageTypes = types
        loggedIn = attributes.getLoggedIn()
        itemPrice = attributes.getItemPrice()
        cartPrice = attributes.getCartPrice()
        // Disconnecting first forces a new handshake carrying the new page types.
        socket.disconnect()
        val hashCode = target.hashCode()
        cacheStorage.saveInt("aiDealCurrentPage", hashCode)
        MinevelLogger.Loggers.d(
            "start logging: %b, %s, %s, %s, %d, %s",
            socket.isConnected(), types, scrollView, attributes, hashCode, target
        )
        socket.connect(socketCallback)
        logScreenViewed(types)
        behaviorLogger.start()
        // Wraps the window callback with the behavior logger and scroll view; stopLogging restores
        // it.
        target.window?.apply {
            callback = WindowCallbackWrapper(target.context, this, behaviorLogger, scrollView)
        }
    }

    fun stopLogging(target: TrackTarget) {
        if (!dataCollectionEnabled) {
            MinevelLogger.Loggers.d("stop logging but data collection not enabled")
            return
        }
        val hashCode = target.hashCode()
        val currentPageHash = cacheStorage.getInt("aiDealCurrentPage")
        // A stop from a screen other than the last one started is ignored, so it cannot tear down
        // a newer screen's session.
        if (currentPageHash == null || hashCode != currentPageHash) {
            MinevelLogger.Loggers.d(
                "stop logging but invalid context: %d, %d, %s",
                target.hashCode(),
                cacheStorage.getInt("aiDealCurrentPage"),
                target
            )
            return
        }
        MinevelLogger.Loggers.d("stop logging: %s", target)
        currentTarget = null
        target.window?.apply {
            // restore original window callback
            (callback as? WindowCallbackWrapper)?.restore(this)
        }
        behaviorLogger.stop()
        socket.disconnect()
        // -1 marks that no page is active, so sendInitData will not reuse the cached sid.
        cacheStorage.saveInt("aiDealCurrentPage", -1)
    }

    override fun onEmit(webView: WebView?, event: String, arg: Any?, ack: io.socket.client.Ack?) {
        if (currentTarget?.webView != webView) return
        // When disconnected, the event itself is not sent and its ack is not called; only a
        // reconnect is started if none is already in progress.
        if (socket.isConnected()) {
            socket.emit(event, arg, ack)
        } else if (!socket.isConnecting()) {
            MinevelLogger.Loggers.d("onEmit but socket is not connected: %s", event)
            socket.connect(socketCallback)
        }
    }

    override fun onConversion(webView: WebView?, attr: String) {
        if (currentTarget?.webView != webView) return
        // JSONObject throws on malformed text before anything is sent. The conversion is handed to
        // the socket before the connection state is checked.
        trackConversion(Cart.fromJson(JSONObject(attr)))
        if (socket.isConnected()) return
        if (socket.isConnecting()) return
        MinevelLogger.Loggers.d("onConversion but socket is not connected: %s", attr)
        socket.connect(socketCallback)
    }

    /**
     * Runs on the main thread. It stores the page's init data and ack, logs the screen view, then
     * forces a reconnect so onConnected sends this data.
     */
    override fun onPage(webView: WebView?, initDataString: String, ack: io.socket.client.Ack?) {
        MinevelUtil.runOnMainThread {
            if (currentTarget?.webView != webView) return@runOnMainThread
            if (!dataCollectionEnabled) {
                MinevelLogger.Loggers.d("onPage but data collection disabled: %s, %s", initDataString, ack)
                return@runOnMainThread
            }
            initData = InitData.parser.fromJson(initDataString)
            pendingAck = ack
            pageTypes = initData?.getPageTypes()
            logScreenViewed(pageTypes)
            MinevelLogger.Loggers.d("onPage: %s %s, %s", pageTypes, initDataString, ack)
            socket.disconnect()
            socket.connect(socketCallback)
        }
    }
}
