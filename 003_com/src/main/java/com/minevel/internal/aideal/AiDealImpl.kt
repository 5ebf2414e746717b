/*
 * Runs one tracking session at a time for either a native screen or a WebView page, and routes its
 * data over a socket. configure must run first, because it fills the lateinit components and reads
 * or stores the data collection flag. startLogging or onPage set the page types and open the
 * socket. onConnect then sends init data, onReply stores the returned ids and answers the web
 * page, and onReceive passes in-app campaigns to Aiqua. The tracked target, the page types, the
 * web init data and the stored "aiDealCurrentPage" hash link these calls, and stopLogging checks
 * that hash before tearing anything down.
 */
package com.minevel.internal.aideal

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.view.View
import android.webkit.WebView

import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import com.minevel.common.ApplicationStateDetector
import com.minevel.internal.aideal.model.Conversion
import com.minevel.internal.aideal.model.ConversionItem
import com.minevel.internal.aideal.model.InitData
import com.minevel.internal.aiqua.AiquaSdk
import com.minevel.sdk.Minevel
import com.minevel.sdk.aideal.Action
import com.minevel.sdk.aideal.Attributes
import com.minevel.sdk.aideal.PageType

import io.socket.client.Ack

import org.json.JSONArray
import org.json.JSONObject

/**
 * The implementation of AiDeal SDK
 */
internal class AiDealImpl internal constructor(): WebViewBridge.Listener {

    /**
     * A single timer per instance; configure passes it to each BehaviorLogger it builds.
     */
    private val systemTimer = SystemTimer()

    // Components
    private lateinit var aiDealCacheStorage: AiDealCacheStorage
    private lateinit var socket: SocketClient
    private lateinit var behaviorLogger: BehaviorLogger
    private lateinit var socketHandler: SocketHandler
    /**
     * Nullable so that destroy unregisters the receiver only once and then forgets it.
     */
    private var resetSessionReceiver: ResetAiDealSessionReceiver? = null
    private lateinit var webViewBridge: WebViewBridge

    // Tracking context
    private lateinit var apikey: String
    /**
     * The screen being tracked. The WebView callbacks compare its webView with the caller's and
     * ignore any other WebView; stopLogging sets it back to null.
     */
    private var trackTarget: TrackTarget? = null
    private lateinit var apiHost: String
    /**
     * Null until startLogging with attributes or onPage sets it. While it is null, onReceive drops
     * campaigns, and while it is null or empty, onConnect sends no init data.
     */
    private var pageTypes: ArrayList<PageType>? = null
    /**
     * loggedIn, itemPrice and cartPrice come from native Attributes and are used only when no web
     * init data is pending.
     */
    private var loggedIn: Boolean? = null
    private var itemPrice: Float? = null
    private var cartPrice: Float? = null
    private lateinit var application: Application
    /**
     * Starts as true, and configure then overwrites it with the explicit or stored value.
     */
    private var dataCollectionEnabled = true

    /**
     * The web page's init data and its ack are held from onPage until onReply answers them. Native
     * startLogging clears both so that stale web data is not sent for a native page.
     */
    private var initDataFromWeb: InitData? = null
    private var initCallBackToWeb: Ack? = null

    private val socketClientListener = object : SocketClient.Listener {
        override fun onConnect() {
            pageTypes.let { it ->
                if (it.isNullOrEmpty()) {
                    MinevelLogger.d("onConnect but no page types")
                } else {
                    MinevelLogger.d("onConnect")
                    // Init data is sent only once page types are known, so sendInitData can rely
                    // on a non-empty pageTypes.
                    sendInitData()
                }
            }
        }

        override fun onReply(reply: JSONObject) {
            try {
                // getString throws when a key is missing. The catch below then skips storage, the
                // web ack and the minevel_id emit.
                val uuid = reply.getString("uuid")
                val usid = reply.getString("usid")
                val sid = reply.getString("sid")
                MinevelLogger.d("onReply: uuid=%s, usid=%s, sid=%s, %s", uuid, usid, sid, reply)

                // The uuid gets an explicit lifetime of 31536000, the same one used for the data
                // collection flag. usid and sid use the storage's default.
                aiDealCacheStorage.putString("aiDealUuid", uuid, 31536000)
                aiDealCacheStorage.putString("aiDealUsid", usid)
                aiDealCacheStorage.putString("aiDealSid", sid)
                // set response to web
                initCallBackToWeb?.call(reply)
                // free
                initCallBackToWeb = null
                // The ack and the web data are cleared after one use, so a later reply cannot
                // answer the same page twice.
                initDataFromWeb = null
                // send event minevel_id to AiDeal
                socket.sendEmit("minevel_id", JSONObject().put("minevel_id", Minevel.minevelId))
            } catch (e: Throwable) {
                MinevelLogger.d("onReply (invalid): %s", reply)
            }
        }

        override fun onReceive(attributes: JSONObject) {
            if (!dataCollectionEnabled) return
            if (pageTypes == null) return

            // A campaign must sit at creative.inApp in the attributes; otherwise it is logged and
            // dropped.
            val campaign = attributes.optJSONObject("creative")?.optJSONObject("inApp")
            if (campaign == null) {
                MinevelLogger.d("onReceive but invalid inApp campaign data: %s", attributes)
                return
            }
            MinevelUtil.runOnMainThread {
                // If Minevel.aiqua is not an AiquaSdk, the safe cast gives null and the campaign
                // is silently ignored.
                val aiqua = (Minevel.aiqua as? AiquaSdk)
                aiqua?.handleImmediateCampaign(campaign)
            }
        }
    }


