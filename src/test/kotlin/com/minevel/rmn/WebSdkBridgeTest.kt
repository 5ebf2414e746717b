/*
 * Checks the JavaScript bridges that enableWebSdkBridge installs on a WebView. Page calls go
 * through js, which reflects into the registered interface. The test follows an analytics event to
 * the uploads, a banner request to the script evaluated back into the WebView, and an ad click to
 * the ad service's events endpoint.
 */
package com.minevel.rmn

import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.minevel.sdk.Minevel
import com.minevel.stubs.BackendStub
import com.minevel.testing.Sdk
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(Sdk.Runner::class)
class WebSdkBridgeTest {
    private val adService = BackendStub()
    private val backend = Sdk.start(extraConfig = JSONObject().put("retailMediaNetwork", adService.rmnConfig(7)))
    /**
     * Robolectric's shadow of this view records the interfaces added to it and the last script
     * evaluated in it.
     */
    private val webView = WebView(ApplicationProvider.getApplicationContext())

    /** Calls [method] of the JS interface [name] as a page script does: on a thread of its own. */
    private fun js(name: String, method: String, vararg args: Any): Any? {
        val bridge = shadowOf(webView).getJavascriptInterface(name)
        // Picks the single method with that name that carries @JavascriptInterface, which is the
        // set a page can call. single fails if there are none or several.
        val m = bridge.javaClass.methods.single { it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java) }
        var result: Any? = null
        // join waits for the call to finish. An exception thrown on that thread does not reach
        // this caller, and result then stays null.
        Thread { result = m.invoke(bridge, *args) }.apply { start(); join() }
        return result
    }

    @Test
    fun pageCallsReachTheSdkAndAreAnswered() {
        adService.ads = JSONObject().put("12", JSONArray().put(JSONObject().put("creative_id", 5).put("ad_id", "b1")))
        Minevel.enableWebSdkBridge(webView)

        assertEquals(Sdk.APP_ID, js("aiqMobileSdk", "getAppId"))
        js("aiqMobileSdk", "logEvent", """{"eventName":"web_viewed","parameters":{"user_agent":"page"}}""")
        // The upload happens later, so the uploads are polled for the event name.
        assertTrue(Sdk.await { backend.requests("/dback").any { it.body.contains("web_viewed") } })
        // the RMN bridge's processor puts the SDK's own user agent in place of the page's
        val event = backend.requests("/dback").single { it.body.contains("web_viewed") }.json().getJSONArray("events").getJSONObject(0)
        // user_agent must now be JSON text containing sdk_version, not the page's value page.
        assertTrue(JSONObject(event.getJSONObject("parameters").getString("user_agent")).has("sdk_version"))

        assertEquals("android", js("rmnMobileSdk", "getPlatform"))
        js("rmnMobileSdk", "getBanners", "promise-1", 12, 1)
        // The answer arrives as a resolveGetBanners call evaluated in the WebView, carrying the
        // promise id.
        assertTrue(Sdk.await { shadowOf(webView).lastEvaluatedJavascript?.contains("resolveGetBanners") == true })
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script.contains("\"promise-1\""))
        // The payload is the quoted text after the last comma. It is Base64-decoded with flags 0
        // (DEFAULT) and parsed as JSON.
        val payload = JSONObject(String(Base64.decode(script.substringAfterLast(",").substringAfter("\"").substringBefore("\""), 0)))
        assertEquals("b1", payload.getJSONArray("placements").getJSONObject(0).getJSONArray("ads").getJSONObject(0).getString("ad_id"))

        // The click must reach the ad service as event type click for ad b1.
        js("rmnMobileSdk", "logProductAdClick", "b1", "m")
        assertTrue(Sdk.await {
            adService.requests("/rmn/v0/proxy/events").any { it.json().getString("event_type") == "click" && it.json().getString("ad_id") == "b1" }
        })
    }
}
