/*
 * Checks geofencing end to end under an Application whose geofence service answers the SDK's bind.
 * With location permissions granted and the network provider on, the SDK must flag the device as
 * capable in a profile upload and load the user data's geofences into the service once. After an
 * activity starts, the service must have an update carrying those geofences. An event the service
 * reports must come back as an uploaded analytics event.
 */
package com.minevel.recommendation

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.minevel.stubs.BackendStub
import com.minevel.stubs.GeofenceServiceStub
import com.minevel.testing.Sdk
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An app that embeds the geofence module: its service answers the SDK's bind (made as the app starts). */
class GeofenceModuleApp : Application() {
    /**
     * Created together with the Application, so the instance registered for the bind is the same
     * one the test reads through app.geofenceService.
     */
    val geofenceService = GeofenceServiceStub()

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // This is registered in attachBaseContext, before onCreate, so a bind made while the app
        // starts already resolves. The intent must match both the SDK's action and this app's
        // package.
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.minevel.sdk.geofence.GeofenceService_BIND").setPackage(packageName),
            ComponentName(this, GeofenceServiceStub::class.java), geofenceService)
    }
}

/** Capability → profile; the user data's geofences → the bound geofence service, whose callback logs events. */
@RunWith(Sdk.Runner::class)
@Config(application = GeofenceModuleApp::class)
class GeofencingTest {
    /**
     * Parses the body of every /dback/ request as JSON. Profile and event checks scan all uploads,
     * not just the last one.
     */
    private fun uploads(stub: BackendStub) = stub.requests("/dback/").map { it.json() }

    @Test
    fun capableDeviceHandsGeofencesToTheBoundService() {
        val app = ApplicationProvider.getApplicationContext<GeofenceModuleApp>()
        val service = app.geofenceService
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Together with the granted permissions, the enabled network provider is the device state
        // the capability check sees. The profile flag is then expected to be true.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val stub = Sdk.start()
        val geofences = JSONArray().put(JSONObject().put("id", "g1").put("latitude", 1.5).put("longitude", 2.5).put("radius", 100))
        stub.userData = JSONObject().put("geofences", geofences)
        // loads == 1 demands exactly one geofence load at this point, not at least one.
        assertTrue(Sdk.await { service.loads.get() == 1 && uploads(stub).any { it.optJSONObject("profiles")?.optBoolean("aiq_geofencing_capable") == true } })

        Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(Sdk.await { service.updates.isNotEmpty() })
        // The last update is parsed and its geofences array is compared as text with what was put
        // in user data. Key order and number formatting must therefore come through unchanged.
        assertEquals(geofences.toString(), JSONObject(service.updates.last()!!).getJSONArray("geofences").toString())
        val user = stub.requests("/user").last()
        // Path and query of the last /user request are joined again so that Uri can read the
        // geofencing flag, which is expected as the string 1.
        assertEquals("1", Uri.parse("${user.path}?${user.query}").getQueryParameter("geofencing"))

        // report acts as the service's callback. The SDK must turn it into an uploaded event with
        // the same name and parameters.
        service.report("geofence_entered", JSONObject().put("geofence_id", "g1"))
        assertTrue(Sdk.await {
            uploads(stub).flatMap { upload -> upload.getJSONArray("events").let { a -> (0 until a.length()).map(a::getJSONObject) } }
                .any { it.optString("eventName") == "geofence_entered" && it.optJSONObject("parameters")?.optString("geofence_id") == "g1" }
        })
    }
}
