/*
 * Success listener for getToken: it logs the token and stores it in the shared reference that
 * getToken returns.
 */
package com.minevel.internal.push.fcm

import com.minevel.common.MinevelLogger.Loggers
import kotlin.jvm.internal.Ref

internal class TokenCallback(private val tokenRef: Ref.ObjectRef<String?>) : (String?) -> Unit {
    override fun invoke(token: String?) {
        Loggers.d("get token success: %s", token)
        tokenRef.element = token
    }
}
