/*
 * Checks that an external_campaign pushed over the AiDeal socket is shown as an in-app view and is
 * added beside the campaigns already stored. The back end first serves campaign 1002. The socket
 * then emits campaign 1003, whose icon is an 8×8 PNG served from the back end's files. The test
 * waits for the in-app container to appear in the activity's content view.
 */
package com.minevel.aideal

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.minevel.inapp.InApp
import com.minevel.sdk.Minevel
import com.minevel.testing.Sdk
import com.syleza.qg.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import java.io.ByteArrayOutputStream

/** The server's external_campaign is shown as an in-app campaign (AiquaSdk.handleImmediateCampaign). */
@RunWith(Sdk.Runner::class)
class AiDealExternalCampaignTest {
    private val aiDeal = AiDealStandIns()

    @After
    fun close() = aiDeal.close()

    @Test
    fun externalCampaignIsShownInApp() {
        InApp.serve(aiDeal.backend, InApp.campaign(1002, 0, "stored_event"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Waiting for 1002 to be stored makes sure the earlier fetch has finished before the
        // socket campaign arrives, so the last check can see both.
        assertTrue(Sdk.await { PreferenceRepository(activity).campaignIdentifier.contains("1002") })
        Minevel.aiDeal.startLogging(activity, aiDeal.item)
        assertTrue(Sdk.await { aiDeal.socket.events("minevel_id").isNotEmpty() })

        // The PNG is made at run time so the icon URL returns an image that can be decoded.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        aiDeal.backend.files = mapOf("icon.png" to png.toByteArray())
        // The creative's whenCond names the event aiq_immediate_campaign with an empty condition
        // list, and type 5 with htmlCreative makes it an HTML in-app.
        aiDeal.socket.emitExternalCampaign(JSONObject().put("creative", JSONObject().put("inApp", JSONObject()
            .put("notificationId", 1003).put("type", 5).put("startTime", 0).put("endTime", 4102444800L)
            .put("htmlCreative", "<html><body>Deal</body></html>").put("icon", "${aiDeal.backend.base}/files/icon.png")
            .put("whenCond", JSONObject().put("eventName", "aiq_immediate_campaign").put("conditions", JSONArray())))))
        // The container is looked for under android.R.id.content, so it must be attached to this
        // activity's own view tree.
        assertTrue(Sdk.await { activity.findViewById<View>(android.R.id.content)?.findViewById<View>(R.id.inapp_container) != null })
        // the campaigns fetched before stay beside it
        assertTrue(PreferenceRepository(activity).campaignIdentifier.let { it.contains("1002") && it.contains("1003") })
    }
}
