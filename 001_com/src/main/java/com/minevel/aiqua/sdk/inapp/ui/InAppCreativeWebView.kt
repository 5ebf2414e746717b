/*
 * Hosts an interactive in-app creative inside a WebView. loadContent fills an HTML template that
 * loads a remote script for one interaction, and that page reports back through the JavaScript
 * bridge registered as "Android". Bridge events are filtered by interaction id, moved to the main
 * thread where they touch view state, and turned into Callback calls, tracked events and user
 * attributes. The page also reports element bounding boxes and its window size; when there is no
 * overlay, onTouchEvent uses them to let touches outside those elements fall through. A 10 second
 * start timeout and a staged destroy (onExit first, WebView teardown three seconds later) bound
 * the creative's lifetime.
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
import com.minevel.aiqua.sdk.EventTracker
import com.minevel.aiqua.sdk.SdkUtils
import com.minevel.aiqua.sdk.CampaignError
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.aiqua.sdk.inapp.webview.WebViewSupport
import com.minevel.common.MinevelLogger.Loggers
import com.minevel.common.MinevelUtil
import org.json.JSONObject
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The view keeps per-load state (content, notification id, error) that loadContent resets.
 * elementRects and the page window size are shared between the bridge and touch handling.
 */
internal class InAppCreativeWebView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {
    companion object {
        /**
         * loadContent fills the placeholders <host>, <interactionId> and <version> with plain
         * String.replace, so the values must already be usable inside a script src. The inline
         * script forwards each interaction event as a JSON string to
         * JsBridge.onGiosgInteractionEvent. It also unpacks bounding-box events into the six
         * arguments of onElementLayoutChanged.
         */
        private val htmlTemplate = """
            <!--CreativeStudio-->
            <!DOCTYPE html>
            <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1 maximum-scale=1 user-scalable=no">
            </head>
            <body>
                <script>
                    window.onGiosgInteractionEvent = (event) => {
                        return new Promise((resolve, reject) => {
                            Android.onGiosgInteractionEvent(JSON.stringify(event));
                            resolve();
                        });
                    };
                    Android.setVisibleElementsBoundingBox = function(event) {
                        console.log("setVisibleElementsBoundingBox", JSON.stringify(event));
                        Android.onElementLayoutChanged(
                            event.id, event.isVisible, event.x, event.y, event.width, event.height
                        );
                    }
                </script>
                <script src="<host>/id/<interactionId>/live.js?aiq_v=<version>"></script>
            </body>
            </html>
        """.trimIndent()

        /**
         * handleGiosgClick lowercases each urlAction type and counts it as a click only if it is
         * in this list.
         */
        private val clickActionTypes = arrayOf("opentab", "redirect", "get", "post")
    }

    /**
     * Every hook is a no-op, so a listener overrides only what it needs. onReady, onStart and
     * onChangeView are posted to the main thread. onExit runs from finishAfterDelay with errorCode
     * and errorProperties, and both are null unless the start timeout fired.
     */
    open class Callback {
        open fun onReady(view: InAppCreativeWebView) {
        }

        open fun onStart(view: InAppCreativeWebView) {
        }

        open fun onChangeView(view: InAppCreativeWebView) {
        }

        open fun onExit(
            view: InAppCreativeWebView,
            error: CampaignError?,
            errorProperties: Map<String, Any?>?
        ) {
        }

        open fun onShowCustomView2(
            view: InAppCreativeWebView, customView: View?, callback: WebChromeClient.CustomViewCallback?
        ) {
        }

        open fun onHideCustomView2(view: InAppCreativeWebView) {
        }
    }

    var callback: Callback? = null

    /**
     * When true, onTouchEvent passes every touch to the WebView instead of hit testing against
     * elementRects.
     */
    var hasOverlay = false

    var inAppContent: InAppContent? = null
        private set

    /**
     * arrangeDestroy sets this once, so teardown is scheduled a single time even if destroy is
     * called again.
     */
    private var destroyed = false
    private var notificationId = 0L
    /**
     * Keeps the scheme that host was given with. Only its host part is used, to recognise
     * same-host links in shouldOverrideUrlLoading.
     */
    private var loadedUri: Uri? = null
    private var baseUrl: String? = null
    /**
     * Becomes true on the ready event. Before that, onSizeChanged does not ask the page for its
     * size.
     */
    private var giosgReady = false
    /**
     * Page window size as reported by onWindowSize, in the same units as elementRects. Both stay 0
     * until the first report.
     */
    private var windowWidth = 0
    private var windowHeight = 0
    /**
     * Visible elements keyed by id, in page coordinates. mutableMapOf keeps insertion order, which
     * decides which rect find picks when rects overlap.
     */
    private val elementRects = mutableMapOf<String, RectF>()
    /**
     * True while the current gesture began on an element, so its move and up events are also
     * passed on.
     */
    private var touchActive = false
    private var errorCode: CampaignError? = null
    private var errorProperties: Map<String, Any?>? = null

