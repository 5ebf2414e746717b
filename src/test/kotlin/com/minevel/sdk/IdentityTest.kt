/*
 * Checks that minevelId is set after start and that renewMinevelId replaces it with another
 * non-empty id. The new id is polled for rather than read straight after the call.
 */
package com.minevel.sdk

import com.minevel.testing.Sdk
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** minevelId after the start; renewMinevelId gives a new one. */
@RunWith(Sdk.Runner::class)
class IdentityTest {
    @Test
    fun minevelIdIsSetAndRenewed() {
        Sdk.start()
        val id = Minevel.minevelId
        assertFalse(id.isNullOrEmpty())
        Minevel.renewMinevelId()
        assertTrue(Sdk.await { Minevel.minevelId.let { !it.isNullOrEmpty() && it != id } })
    }
}
