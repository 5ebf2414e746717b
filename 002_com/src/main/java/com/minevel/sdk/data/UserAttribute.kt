package com.minevel.sdk.data

/**
 * A data container for holding all attribute related methods.
 */
interface UserAttribute {

    /**
     * Set a custom user's id.
     *
     * @param userId a unique user identifier
     */
    @SuppressWarnings("unused")
    fun setUserId(userId: String?)

    /**
     * Set user's full name.
     *
     * @param name a user's full name
     */
    @SuppressWarnings("unused")
    fun setName(name: String?)

    /**
     * Set user's first name.
     *
     * @param firstName a user's first name
     */
    @SuppressWarnings("unused")
    fun setFirstName(firstName: String?)

    /**
     * Set user's last name.
     *
     * @param lastName a user's last name
     */
    @SuppressWarnings("unused")
    fun setLastName(lastName: String?)

    /**
     * **[Sensitive]** Set user's city.
     *
     * @param city a user's city
     */
    @SuppressWarnings("unused")
    fun setCity(city: String?)

    /**
     * **[Sensitive]** Set user's email.
     *
     * @param email a user's email
     */
    @SuppressWarnings("unused")
    fun setEmail(email: String?)

    /**
     * **[Sensitive]** Set user's day of birth.
     *
     * @param day a user's day of birth
     */
    @SuppressWarnings("unused")
    fun setDayOfBirth(day: Int)

    /**
     * **[Sensitive]** Set user's month of birth.
     *
     * @param month a user's month of birth
     */
    @SuppressWarnings("unused")
    fun setMonthOfBirth(month: Int)

    /**
     * **[Sensitive]** Set user's year of birth.
     *
     * @param year a user's year of birth
     */
    @SuppressWarnings("unused")
    fun setYearOfBirth(year: Int)

    /**
     * **[Sensitive]** Set user's phone number.
     *
     * @param phoneNo a user's phone number
     */
    @SuppressWarnings("unused")
    fun setPhoneNumber(phoneNo: String?)

    /**
     * UTM parameter for source.
     *
     * @param utmSource the referrer: google, citysearch, newsletter1, etc.
     */
    @SuppressWarnings("unused")
    fun setUtmSource(utmSource: String?)

    /**
     * UTM parameter for medium.
     *
     * @param utmMedium marketing medium: cpc, banner, email newsletter, etc.
     */
    @SuppressWarnings("unused")
    fun setUtmMedium(utmMedium: String?)

    /**
     * UTM parameter for term.
     *
     * @param utmTerm identify the paid keywords
     */
    @SuppressWarnings("unused")
    fun setUtmTerm(utmTerm: String?)

    /**
     * UTM parameter for content.
     *
     * @param utmContent may content test to differentiate ads
     */
    @SuppressWarnings("unused")
    fun setUtmContent(utmContent: String?)

    /**
     * UTM parameter for campaign.
     *
     * @param utmCampaign use to identify a specific product promotion or strategic campaign
     */
    @SuppressWarnings("unused")
    fun setUtmCampaign(utmCampaign: String?)

    /**
     * Set User Attribute
     *
     * @param key of attribute
     * @param value of attribute
     */
    @SuppressWarnings("unused")
    fun <E> setUserAttribute(key: String?, value: E)
}
