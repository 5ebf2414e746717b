/*
 * Holds the result of one HttpRequest: status code, body text, headers and an error flag. On
 * failure the body holds an error label and the headers are null.
 */
package com.minevel.aiqua.sdk.internal;

import java.util.HashMap;
import java.util.Map;

public class HttpResponse {

    final HttpRequest request;
    final int statusCode;
    final String body;
    final Map headers;
    final boolean isError;

    private HttpResponse(HttpRequest request, String body, int statusCode, Map headers, boolean isError) {
        this.request = request;
        this.statusCode = statusCode;
        this.body = body;
        if (headers != null) {
            // The map is copied here and again in getHeaders, so neither the caller's map nor
            // later edits by callers change the stored headers.
            this.headers = new HashMap(headers);
        } else {
            this.headers = null;
        }
        this.isError = isError;
    }

    static HttpResponse create(HttpRequest request, String body, int statusCode, Map headers, boolean isError) {
        return new HttpResponse(request, body, statusCode, headers, isError);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public Map getHeaders() {
        if (headers == null) {
            return null;
        } else {
            return new HashMap(headers);
        }
    }
}
