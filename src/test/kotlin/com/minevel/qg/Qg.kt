package com.minevel.qg

import android.os.Bundle
import com.minevel.push.app
import com.minevel.stubs.BackendStub
import com.minevel.testing.Sdk
import org.robolectric.Shadows.shadowOf

/** The older initializers take no endpoint: an app points the SDK at its back end through manifest meta-data. */
fun BackendStub.inManifest(): BackendStub = apply {
    shadowOf(app().packageManager).getInternalMutablePackageInfo(app().packageName).applicationInfo!!.metaData =
        Bundle().apply { putString(Sdk.ENDPOINT, remoteConfigEndpoint) }
}
