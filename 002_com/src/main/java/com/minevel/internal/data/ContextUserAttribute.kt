/*
 * Forwards each user-profile setter to the SdkCoordinator obtained from a weakly held Context,
 * resolving the coordinator afresh on every call rather than caching it. Named fields map
 * one-to-one onto coordinator setters of the same name, while setUserAttribute sends an arbitrary
 * key and value through setProfileValue. Once the context has been garbage-collected, resolveSdk
 * logs the not-initialized message and every setter turns into a no-op, so values set after that
 * point are lost without any error reaching the caller.
 */
package com.minevel.internal.data

import android.content.Context
import com.minevel.aiqua.sdk.SdkCoordinator
import com.minevel.internal.InternalSdkManager
import com.minevel.sdk.data.UserAttribute
import java.lang.ref.WeakReference

internal class ContextUserAttribute(
    context: Context
) : UserAttribute {

    /**
     * Held weakly so this wrapper never keeps the Context reachable by itself; each call re-reads
     * it and may find it gone.
     */
    private val contextRef = WeakReference(context)

    /**
     * Returns null and logs that the SDK is not initialized once the context has been collected;
     * every setter then skips its call through ?., so the value is dropped.
     */
    private fun resolveSdk(): SdkCoordinator? {
        val context = contextRef.get()
        if (context == null) {
            InternalSdkManager.logNotInitialized()
            return null
        }
        // Looked up on every call and not stored, so whatever getInstance returns for this context
        // at that moment receives the value.
        return SdkCoordinator.getInstance(context)
    }

    override fun setUserId(userId: String?) {
        resolveSdk()?.setUserId(userId)
    }

    override fun setName(name: String?) {
        resolveSdk()?.setName(name)
    }

    override fun setFirstName(firstName: String?) {
        resolveSdk()?.setFirstName(firstName)
    }

    override fun setLastName(lastName: String?) {
        resolveSdk()?.setLastName(lastName)
    }

    override fun setCity(city: String?) {
        resolveSdk()?.setCity(city)
    }

    override fun setEmail(email: String?) {
        resolveSdk()?.setEmail(email)
    }

    override fun setDayOfBirth(day: Int) {
        resolveSdk()?.setDayOfBirth(day)
    }

    override fun setMonthOfBirth(month: Int) {
        resolveSdk()?.setMonthOfBirth(month)
    }

    override fun setYearOfBirth(year: Int) {
        resolveSdk()?.setYearOfBirth(year)
    }

    override fun setPhoneNumber(phoneNo: String?) {
        resolveSdk()?.setPhoneNumber(phoneNo)
    }

    override fun setUtmSource(utmSource: String?) {
        resolveSdk()?.setUtmSource(utmSource)
    }

    override fun setUtmMedium(utmMedium: String?) {
        resolveSdk()?.setUtmMedium(utmMedium)
    }

    override fun setUtmTerm(utmTerm: String?) {
        resolveSdk()?.setUtmTerm(utmTerm)
    }

    override fun setUtmContent(utmContent: String?) {
        resolveSdk()?.setUtmContent(utmContent)
    }

    override fun setUtmCampaign(utmCampaign: String?) {
        resolveSdk()?.setUtmCampaign(utmCampaign)
    }

    override fun setUserAttribute(key: String, value: Any?) {
        // Custom keys go through setProfileValue, not a dedicated setter; the key is non-null by
        // type while the value may be null and is passed on as given.
        resolveSdk()?.setProfileValue(key, value)
    }
}
