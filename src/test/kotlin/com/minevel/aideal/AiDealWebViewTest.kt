package com.minevel.aideal

import android.app.Activity
import android.webkit.WebView
import com.minevel.sdk.Minevel
import com.minevel.testing.Sdk
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Base64

/** startLogging(webView) → the page's AiDealMobileSDK interface: page (init, acked back), emit, conversion. */
@RunWith(Sdk.Runner::class)
class AiDealWebViewTest {
    private val aiDeal = AiDealStandIns("page_event")

    @After
    fun close() = aiDeal.close()

    @Test
    fun pageEmitAndConversionReachTheSocket() {
        val socket = aiDeal.socket
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // JavaScript and storage settings are enabled and the view is set as the activity content
        // before logging starts.
        val webView = WebView(activity).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            @Suppress("DEPRECATION")
            settings.databaseEnabled = true
            activity.setContentView(this)
        }
        Minevel.aiDeal.startLogging(webView)
        // The interface is added asynchronously, so the test waits for it before making any call.
        assertTrue(Sdk.await { shadowOf(webView).getJavascriptInterface("AiDealMobileSDK") != null })
        val js = shadowOf(webView).getJavascriptInterface("AiDealMobileSDK")
        // Each bridge method takes one String, so call looks it up with that signature and passes
        // the JSON text of arg.
        fun call(method: String, arg: JSONObject) = js.javaClass.getMethod(method, String::class.java).invoke(js, arg.toString())

        // The "data" field is itself JSON text, not a nested object.
        call("page", JSONObject().put("id", "p1").put("data", JSONObject().put("page_types", JSONArray().put("cart")).toString()))
        assertTrue(Sdk.await { socket.events("minevel_id").isNotEmpty() })
        assertEquals("[\"cart\"]", aiDeal.init(0).getJSONArray("page_types").toString())
        assertTrue(Sdk.await { shadowOf(webView).lastLoadedUrl?.startsWith("javascript:") == true })
        // The script is cut out of the atob('...') argument of the loaded URL and decoded. It must
        // dispatch to request "p1" and include the acknowledged sid.
        val script = String(Base64.getDecoder().decode(shadowOf(webView).lastLoadedUrl.substringAfter("atob('").substringBefore("')")))
        assertTrue(script, script.startsWith("__zc.socket.dispatch('p1'") && script.contains(socket.acked[0].getString("sid")))

        call("emit", JSONObject().put("event", "page_event").put("data", JSONObject().put("k", "v").toString()))
        call("conversion", JSONObject().put("data", JSONObject().put("id", "o1").put("price", 30).toString()))
        assertTrue(Sdk.await { socket.events("page_event").isNotEmpty() && socket.events("conversion").isNotEmpty() })
        // The fields inside the emitted data arrive as the socket event's own data.
        assertEquals("v", JSONObject(socket.events("page_event")[0].data!!).getString("k"))
        assertEquals("o1", JSONObject(socket.events("conversion")[0].data!!).getString("id"))
    }
}
