/*
 * Builds and runs a single blocking HTTP request over HttpURLConnection. A request starts from get
 * or post, is set up by chaining addHeader and the timeout setters, can be given an SSL socket
 * factory, and is then run by execute. execute turns the JSON body into bytes and hands them to
 * sendBytes. sendBytes catches every Throwable, so each outcome, failures included, comes back as
 * an HttpResponse whose isError flag and body text tell success from failure.
 */
package com.minevel.aiqua.sdk.internal;

import com.minevel.aiqua.sdk.AiquaSdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class HttpRequest {

    /**
     * A GET has no body, so sendBytes skips output entirely.
     */
    public static HttpRequest get(String url) {
        return new HttpRequest(url, "GET", null);
    }

    public static HttpRequest post(String url, JSONObject body) {
        return new HttpRequest(url, "POST", body);
    }

    /**
     * Maps header names to values, each set on the connection before it connects; calling
     * addHeader again with the same key replaces the earlier value.
     */
    final Map headers;
    final String method;
    final String url;
    final JSONObject body;

    /**
     * Timeouts are stored in milliseconds and both default to 5000, while the public setters take
     * seconds.
     */
    int readTimeout;
    int connectTimeout;

    private SSLSocketFactory sslSocketFactory;

    HttpRequest(String url, String method, JSONObject body) {
        headers = new HashMap();
        readTimeout = 5000;
        connectTimeout = 5000;
        this.url = url;
        this.method = method;
        this.body = body;
    }

    /**
     * On success the body is the full response text; on failure it is a short label (the exception
     * kind or the Throwable's string) with isError set to true.
     */
    private HttpResponse sendBytes(byte[] bytes) {
        HttpURLConnection conn = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        OutputStream os = null;
        // Stays -1 unless the status line was read, so an error response shows whether the request
        // got that far.
        int statusCode = -1;
        try {
            conn = (HttpURLConnection) (new URL(url)).openConnection();
            SSLSocketFactory sslSocketFactory2 = sslSocketFactory;
            // The custom factory is applied only to HTTPS connections; plain HTTP connections
            // ignore it.
            if (null != sslSocketFactory2 && (conn instanceof HttpsURLConnection)) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory2);
            }
            Set<String> it = headers.keySet();
            for (String string2 : it) {
                conn.setRequestProperty(string2, (String) headers.get(string2));
            }
            // Output has to be enabled before connect for a request body to be written.
            if (bytes != null) {
                conn.setDoOutput(true);
            }
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.connect();
            if (bytes != null) {
                os = conn.getOutputStream();
                os.write(bytes);
            }
            // The code is read before the body, so when getInputStream throws for an error status
            // such as 404, the IOException response built below still carries 404.
            statusCode = conn.getResponseCode();
            is = conn.getInputStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line terminators, so a multi-line body comes back joined with no
            // newlines.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            HttpResponse response = null;
            response = HttpResponse.create(this, sb.toString(), statusCode, conn.getHeaderFields(), false);
            return response;

        } catch (MalformedURLException e) {
            HttpResponse response = null;
            response = HttpResponse.create(this, "MalformedURLException", statusCode, null, true);
            return response;
        }  catch (IOException e) {
            HttpResponse response = null;
            String err = e.getMessage();
            // A certificate validation failure is recognised only by its message text.
            if (null != err && err.contains("CertPathValidatorException")) {
                response = HttpResponse.create(this, "CertPathValidatorException", statusCode, null, true);
            } else {
                response = HttpResponse.create(this, "IOException", statusCode, null, true);
            }
            return response;
        } catch (OutOfMemoryError e) {
            HttpResponse response = null;
            response = HttpResponse.create(this, "OutOfMemoryError", statusCode, null, true);
            return response;
        } catch (Throwable th) {
            HttpResponse response = null;
            String err = th.toString();
            response = HttpResponse.create(this, err, statusCode, null, true);
            return response;
        } finally {
            // Runs after each return above: it closes the readers from the outermost inward, then
            // the output stream, and disconnects.
            AiquaSdk.closeQuietly(br);
            AiquaSdk.closeQuietly(isr);
            AiquaSdk.closeQuietly(is);
            AiquaSdk.closeQuietly(os);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public HttpRequest setConnectTimeout(int seconds) {
        // Converts seconds to milliseconds, so 10 becomes 10000.
        connectTimeout = seconds * 1000;
        return this;
    }

    public HttpRequest setReadTimeout(int seconds) {
        readTimeout = seconds * 1000;
        return this;
    }

    public HttpRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public HttpResponse execute() {
        byte[] bytes = null;
        if ((body != null)) {
            // getBytes() with no argument encodes with the platform default charset.
            bytes = body.toString().getBytes();
        }
        return sendBytes(bytes);
    }
}
