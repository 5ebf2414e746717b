package com.minevel.testing

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.minevel.sdk.Minevel
import com.minevel.stubs.BackendStub
import org.json.JSONObject
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Shared test start: the back-end stand-in, the SDK initialized against it as an app does.
 * The SDK's singletons live per JVM (one test class) and keep the first test's Application: start once per class.
 */
object Sdk {
    const val APP_ID = "test-app"
    const val ENDPOINT = "com.minevel.internal.remoteconfig.endpoint"

    /** Robolectric that also starts the manifest's content providers before Application.onCreate, as Android does. */
    class Runner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
        override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
            val env = (sandbox as AndroidSandbox).testEnvironment
            env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
            super.beforeTest(sandbox, method, bootstrappedMethod)
        }
    }

    /** Starts a [BackendStub] (serving [extraConfig] too), initializes the SDK against it, waits until Ready or Error. */
    fun start(appId: String? = APP_ID, extraConfig: JSONObject? = null, app: Application = ApplicationProvider.getApplicationContext()): BackendStub {
        val stub = BackendStub().apply { extraConfig?.let { this.extraConfig = it } }
        Minevel.initialize(app, listOfNotNull(ENDPOINT to stub.remoteConfigEndpoint, appId?.let { Minevel.CONFIG_APP_ID to it }).toMap())
        awaitSettled()
        return stub
    }

    fun awaitSettled() = await {
        Minevel.initializationState.value.let { it == Minevel.InitializationState.Ready || it == Minevel.InitializationState.Error }
    }

    /** Idles the main looper until [done] holds or [timeoutMs] passes; returns whether it holds. */
    fun await(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }
}
