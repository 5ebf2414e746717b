/*
 * Gives every UserAttribute setter, the generic setUserAttribute included, one shared body in
 * reportUnsupported, so what an ignored call does is decided in a single place.
 */
package com.minevel.internal.data

import com.minevel.internal.MinevelCore
import com.minevel.sdk.data.UserAttribute

/**
 * Every setter ignores its argument and only calls MinevelCore.ensureReady(), so this class never
 * stores any attribute.
 */
internal class NoOpUserAttribute : UserAttribute {
    /**
     * Despite its name it only calls MinevelCore.ensureReady(), so whatever that call does is the
     * whole effect of every setter.
     */
    private fun reportUnsupported() {
        MinevelCore.ensureReady()
    }

    override fun setUserId(userId: String?) = reportUnsupported()
    override fun setName(name: String?) = reportUnsupported()
    override fun setFirstName(firstName: String?) = reportUnsupported()
    override fun setLastName(lastName: String?) = reportUnsupported()
    override fun setCity(city: String?) = reportUnsupported()
    override fun setEmail(email: String?) = reportUnsupported()
    override fun setDayOfBirth(day: Int) = reportUnsupported()
    override fun setMonthOfBirth(month: Int) = reportUnsupported()
    override fun setYearOfBirth(year: Int) = reportUnsupported()
    override fun setPhoneNumber(phoneNo: String?) = reportUnsupported()
    override fun setUtmSource(utmSource: String?) = reportUnsupported()
    override fun setUtmMedium(utmMedium: String?) = reportUnsupported()
    override fun setUtmTerm(utmTerm: String?) = reportUnsupported()
    override fun setUtmContent(utmContent: String?) = reportUnsupported()
    override fun setUtmCampaign(utmCampaign: String?) = reportUnsupported()

    /**
     * The nullable value of any type E is accepted and discarded the same way as the typed
     * setters.
     */
    override fun <E : Any> setUserAttribute(
        key: String,
        value: E?,
    ) = reportUnsupported()
}