    /**
     * Builds the default components, with this instance as the bridge listener, and hands them to
     * the private overload.
     */
    fun configure(
        application: Application,
        apikey: String,
        apiHost: String,
        socketHost: String,
        dataCollectionEnabled: Boolean?,
    ) {
        val storage = AiDealCacheStorage(application)
        val socketClient = SocketClient(apikey, socketHost)
        val logger = BehaviorLogger(systemTimer, socketClient)
        val handler = SocketHandler(socketClient, logger)
        val bridge = WebViewBridge(this)
        configure(
            storage, socketClient, logger, handler, bridge, application, apikey,
            apiHost, dataCollectionEnabled
        )
    }

    /**
     * Takes ready-made components so that their wiring is kept apart from their construction.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun configure(
        aiDealCacheStorage: AiDealCacheStorage,
        socket: SocketClient,
        behaviorLogger: BehaviorLogger,
        socketHandler: SocketHandler,
        webViewBridge: WebViewBridge,
        application: Application,
        apikey: String,
        apiHost: String,
        dataCollectionEnabled: Boolean?,
    ) {
        MinevelLogger.d("configure: %s", apikey)

        this.aiDealCacheStorage = aiDealCacheStorage
        this.socket = socket
        this.behaviorLogger = behaviorLogger
        this.webViewBridge = webViewBridge
        this.apikey = apikey
        this.apiHost = apiHost
        this.application = application

        // The handler gets app state changes until destroy removes it.
        ApplicationStateDetector.getInstance().addListener(socketHandler)
        this.socketHandler = socketHandler
        // An explicit value is stored through setDataCollection. A null value reads the stored
        // flag, which defaults to true, and only tells the handler.
        if (dataCollectionEnabled != null) {
            setDataCollection(dataCollectionEnabled)
        } else {
            this.dataCollectionEnabled = getDataCollectionEnabled()
            socketHandler.onDataCollectionEnabled(this.dataCollectionEnabled)
        }

        resetSessionReceiver = ResetAiDealSessionReceiver()
        // From Android 13 on, an exported or not-exported flag is required; this registration uses
        // RECEIVER_EXPORTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(
                resetSessionReceiver,
                IntentFilter("com.minevel.aideal.RESET_SESSION"),
                Context.RECEIVER_EXPORTED
            )
        } else {
            application.registerReceiver(
                resetSessionReceiver,
                IntentFilter("com.minevel.aideal.RESET_SESSION")
            )
        }
    }

    /**
     * Needs configure to have run, since it touches the lateinit storage and handler. The flag is
     * stored with the same lifetime as the uuid.
     */
    fun setDataCollection(enabled: Boolean) {
        dataCollectionEnabled = enabled
        aiDealCacheStorage.putBoolean("aprDataCollection", enabled, 31536000)
        socketHandler.onDataCollectionEnabled(dataCollectionEnabled)
    }

    override fun onEmit(webView: WebView?, event: String, arg: Any?, ack: Ack?) {
        if (trackTarget?.webView == webView) {
            // When the socket is down, this starts a connection, but the current event is not sent
            // or queued.
            if (socket.isConnected) {
                socket.sendEmit(event, arg, ack)
            } else if (!socket.connecting) {
                MinevelLogger.d("onEmit but socket is not connected: %s", event)
                socket.connect(socketClientListener)
            }
        }
    }

