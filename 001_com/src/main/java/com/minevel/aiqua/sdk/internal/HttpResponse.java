/*
 * Holds the result of one HttpRequest: status code, body or error text, response headers and an
 * error flag. Only HttpRequest in this package creates instances, through create. Error responses
 * carry null headers.
 */
package com.minevel.aiqua.sdk.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpResponse {
  final HttpRequest request;
  final int responseCode;
  final String responseText;
  final Map<String, List<String>> responseHeaders;
  final boolean error;

  private HttpResponse(HttpRequest request, String responseText, int responseCode, Map<String, List<String>> responseHeaders, boolean error) {
    this.request = request;
    this.responseCode = responseCode;
    this.responseText = responseText;
    // Only the map is copied, while the header value lists are shared with the source map.
    if (responseHeaders != null) {
      this.responseHeaders = new HashMap(responseHeaders);
    } else {
      this.responseHeaders = null;
    }
    this.error = error;
  }

  static HttpResponse create(HttpRequest request, String responseText, int responseCode, Map<String, List<String>> responseHeaders, boolean error) {
    return new HttpResponse(request, responseText, responseCode, responseHeaders, error);
  }

  public int getResponseCode() {
    return this.responseCode;
  }

  public boolean isError() {
    return this.error;
  }

  public String getResponseText() {
    return this.responseText;
  }

  /**
   * A new map is returned on each call so callers cannot change the stored headers, and null is
   * returned when the response was an error.
   */
  public Map<String, List<String>> getResponseHeaders() {
    if (this.responseHeaders == null) {
      return null;
    }
    return new HashMap(this.responseHeaders);
  }
}
