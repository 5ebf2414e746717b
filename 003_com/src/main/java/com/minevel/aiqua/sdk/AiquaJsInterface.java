/*
 * Bridges JavaScript running in a WebView to the native SDK. install registers an instance under
 * the name aiqMobileSdk, and its annotated methods take JSON strings from the page, parse them and
 * forward events, custom user parameters and recommendation queries to the Coordinator singleton.
 * Replies go the other way as script text: values are escaped into backtick-quoted template
 * literals and passed to evaluate, which runs the script on the main thread. The Context and
 * WebView are held only weakly, so entry points that need them check first and log and return when
 * they are gone.
 */
package com.minevel.aiqua.sdk;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.minevel.aiqua.sdk.repo.PreferenceRepository;
import com.minevel.common.MinevelLogger;
import com.minevel.common.MinevelUtil;
import com.minevel.common.json.JSONHelper;
import com.minevel.internal.common.BaseWebViewBridge;
import com.minevel.sdk.MinevelError;
import com.minevel.sdk.AsyncResult;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class installs as a Javascript interface to WebView. A Javascript interface allow us to call
 * methods in this class from Javascript (hereafter referable as JS) code.
 *
 * <ol>
 *   <li>If the Javascript function has parameters, all params must be {@code String} type in java
 *   side.
 *   <li>The java method must be annotated by {@link JavascriptInterface}
 * </ol>
 */
public class AiquaJsInterface extends BaseWebViewBridge {

  /** The name which expose to JS. Using this name in JS to call java code */
  private static final String NAME = "aiqMobileSdk";

  /**
   * Holds the application context weakly; entry points read it through validateContext, which
   * yields null once it has been collected.
   */
  private final WeakReference<Context> contextRef;
  /**
   * Held weakly so this bridge does not keep the WebView reachable; evaluate reads it through
   * validateWebView for each reply.
   */
  private final WeakReference<WebView> webViewRef;

  /**
   * Install a new instance of {@link AiquaJsInterface} as the addJavascriptInterface to WebView
   *
   * @param webView web view
   */
  public static void install(final WebView webView) {
    // Any earlier registration under the same name is removed first, so repeated installs leave
    // one fresh instance under NAME; failures in either call are caught and only logged.
    try {
      webView.removeJavascriptInterface(NAME);

      webView.addJavascriptInterface(new AiquaJsInterface(webView), NAME);
      MinevelLogger.d("install: %s", webView);
    } catch (Throwable t) {
      MinevelLogger.d(t, "install failed: %s", webView);
    }
  }

  AiquaJsInterface(final WebView webView) {
    contextRef = new WeakReference<>(webView.getContext().getApplicationContext());
    webViewRef = new WeakReference<>(webView);
  }

  /**
   * Returns an empty string when the context is gone, otherwise the app id read through a new
   * PreferenceRepository on each call.
   */
  @JavascriptInterface
  public String getAppId() {
    Context context = contextRef.get();
    if (context == null) {
      MinevelLogger.d("get app Id but no context");
      return "";
    }
    PreferenceRepository repo = new PreferenceRepository(context);
    String appId = repo.getAppId();
    MinevelLogger.d("get app Id: %s", appId);
    return appId;
  }

  /**
   * Expects an object with a required eventName, an optional parameters object and an optional
   * numeric vts. Malformed JSON or a missing eventName raises JSONException, which is logged and
   * drops the event. Example: {"eventName":"view","vts":1.5} logs view with vts 1.5, and leaving
   * out vts passes null.
   */
  @JavascriptInterface
  public void logEvent(final String jsonString) {
    Context context = validateContext();
    if (context == null) {
      return;
    }
    try {
      JSONObject jsonObject = new JSONObject(jsonString);
      String eventName = jsonObject.getString("eventName");
      JSONObject parameters = processEventParameters(jsonObject.optJSONObject("parameters"));
      if (jsonObject.has("vts")) {
        Coordinator.getInstance(context).logEvent(eventName, parameters, jsonObject.getDouble("vts"));
      } else {
        Coordinator.getInstance(context).logEvent(eventName, parameters, null);
      }
    } catch (JSONException jsonException) {
      MinevelLogger.d(jsonException, "Log event exception");
    }
  }

  /**
   * Both key and value are required; value keeps whatever JSON type it holds (string, number,
   * boolean, object or array) and goes to the Coordinator without conversion.
   */
  @JavascriptInterface
  public void setCustomKey(final String jsonString) {
    Context context = validateContext();
    if (context == null) {
      return;
    }
    try {
      JSONObject jsonObject = new JSONObject(jsonString);
      String key = jsonObject.getString("key");
      Object value = jsonObject.get("value");
      Coordinator coordinator = Coordinator.getInstance(context);
      coordinator.setCustomUserParameter(key, value);
    } catch (JSONException jsonException) {
      MinevelLogger.d(jsonException, "Set custom key exception");
    }
  }

  /**
   * When jsonString parses as a JSON object, replies through resolveEcho with the caller's id and
   * the original text; otherwise replies through rejectEcho with the parse message, so a JSON
   * array or a bare value is rejected too.
   */
  @JavascriptInterface
  public void nativeEcho(final String id, final String jsonString) {
    try {
      // only checks that the payload is valid JSON
      new JSONObject(jsonString);
      evaluate(
          "aiqMobileSdk.resolveEcho(`"
              + escapeTemplateLiteral(id)
              + "`, `"
              + escapeTemplateLiteral(jsonString)
              + "`);");
    } catch (JSONException e) {
      evaluate(
          "aiqMobileSdk.rejectEcho(`"
              + escapeTemplateLiteral(id)
              + "`, `"
              + escapeTemplateLiteral(e.getMessage())
              + "`);");
    }
  }