    override fun onConversion(webView: WebView?, attr: String) {
        if (trackTarget?.webView == webView) {
            // The conversion is passed to the socket before any reconnect is attempted. log itself
            // returns early when data collection is off.
            log(
                Conversion.from(
                    JSONObject(attr)
                )
            )
            if (!socket.isConnected && !socket.connecting) {
                MinevelLogger.d("onConversion but socket is not connected: %s", attr)
                socket.connect(socketClientListener)
            }
        }
    }

    override fun onPage(webView: WebView?, initDataString: String, ack: Ack?) {
        // Runs on the main thread, and only for the tracked WebView.
        MinevelUtil.runOnMainThread {
            if (trackTarget?.webView == webView) {
                if (dataCollectionEnabled) {
                    val initData = InitData.parseInitDataFromString(initDataString)

                    // Stored before reconnecting, so that sendInitData, reached through onConnect,
                    // takes this web data and this ack.
                    initDataFromWeb = initData
                    initCallBackToWeb = ack

                    pageTypes = initData.pageTypes
                    logScreenView(pageTypes)

                    MinevelLogger.d("onPage: %s %s, %s", pageTypes, initDataString, ack)
                    // Disconnecting first forces a fresh connection, and with it a new onConnect
                    // and init for this page.
                    socket.disconnect()
                    socket.connect(socketClientListener)
                } else {
                    MinevelLogger.d("onPage but data collection disabled: %s, %s", initDataString, ack)
                }
            }
        }
    }

    /**
     * Web variant: binds the bridge and records the page hash but opens no socket; the connection
     * starts when the page calls onPage.
     */
    fun startLogging(target: TrackTarget, webView: WebView) {
        if (!dataCollectionEnabled) {
            MinevelLogger.d("start logging but data collection not enabled")
            return
        }

        // hashCode serves as page identity: stopLogging matches it, and sendInitData decides from
        // it whether the stored sid is reused.
        val targetHash = target.hashCode()

        MinevelLogger.d("start logging: %b, %s, %d, %s, %s", socket.isConnected, pageTypes,targetHash, target, webView)
        trackTarget = target

        aiDealCacheStorage.putInt("aiDealCurrentPage", targetHash)

        webViewBridge.bind(webView)
    }

    /**
     * Native variant: takes the page context from attributes and starts the socket, the screen
     * view event and behavior logging right away.
     */
    fun startLogging(target: TrackTarget, scrollView: View?, attributes: Attributes) {
        if (!dataCollectionEnabled) {
            MinevelLogger.d("start logging but data collection not enabled")
            return
        }

        pageTypes = attributes.pageTypes
        trackTarget = target
        initDataFromWeb = null
        initCallBackToWeb = null
        loggedIn = attributes.loggedIn
        itemPrice = attributes.itemPrice
        cartPrice = attributes.cartPrice

        // The old connection is dropped before the new page hash is stored and a connection is
        // opened for it.
        socket.disconnect()

        val targetHash = target.hashCode()
        aiDealCacheStorage.putInt("aiDealCurrentPage", targetHash)

        MinevelLogger.d("start logging: %b, %s, %s, %s, %d, %s", socket.isConnected, pageTypes, scrollView, attributes, targetHash, target)
        socket.connect(socketClientListener)

        // start tracking
        logScreenView(pageTypes)
        behaviorLogger.start()

        // The window callback is replaced, after one left by an earlier start is destroyed.
        // stopLogging destroys it only if it is still a WindowCallback.
        target.window?.let { window ->
            (window.callback as? WindowCallback)?.destroy(window)
            window.callback = WindowCallback(target.context, window, behaviorLogger, scrollView)
        }
    }

    /**
     * Tears down only when the target matches the hash last stored by startLogging.
     */
    fun stopLogging(target: TrackTarget) {
        if (!dataCollectionEnabled) {
            MinevelLogger.d("stop logging but data collection not enabled")
            return
        }

        val targetHashCode = target.hashCode()
        val currentHashCode = aiDealCacheStorage.getInt("aiDealCurrentPage")

        // For example, after start on A and then start on B, the hash is B's, so a late stop on A
        // returns here and leaves B's session running.
        if (currentHashCode == null || targetHashCode != currentHashCode) {
            MinevelLogger.d("stop logging but invalid context: %d, %d, %s", target.hashCode(), aiDealCacheStorage.getInt("aiDealCurrentPage"), target)
            return
        }

        MinevelLogger.d("stop logging: %s", target)
        trackTarget = null

        val window = target.window
        if (window != null) {
            val callback = window.callback
            if(callback is WindowCallback) {
                callback.destroy(window)
            }
        }

        behaviorLogger.stop()
        socket.disconnect()

        // -1 marks that no page is current.
        aiDealCacheStorage.putInt("aiDealCurrentPage", -1)
    }

