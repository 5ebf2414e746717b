package com.minevel.aideal

import androidx.test.core.app.ApplicationProvider
import com.minevel.internal.aideal.AiDealCacheStorage
import com.minevel.sdk.aideal.Attributes
import com.minevel.sdk.aideal.PageType
import com.minevel.stubs.AiDealSocketStub
import com.minevel.testing.Sdk
import org.json.JSONObject
import java.io.Closeable

/**
 * The AiDeal socket.io stand-in and the SDK started against a back end whose remote config's aiDeal section points
 * at it. One test per class: the SDK keeps the first test's Application for the whole JVM.
 */
class AiDealStandIns(vararg events: String) : Closeable {
    val socket = AiDealSocketStub("test-key", listOf("minevel_id", "user_behavior", "cart_button_click", "conversion") + events)
    val backend = Sdk.start(extraConfig = JSONObject().put("aiDeal", JSONObject()
        .put("apiKey", socket.apiKey).put("socketHost", socket.host).put("apiHost", socket.host)))
    private val storage = AiDealCacheStorage(ApplicationProvider.getApplicationContext())
    val item = Attributes.Builder().pageType(PageType.ITEM).loggedIn(true).itemPrice(12.5f).build()

    /** The [n]th init the stand-in received. */
    fun init(n: Int) = JSONObject(socket.events("init")[n].data!!)

    /** The id ("uuid", "usid", "sid") the SDK keeps. */
    fun stored(id: String) = storage.getString("aiDeal" + id.replaceFirstChar(Char::uppercase))

    fun dataCollection() = storage.getBoolean("aprDataCollection")

    /** Uploads to the data endpoint that carry [event]. */
    fun sent(event: String) = backend.requests("/dback").filter { it.body.contains("\"$event\"") }

    override fun close() {
        socket.close()
        backend.close()
    }
}
