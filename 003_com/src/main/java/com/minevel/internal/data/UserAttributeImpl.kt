/*
 * Implements UserAttribute by forwarding each setter's argument unchanged to the Coordinator
 * obtained for the stored Context. The Context is held weakly, and every call looks up the
 * Coordinator again through getCoordinator. If the Context has been collected, the call goes to
 * MinevelSdk.handleSdkNotInitialized and the value is dropped.
 */
package com.minevel.internal.data

import android.content.Context
import com.minevel.aiqua.sdk.Coordinator
import com.minevel.internal.MinevelSdk
import com.minevel.sdk.data.UserAttribute
import java.lang.ref.WeakReference

internal class UserAttributeImpl(
    context: Context
) : UserAttribute {

    /**
     * The WeakReference keeps this object from holding the Context reachable on its own. The cost
     * is that calls silently stop reaching the Coordinator once the Context is collected.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context)

    /**
     * Returns null only when the Context is gone. Callers use ?., so a null result turns the
     * setter into a no-op after the not-initialized handling has run.
     */
    private fun getCoordinator(): Coordinator? {
        // The return inside run exits getCoordinator itself, not just the lambda.
        val context = contextRef.get() ?: run {
            MinevelSdk.handleSdkNotInitialized()
            return null
        }
        return Coordinator.getInstance(context)
    }

    override fun setUserId(userId: String?) {
        getCoordinator()?.setUserId(userId)
    }

    override fun setName(name: String?) {
        getCoordinator()?.setName(name)
    }

    override fun setFirstName(firstName: String?) {
        getCoordinator()?.setFirstName(firstName)
    }

    override fun setLastName(lastName: String?) {
        getCoordinator()?.setLastName(lastName)
    }

    override fun setCity(city: String?) {
        getCoordinator()?.setCity(city)
    }

    override fun setEmail(email: String?) {
        getCoordinator()?.setEmail(email)
    }

    override fun setDayOfBirth(day: Int) {
        getCoordinator()?.setDayOfBirth(day)
    }

    override fun setMonthOfBirth(month: Int) {
        getCoordinator()?.setMonthOfBirth(month)
    }

    override fun setYearOfBirth(year: Int) {
        getCoordinator()?.setYearOfBirth(year)
    }

    override fun setPhoneNumber(phoneNo: String?) {
        getCoordinator()?.setPhoneNumber(phoneNo)
    }

    override fun setUtmSource(utmSource: String?) {
        getCoordinator()?.setUtmSource(utmSource)
    }

    override fun setUtmMedium(utmMedium: String?) {
        getCoordinator()?.setUtmMedium(utmMedium)
    }

    override fun setUtmTerm(utmTerm: String?) {
        getCoordinator()?.setUtmTerm(utmTerm)
    }

    override fun setUtmContent(utmContent: String?) {
        getCoordinator()?.setUtmContent(utmContent)
    }

    override fun setUtmCampaign(utmCampaign: String?) {
        getCoordinator()?.setUtmCampaign(utmCampaign)
    }

    /**
     * Generic attributes map to setCustomUserParameter, with key and value passed through and no
     * type check made here.
     */
    override fun <E : Any?> setUserAttribute(key: String, value: E?) {
        getCoordinator()?.setCustomUserParameter(key, value)
    }
}
