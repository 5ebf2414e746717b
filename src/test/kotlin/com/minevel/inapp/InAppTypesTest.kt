/*
 * Shows each served campaign type in turn and checks what it puts on screen and reports back. Type
 * 0 is a control group that is only logged. Type 3 loads a sized card page from the app assets and
 * is driven through its Android JavaScript bridge. Type 5 loads the HTML creative and answers
 * through the aiqMobileSdk bridge, and type 6 loads a script from the cstudio endpoint and reports
 * through Android. The web views are Robolectric shadows, so the test calls onPageFinished and the
 * bridge methods itself; finally a campaign JSON from the app is displayed directly.
 */
package com.minevel.inapp

import android.app.Activity
import android.view.View
import android.webkit.WebView
import com.minevel.aiqua.sdk.inapp.ui.CustomInAppLayout
import com.minevel.aiqua.sdk.inapp.ui.InAppLayout
import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.minevel.inapp.InApp.container
import com.minevel.inapp.InApp.sent
import com.minevel.sdk.Minevel
import com.minevel.stubs.BackendStub
import com.minevel.testing.Sdk
import com.syleza.sdk.QG
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InAppTypesTest {
    /**
     * Set in the test and read by the helpers below; activity is replaced partway through so a
     * campaign can move.
     */
    private lateinit var stub: BackendStub
    private lateinit var activity: Activity

    /** Logs [trigger] and returns the web view the shown campaign holds. */
    private fun show(trigger: String): WebView {
        Minevel.logEvent(trigger)
        // Waits for the web view inside the container, since the container alone can appear before
        // the view is added.
        assertTrue(Sdk.await { container(activity)?.let { InApp.find(it, WebView::class.java) } != null })
        return InApp.find(container(activity)!!, WebView::class.java)!!
    }

    /** What the web engine reports once the page is loaded. */
    private fun pageFinished(view: WebView) = shadowOf(view).run { webViewClient.onPageFinished(view, lastLoadedUrl ?: lastLoadDataWithBaseURL.baseUrl) }

    /**
     * True once the campaign is off screen and both a click and a close event carrying [id] have
     * been sent.
     */
    private fun closedAfterClick(id: Long) = Sdk.await {
        container(activity) == null && listOf("qg_inapp_clicked", "qg_inapp_closed").all { name ->
            sent(stub, name).any { it.getJSONObject("parameters").getLong("notificationId") == id }
        }
    }

    @Test
    fun eachServedTypeShowsItsViewAndReportsBack() {
        stub = Sdk.start()
        val card = JSONObject().put("fb_push_card", JSONObject().put("size", "small")
            .put("body", JSONObject().put("content", JSONObject().put("text", "Hi")))
            .put("actions", JSONObject().put("actions", JSONArray().put(JSONObject().put("url", "myapp://buy")))))
        InApp.serve(stub,
            InApp.campaign(2000, 0, "cg_event"),
            InApp.campaign(2003, 3, "card_event") { put("icon", InApp.icon(stub)).put("fbCreative", card).put("expanded", true).put("killOnCollapse", true) },
            InApp.campaign(2005, 5, "html_event") {
                // The creative's link is clicked through the bridge below, and with
                // killOnDeepLinkClick the campaign is expected to close afterwards.
                put("icon", InApp.icon(stub)).put("htmlCreative", "<a aiq-deeplink='myapp://x'>Go</a>").put("expanded", true).put("killOnDeepLinkClick", true)
            },
            InApp.campaign(2006, 6, "cs_event") { put("creativeStudio", JSONObject().put("giosgInteractionId", "abc").put("version", "1.0")) })
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Waits until campaign 2006 is stored, before any trigger event is logged.
        assertTrue(Sdk.await { PreferenceRepository(activity).campaignIdentifier.contains("2006") })

        // control group: only logged
        Minevel.logEvent("cg_event")
        // Type 0 logs aiq_cg_received and shows nothing.
        assertTrue(Sdk.await { sent(stub, "aiq_cg_received").isNotEmpty() })
        assertNull(container(activity))

        // sized card: the asset page for its size, set up and acted on through the "Android" bridge
        val cardView = show("card_event")
        // Size small picks layout_small.html from the app assets.
        assertEquals("file:///android_asset/layout_small.html", shadowOf(cardView).lastLoadedUrl)
        pageFinished(cardView)
        // After the page loads, the view is given a script call to setUpCreative, which the shadow
        // records as the last loaded URL.
        assertTrue(shadowOf(cardView).lastLoadedUrl.contains("setUpCreative("))
        val cardPage = shadowOf(cardView).getJavascriptInterface("Android") as InAppLayout.InAppLayoutJsInterface
        // The page's own callbacks are made by hand, loaded first and then set up, after which the
        // campaign counts as displayed.
        cardPage.onPageLoaded()
        cardPage.onSetupCreativeCompleted()
        assertTrue(Sdk.await { sent(stub, "qg_inapp_displayed").any { it.getJSONObject("parameters").getLong("notificationId") == 2003L } })
        cardPage.onActionButtonClicked(0)
        assertTrue(closedAfterClick(2003))
        assertEquals("myapp://buy", shadowOf(activity.application).nextStartedActivity.dataString)

        // HTML: the creative's aiq-* click reaches the "aiqMobileSdk" bridge
        val htmlView = show("html_event")
        // The HTML creative is loaded unchanged as data with a base URL.
        assertEquals("<a aiq-deeplink='myapp://x'>Go</a>", shadowOf(htmlView).lastLoadDataWithBaseURL.data)
        // the campaign moves to another activity before its page has loaded, and shows there once it has
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The campaign whose page has not yet loaded moves into the new activity's container.
        assertTrue(Sdk.await { container(activity)?.let { InApp.find(it, CustomInAppLayout::class.java) } != null })
        // Finishing the load of the first web view is what lets the moved layout show.
        pageFinished(htmlView)
        val moved = InApp.find(container(activity)!!, CustomInAppLayout::class.java)!!
        assertTrue("its overlay is shown", Sdk.await { moved.getChildAt(0).visibility == View.VISIBLE })
        (shadowOf(htmlView).getJavascriptInterface("aiqMobileSdk") as CustomInAppLayout.CustomInAppLayoutJsInterface)
            .sendData("myapp://x", "", false, false)
        assertTrue(closedAfterClick(2005))
        // The deep link is started from the activity's application.
        assertEquals("myapp://x", shadowOf(activity.application).nextStartedActivity.dataString)

        // Creative Studio: the live.js of the interaction from the cstudio endpoint; its events come through "Android"
        val csView = show("cs_event")
        // The script URL switches the stub's http base to https and carries the interaction id and
        // version from creativeStudio.
        assertTrue(shadowOf(csView).lastLoadDataWithBaseURL.data.contains("${stub.base.replace("http:", "https:")}/cstudio/id/abc/live.js?aiq_v=1.0"))
        // The class behind the Android bridge is not named here, so its method is looked up and
        // invoked by reflection.
        val giosg = shadowOf(csView).getJavascriptInterface("Android")
        // Sends a bridge event of type interactiondesigner:[type], adding the interaction id to
        // [extra].
        val send = { type: String, extra: JSONObject -> giosg.javaClass.getMethod("onGiosgInteractionEvent", String::class.java)
            .apply { isAccessible = true }.invoke(giosg, extra.put("interactionId", "abc").put("type", "interactiondesigner:$type").toString()) }
        // start makes the campaign count as displayed.
        send("start", JSONObject())
        assertTrue(Sdk.await { sent(stub, "qg_inapp_displayed").any { it.getJSONObject("parameters").getLong("notificationId") == 2006L } })
        // A click with a redirect action and then exit are expected to close the campaign with
        // both events logged.
        send("click", JSONObject().put("urlActions", JSONArray().put(JSONObject().put("type", "redirect").put("targetUrl", "https://shop.example/x"))))
        send("exit", JSONObject())
        assertTrue(closedAfterClick(2006))

        // a campaign JSON the app hands over
        QG.getInstance(activity).displayInAppCampaign(activity, InApp.campaign(2010, 1, "none") { put("icon", InApp.icon(stub)) }.getJSONObject("inApp"))
        // Shown directly without a trigger event; its trigger none is never logged.
        assertTrue(Sdk.await { container(activity) != null })
    }
}
