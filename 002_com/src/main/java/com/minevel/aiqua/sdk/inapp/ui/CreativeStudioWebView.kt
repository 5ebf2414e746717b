/*
 * Hosts an interactive creative in a transparent WebView. It relays the page's events back to the
 * app and passes touches through to the views behind it, except where a visible page element lies.
 * load fills an HTML template with the script location and starts a 10-second timeout that only
 * the start event cancels. The page then reports events through JsBridge, registered as "Android",
 * which checks the interaction id and dispatches to the ready, start, change view, click, form
 * data and exit handlers. Those handlers refresh the page's window size, log events through
 * Coordinator and notify WebViewCallback. Element boxes are kept in CSS pixels and compared with
 * touches after both are scaled to a 0–1 range. Every teardown path goes through arrangeDestroy,
 * which reports onExit once and destroys the WebView later.
 */
package com.minevel.aiqua.sdk.inapp.ui

import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.minevel.aiqua.sdk.Utility
import com.minevel.aiqua.sdk.Coordinator
import com.minevel.aiqua.sdk.InAppManager.InAppError
import com.minevel.aiqua.sdk.inapp.CreativeStudioSdkBridge
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.common.MinevelLogger
import com.minevel.common.MinevelUtil
import org.json.JSONObject
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class CreativeStudioWebView constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Page that load fills in by replacing the <host>, <interactionId> and <version>
         * placeholders. The inline script runs before the external script tag, so
         * window.onGiosgInteractionEvent and Android.setVisibleElementsBoundingBox already exist
         * when the live script starts. Both only forward JSON or numbers to the JsBridge methods.
         */
        private val htmlTemplate =
            "<!--CreativeStudio-->\n" +
            "<!DOCTYPE html>\n" +
            "<html>\n" +
            "<head>\n" +
            "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1 maximum-scale=1 user-scalable=no\">\n" +
            "</head>\n" +
            "<body>\n" +
            "    <script>\n" +
            "        window.onGiosgInteractionEvent = (event) => {\n" +
            "            return new Promise((resolve, reject) => {\n" +
            "                Android.onGiosgInteractionEvent(JSON.stringify(event));\n" +
            "                resolve();\n" +
            "            });\n" +
            "        };\n" +
            "        Android.setVisibleElementsBoundingBox = function(event) {\n" +
            "            console.log(\"setVisibleElementsBoundingBox\", JSON.stringify(event));\n" +
            "            Android.onElementLayoutChanged(\n" +
            "                event.id, event.isVisible, event.x, event.y, event.width, event.height\n" +
            "            );\n" +
            "        }\n" +
            "    </script>\n" +
            "    <script src=\"<host>/id/<interactionId>/live.js?aiq_v=<version>\"></script>\n" +
            "</body>\n" +
            "</html>"

        /**
         * Lowercased url action types that onGiosgClick accepts as a real click; any other type in
         * an action is skipped.
         */
        private val actionTypes = arrayOf(
            "opentab",
            "redirect",
            "get",
            "post"
        )
    }

    /**
     * Content of the last successful load; JsBridge compares incoming interaction ids against its
     * creativeStudio, and load uses it to ignore a repeat of the same content.
     */
    var inAppContent: InAppContent? = null
        private set

    var callback: WebViewCallback? = null

    /**
     * Set once by arrangeDestroy and never cleared, so onExit fires at most once per instance.
     */
    private var destroyed = false

    /**
     * Copied from the loaded content and sent with every logged event, the last-clicked record and
     * the lead-gen parameters.
     */
    private var notificationId = 0L

    /**
     * Parsed host of the current load; shouldOverrideUrlLoading treats any link whose host differs
     * from it as leaving the creative.
     */
    private var hostUri: Uri? = null
    private var jsUrl: String? = null

    /**
     * Becomes true on the ready event; until then onSizeChanged does not query the page's size.
     */
    private var windowReady = false
    /**
     * Page size in CSS pixels (window.innerWidth/innerHeight), the unit of elementBounds; both
     * stay 0 until onWindowSize first runs.
     */
    private var windowWidth = 0
    private var windowHeight = 0
    private val paint: Paint? = null // DEBUG


    /**
     * Visible element boxes keyed by the page's element id, in page CSS pixels, as reported
     * through onElementLayoutChanged.
     */
    private val elementBounds = mutableMapOf<String, RectF>()
    /**
     * Whether the current gesture began on an element; it decides whether the rest of the gesture
     * goes to the WebView.
     */
    private var touchOnElement = false

    /**
     * When true, onTouchEvent hands every event to the WebView and skips element hit testing.
     */
    var hasOverlay = false

    private val windowSizeTask = Runnable {
        // Asks the page for its inner size; the page answers through JsBridge.onWindowSize, which
        // updates windowWidth and windowHeight.
        evaluateJavascript(
            "javascript:Android.onWindowSize(window.innerWidth, window.innerHeight);", null
        )
    }

    /**
     * Error reported with onExit. Only the timeout task sets it, and load clears it, so an exit
     * after a normal start reports null.
     */
    private var errorType: InAppError? = null
    private var errorExtras: Map<String, String>? = null

    // GIOSG loading timeout is 10s
    private val timeoutTask = Runnable {
        MinevelLogger.Loggers.d("giosg start timeout: %s, %s", jsUrl, inAppContent?.creativeStudio)
        // Records the timeout with the script url and tears down through destroy, so the callback
        // receives onExit with GIOSG_ERROR_TIMEOUT.
        errorType = InAppError.GIOSG_ERROR_TIMEOUT
        errorExtras = mutableMapOf(Pair("giosgJsUrl", jsUrl ?: ""))
        destroy()
    }

    init {
        MinevelLogger.Loggers.d("init: %s", this)

        setBackgroundColor(Color.TRANSPARENT)
        // Drops cached resources so each instance fetches the creative script again.
        clearCache(true)

        // initialize web view settings
        settings.apply {
            // The template's scripts and the JsBridge calls need JavaScript; DOM storage is
            // enabled for the page's own scripts.
            javaScriptEnabled = true
            domStorageEnabled = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
        }

        // register js bridge
        addJavascriptInterface(JsBridge(), "Android")

        CreativeStudioSdkBridge.install(this)

        // override web view client
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                MinevelLogger.Loggers.d("onPageStarted: %s", url)
                if (view != null) {
                    CreativeStudioSdkBridge.inject(view)
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                MinevelLogger.Loggers.d("onPageFinished: %s", url)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

                // parse url to uri
                val uri = if (url != null) {
                    // Works out the link's host so it can be compared with the host given to load.
                    Uri.parse(url)
                } else {
                    null
                }

                // parse the host
                val host = if (uri != null) {
                    try {
                        Uri.parse(url).host
                    } catch (err: Throwable) {
                        MinevelLogger.Loggers.d(err, "parse url failed: %s", url)
                        null
                    }
                } else {
                    null
                }

                // get main host
                val mainHost = hostUri?.host

                // log recommendation click
                if (host != null && host != mainHost && uri != null) {
                    logRecommendationClick(uri)
                }

                // redirect on different host
                return if (host != null && host != mainHost && uri != null) {

                    val cleanUri = stripRecommendationParams(uri)
                    MinevelLogger.Loggers.d("shouldOverrideUrlLoading (redirect): %s (%s)", cleanUri, uri)
                    try {
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            // NEW_TASK is needed because the context may not be an Activity;
                            // onDetachedFromWindow can switch it to the application context.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            data = cleanUri
                        }
                        context.startActivity(intent)
                    } catch (err: Throwable) {
                        MinevelLogger.Loggers.d(err, "redirect failed")
                    }
                    true
                } else {
                    if (url != null) {
                        MinevelLogger.Loggers.d("shouldOverrideUrlLoading (ignore): %s", url)
                    } else {
                        MinevelLogger.Loggers.d("shouldOverrideUrlLoading (ignore)")
                    }
                    true
                }
            }
        }

        // override web chrome client
        webChromeClient = object : WebChromeClient() {

            override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
            }

            override fun onShowCustomView(
                view: View?, customViewCallback: WebChromeClient.CustomViewCallback?
            ) {
                // Full-screen content such as video is handed to the callback, which owns showing
                // and hiding that view.
                callback?.onShowCustomView2(this@CreativeStudioWebView, view, customViewCallback)
            }

            override fun onHideCustomView() {
                callback?.onHideCustomView2(this@CreativeStudioWebView)
            }
        }
    }

    override fun destroy() {
        // Any call to destroy, whether from the app, the timeout or the exit event, goes through
        // the one guarded teardown that reports onExit.
        arrangeDestroy(true)
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)

        MinevelLogger.Loggers.d("onSizeChanged: %dx%d, %b", w, h, windowReady)
        // Before the ready event the page may not answer the size query, so size changes are
        // ignored; the start and change view events query the size anyway.
        if (!windowReady) {
            return
        }

        getWindowSize()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // While an overlay is shown the WebView takes every event, with no hit test.
        if (hasOverlay) {
            return super.onTouchEvent(event)
        }
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                // remember whether the touch starts on an element
                touchOnElement = (event != null && hitTestElement(event))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The flag is cleared on the final event so the next gesture starts fresh; UP or
                // CANCEL from a gesture that missed falls through and returns false.
                if (touchOnElement) {
                    touchOnElement = false
                    return super.onTouchEvent(event)
                }
            }
        }

        return if (touchOnElement) {
            super.onTouchEvent(event)
        } else {
            false
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        MinevelLogger.Loggers.d("detached: %s, %s", context, this)
        // Only a MutableContextWrapper can be repointed. Setting its base to the application
        // context means the detached view no longer refers to the context it was shown in.
        if (context is MutableContextWrapper) {
            (context as MutableContextWrapper).baseContext =
                context.applicationContext
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Draws only when paint is set. Each box is scaled from page CSS pixels to view pixels by
        // the ratio of the view size to the window size.
        paint?.let {
            for (rect in elementBounds.values) {
                canvas.drawRect(
                    rect.left / windowWidth.toFloat() * width.toFloat(),
                    rect.top / windowHeight.toFloat() * height.toFloat(),
                    rect.right / windowWidth.toFloat() * width.toFloat(),
                    rect.bottom / windowHeight.toFloat() * height.toFloat(),
                    it,
                )
            }
        }
    }

    fun arrangeDestroy(triggerOnExit: Boolean) {
        // cancel timeout tasks
        MinevelUtil.cancelRunOnMainThread(windowSizeTask)
        MinevelUtil.cancelRunOnMainThread(timeoutTask)

        // A second call returns here, so onExit is never reported twice.
        if (destroyed) {
            MinevelLogger.Loggers.d("destroy but already destroyed: %s", this)
            return
        }
        MinevelLogger.Loggers.d("arrange destroy: %b, %s", triggerOnExit, this)
        destroyed = true

        // call destroy logic in next loop
        MinevelUtil.runOnMainThread {

            // trigger on exit
            if (triggerOnExit) {
                // onExit receives errorType and errorExtras as they are when this posted block
                // runs; they are null unless the timeout fired.
                callback?.onExit(this, errorType, errorExtras)
            }

            // destroy the web view after a delay
            MinevelUtil.runOnMainThread(3000L) {
                try {
                    MinevelLogger.Loggers.d("destroy: %s", this)
                    super.destroy()
                } catch (err: Throwable) {
                    MinevelLogger.Loggers.d(err, "destroy failed: %s", this)
                }
            }
        }
    }

    fun load(newInAppContent: InAppContent, host: String): Boolean {
        val creativeStudio = newInAppContent.creativeStudio
        // Returns false without changing anything when there is no creative, when the content is
        // the same as the loaded one, or when the host does not parse.
        if (creativeStudio == null) {
            MinevelLogger.Loggers.d("load but invalid: %s, %s, %s", notificationId, host, this)
            return false
        }
        if (InAppContent.isSameInAppContent(newInAppContent, inAppContent)) {
            MinevelLogger.Loggers.d("load but loaded: %s, %s, %s, %s", notificationId, creativeStudio, host, this)
            return false
        }

        // generate host url. it also need to be used for querying the url in `shouldOverrideUrlLoading`
        val baseUrl = try {
            Uri.parse(if (host.startsWith("https://") || host.startsWith("http://")) host else "https://$host")
        } catch (err: Throwable) {
            MinevelLogger.Loggers.d(err, "load but invalid host: %s, %s, %s, %s", notificationId, creativeStudio, host, this)
            return false
        }

        // store to check is it need redirect
        hostUri = baseUrl

        // cancel timeout task
        MinevelUtil.cancelRunOnMainThread(windowSizeTask)
        // Stops the previous load's timers before this load starts its own timeout.
        MinevelUtil.cancelRunOnMainThread(timeoutTask)

        // get js url & encode version
        val jsUrl = if (host.startsWith("https://")) {
            host
        } else if (host.startsWith("http://")) {
            host.replace("http://", "https://")
        } else {
            "https://$host"
        }
        // URLEncoder produces form encoding; the replacements make it match JavaScript
        // encodeURIComponent. For example, the version "1.0 beta(2)" encodes to "1.0+beta%282%29"
        // and becomes "1.0%20beta(2)".
        val encodedVersion = URLEncoder.encode(creativeStudio.version, StandardCharsets.UTF_8.name())
            .replace("+", "%20")
            .replace("%21", "!")
            .replace("%27", "'")
            .replace("%28", "(")
            .replace("%29", ")")
            .replace("%7E", "~")
        MinevelLogger.Loggers.d(
            "load: %s, %s, %s -> %s, %s -> %s, %s",
            newInAppContent.notificationId, creativeStudio, host, jsUrl, creativeStudio.version, encodedVersion, this
        )

        // store in app content
        inAppContent = newInAppContent
        notificationId = newInAppContent.notificationId
        // Clears the previous load's error so a later onExit does not report an old timeout.
        errorType = null
        errorExtras = null
        this.jsUrl = jsUrl

        // setup timeout task (10 seconds)
        MinevelUtil.runOnMainThread(10000L, timeoutTask)

        // build page
        val html = htmlTemplate
            .replace("<host>", jsUrl)
            .replace("<interactionId>", creativeStudio.interactionId)
            .replace("<version>", encodedVersion)

        // Using the https host as the base URL gives the generated document that host's origin.
        loadDataWithBaseURL(
            jsUrl,
            html,
            "text/html; charset=utf-8",
            "UTF-8",
            null
        )

        return true
    }

    /**
     * Rebuilds the query without the four recommendation keys and keeps the other parameters. For
     * example, "?a=1&MinevelSdkRecId=9" becomes "?a=1". Each kept key gets only its first value,
     * and on any exception the original uri is returned unchanged.
     */
    fun stripRecommendationParams(uri: Uri): Uri {
        return try {
            val paramKeys = listOf(
                "MinevelSdkProductId",
                "MinevelSdkRecId",
                "MinevelSdkScenarioId",
                "MinevelSdkModelId",
            )
            val newUri = uri.buildUpon().also {
                it.clearQuery()
            }
            uri.queryParameterNames.forEach {
                if (!paramKeys.contains(it)) {
                    newUri.appendQueryParameter(it, uri.getQueryParameter(it))
                }
            }
            newUri.build().also {
                MinevelLogger.Loggers.d("remove recommendation parameters: %s -> %s", uri, it)
            }
        } catch (err: Throwable) {
            MinevelLogger.Loggers.d(err, "remove recommendation parameters failed: %s", uri)
            uri
        }
    }

    /**
     * Compares the touch and each element box as fractions of their own coordinate space, so view
     * pixels and page CSS pixels need no density conversion. This assumes onWindowSize has already
     * set a nonzero window size.
     */
    private fun hitTestElement(event: MotionEvent): Boolean {

        // calc relative touch position on the WebView
        val tx = (event.x / width).toFloat()
        val ty = (event.y / height).toFloat()

        // find the element under the touch
        for (rect in elementBounds.values) {
            // calc relative element position (touch on the element if the tx,ty in range)
            val rx = rect.left / windowWidth
            val ry = rect.top / windowHeight
            val rRight = rect.right / windowWidth
            val rBottom = rect.bottom / windowHeight

            // Example: a view of 1080x1920 showing a 360x640 window, with the element box
            // (20,500,340,600) and a touch at (540,1700). That gives tx 0.5 and ty 0.885, inside
            // [0.056,0.781,0.944,0.9375], so the touch is a hit.
            if (rx <= tx && tx <= rRight && ry <= ty && ty <= rBottom) {
                // has touched any elements
                MinevelLogger.Loggers.d(
                    "touch: %.2f, %.2f, [%.2f,%.2f,%.2f,%.2f], %.2fx%.2f, %dx%d",
                    tx, ty, rx, ry, rRight, rBottom,
                    event.x, event.y,
                    width, height,
                )
                return true
            }
        }
        MinevelLogger.Loggers.d(
            "touch (ignore): %.2f, %.2f, %.2fx%.2f, %dx%d",
            tx, ty, event.x, event.y, width, height,
        )
        return false
    }


    /**
     * Window Size
     */

    private fun getWindowSize() {
        // Cancel then repost, so a burst of size changes and events leaves only one pending size
        // query.
        MinevelUtil.cancelRunOnMainThread(windowSizeTask)
        MinevelUtil.runOnMainThread(windowSizeTask)
    }

    /**
     * Interaction Events
     */

    private fun onGiosgReady(event: JSONObject) {
        MinevelLogger.Loggers.d("giosg ready: %s", event)
        // The bridge call arrives off the main thread; windowReady and the callback are updated on
        // the main thread.
        MinevelUtil.runOnMainThread {
            windowReady = true
            callback?.onReady(this)
        }
    }

    private fun onGiosgStart(event: JSONObject) {
        MinevelLogger.Loggers.d("giosg start: %s", event)
        // The start event is what proves the creative loaded, so it alone stops the 10-second
        // timeout.
        MinevelUtil.cancelRunOnMainThread(timeoutTask)

        // get window size
        getWindowSize()

        // The callback is read again inside the posted block because it may change before the
        // block runs.
        if (callback != null) {
            MinevelUtil.runOnMainThread {
                callback?.onStart(this)
            }
        }
    }

    private fun onGiosgChangeView(event: JSONObject) {
        MinevelLogger.Loggers.d("giosg change view: %s", event)

        // get window size
        getWindowSize()

        if (callback != null) {
            MinevelUtil.runOnMainThread {
                callback?.onViewChanged(this)
            }
        }
    }

    private fun onGiosgClick(event: JSONObject) {
        // Records at most one click per event: the first action with a non-empty parsable
        // targetUrl and an accepted type. If recording it throws, the loop tries the next action.
        // The target URL is not opened here.
        MinevelUtil.runOnMainThread {
            try {
                val urlActions = event.optJSONArray("urlActions")
                if (urlActions != null && urlActions.length() > 0) {
                    for (i in 0 until urlActions.length()) {
                        val urlAction = urlActions.optJSONObject(i)
                        // The type is lowercased so any case of an accepted type matches; a
                        // missing type gives an empty string, which never matches.
                        val type = urlAction?.optString("type")?.lowercase()
                        val targetURL: Uri? = try {
                            val url = urlAction?.optString("targetUrl")
                            if (url != null && url.isNotEmpty()) {
                                Uri.parse(url)
                            } else {
                                null
                            }
                        } catch (err: Throwable) {
                            MinevelLogger.Loggers.d(err, "parse target url failed: %s", urlAction)
                            null
                        }

                        if (targetURL != null && type != null && actionTypes.contains(type)) {
                            // save the clicked notification and log the click event
                            MinevelLogger.Loggers.d("giosg click: %d, %s, %s, %s", notificationId, targetURL, urlAction, event)
                            try {
                                Utility.setLastNotificationClicked(context, notificationId)

                                // log event with call to action text
                                logEvent("qg_inapp_clicked", mapOf(
                                    Pair("callToActionText", event.optString("elementLabel")),
                                ))

                                return@runOnMainThread
                            } catch (err: Throwable) {
                                MinevelLogger.Loggers.d(err, "handle url override failed: %s", targetURL)
                            }
                        }
                    }
                }
            } catch (err: Throwable) {
                MinevelLogger.Loggers.d(err, "handle click event failed: %s", event)
            }
            MinevelLogger.Loggers.d("giosg click (not handle): %s", event)
        }
    }

    /**
     * Unlike the other handlers, this runs directly on the bridge call's thread without posting to
     * the main thread.
     */
    private fun onGiosgFormData(event: JSONObject) {
        MinevelLogger.Loggers.d("giosg form: %s", event)

        // save profile for lead gen
        val now = Calendar.getInstance().time
        val coordinator = Coordinator.getInstance(context)
        // The XXX pattern, which gives an offset with a colon, exists in SimpleDateFormat from API
        // 24. Older versions format with Z and insert the colon by hand.
        val dateTime = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(now)
        } else {
            val datePart = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(now)
            val offsetPart = SimpleDateFormat("Z", Locale.US).format(now).let {
                // The last two characters of a Z offset are the minutes, so "+0900" splits into
                // "+09" and "00" and becomes "+09:00".
                val hours = it.subSequence(0, it.length - 2)
                val minutes = it.subSequence(it.length - 2, it.length)
                String.format("%s:%s", hours, minutes)
            }
            String.format("%s%s", datePart, offsetPart)
        }
        coordinator.setCustomUserParameter("qg_lead_gen_datetime", dateTime)
        Coordinator.getInstance(context).setCustomUserParameter("qg_lead_gen_notification_id", notificationId)

        // update last click notification id
        Utility.setLastNotificationClicked(context, notificationId)

        // log event for lead gen
        logEvent("qg_inapp_lead_gen", mapOf(
            Pair("leadType", "creativeStudio"),
        ))
    }

    private fun onGiosgExit(event: JSONObject) {
        MinevelLogger.Loggers.d("giosg exit: %s", event)
        MinevelUtil.runOnMainThread {
            // Goes through destroy, so the callback receives onExit with a null error unless the
            // timeout already set one.
            destroy()
        }
    }


    /**
     * Logger
     */

    private fun logEvent(eventName: String, extra: Map<String, String>?) {
        try {
            Coordinator.getInstance(context).logEvent(
                eventName,
                JSONObject().also {
                    // notificationId is added first, so an extra with the same key replaces it.
                    it.put("notificationId", notificationId)
                    extra?.forEach { e ->
                        it.put(e.key, e.value)
                    }
                }
            )
        } catch (err: Throwable) {
            // Logging failures are only written to the debug log and never reach the caller.
            MinevelLogger.Loggers.d(err, "log event failed: %s, %s", eventName, extra)
        }
    }

    private fun logRecommendationClick(uri: Uri) {
        try {
            val productId = uri.getQueryParameter("MinevelSdkProductId")
            val recId = uri.getQueryParameter("MinevelSdkRecId")
            val scenarioId = uri.getQueryParameter("MinevelSdkScenarioId")
            val modelId = uri.getQueryParameter("MinevelSdkModelId")
            // Counts as a recommendation click only when all four parameters are present and
            // non-empty; otherwise nothing is logged to Coordinator.
            if (productId.isNullOrEmpty() || recId.isNullOrEmpty() || scenarioId.isNullOrEmpty() || modelId.isNullOrEmpty()) {
                MinevelLogger.Loggers.d("not recommendation click: %s, %s, %s, %s", productId, recId, scenarioId, modelId)
            } else {
                MinevelLogger.Loggers.d("log recommendation click: %s, %s, %s, %s", productId, recId, scenarioId, modelId)
                Coordinator.getInstance(context).logRecommendationClicked(
                    scenarioId, modelId, productId, recId
                )
            }
        } catch (err: Throwable) {
            MinevelLogger.Loggers.d(err, "log recommendation click failed: %s", uri)
        }
    }


    /**
     * Interfaces
     */

    abstract class WebViewCallback {
        /**
         * Called when the start event arrives, after the timeout has been cancelled.
         */
        abstract fun onStart(creativeStudioWebView: CreativeStudioWebView)
        /**
         * Called once per instance from arrangeDestroy when triggerOnExit is true; errorType is
         * GIOSG_ERROR_TIMEOUT only when the start event did not arrive in time.
         */
        abstract fun onExit(creativeStudioWebView: CreativeStudioWebView, errorType: InAppError?, errorExtras: Map<String, String>?)
        abstract fun onShowCustomView2(creativeStudioWebView: CreativeStudioWebView, customView: View?, customViewCallback: WebChromeClient.CustomViewCallback?)
        abstract fun onHideCustomView2(creativeStudioWebView: CreativeStudioWebView)
        /**
         * onReady and onViewChanged have empty defaults, so a callback may override only the
         * events it needs.
         */
        open fun onReady(creativeStudioWebView: CreativeStudioWebView) {}
        open fun onViewChanged(creativeStudioWebView: CreativeStudioWebView) {}
    }

    private inner class JsBridge {

        /**
         * The outer view the bridge dispatches to; it stays valid for as long as the bridge is
         * registered.
         */
        private val webView: CreativeStudioWebView = this@CreativeStudioWebView

        @JavascriptInterface
        fun onGiosgInteractionEvent(eventString: String) {
            try {
                val data = JSONObject(eventString)

                // validate interactionId
                val gotId = data.optString("interactionId")
                // Events carrying another interaction id are dropped, such as events from a
                // previously loaded creative still running in the page.
                val expectId = webView.inAppContent?.creativeStudio?.interactionId
                if (gotId != expectId) {
                    MinevelLogger.Loggers.d("giosg event but invalid id: %s, %s", gotId, webView.inAppContent?.creativeStudio)
                    return
                }

                // dispatch the event
                when (data.optString("type")) {
                    "interactiondesigner:ready" -> webView.onGiosgReady(data)
                    "interactiondesigner:start" -> webView.onGiosgStart(data)
                    "interactiondesigner:changeview" -> webView.onGiosgChangeView(data)
                    "interactiondesigner:click" -> webView.onGiosgClick(data)
                    "interactiondesigner:formdata" -> webView.onGiosgFormData(data)
                    "interactiondesigner:exit" -> webView.onGiosgExit(data)
                    else -> {
                        MinevelLogger.Loggers.d("giosg event: %s", eventString)
                    }
                }
            } catch (err: Throwable) {
                MinevelLogger.Loggers.d(err, "handle giosg event failed: %s", eventString)
            }
        }

        @JavascriptInterface
        fun onWindowSize(width: Int, height: Int) {
            // Bridge methods are called on a background thread, so the size fields are written on
            // the main thread, where onTouchEvent reads them.
            MinevelUtil.runOnMainThread {
                MinevelLogger.Loggers.d("window size: %dx%d", width, height)
                windowWidth = width
                windowHeight = height
            }
        }

        @JavascriptInterface
        fun onElementLayoutChanged(
            id: String,
            visible: Boolean,
            x: Float,
            y: Float,
            width: Int,
            height: Int,
        ) {
            MinevelUtil.runOnMainThread {
                if (visible) {
                    MinevelLogger.Loggers.d("element (add): %s, (%f, %f), %dx%d", id, x, y, width, height)
                    // The box is stored in page CSS pixels. For example, x=20, y=500, width=320
                    // and height=100 give (20,500,340,600). A later report for the same id
                    // replaces the earlier box.
                    elementBounds[id] = RectF(x, y, x + width, y + height)
                } else {
                    MinevelLogger.Loggers.d("element (remove): %s, (%f, %f), %dx%d", id, x, y, width, height)
                    // A hidden element is removed, so touches over its old area pass through
                    // again.
                    elementBounds.remove(id)
                }

                // DEBUG
                if (paint != null) {
                    // Redraws the boxes only when paint is set.
                    invalidate()
                }
            }
        }
    }
}
