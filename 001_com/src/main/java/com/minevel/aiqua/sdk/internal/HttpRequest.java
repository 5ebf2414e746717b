/*
 * Builds a single HTTP GET or POST with optional headers, timeouts and an SSL socket factory, then
 * runs it on the calling thread and turns every outcome into an HttpResponse. Callers chain the
 * setters on an instance from get or post and finish with send. send serializes the JSON body and
 * hands it to execute, which opens, writes, reads and closes the connection. Failures never throw:
 * they come back as an error response whose text names the failure kind.
 */
package com.minevel.aiqua.sdk.internal;

import com.minevel.aiqua.sdk.SdkUtils;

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

public class HttpRequest {
  final String url;
  final String method;
  final JSONObject body;
  final Map<String, String> headers = new HashMap<>();
  /**
   * Both timeouts are kept in milliseconds and start at 5000, while the public setters take whole
   * seconds.
   */
  int readTimeout = 5000;
  int connectTimeout = 5000;
  /**
   * Stays null unless setSSLSocketFactory2 is called, and is applied only when the URL opens an
   * HTTPS connection.
   */
  private SSLSocketFactory sslSocketFactory;

  public static HttpRequest get(String url) {
    return new HttpRequest(url, "GET", null);
  }

  public static HttpRequest post(String url, JSONObject jsonObject) {
    return new HttpRequest(url, "POST", jsonObject);
  }

  HttpRequest(String url, String method, JSONObject jsonObject) {
    this.url = url;
    this.method = method;
    this.body = jsonObject;
  }

  /**
   * Performs the whole exchange and reads the body line by line into one string. A null
   * sendableBytes means no body is written.
   */
  private HttpResponse execute(byte[] sendableBytes) {
    HttpURLConnection connection = null;
    InputStream inputStream = null;
    InputStreamReader inputStreamReader = null;
    OutputStream outputStream = null;
    BufferedReader bufferedReader = null;
    // Stays -1 in the returned error response when the failure happens before a status line is
    // read, such as a bad URL or a refused connection.
    int responseCode = -1;
    try {
      connection = (HttpURLConnection) new URL(this.url).openConnection();
      SSLSocketFactory socketFactory = this.sslSocketFactory;
      if (socketFactory != null && (connection instanceof HttpsURLConnection)) {
        ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
      }
      for (String key : this.headers.keySet()) {
        connection.setRequestProperty(key, this.headers.get(key));
      }
      // setDoOutput has to be set before connect, so this check runs ahead of connect and the
      // write comes after it.
      if (sendableBytes != null) {
        connection.setDoOutput(true);
      }
      connection.setRequestMethod(this.method);
      connection.setConnectTimeout(this.connectTimeout);
      connection.setReadTimeout(this.readTimeout);
      connection.connect();
      if (sendableBytes != null) {
        outputStream = connection.getOutputStream();
        outputStream.write(sendableBytes);
      }
      // The status is read before getInputStream because HttpURLConnection throws IOException from
      // getInputStream on an error status such as 404. That case lands in the IOException branch
      // with responseCode already holding the real status.
      responseCode = connection.getResponseCode();
      inputStream = connection.getInputStream();
      inputStreamReader = new InputStreamReader(inputStream);
      bufferedReader = new BufferedReader(inputStreamReader);
      StringBuilder builder = new StringBuilder();
      // readLine strips line terminators and nothing is appended in their place, so a three-line
      // body comes back as one line with no separators.
      while (true) {
        String line = bufferedReader.readLine();
        if (line == null) {
          break;
        }
        builder.append(line);
      }
      return HttpResponse.create(this, builder.toString(), responseCode, connection.getHeaderFields(), false);
    } catch (MalformedURLException e) {
      return HttpResponse.create(this, "MalformedURLException", responseCode, null, true);
    } catch (IOException e) {
      String message = e.getMessage();
      // A certificate path failure is told apart from other I/O errors only by searching the
      // exception message for that class name.
      if (message == null || !message.contains("CertPathValidatorException")) {
        return HttpResponse.create(this, "IOException", responseCode, null, true);
      } else {
        return HttpResponse.create(this, "CertPathValidatorException", responseCode, null, true);
      }
    } catch (OutOfMemoryError e) {
      return HttpResponse.create(this, "OutOfMemoryError", responseCode, null, true);
    } catch (Throwable th) {
      return HttpResponse.create(this, th.toString(), responseCode, null, true);
    } finally {
      // Readers are closed from the outermost wrapper inward, and each close call is passed null
      // when that stream was never opened.
      SdkUtils.closeQuietly(bufferedReader);
      SdkUtils.closeQuietly(inputStreamReader);
      SdkUtils.closeQuietly(inputStream);
      SdkUtils.closeQuietly(outputStream);
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Converts seconds to milliseconds, so an argument of 3 stores 3000.
   */
  public HttpRequest setConnectTimeout(int connectionTimeoutInSeconds) {
    this.connectTimeout = connectionTimeoutInSeconds * 1000;
    return this;
  }

  public HttpRequest setReadTimeout(int readTimeoutInSeconds) {
    this.readTimeout = readTimeoutInSeconds * 1000;
    return this;
  }

  public HttpRequest putHeader(String key, String value) {
    this.headers.put(key, value);
    return this;
  }

  public void setSSLSocketFactory2(SSLSocketFactory sslSocketFactory) {
    this.sslSocketFactory = sslSocketFactory;
  }

  /**
   * The body is encoded with the platform default charset. A GET, which has a null body, sends no
   * bytes and leaves doOutput unset.
   */
  public HttpResponse send() {
    byte[] bytes;
    JSONObject jsonBody = this.body;
    if (jsonBody != null) {
      bytes = jsonBody.toString().getBytes();
    } else {
      bytes = null;
    }
    return execute(bytes);
  }
}
