package com.minevel.sdk.data

/**
 * Each setter names one fixed attribute, while setUserAttribute is generic over the value type and
 * takes any key, covering custom attributes as well as system ones. The String setters and
 * setUserAttribute accept null. Date of birth is split into separate day, month and year setters,
 * each taking a plain Int, so there is no null form for them.
 */
interface UserAttribute {

    /**
     * Sets User Id of the currently logged in user.
     *
     * @param userId Unique Id for the currently logged in user.
     */
    fun setUserId(userId: String?)

    /**
     * Set the current user's global name
     *
     * @param name The name of the user
     */
    fun setName(name: String?)

    /**
     * Set the current user's first name
     *
     * @param firstName The first name of the user
     */
    fun setFirstName(firstName: String?)

    /**
     * Set the current user's last name
     *
     * @param lastName The last name of the user
     */
    fun setLastName(lastName: String?)

    /**
     * Set the current user's city
     *
     * @param city The city of the user
     */
    fun setCity(city: String?)

    /**
     * Set the current user's email address
     *
     * @param email The email address of the user
     */
    fun setEmail(email: String?)

    /**
     * Set the current user's day of birth
     *
     * @param day The day of the user's date of birth
     */
    fun setDayOfBirth(day: Int)

    /**
     * Set the current user's month of birth
     *
     * @param month The month of the user's date of birth
     */
    fun setMonthOfBirth(month: Int)

    /**
     * Set the current user's year of birth
     *
     * @param year The year of the user's date of birth
     */
    fun setYearOfBirth(year: Int)

    /**
     * Set the current user's phone number
     *
     * @param phoneNo The phone number of the user
     */
    fun setPhoneNumber(phoneNo: String?)

    /**
     * The UTM source code is a specific field or parameter in the UTM (Urchin Tracking Module) framework
     * that identifies the source of your website traffic in the user's activity sent to Minevel. UTM
     * parameters are a method of tracking online marketing campaigns. These parameters help you track
     * and differentiate the traffic sources that lead visitors to your website.
     *
     * @param utmSource The source or source code of the traffic or campaign you want to track
     */
    fun setUtmSource(utmSource: String?)

    /**
     * The UTM medium parameter of the URL serves the purpose of gathering information on whether
     * your campaign was delivered through paid advertising or via organic traffic.
     *
     * @param utmMedium The medium code to specify the medium of the traffic or campaign of interest
     */
    fun setUtmMedium(utmMedium: String?)

    /**
     * Set the utm term of current user
     *
     * @param utmTerm The utm term information to set
     */
    fun setUtmTerm(utmTerm: String?)

    /**
     * Set the utm content of current user
     *
     * @param utmContent The utm content information to set
     */
    fun setUtmContent(utmContent: String?)

    /**
     * Set the utm campaign of current user
     *
     * @param utmCampaign The utm campaign information to set
     */
    fun setUtmCampaign(utmCampaign: String?)

    /**
     * Set the current user's attributes, which can be system or custom attributes
     */
    fun <E> setUserAttribute(key: String, value: E?)
}