  /**
   * Reads scenarioId (required), productId, filter, num and user_id, and forwards a query that
   * holds only the parts that are set: filter when it is an object, num_items when num is above
   * zero, and user_id when Utility.isValidString accepts it. Example: {"scenarioId":"s1","num":5}
   * gives the query {"num_items":5}.
   */
  @JavascriptInterface
  public void nativeGetRecommendationByScenario(final String id, final String jsonString) {
    Context context = validateContext();
    if (context == null) {
      return;
    }
    try {
      JSONObject json = new JSONObject(jsonString);
      final String scenarioId = json.getString("scenarioId");
      String productId = JSONHelper.getString(json, "productId", null);
      JSONObject filter = json.optJSONObject("filter");
      int num_items = json.optInt("num", 0);
      String user_id = JSONHelper.getString(json, "user_id", null);
      JSONObject query = new JSONObject();
      if (filter != null) {
        query.put("filter", filter);
      }
      if (num_items > 0) {
        query.put("num_items", num_items);
      }
      if (Utility.isValidString(user_id)) {
        query.put("user_id", user_id);
      }
      Coordinator coordinator = Coordinator.getInstance(context);
      coordinator.getRecommendationWithScenarioId(
          scenarioId,
          productId,
          query,
          new AsyncResult<JSONObject>() {
            // string2Json doubles backslashes and escapes quotes, slashes and control characters,
            // and the template literal undoes those escapes, so the page receives the original
            // JSON text; backticks and $ are then escaped so they cannot close the literal or
            // start a ${} substitution.
            @Override
            public void onSuccess(@Nullable JSONObject jsonObject) {
              // A null result is handled like an error and rejected with the same fixed message.
              if (jsonObject == null) {
                // pass a string to JavaScript need to wrap it in backticks (`)
                evaluate(
                    "aiqMobileSdk.rejectGetRecommendationByScenario(`"
                        + escapeTemplateLiteral(id)
                        + "`, `Error getting recommendations`);");
              } else {
                // escape the result so it stays inside the backtick-quoted string
                evaluate(
                    "aiqMobileSdk.resolveGetRecommendationByScenario(`"
                        + escapeTemplateLiteral(id)
                        + "`, `"
                        + string2Json(jsonObject.toString()).replace("`", "\\`").replace("$", "\\$")
                        + "`);");
              }
            }

            // Error details are not forwarded; the page only gets the fixed message together with
            // the request id.
            @Override
            public void onError(
                @NonNull MinevelError error,
                @Nullable final String message,
                @Nullable final Throwable throwable) {
              // pass a string to JavaScript need to wrap it in backticks (`)
              evaluate(
                  "aiqMobileSdk.rejectGetRecommendationByScenario(`"
                      + escapeTemplateLiteral(id)
                      + "`, `Error getting recommendations`);");
            }
          });
    } catch (JSONException e) {
      // Reached when the request JSON is malformed or has no scenarioId; the parse message goes to
      // the reject call.
      evaluate(
          "aiqMobileSdk.rejectGetRecommendationByScenario(`"
              + escapeTemplateLiteral(id)
              + "`, `"
              + escapeTemplateLiteral(e.getMessage())
              + "`);");
    }
  }

  /**
   * Backslashes are doubled first, so the backslashes added before ` and $ are not doubled again;
   * for example a`b$c becomes a\`b\$c. A null input becomes the text null through String.valueOf.
   */
  private static String escapeTemplateLiteral(@Nullable String s) {
    return String.valueOf(s).replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
  }

  /**
   * JavascriptInterface methods are called off the main thread, but a WebView must be used on the
   * main thread, so the script is posted there. A collected WebView turns the call into a no-op,
   * and only non-null results other than the string null are logged.
   */
  private void evaluate(final String javascript) {
    MinevelUtil.runOnMainThread(
        new Runnable() {
          @Override
          public void run() {
            final WebView webView = validateWebView();
            if (webView == null) {
              return;
            }
            webView.evaluateJavascript(
                javascript,
                new ValueCallback<String>() {
                  @Override
                  public void onReceiveValue(String s) {
                    if (s != null && !"null".equals(s)) {
                      MinevelLogger.d("Javascript evaluation result: %s", s);
                    }
                  }
                });
          }
        });
  }

  /**
   * Turns quotes, backslashes, slashes, the control characters b, f, n, r and t, and NUL into
   * backslash sequences, and copies every other char as it is; for example a"b/c becomes a\"b\/c.
   */
  public static String string2Json(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char ch = s.toCharArray()[i];
      switch (ch) {
        case '"':
          sb.append("\\\"");
          break;
        case '\\':
          sb.append("\\\\");
          break;
        case '/':
          sb.append("\\/");
          break;
        case '\b':
          sb.append("\\b");
          break;
        case '\f':
          sb.append("\\f");
          break;
        case '\n':
          sb.append("\\n");
          break;
        case '\r':
          sb.append("\\r");
          break;
        case '\t':
          sb.append("\\t");
          break;
        case '\0':
          sb.append("\\0");
          break;
        default:
          sb.append(ch);
          break;
      }
    }
    return sb.toString();
  }

  /**
   * Returns the context, or null after it has been collected, logging that case; callers treat
   * null as a signal to do nothing.
   */
  @Nullable
  private Context validateContext() {
    final Context context = contextRef.get();
    if (context == null) {
      MinevelLogger.d("Context does not existed");
    }
    return context;
  }

  /**
   * Same pattern for the WebView: logs and returns null once it has been collected.
   */
  @Nullable
  private WebView validateWebView() {
    final WebView webView = webViewRef.get();
    if (webView == null) {
      MinevelLogger.d("WebView does not existed");
      return null;
    }
    return webView;
  }
}
