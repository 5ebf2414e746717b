/*
 * Implements UserAttribute so that every setter ignores its argument and goes through one private
 * helper to MinevelSdk.handleSdkNotInitialized. No value is stored or forwarded, so any attribute
 * set through this object is dropped.
 */
package com.minevel.internal.data

import com.minevel.internal.MinevelSdk
import com.minevel.sdk.data.UserAttribute

internal class EmptyUserAttributeImpl: UserAttribute {
    override fun setUserId(userId: String?) {
        handleApiCall()
    }

    override fun setName(name: String?) {
        handleApiCall()
    }

    override fun setFirstName(firstName: String?) {
        handleApiCall()
    }

    override fun setLastName(lastName: String?) {
        handleApiCall()
    }

    override fun setCity(city: String?) {
        handleApiCall()
    }

    override fun setEmail(email: String?) {
        handleApiCall()
    }

    override fun setDayOfBirth(day: Int) {
        handleApiCall()
    }

    override fun setMonthOfBirth(month: Int) {
        handleApiCall()
    }

    override fun setYearOfBirth(year: Int) {
        handleApiCall()
    }

    override fun setPhoneNumber(phoneNo: String?) {
        handleApiCall()
    }

    override fun setUtmSource(utmSource: String?) {
        handleApiCall()
    }

    override fun setUtmMedium(utmMedium: String?) {
        handleApiCall()
    }

    override fun setUtmTerm(utmTerm: String?) {
        handleApiCall()
    }

    override fun setUtmContent(utmContent: String?) {
        handleApiCall()
    }

    override fun setUtmCampaign(utmCampaign: String?) {
        handleApiCall()
    }

    /**
     * The generic value is discarded like every other argument, whatever its type.
     */
    override fun <E : Any?> setUserAttribute(key: String, value: E?) {
        handleApiCall()
    }

    /**
     * All sixteen overrides end up here, so the not-initialized handling can be changed in this
     * one place.
     */
    private fun handleApiCall() {
        MinevelSdk.handleSdkNotInitialized()
    }
}
