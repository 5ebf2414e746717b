/*
 * Checks that each profile setter and setUserAttribute reach the data endpoint inside the profiles
 * object under their wire keys, such as phoneNo and day_of_birth. A gcmId attribute set by the app
 * is refused. Values are compared after merging the profiles of all uploads, since the setters'
 * values may be spread over several. With the stub refusing uploads, a new city is then sent; once
 * uploads succeed again, a later upload must carry that city too.
 */
package com.minevel.events

import com.minevel.sdk.Minevel
import com.minevel.stubs.BackendStub
import com.minevel.testing.Sdk
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The profile setters reach the data endpoint under "profiles", and a refused upload is sent again. */
@RunWith(Sdk.Runner::class)
class ProfileTest {
    @Test
    fun profileSettersAreUploadedUnderProfiles() {
        val stub = Sdk.start()
        Minevel.setUserAttribute("gcmId", "hand-made-token") // refused: the push token field is the SDK's own
        Minevel.setUserId("user-7")
        Minevel.setName("Ada Lovelace")
        Minevel.setFirstName("Ada")
        Minevel.setLastName("Lovelace")
        Minevel.setCity("London")
        Minevel.setEmail("ada@example.com")
        Minevel.setDayOfBirth(10)
        Minevel.setMonthOfBirth(12)
        Minevel.setYearOfBirth(1815)
        Minevel.setPhoneNumber("+441234")
        Minevel.setUtmSource("newsletter")
        Minevel.setUtmMedium("email")
        Minevel.setUtmTerm("engines")
        Minevel.setUtmContent("banner")
        Minevel.setUtmCampaign("launch")
        Minevel.setUserAttribute("plan", "gold")
        Minevel.setUserAttribute("score", 42)
        val expected = mapOf(
            "user_id" to "user-7", "name" to "Ada Lovelace", "first_name" to "Ada", "last_name" to "Lovelace",
            "city" to "London", "email" to "ada@example.com", "day_of_birth" to 10, "month_of_birth" to 12,
            "year_of_birth" to 1815, "phoneNo" to "+441234", "utmSource" to "newsletter", "utmMedium" to "email",
            "utmTerm" to "engines", "utmContent" to "banner", "utmCampaign" to "launch", "plan" to "gold", "score" to 42
        )
        // Compares string forms, so a number such as 1815 matches whether it arrives as a number
        // or as text.
        val arrived = Sdk.await { stub.profiles().let { p -> expected.all { (k, v) -> p.opt(k)?.toString() == "$v" } } }
        assertTrue("profiles received: ${stub.profiles()}", arrived)
        assertFalse(stub.profiles().has("gcmId"))

        // a refused upload keeps its profile values for the next one
        stub.dataReply = JSONObject().put("success", false)
        Minevel.setCity("Paris")
        // Matches any upload whose profiles object has city Paris.
        val paris = { r: BackendStub.Received -> r.json().optJSONObject("profiles")?.optString("city") == "Paris" }
        assertTrue(Sdk.await { stub.requests("/dback/").any(paris) })
        // The count includes the refused upload, so only uploads after it are searched for the
        // value sent again.
        val refused = stub.requests("/dback/").size
        stub.dataReply = JSONObject().put("success", true)
        // The event causes a new upload, which must still carry the city that was refused.
        Minevel.logEvent("after_refusal")
        assertTrue(Sdk.await { stub.requests("/dback/").drop(refused).any(paris) })
    }
}
