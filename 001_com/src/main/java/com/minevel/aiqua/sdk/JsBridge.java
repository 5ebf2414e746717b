/*
 * Exposes a JavaScript interface named aiqMobileSdk on a WebView, so page scripts can read the app
 * id, log events, set custom keys, echo data and request scenario recommendations through
 * EventTracker. Page calls pass JSON strings. Asynchronous answers go back as a script that calls
 * an aiqMobileSdk resolve or reject function with the request id and the payload, each escaped by
 * escapeJs, wrapped in backticks and run on the main thread. Context and WebView are held weakly,
 * so the methods that need them first check that they still exist and quietly do nothing when they
 * are gone.
 */
package com.minevel.aiqua.sdk;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.minevel.aiqua.sdk.repo.SdkPreferences;
import com.minevel.common.MinevelLogger;
import com.minevel.common.MinevelUtil;
import com.minevel.common.json.JsonExtensionsKt;
import com.minevel.internal.common.EventParameterBridge;
import com.minevel.sdk.MinevelError;
import com.minevel.sdk.AsyncResult;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge class from mobile to web, registered via
 * {@link WebView#addJavascriptInterface(Object, String)}.
 */
public class JsBridge extends EventParameterBridge {
    /**
     * Held weakly so the bridge, which the WebView keeps alive, does not in turn keep its context
     * alive.
     */
    private final WeakReference<Context> contextRef;
    private final WeakReference<WebView> webViewRef;

    JsBridge(@NonNull WebView webView) {
        // The application context is stored rather than the WebView's own context, so no Activity
        // is referenced from here.
        this.contextRef = new WeakReference<>(webView.getContext().getApplicationContext());
        this.webViewRef = new WeakReference<>(webView);
    }

    /**
     * Install JsBridge on a WebView using
     * {@link WebView#addJavascriptInterface(Object, String)}. Bridge name would be
     * {@code aiqMobileSdk}.
     */
    public static void install(@NonNull WebView webView) {
        try {
            // Removing any interface already bound under this name first means a repeated install
            // leaves only the newest bridge bound.
            webView.removeJavascriptInterface("aiqMobileSdk");
            webView.addJavascriptInterface(new JsBridge(webView), "aiqMobileSdk");
            MinevelLogger.d("install: %s", webView);
        } catch (Throwable e) {
            // Failures are only logged, so install never throws to its caller.
            MinevelLogger.d(e, "install failed: %s", webView);
        }
    }

    /**
     * Evaluate JavaScript on the web page, the JavaScript will be executed on the
     * main thread.
     */
    private void evaluateJavascript(final String javascript) {
        // JavascriptInterface methods are called on a WebView background thread, while WebView
        // calls must be made on the main thread, hence the hop.
        MinevelUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final WebView webView = getWebViewOrNull();
                if (webView == null) {
                    return;
                }
                webView.evaluateJavascript(javascript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        // The callback receives the script's result encoded as JSON; the text
                        // "null" means nothing was returned, so only other results are logged.
                        if (result != null && !"null".equals(result)) {
                            MinevelLogger.d("Javascript evaluation result: %s", result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Escapes text so that it can sit inside a double-quoted or backtick-quoted JavaScript
     * literal, mapping each special character to a two-character escape. For example, a"b`$
     * becomes a\"b\`\$. Callers pass their arguments through String.valueOf, so a null arrives
     * here as the text null.
     */
    public static String escapeJs(String jsString) {
        StringBuilder retval = new StringBuilder();
        for(int i = 0; i < jsString.length(); i++){
            char cc = jsString.toCharArray()[i];
            switch (cc) {
                case '\b':
                    retval.append("\\b");
                    break;
                case '\f':
                    retval.append("\\f");
                    break;
                case '\n':
                    retval.append("\\n");
                    break;
                case '\r':
                    retval.append("\\r");
                    break;
                case '\t':
                    retval.append("\\t");
                    break;
                case '\0':
                    retval.append("\\0");
                    break;
                case '"':
                    retval.append("\\\"");
                    break;
                case '\\':
                    retval.append("\\\\");
                    break;
                // Escaping the slash keeps a sequence such as </script> from closing an enclosing
                // script tag.
                case '/':
                    retval.append("\\/");
                    break;
                // backtick and dollar would end or interpolate a template literal
                case '`':
                    retval.append("\\`");
                    break;
                case '$':
                    retval.append("\\$");
                    break;
                default:
                    retval.append(cc);
                    break;
            }
        }
        return retval.toString();
    }

    /**
     * Helper function to safely get context. Print log when context does not
     * exists.
     */
    private Context getContextOrNull() {
        Context context = contextRef.get();
        if (context == null) {
            MinevelLogger.d("Context does not existed");
        }
        return context;
    }

    /**
     * Helper function to safely get WebView. Print log when WebView does not
     * exists.
     */
    private WebView getWebViewOrNull() {
        WebView webView = webViewRef.get();
        if (webView == null) {
            MinevelLogger.d("WebView does not existed");
            return null;
        }
        return webView;
    }

    @JavascriptInterface
    public String getAppId() {
        // Returns an empty string rather than null when the context is gone, so the page always
        // receives a string.
        Context context = contextRef.get();
        if (context == null) {
            MinevelLogger.d("get app Id but no context");
            return "";
        }
        String appId = new SdkPreferences(context).getAppId();
        MinevelLogger.d("get app Id: %s", appId);
        return appId;
    }

    @JavascriptInterface
    public void logEvent(String json) {
        Context context = getContextOrNull();
        if (context == null) {
            return;
        }

        try {
            JSONObject obj = new JSONObject(json);
            // A missing eventName throws and the event is dropped with a log line. The parameters
            // object is optional. vts, when present, is passed as a Double; otherwise null is
            // passed.
            final String eventName = obj.getString("eventName");
            final JSONObject eventParameters = EventParameterBridge.process(obj.optJSONObject("parameters"));
            if (obj.has("vts")) {
                EventTracker.getInstance(context).logEvent(eventName, eventParameters, Double.valueOf(obj.getDouble("vts")));
            } else {
                EventTracker.getInstance(context).logEvent(eventName, eventParameters, null);
            }
        } catch (JSONException ex) {
            MinevelLogger.d(ex, "Log event exception");
        }
    }

    @JavascriptInterface
    public void setCustomKey(String json) {
        Context context = getContextOrNull();
        if (context == null) {
            return;
        }

        try {
            JSONObject obj = new JSONObject(json);
            String key = obj.getString("key");
            // A missing value throws like a missing key. The value keeps its JSON type (string,
            // number, boolean, object) when handed to EventTracker.
            Object value = obj.get("value");
            EventTracker.getInstance(context).setCustomKey(key, value);
        } catch (JSONException ex) {
            MinevelLogger.d(ex, "Set custom key exception");
        }
    }

    @JavascriptInterface
    public void nativeEcho(final String id, final String data) {
        try {
            //noinspection UnusedAssignment
            JSONObject result = new JSONObject(data);
            evaluateJavascript("aiqMobileSdk.resolveEcho(`" + escapeJs(String.valueOf(id)) + "`, `"
                    + escapeJs(String.valueOf(data)) + "`);");
        } catch (JSONException e) {
            evaluateJavascript("aiqMobileSdk.rejectEcho(`" + escapeJs(String.valueOf(id)) + "`, `"
                    + escapeJs(String.valueOf(e.getMessage())) + "`);");
        }
    }

    @JavascriptInterface
    public void nativeGetRecommendationByScenario(final String id, final String payload) {
        Context context = getContextOrNull();
        if (context == null) {
            return;
        }

        try {
            JSONObject payloadObject = new JSONObject(payload);
            // scenarioId is required, and its absence rejects through the catch below; productId,
            // filter, num and user_id are optional.
            String scenarioId = payloadObject.getString("scenarioId");
            String productId = JsonExtensionsKt.optString(payloadObject, "productId", null);
            JSONObject filter = payloadObject.optJSONObject("filter");
            int num = payloadObject.optInt("num", 0);
            String userId = JsonExtensionsKt.optString(payloadObject, "user_id", null);
            // Only the options that are present go into extras. For example,
            // {"scenarioId":"s","num":5} yields extras {"num_items":5}, and a num of 0 (the
            // default) or below is left out.
            JSONObject extras = new JSONObject();
            if (filter != null) {
                extras.put("filter", filter);
            }
            if (num > 0) {
                extras.put("num_items", num);
            }
            if (SdkUtils.isNotEmpty(userId)) {
                extras.put("user_id", userId);
            }

            EventTracker.getInstance(context).getRecommendationByScenario(scenarioId, productId, extras, new AsyncResult<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    // A null response and onError both reject with the same fixed message under
                    // the caller's id, so the page can match the reply to its request.
                    if (response == null) {
                        evaluateJavascript("aiqMobileSdk.rejectGetRecommendationByScenario(`"
                            + escapeJs(String.valueOf(id))
                            + "`, `Error getting recommendations`"
                            + ");");
                    } else {
                        evaluateJavascript("aiqMobileSdk.resolveGetRecommendationByScenario(`"
                            + escapeJs(String.valueOf(id))
                            + "`, "
                            + "`"
                            + escapeJs(response.toString())
                            + "`"
                            + ");");
                    }
                }

                @Override
                public void onError(@NonNull MinevelError error, @Nullable String description, @Nullable Throwable cause) {
                    evaluateJavascript("aiqMobileSdk.rejectGetRecommendationByScenario(`"
                        + escapeJs(String.valueOf(id))
                        + "`, `Error getting recommendations`"
                        + ");");
                }
            });
        } catch (JSONException e) {
            // Malformed payloads reject under the same id, using the parser's message.
            evaluateJavascript("aiqMobileSdk.rejectGetRecommendationByScenario(`" + escapeJs(String.valueOf(id)) + "`, `"
                    + escapeJs(String.valueOf(e.getMessage())) + "`);");
        }
    }
}
