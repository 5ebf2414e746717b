/*
 * Package-wide constants: age limits in seconds, timing for behavior logging and sending in
 * milliseconds, the broadcast action that resets the session, and string keys and event names.
 */
package com.minevel.internal.aideal

const val USER_MAX_AGE = 365 * 86400 // 365 days in seconds
const val SESSION_MAX_AGE = 2 * 3600 // 2 hours in seconds

/**
 * Minimum gap between logged scroll events in ms; ten times this is the longest gap for which
 * BehaviorLogger still records a scroll difference.
 */
const val LOG_USER_BEHAVIOR_INTERVAL = 50L
const val SEND_USER_BEHAVIOR_INTERVAL = 3000L

const val RESET_SESSION_ACTION = "com.minevel.aideal.RESET_SESSION"

const val UUID_KEY = "aiDealUuid"
const val USID_KEY = "aiDealUsid"
const val SID_KEY = "aiDealSid"
const val CURRENT_PAGE_KEY = "aiDealCurrentPage"
const val APR_DATA_COLLECTION_ENABLED_KEY = "aprDataCollection"

const val INIT_EVENT = "init"
const val RECEIVE_EXTERNAL_CAMPAIGN_EVENT = "external_campaign"
const val CONVERSION_EVENT = "conversion"
const val USER_BEHAVIOR_EVENT = "user_behavior"
const val CART_BUTTON_CLICK = "cart_button_click"

const val MINEVEL_ID = "minevel_id"
const val DEFAULT_CONTEXT_HASH = -1

const val KEY_ID = "id"
const val KEY_EVENT = "event"
const val KEY_DATA = "data"
