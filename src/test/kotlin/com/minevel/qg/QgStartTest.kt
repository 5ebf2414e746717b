package com.minevel.qg

import android.app.Activity
import com.minevel.sdk.Minevel
import com.minevel.stubs.BackendStub
import com.minevel.push.app
import com.minevel.testing.Sdk
import com.syleza.sdk.AIQP
import com.syleza.sdk.QG
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowSystemProperties

/** QG.initializeSdk starts the SDK as Minevel.initialize does; AIQP reads the personalization the stand-in serves. */
@RunWith(Sdk.Runner::class)
class QgStartTest {
    @Test
    fun initializeSdkReachesReadyAndPersonalizationIsReadBack() {
        fun entry(key: String, type: String, value: String) =
            JSONObject().put("key", key).put("type", type).put("value", JSONObject().put(type, value))
        val stub = BackendStub().inManifest()
        val versionName = app().packageManager.getPackageInfo(app().packageName, 0).versionName ?: app().packageName
        stub.personalization = JSONObject().put("campaign", JSONObject()).put("home", JSONObject().put("data", JSONArray()
            .put(entry("title", "text", "Hello")).put(entry("bg", "color", "#ff0000"))
            .put(entry("promo", "deepLink", "myapp://promo")).put(entry("hero", "imageUrl", "https://cdn.example/h.png"))))
            .put("$versionName``|``${Activity::class.java.name}", JSONObject().put("data", JSONArray().put(entry("title", "text", "Versioned"))))

        QG.initializeSdk(app(), Sdk.APP_ID)
        Sdk.awaitSettled()
        assertEquals(Minevel.InitializationState.Ready, Minevel.initializationState.value)
        assertTrue(stub.requests("/config/${Sdk.APP_ID}.json").isNotEmpty())

        val home = AIQP.getConfigContext("home", false)
        assertTrue(Sdk.await { home.getText("title", "-") == "Hello" })
        ShadowSystemProperties.override("debug.AIQP_DEVELOPER_MODE", "ENABLE")
        assertEquals(listOf("#ff0000", "myapp://promo", "https://cdn.example/h.png", "default"),
            listOf(home.getColor("bg", "-"), home.getDeepLink("promo", "-"), home.getImageUrl("hero", "-"), home.getText("missing", "default")))
        assertEquals("Versioned", AIQP.getConfigContext(Robolectric.buildActivity(Activity::class.java).get()).getText("title", "-"))
        // In developer mode the missing key is reported to the personalization endpoint.
        assertTrue(Sdk.await { stub.requests("/personalization/info").any { it.body.contains("\"key\":\"missing\"") } })
        val query = stub.requests("/personalization").first().query!!
        assertTrue(query, query.contains("appId=${Sdk.APP_ID}") && query.contains("userId=${Minevel.minevelId}"))
    }
}