    /**
     * Null items or coupon codes become empty JSON arrays rather than being left out.
     */
    fun log(conversion: Conversion) {
        if (!dataCollectionEnabled) return

        val items = JSONArray().apply {
            conversion.items?.forEach { item: ConversionItem ->
                put(
                    JSONObject()
                        .put("id", item.id)
                        .put("name", item.name)
                        .put("url", item.url)
                        .put("price", item.price)
                        .put("count", item.quantity)
                )
            }
        }
        val couponCodes = JSONArray().apply {
            conversion.couponCodes?.forEach { code: String ->
                put(code)
            }
        }

        val conversionData = JSONObject()
            .put("id", conversion.id)
            .put("name", conversion.name)
            .put("coupon_codes", couponCodes)
            .put("item_count", conversion.totalQuantity)
            .put("price", conversion.totalPrice)
            .put("currency", conversion.currency)
            .put("items", items)
        socket.sendConversionData(conversionData)
    }

    /**
     * Releases the listener, the socket, the logger, the bridge and the receiver, but does not
     * clear trackTarget or the stored page hash.
     */
    fun destroy() {
        MinevelLogger.d("destroy")
        ApplicationStateDetector.getInstance().removeListener(socketHandler)
        socket.disconnect()
        behaviorLogger.stop()

        webViewBridge.unbind()

        resetSessionReceiver?.let {
            application.unregisterReceiver(it)
            resetSessionReceiver = null
        }
    }

    fun renewUser() {
        aiDealCacheStorage.renewUser()
    }

    fun setSessionExpires(timeInSec: Int) {
        aiDealCacheStorage.setSessionExpires(timeInSec)
    }

    fun log(action: Action) {
        // Returns when nothing is tracked; only DidAddToCart emits an event, with no payload, and
        // every other action is ignored.
        when ((trackTarget ?: return)) {
            else -> when (action) {
                Action.DidAddToCart -> { socket.sendEmit("cart_button_click", null) }
                else -> {}
            }
        }
    }

    /**
     * Returns when no target is tracked. The sid goes out only when the stored page hash equals
     * this target's hash; otherwise it is sent as null.
     */
    private fun sendInitData() {
        val trackTarget = this.trackTarget ?: return
        val uuid = aiDealCacheStorage.getString("aiDealUuid")
        val usid = aiDealCacheStorage.getString("aiDealUsid")
        var sid: String? = null

        val targetHash = trackTarget.hashCode()
        val current = aiDealCacheStorage.getInt("aiDealCurrentPage")

        if (current != null) {
            if (targetHash == current) {
                sid = aiDealCacheStorage.getString("aiDealSid")
            }
        }

        // Pending web init data is filled with the ids in place; without it, a new InitData is
        // built from native attributes. pageTypes!! is reached through onConnect only after its
        // non-empty check.
        val initData = initDataFromWeb?.let {
            it.apply {
                this.uuid = uuid
                this.usid = usid
                this.sid = sid
            }
        } ?: InitData(uuid, usid, sid, pageTypes!!, loggedIn, itemPrice, cartPrice)

        MinevelLogger.d("send init data: %s", initData)
        socket.sendInit(initData, socketClientListener)
    }

    private fun getDataCollectionEnabled(): Boolean {
        // Nothing stored means collection is enabled.
        return aiDealCacheStorage.getBoolean("aprDataCollection") ?: true
    }

    /**
     * Null page types log nothing. Otherwise each type is sent as its string form, and the events
     * are flushed at once.
     */
    private fun logScreenView(screenTypes: ArrayList<PageType>?) {
        if (screenTypes != null) {
            val prop = JSONObject()
            Minevel.logEvent("mobile_screen_viewed",
                prop.put("screen_types",
                    JSONArray(screenTypes.map {
                    it.toString()
                }))
            )
            Minevel.flush()
        }
    }

}
