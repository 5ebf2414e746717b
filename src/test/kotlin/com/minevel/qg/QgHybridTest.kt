package com.minevel.qg

import com.minevel.aiqua.sdk.repo.PreferenceRepository
import com.minevel.sdk.Minevel
import com.minevel.stubs.BackendStub
import com.minevel.push.app
import com.minevel.testing.Sdk
import com.syleza.sdk.QG
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** QG.initializeSdkForHybrid starts the SDK as Minevel.initialize does, keeping the hybrid SDK's type and version. */
@RunWith(Sdk.Runner::class)
class QgHybridTest {
    @Test
    fun initializeSdkForHybridReachesReadyWithItsSdkType() {
        val stub = BackendStub().inManifest()
        QG.initializeSdkForHybrid(app(), "react_native", "2.1.0", Sdk.APP_ID, "1234567890")
        assertTrue(Sdk.await { Minevel.initializationState.value == Minevel.InitializationState.Ready })
        assertTrue(stub.requests("/config/${Sdk.APP_ID}.json").isNotEmpty())
        PreferenceRepository(app()).let { assertEquals(listOf("react_native", "2.1.0"), listOf(it.sdkType, it.sdkVersion)) }
    }
}