    init {
        Loggers.d("init: %s", this)
        setBackgroundColor(Color.TRANSPARENT)
        clearCache(true)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        // The name "Android" must match the object that the template's script calls.
        addJavascriptInterface(JsBridge(), "Android")
        WebViewSupport.prepare(this)
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Loggers.d("onPageStarted: %s", url)
                if (view != null) {
                    WebViewSupport.onPageStarted(view)
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Loggers.d("onPageFinished: %s", url)
            }

            // Every path returns true, so the WebView never navigates by itself. A URL that is
            // null, has no host or has the loaded host is dropped. Any other URL is tracked,
            // stripped of the recommendation keys and handed to an ACTION_VIEW intent.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null) {
                    Loggers.d("shouldOverrideUrlLoading (ignore)")
                    return true
                }

                val uri = Uri.parse(url)
                val newHost = try {
                    Uri.parse(url).host
                } catch (e: Throwable) {
                    Loggers.d(e, "parse url failed: %s", url)
                    null
                }
                // Links to the creative's own host stay inside the WebView; others open externally
                if (newHost == null || newHost == loadedUri?.host) {
                    Loggers.d("shouldOverrideUrlLoading (ignore): %s", url)
                    return true
                }

                logRecommendationClick(uri)
                val targetUri = removeRecommendationParameters(uri)
                Loggers.d("shouldOverrideUrlLoading (redirect): %s (%s)", targetUri, uri)
                try {
                    val redirectIntent = Intent(Intent.ACTION_VIEW).apply {
                        // The view's context can be a MutableContextWrapper rather than an
                        // Activity. Starting an activity from a non-Activity context requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        data = targetUri
                    }
                    context.startActivity(redirectIntent)
                } catch (e: Throwable) {
                    Loggers.d(e, "redirect failed")
                }
                return true
            }
        }

        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(
                message: String?, lineNumber: Int, sourceID: String?
            ) {
            }

            // Full-screen views and their CustomViewCallback are handed to the Callback unchanged.
            // Nothing is shown when no callback is set.
            override fun onShowCustomView(
                view: View?, callback: WebChromeClient.CustomViewCallback?
            ) {
                this@InAppCreativeWebView.callback?.onShowCustomView2(
                    this@InAppCreativeWebView, view, callback
                )
            }

            override fun onHideCustomView() {
                callback?.onHideCustomView2(this@InAppCreativeWebView)
            }
        }
    }

    /**
     * Teardown is staged: onExit is reported first, and the underlying WebView is destroyed later.
     */
    override fun destroy() {
        arrangeDestroy(true)
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        Loggers.d("onSizeChanged: %dx%d, %b", w, h, giosgReady)
        // After ready, each resize asks the page again for its window size, which hitTestElement
        // and onDraw divide by.
        if (giosgReady) {
            getWindowSize()
        }
    }

    // Without an overlay, only gestures that start on a visible element are handled
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (hasOverlay) {
            return super.onTouchEvent(event)
        }

        // ACTION_DOWN decides the gesture. Returning false there means the WebView gets no further
        // events of that gesture, so touches outside elements reach views beneath. A null event
        // has no action and falls to the else branch.
        val discard = when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                touchActive = hitTestElement(event!!)
                !touchActive
            }

            // The closing event is passed on only for an active gesture, and the flag is reset for
            // the next one.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (touchActive) {
                    touchActive = false
                    false
                } else {
                    true
                }
            }

            else -> {
                !touchActive
            }
        }
        if (discard) {
            return false
        }

        return super.onTouchEvent(event)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Once the view is off the window, a MutableContextWrapper's base is switched to the
        // application context, so the view stops holding the context it was shown with. Other
        // context types are left unchanged.
        Loggers.d("detached: %s, %s", context, this)
        (context as? MutableContextWrapper)?.baseContext = context.applicationContext
    }

    @Suppress("KotlinConstantConditions")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val paint = overlayPaint
        if (paint != null) {
            // Scales page units to view pixels. For example, a 360-wide window in a 1080-pixel
            // view gives widthRatio 3.
            val widthRatio = width / windowWidth.toFloat()
            val heightRatio = height / windowHeight.toFloat()
            elementRects.values.forEach {
                canvas.drawRect(
                    it.left * widthRatio,
                    it.top * heightRatio,
                    it.right * widthRatio,
                    it.bottom * heightRatio,
                    paint
                )
            }
        }
    }

    /**
     * Returns false and keeps the previous state in three cases: the content has no
     * creativeStudio, it repeats the loaded content, or the host cannot be parsed. Only after
     * these checks are the pending size and timeout runnables cancelled and the new content
     * recorded.
     */
    fun loadContent(newInAppContent: InAppContent, host: String): Boolean {
        val creativeStudio = newInAppContent.creativeStudio
        if (creativeStudio == null) {
            Loggers.d("load but invalid: %s, %s, %s", notificationId, host, this)
            return false
        }

        if (InAppContent.isRepeated(newInAppContent, inAppContent)) {
            Loggers.d(
                "load but loaded: %s, %s, %s, %s", notificationId, creativeStudio, host, this
            )
            return false
        }

        loadedUri = try {
            Uri.parse(
                if (host.startsWith("https://") || host.startsWith("http://")) host else "https://$host"
            )
        } catch (e: Throwable) {
            Loggers.d(
                e, "load but invalid host: %s, %s, %s, %s", notificationId, creativeStudio, host, this
            )
            return false
        }

        MinevelUtil.cancelRunOnMainThread(windowSizeRunnable)
        MinevelUtil.cancelRunOnMainThread(startTimeoutRunnable)

        val baseUrl = when {
            host.startsWith("https://") -> host
            host.startsWith("http://") -> host.replace("http://", "https://")
            else -> "https://$host"
        }

        // Encode the version the same way as JavaScript's encodeURIComponent
        val encodedVersion =
            URLEncoder.encode(creativeStudio.version, StandardCharsets.UTF_8.name())
        // Worked example: "1.0 beta(2)" encodes to "1.0+beta%282%29". The + becomes %20, and the
        // unescaping below gives "1.0%20beta(2)". A literal + in the version is already %2B, so it
        // is not turned into a space.
        val plusReplacedVersion = encodedVersion.replace("+", "%20")
        val extraEncodedVersion = plusReplacedVersion
            .replace("%21", "!")
            .replace("%27", "'")
            .replace("%28", "(")
            .replace("%29", ")")
            .replace("%7E", "~")

        Loggers.d(
            "load: %s, %s, %s -> %s, %s -> %s, %s",
            newInAppContent.notificationId,
            creativeStudio,
            host,
            baseUrl,
            creativeStudio.version,
            extraEncodedVersion,
            this
        )
        // State is written only after all checks have passed. Any error left from a previous load
        // is cleared so that onExit does not report it.
        inAppContent = newInAppContent
        notificationId = newInAppContent.notificationId
        errorCode = null
        errorProperties = null
        this.baseUrl = baseUrl
        // Starts the 10 second start timeout. onGiosgStart cancels it; if start never arrives,
        // onStartTimeout destroys the view with a timeout error.
        MinevelUtil.runOnMainThread(TimeUnit.SECONDS.toMillis(10), startTimeoutRunnable)
        // Loading with baseUrl as the base gives the inline HTML the creative host's https origin.
        loadDataWithBaseURL(
            baseUrl,
            htmlTemplate
                .replace("<host>", baseUrl)
                .replace("<interactionId>", creativeStudio.interactionId)
                .replace("<version>", extraEncodedVersion),
            "text/html; charset=utf-8",
            "UTF-8",
            null
        )
        return true
    }

    /**
     * Drops the four MinevelSdk* keys and keeps the other keys in queryParameterNames order. A
     * repeated key is rebuilt with only its first value, since getQueryParameter returns the first
     * one. On any exception the input uri is returned unchanged.
     */
    fun removeRecommendationParameters(uri: Uri): Uri {
        try {
            val notClickParams = listOf(
                "MinevelSdkProductId",
                "MinevelSdkRecId",
                "MinevelSdkScenarioId",
                "MinevelSdkModelId"
            )

            val paramNames = uri.queryParameterNames
            // clearQuery keeps scheme, authority, path and fragment. The parameter names were read
            // from the original uri beforehand.
            val builder = uri.buildUpon().clearQuery()
            for (paramName in paramNames) {
                if (!notClickParams.contains(paramName)) {
                    builder.appendQueryParameter(paramName, uri.getQueryParameter(paramName))
                }
            }
            val targetUri = builder.build()
            Loggers.d("remove recommendation parameters: %s -> %s", uri, targetUri)
            return targetUri
        } catch (e: Throwable) {
            Loggers.d(e, "remove recommendation parameters failed: %s", uri)
            return uri
        }
    }

    /**
     * Compares sizes as fractions: the touch as a fraction of the view, and each rect as a
     * fraction of the page window. Example: a view 1080 wide, a window 360 wide and an element
     * from x 90 to 270 give 0.25 to 0.75; a touch at x 540 gives 0.5, which is a hit. The first
     * matching rect in map order wins, and edges count as inside.
     */
    private fun hitTestElement(event: MotionEvent): Boolean {
        val x = event.x / width
        val y = event.y / height

        val target = elementRects.values.find {
            val left = it.left / windowWidth
            val top = it.top / windowHeight
            val right = it.right / windowWidth
            val bottom = it.bottom / windowHeight
            left <= x && x <= right && top <= y && y <= bottom
        }
        if (target != null) {
            Loggers.d(
                "touch: %.2f, %.2f, [%.2f,%.2f,%.2f,%.2f], %.2fx%.2f, %dx%d",
                x,
                y,
                target.left / windowWidth,
                target.top / windowHeight,
                target.right / windowWidth,
                target.bottom / windowHeight,
                event.x,
                event.y,
                width,
                height
            )
            return true
        } else {
            Loggers.d(
                "touch (ignore): %.2f, %.2f, %.2fx%.2f, %dx%d",
                x,
                y,
                event.x,
                event.y,
                width,
                height
            )
            return false
        }
    }

    /**
     * Cancelling and then posting leaves at most one pending size request, so a burst of resizes
     * or events collapses into one query.
     */
    private fun getWindowSize() {
        MinevelUtil.cancelRunOnMainThread(windowSizeRunnable)
        MinevelUtil.runOnMainThread(windowSizeRunnable)
    }

    /**
     * Bridge methods run on a WebView background thread, so the flag and the callback are set on
     * the main thread.
     */
    private fun onGiosgReady(event: JSONObject) {
        Loggers.d("giosg ready: %s", event)
        MinevelUtil.runOnMainThread(Runnable {
            giosgReady = true
            callback?.onReady(this@InAppCreativeWebView)
        })
    }

    /**
     * Receiving start cancels the 10 second timeout. The size request is posted even when no
     * callback is set.
     */
    private fun onGiosgStart(event: JSONObject) {
        Loggers.d("giosg start: %s", event)
        MinevelUtil.cancelRunOnMainThread(startTimeoutRunnable)

        getWindowSize()
        if (callback != null) {
            MinevelUtil.runOnMainThread(Runnable {
                callback?.onStart(this@InAppCreativeWebView)
            })
        }
    }

    private fun onGiosgChangeView(event: JSONObject) {
        Loggers.d("giosg change view: %s", event)
        getWindowSize()
        if (callback != null) {
            MinevelUtil.runOnMainThread(Runnable {
                callback?.onChangeView(this@InAppCreativeWebView)
            })
        }
    }

    /**
     * Moves click handling from the bridge thread to the main thread.
     */
    private fun onGiosgClick(event: JSONObject) {
        MinevelUtil.runOnMainThread {
            handleGiosgClick(event)
        }
    }

    /**
     * Unlike the other handlers, this runs on the bridge thread. It stores the submission time and
     * the notification id as user attributes, records an interaction and logs a lead-gen event.
     */
    private fun onGiosgForm(event: JSONObject) {
        Loggers.d("giosg form: %s", event)
        val now = Calendar.getInstance().time
        EventTracker.getInstance(context).setUserAttribute(
            "qg_lead_gen_datetime",
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(now)
            } else {
                // Pattern "XXX" needs API 24, so build the "+hh:mm" offset by hand
                val tz = SimpleDateFormat("Z", Locale.US).format(now)
                // SimpleDateFormat "Z" gives an offset such as "+0900". Splitting after three
                // characters gives "+09" and "00", which are joined as "+09:00".
                val offset = tz.substring(0, 3) + ":" + tz.substring(3)
                val basicDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
                basicDate.format(now) + offset
            }
        )
        EventTracker.getInstance(context).setUserAttribute("qg_lead_gen_notification_id", notificationId)
        SdkUtils.recordInAppInteraction(context, notificationId)
        logEvent("qg_inapp_lead_gen", mapOf("leadType" to "creativeStudio"))
    }

    /**
     * An exit from the page goes through destroy, so onExit is reported with whatever error is
     * currently set.
     */
    private fun onGiosgExit(event: JSONObject) {
        Loggers.d("giosg exit: %s", event)
        MinevelUtil.runOnMainThread {
            exitFromGiosg()
        }
    }

    private fun exitFromGiosg() {
        destroy()
    }

    /**
     * These methods are exposed to page script as Android.*. They are called off the main thread,
     * which is why state changes are posted.
     */
    private inner class JsBridge {
        val webView: InAppCreativeWebView = this@InAppCreativeWebView

        @Suppress("unused")
        @JavascriptInterface
        fun onGiosgInteractionEvent(eventString: String) {
            try {
                val json = JSONObject(eventString)
                val interactionId = json.optString("interactionId")
                // Events whose interactionId differs from the loaded creative's are dropped. This
                // also drops every event while inAppContent is null.
                if (interactionId != inAppContent?.creativeStudio?.interactionId) {
                    Loggers.d(
                        "giosg event but invalid id: %s, %s", interactionId, inAppContent?.creativeStudio
                    )
                    return
                }

                when (json.optString("type")) {
                    "interactiondesigner:start" -> {
                        onGiosgStart(json)
                        return
                    }

                    "interactiondesigner:ready" -> {
                        onGiosgReady(json)
                        return
                    }

                    "interactiondesigner:click" -> {
                        onGiosgClick(json)
                        return
                    }

                    "interactiondesigner:changeview" -> {
                        onGiosgChangeView(json)
                        return
                    }

                    "interactiondesigner:formdata" -> {
                        onGiosgForm(json)
                        return
                    }

                    "interactiondesigner:exit" -> {
                        onGiosgExit(json)
                        return
                    }
                }
                // Unknown event types fall through to here and are only logged.
                Loggers.d("giosg event: %s", eventString)
            } catch (e: Throwable) {
                Loggers.d(e, "handle giosg event failed: %s", eventString)
            }
        }

        @Suppress("unused")
        @JavascriptInterface
        fun onWindowSize(width: Int, height: Int) {
            MinevelUtil.runOnMainThread {
                Loggers.d("window size: %dx%d", width, height)
                webView.windowWidth = width
                webView.windowHeight = height
            }
        }

        @Suppress("unused")
        @JavascriptInterface
        fun onElementLayoutChanged(
            id: String, visible: Boolean, x: Float, y: Float, width: Int, height: Int
        ) {
            MinevelUtil.runOnMainThread {
                if (visible) {
                    Loggers.d("element (add): %s, (%f, %f), %dx%d", id, x, y, width, height)
                    webView.elementRects[id] = RectF(x, y, x + width, y + height)
                } else {
                    Loggers.d("element (remove): %s, (%f, %f), %dx%d", id, x, y, width, height)
                    webView.elementRects.remove(id)
                }
                if (webView.overlayPaint != null) {
                    webView.invalidate()
                }
            }
        }
    }

    /**
     * Every event carries the current notificationId, with extra entries added after it. Any
     * failure is logged instead of thrown.
     */
    private fun logEvent(eventName: String, extra: Map<String, String>?) {
        try {
            val tracker = EventTracker.getInstance(context)
            val props = JSONObject()
            props.put("notificationId", notificationId)
            if (extra != null) {
                for (entry in extra) {
                    props.put(entry.key, entry.value)
                }
            }
            tracker.logEvent(
                eventName,
                props
            )
        } catch (e: Throwable) {
            Loggers.d(e, "log event failed: %s, %s", eventName, extra)
        }
    }

    /**
     * Tracks a click only when all four keys are present and non-empty. trackRecommendationClick
     * takes scenario, model, product and rec, in that order.
     */
    private fun logRecommendationClick(uri: Uri) {
        try {
            val productId = uri.getQueryParameter("MinevelSdkProductId")
            val recId = uri.getQueryParameter("MinevelSdkRecId")
            val scenarioId = uri.getQueryParameter("MinevelSdkScenarioId")
            val modelId = uri.getQueryParameter("MinevelSdkModelId")

            if (!productId.isNullOrEmpty() && !recId.isNullOrEmpty() && !scenarioId.isNullOrEmpty() && !modelId.isNullOrEmpty()
            ) {
                Loggers.d(
                    "log recommendation click: %s, %s, %s, %s",
                    productId,
                    recId,
                    scenarioId,
                    modelId
                )
                EventTracker.getInstance(context).trackRecommendationClick(scenarioId, modelId, productId, recId)
            } else {
                Loggers.d(
                    "not recommendation click: %s, %s, %s, %s",
                    productId,
                    recId,
                    scenarioId,
                    modelId
                )
            }
        } catch (e: Throwable) {
            Loggers.d(e, "log recommendation click failed: %s", uri)
        }
    }

    private fun handleGiosgClick(event: JSONObject) {
        try {
            val urlActions = event.optJSONArray("urlActions")
            if (urlActions != null && urlActions.length() > 0) {
                for (i in 0 until urlActions.length()) {
                    val urlAction = urlActions.optJSONObject(i)
                    val actionType = urlAction?.optString("type")?.lowercase()
                    val targetUri = try {
                        val targetUrl = urlAction?.optString("targetUrl") ?: ""
                        if (targetUrl.isNotEmpty()) Uri.parse(targetUrl) else null
                    } catch (e: Throwable) {
                        Loggers.d(e, "parse target url failed: %s", urlAction)
                        null
                    }
                    if (targetUri != null && actionType != null && clickActionTypes.contains(
                            actionType
                        )
                    ) {
                        Loggers.d(
                            "giosg click: %d, %s, %s, %s",
                            notificationId,
                            targetUri,
                            urlAction,
                            event
                        )
                        try {
                            SdkUtils.recordInAppInteraction(context, notificationId)
                            logEvent(
                                "qg_inapp_clicked", mapOf("callToActionText" to event.optString("elementLabel"))
                            )
                            return
                        } catch (e: Throwable) {
                            Loggers.d(e, "handle url override failed: %s", targetUri)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            Loggers.d(e, "handle click event failed: %s", event)
        }

        Loggers.d("giosg click (not handle): %s", event)
    }

    private val overlayPaint: Paint? = null

    /**
     * getWindowSize posts this runnable, and loadContent and arrangeDestroy cancel it.
     */
    private val windowSizeRunnable = Runnable {
        notifyWindowSize()
    }

    /**
     * The script calls back into JsBridge.onWindowSize with the page's window size.
     */
    private fun notifyWindowSize() {
        evaluateJavascript(
            "javascript:Android.onWindowSize(window.innerWidth, window.innerHeight);", null
        )
    }

    /**
     * With triggerOnExit false, the view is torn down without calling onExit. Every call cancels
     * the pending runnables, but only the first call schedules teardown.
     */
    fun arrangeDestroy(triggerOnExit: Boolean) {
        MinevelUtil.cancelRunOnMainThread(windowSizeRunnable)
        MinevelUtil.cancelRunOnMainThread(startTimeoutRunnable)

        if (destroyed) {
            Loggers.d("destroy but already destroyed: %s", this)
        } else {
            Loggers.d("arrange destroy: %b, %s", triggerOnExit, this)
            destroyed = true
            MinevelUtil.runOnMainThread(Runnable { finishAfterDelay(triggerOnExit) })
        }
    }

    /**
     * onExit runs before the WebView is destroyed, and destroyWebView follows three seconds later
     * on the main thread.
     */
    private fun finishAfterDelay(triggerOnExit: Boolean) {
        val currentCallback = callback
        if (triggerOnExit && currentCallback != null) {
            currentCallback.onExit(this, errorCode, errorProperties)
        }
        MinevelUtil.runOnMainThread(3000L, Runnable { destroyWebView() })
    }

    /**
     * Calls WebView.destroy directly, because this class's destroy only arranges teardown; errors
     * are logged.
     */
    private fun destroyWebView() {
        try {
            Loggers.d("destroy: %s", this)
            super.destroy()
        } catch (e: Throwable) {
            Loggers.d(e, "destroy failed: %s", this)
        }
    }

    private val startTimeoutRunnable = Runnable {
        onStartTimeout()
    }

    /**
     * Records the timeout error and the script base URL for onExit, then runs the normal destroy
     * path.
     */
    private fun onStartTimeout() {
        Loggers.d("giosg start timeout: %s, %s", baseUrl, inAppContent?.creativeStudio)
        errorCode = CampaignError.GIOSG_ERROR_TIMEOUT
        errorProperties = mutableMapOf("giosgJsUrl" to (baseUrl ?: ""))
        destroy()
    }
}
