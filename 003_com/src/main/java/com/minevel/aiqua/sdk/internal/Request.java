/*
 * Describes one HTTP call and runs it synchronously on the calling thread. Build it with
 * newRequest, which makes a GET without a body or a POST with a JSON body, and chain the setters
 * before executing. execute opens an HttpURLConnection, applies the headers, timeouts and an
 * optional SSL socket factory, writes any body, and reads the reply text. Every failure is caught
 * and turned into a Response with its error flag set and a short label as its text, so callers
 * check getError() instead of catching exceptions.
 */
package com.minevel.aiqua.sdk.internal;

import com.minevel.aiqua.sdk.Utility;
import com.minevel.common.MinevelLogger;
import com.syleza.qg.BuildConfig;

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

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class Request {

    /**
     * Makes a GET with no body, so executeAndWait sends nothing and setDoOutput is never called.
     */
    public static Request newRequest(String urlString) {
        return new Request(urlString, GET_METHOD, null);
    }

    public static Request newRequest(String urlString, JSONObject jsonObject) {
        return new Request(urlString, POST_METHOD, jsonObject);
    }
    private static final String POST_METHOD = "POST";
    private static final String GET_METHOD = "GET";

    final String urlString;
    final String method;
    final Map<String, String> headers = new HashMap<String, String>();
    final JSONObject jsonObject;
    /**
     * Both timeouts are kept in milliseconds and default to 5000 ms.
     */
    int readTimeout = 5 * 1000;
    int connectionTimeout = 5 * 1000;
    private SSLSocketFactory sslSocketFactory;

    Request(String urlString, String method, JSONObject jsonObject) {
        this.urlString = urlString;
        this.method = method;
        this.jsonObject = jsonObject;
    }

    /**
     * Takes seconds and stores milliseconds; for example 30 becomes 30000.
     */
    public Request setConnectionTimeout(int connectionTimeoutInSeconds) {
        this.connectionTimeout = connectionTimeoutInSeconds * 1000;
        return this;
    }

    public Request setReadTimeout(int readTimeoutInSeconds) {
        this.readTimeout = readTimeoutInSeconds * 1000;
        return this;
    }

    /**
     * Headers are kept in a map, so setting the same key twice keeps only the last value.
     */
    public Request setRequestHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    /**
     * Used only when the opened connection turns out to be HTTPS; otherwise it is ignored.
     */
    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * Needs a JSON body. It compresses the body and sends the gzip bytes with a Content-Encoding
     * header only when they are strictly shorter; for a small body where gzip overhead makes the
     * output larger, the plain bytes go out with no header. If compression throws, the plain bytes
     * are sent.
     */
    public Response tryGzipAndExecute() {
        String originalString = jsonObject.toString();
        // getBytes() with no argument encodes with the platform default charset.
        byte[] original = originalString.getBytes();
        byte[] sendingBytes = original;
        try {
            byte[] gzipped = Utility.gzip(originalString);
            if (original.length > gzipped.length) {
                setRequestHeader("Content-Encoding", "gzip");
                sendingBytes = gzipped;
                MinevelLogger.d("sending in gzipped format");
            }
        } catch (IOException e) {
            MinevelLogger.d(e, "unable to gzip sending in original format");
        }
        return execute(sendingBytes);
    }

    public Response executeAndWait() {
        byte[] sendingBytes = null;
        if (jsonObject != null) {
            String originalString = jsonObject.toString();
            sendingBytes = originalString.getBytes();
        }
        return execute(sendingBytes);
    }

    private Response execute(byte[] sendableBytes) {
        if (BuildConfig.DEBUG) {
            MinevelLogger.d("request: %s, %s, %s, %s", urlString, method, headers,
                    jsonObject);
        }
        Request request = this;
        Response response = null;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        OutputStream outputStream = null;
        BufferedReader bufferedReader = null;
        // Stays -1 in the Response when the failure happens before a status code is read.
        int responseCode = -1;
        try {
            urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
            if (sslSocketFactory != null && urlConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslSocketFactory);
            }
            for (String header : headers.keySet()) {
                urlConnection.setRequestProperty(header, headers.get(header));
            }
            // setDoOutput must be set before connect(), or getOutputStream would fail later.
            if (sendableBytes != null) {
                urlConnection.setDoOutput(true);
            }
            urlConnection.setRequestMethod(method);
            urlConnection.setConnectTimeout(connectionTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.connect();

            if (sendableBytes != null) {
                outputStream = urlConnection.getOutputStream();
                outputStream.write(sendableBytes);
            }

            // For error status codes, HttpURLConnection.getInputStream throws an IOException. Such
            // replies therefore become error Responses that keep the real code but have the text
            // "IOException".
            responseCode = urlConnection.getResponseCode();

            inputStream = urlConnection.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder responseString = new StringBuilder();
            // readLine drops line terminators, so a multi-line body is joined without newlines.
            for (String line; (line = bufferedReader.readLine()) != null;) {
                responseString.append(line);
            }
            response = Response.constructResponse(request, responseString.toString(),
                    responseCode, urlConnection.getHeaderFields(), false);

        } catch (MalformedURLException e) {
            response = Response.constructResponse(request,
                    "MalformedURLException", responseCode, null, true);
        } catch (IOException e) {
            String message = e.getMessage();
            // Certificate validation failures are recognised only through the exception message
            // text and given their own label.
            if (message != null && message.contains("CertPathValidatorException")) {
                response = Response.constructResponse(request, "CertPathValidatorException",
                        responseCode, null, true);
            } else {
                response = Response.constructResponse(request, "IOException",
                        responseCode, null, true);
            }
        } catch (OutOfMemoryError e) {
            response = Response.constructResponse(request, "OutOfMemoryError",
                    responseCode, null, true);
        } catch (Throwable e) {
            response = Response.constructResponse(request, e.toString(), responseCode, null,
                    true);
        } finally {
            if (BuildConfig.DEBUG) {
                if (response == null) {
                    MinevelLogger.d("response (null): %s, %s", urlString, method);
                } else {
                    MinevelLogger.d("response: %d, %s, %s, %s, %s", response.responseCode,
                            response.responseText, response.responseHeaders, urlString, method);
                }
            }
            // Readers and streams are closed from the outermost wrapper inward, and the connection
            // is released last, on success and failure alike.
            Utility.closeQuietly(bufferedReader);
            Utility.closeQuietly(inputStreamReader);
            Utility.closeQuietly(inputStream);
            Utility.closeQuietly(outputStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return response;
    }

}
