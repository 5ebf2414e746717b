/*
 * Holds the result of one Request: status code, body text, headers and an error flag. When the
 * flag is true the text is a failure label rather than the body. Fields are final, and the header
 * map is copied both when built and when returned.
 */
package com.minevel.aiqua.sdk.internal;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Response {

    final Request request;
    final int responseCode;
    final String responseText;
    final Map<String, List<String>> responseHeaders;
    final boolean error;

    private Response(Request request, String responseText, int responseCode,
                    Map<String, List<String>> responseHeaders, boolean error) {
        this.request = request;
        this.responseCode = responseCode;
        this.responseText = responseText;
        // A shallow copy: the outer map is new, but its List values are the same objects. Null
        // stays null, as it does for error results.
        if (responseHeaders != null) {
            this.responseHeaders = new HashMap<>(responseHeaders);
        } else {
            this.responseHeaders = null;
        }
        this.error = error;
    }

    public Request getRequest() {
        return request;
    }

    static Response constructResponse(Request request, String responseText, int responseCode,
                               Map<String, List<String>> headerFields, boolean error) {
        return new Response(request, responseText, responseCode, headerFields, error);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean getError() {
        return error;
    }

    public String getResponseText() {
        return responseText;
    }

    @Nullable
    public Map<String, List<String>> getResponseHeaders() {
        // Each call returns a fresh copy, so changes a caller makes to it do not reach the stored
        // map.
        return (responseHeaders == null) ? null : new HashMap<>(responseHeaders);
    }
}
