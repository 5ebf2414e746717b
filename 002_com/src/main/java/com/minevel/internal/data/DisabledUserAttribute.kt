/*
 * Implements every UserAttribute setter as a call to one shared warning helper, so this object can
 * be handed out wherever a UserAttribute is expected with no coordinator or Context behind it.
 */
package com.minevel.internal.data

import com.minevel.internal.InternalSdkManager
import com.minevel.sdk.data.UserAttribute

/**
 * Every setter discards its argument, null or not, and logs that the SDK is not initialized
 * instead; nothing is stored or forwarded.
 */
internal class DisabledUserAttribute : UserAttribute {

    /**
     * All sixteen setters funnel through here, so changing the warning behaviour in this one place
     * changes it for each of them; logNotInitialized is called on every invocation.
     */
    private fun warnUnavailable() {
        InternalSdkManager.logNotInitialized()
    }

    override fun setUserId(userId: String?) {
        warnUnavailable()
    }

    override fun setName(name: String?) {
        warnUnavailable()
    }

    override fun setFirstName(firstName: String?) {
        warnUnavailable()
    }

    override fun setLastName(lastName: String?) {
        warnUnavailable()
    }

    override fun setCity(city: String?) {
        warnUnavailable()
    }

    override fun setEmail(email: String?) {
        warnUnavailable()
    }

    override fun setDayOfBirth(day: Int) {
        warnUnavailable()
    }

    override fun setMonthOfBirth(month: Int) {
        warnUnavailable()
    }

    override fun setYearOfBirth(year: Int) {
        warnUnavailable()
    }

    override fun setPhoneNumber(phoneNo: String?) {
        warnUnavailable()
    }

    override fun setUtmSource(utmSource: String?) {
        warnUnavailable()
    }

    override fun setUtmMedium(utmMedium: String?) {
        warnUnavailable()
    }

    override fun setUtmTerm(utmTerm: String?) {
        warnUnavailable()
    }

    override fun setUtmContent(utmContent: String?) {
        warnUnavailable()
    }

    override fun setUtmCampaign(utmCampaign: String?) {
        warnUnavailable()
    }

    /**
     * Custom key-value attributes are dropped as well; the key is neither checked nor stored.
     */
    override fun setUserAttribute(key: String, value: Any?) {
        warnUnavailable()
    }
}
