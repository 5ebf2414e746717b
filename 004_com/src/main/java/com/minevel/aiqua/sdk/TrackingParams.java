/*
 * Constant arrays and one set of query parameter names for campaign tracking, read directly as
 * static fields with no methods.
 */
package com.minevel.aiqua.sdk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TrackingParams {

  /**
   * Holds the same five names as utmBaseParams, in a different order.
   */
  public static final String[] utmParams = {
      "utm_source",
      "utm_medium",
      "utm_campaign",
      "utm_term",
      "utm_content"};
  /**
   * Adds asi and five more utm_ keys to the five core UTM names.
   */
  public static final String[] utmAllParams = {
      "utm_source",
      "utm_campaign",
      "asi",
      "utm_id",
      "utm_medium",
      "utm_term",
      "utm_content",
      "utm_source_platform",
      "utm_creative_format",
      "utm_marketing_tactic"};
  public static final String[] attributionParams =  {
      "utm_source",
      "utm_campaign",
      "asi",
      "asi_timestamp",
      "attribution_window"};
  /**
   * Holds the three entries of attributionParams that lack the utm_ prefix.
   */
  public static final Set<String> attributionParamSet = new HashSet<>(Arrays.asList(
      "asi",
      "asi_timestamp",
      "attribution_window"));
  public static final String[] utmBaseParams = {
      "utm_source",
      "utm_campaign",
      "utm_medium",
      "utm_content",
      "utm_term"};

  static final String[] resourceTypes = {"dynamic", "gif", "internalGif"};
  static final String[] qgParams = {"qgHint", "qgNumDigits"};
}
