/*
 * Constant lists of query parameter names for UTM campaign tracking and asi attribution, plus
 * media type names and quick reply payload keys. ASI_PARAM_SET holds the three asi names for fast
 * membership checks.
 */
package com.minevel.aiqua.sdk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class TrackingParams {
    public static final String[] UTM_PARAMS = {"utm_source", "utm_medium", "utm_campaign", "utm_term", "utm_content"};
    public static final String[] UTM_TRACKING_PARAMS = {"utm_source", "utm_campaign", "asi", "utm_id", "utm_medium", "utm_term", "utm_content", "utm_source_platform", "utm_creative_format", "utm_marketing_tactic"};
    public static final String[] ASI_PARAMS = {"utm_source", "utm_campaign", "asi", "asi_timestamp", "attribution_window"};
    public static final Set<String> ASI_PARAM_SET = new HashSet<>(Arrays.asList("asi", "asi_timestamp", "attribution_window"));
    public static final String[] UTM_BASIC_PARAMS = {"utm_source", "utm_campaign", "utm_medium", "utm_content", "utm_term"};
    static final String[] MEDIA_TYPES = {"dynamic", "gif", "internalGif"};
    /**
     * Matches the optional keys QuickReplyActivity reads from its qgPayload bundle.
     */
    static final String[] QUICK_REPLY_KEYS = {"qgHint", "qgNumDigits"};
}
