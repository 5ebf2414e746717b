/*
 * Holds fixed lists of campaign and attribution query parameter names, plus media type names, as
 * shared constants.
 */
package com.minevel.aiqua.sdk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * UTM and attribution parameter names.
 */

public class UtmParams {

    public static final String[] STANDARD_UTM_PARAMS = {
            "utm_source",
            "utm_medium",
            "utm_campaign",
            "utm_term",
            "utm_content"
    };

    public static final String[] EXTENDED_UTM_PARAMS = {
            "utm_source",
            "utm_campaign",
            "asi",
            "utm_id",
            "utm_medium",
            "utm_term",
            "utm_content",
            "utm_source_platform",
            "utm_creative_format",
            "utm_marketing_tactic"
    };

    public static final String[] ATTRIBUTION_PARAMS = {
            "utm_source",       // Source
            "utm_campaign",     // Campaign
            "asi",
            "asi_timestamp",
            "attribution_window"
    };

    /**
     * Set form of the three asi-related names for membership tests; the same names also appear in
     * ATTRIBUTION_PARAMS.
     */
    public static final Set<String> ASI_PARAM_SET = new HashSet<>(Arrays.asList(
            "asi",
            "asi_timestamp",
            "attribution_window"
    ));

    /**
     * Holds the same five names as STANDARD_UTM_PARAMS but in a different order, so code that
     * depends on position must use the matching array.
     */
    public static final String[] UTM_PARAMS =
            { "utm_source", "utm_campaign", "utm_medium", "utm_content", "utm_term" };

    static final String[] MEDIA_TYPES = {
            "dynamic", "gif", "internalGif"
    };
}
