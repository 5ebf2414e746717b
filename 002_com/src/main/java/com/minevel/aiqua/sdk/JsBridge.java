/*
 * Exposes SDK functions to JavaScript in a WebView under the name aiqMobileSdk. The page can read
 * the app id, echo JSON, flush, fetch scenario recommendations, log events and set profile values.
 * Results of the asynchronous calls go back as a generated call to a resolve or reject function on
 * aiqMobileSdk, keyed by the caller's callId and evaluated on the main thread. The context and
 * WebView are held weakly, so entry points check that they still exist. String arguments are
 * escaped for JavaScript template literals before being spliced into the script.
 */
package com.minevel.aiqua.sdk;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.minevel.aiqua.sdk.repo.PreferenceStore;
import com.minevel.common.MinevelLogger;
import com.minevel.common.MinevelUtil;
import com.minevel.common.json.JsonExtensionsKt;
import com.minevel.internal.common.BaseWebBridge;
import com.minevel.sdk.MinevelError;
import com.minevel.sdk.AsyncResult;

import java.lang.ref.WeakReference;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge extends BaseWebBridge {
    /**
     * Holds the application context, not the WebView's own context, so the bridge does not keep an
     * activity reachable.
     */
    private final WeakReference<Context> contextRef;
    private final WeakReference<WebView> webViewRef;

    JsBridge(WebView webView) {
        this.contextRef = new WeakReference<>(webView.getContext().getApplicationContext());
        this.webViewRef = new WeakReference<>(webView);
    }

    public static void install(WebView webView) {
        // Any bridge already registered under the name is removed before the new one is added, and
        // any Throwable from either call is only logged.
        try {
            webView.removeJavascriptInterface("aiqMobileSdk");
            webView.addJavascriptInterface(new JsBridge(webView), "aiqMobileSdk");
            MinevelLogger.d("install: %s", webView);
        } catch (Throwable tr) {
            MinevelLogger.d(tr, "install failed: %s", webView);
        }
    }

    /**
     * evaluateJavascript must run on the main thread, so the script is posted there. If the
     * WebView has been collected by then, the script is dropped.
     */
    private void runJavascript(final String javascript) {
        MinevelUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final WebView webView = getWebView();
                if (webView == null) {
                    return;
                }
                webView.evaluateJavascript(javascript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // evaluateJavascript reports an undefined or null result as the text null,
                        // so only meaningful results are logged.
                        if (value != null && !"null".equals(value)) {
                            MinevelLogger.d("Javascript evaluation result: %s", value);
                        }
                    }
                });
            }
        });
    }

    /**
     * Escapes value for a double-quoted JSON or JavaScript string. NUL, slash, backslash, double
     * quote, CR, LF, tab, backspace and form feed become backslash escapes, and every other char
     * is copied as is. For example, a"b/c becomes a\"b\/c. A null value throws
     * NullPointerException.
     */
    public static String escapeJsonString(String value) {
        StringBuilder escapers = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.toCharArray()[i];
            if (c == 0) {
                escapers.append("\\0");
            } else if (c != '/') {
                if (c != '\r') {
                    if (c != '\"') {
                        if (c == '\\') {
                            escapers.append("\\\\");
                        } else if (c == '\f') {
                            escapers.append("\\f");
                        } else {
                            switch (c) {
                                case 8:
                                    escapers.append("\\b");
                                    break;
                                case 9:
                                    escapers.append("\\t");
                                    break;
                                case 10:
                                    escapers.append("\\n");
                                    break;
                                default:
                                    escapers.append(c);
                                    break;
                            }
                        }
                    } else {
                        escapers.append("\\\"");
                    }
                } else {
                    escapers.append("\\r");
                }
            } else {
                escapers.append("\\/");
            }
        }
        return escapers.toString();
    }

    /**
     * Escapes text for a backtick template literal. Backslash, backtick and dollar get a leading
     * backslash, so the text cannot close the literal or open a ${} substitution, and CR becomes
     * \r. For example, a`$b becomes a\`\$b. A null value yields the text null.
     */
    private static String escapeTemplateText(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '`':
                    sb.append("\\`");
                    break;
                case '$':
                    sb.append("\\$");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Returns null, after logging, once the application context has been collected.
     */
    private Context getStoredContext() {
        Context context = this.contextRef.get();
        if (context == null) {
            MinevelLogger.d("Context does not existed", new Object[0]);
        }
        return context;
    }

    private WebView getWebView() {
        WebView wv = this.webViewRef.get();
        if (wv == null) {
            MinevelLogger.d("WebView does not existed", new Object[0]);
            return null;
        }
        return wv;
    }

    @JavascriptInterface
    public String getAppId() {
        Context context = this.contextRef.get();
        if (context == null) {
            MinevelLogger.d("get app Id but no context", new Object[0]);
            return "";
        }
        PreferenceStore store = new PreferenceStore(context);
        String appId = store.getAppId();
        MinevelLogger.d("get app Id: %s", appId);
        return appId;
    }

    @JavascriptInterface
    public void nativeEcho(String callId, String data) {
        try {
            new JSONObject(data);
            runJavascript("aiqMobileSdk.resolveEcho(`" + escapeTemplateText(callId) + "`, `" + escapeTemplateText(data) + "`);");
        } catch (JSONException exc) {
            runJavascript("aiqMobileSdk.rejectEcho(`" + escapeTemplateText(callId) + "`, `" + escapeTemplateText(exc.getMessage()) + "`);");
        }
    }

    @JavascriptInterface
    public void nativeFlush(final String callId) {
        MinevelLogger.d("start flush: %s", callId);
        Context context = getStoredContext();
        if (context == null) {
            runJavascript("aiqMobileSdk.rejectFlush(`" + escapeTemplateText(callId) + "`, `Context does not exist`);");
            return;
        }
        SdkCoordinator coordinator = SdkCoordinator.getInstance(context);
        coordinator.flush(new AsyncResult<Unit>() {
            public void onSuccess(Unit result) {
                MinevelLogger.d("resolve flush: %s", callId);
                JsBridge.this.runJavascript("aiqMobileSdk.resolveFlush(`" + escapeTemplateText(callId) + "`);");
            }

            @Override
            public void onError(MinevelError error, String errorMessage, Throwable throwable) {
                MinevelLogger.d("reject flush: %s, %s", callId, error);
                // String.valueOf turns a null error into the text null rather than throwing.
                JsBridge.this.runJavascript("aiqMobileSdk.rejectFlush(`" + escapeTemplateText(callId) + "`, `" + escapeTemplateText(String.valueOf(error)) + "`);");
            }
        });
    }

    @JavascriptInterface
    public void nativeGetRecommendationByScenario(final String callId, String jsonStr) {
        Context context = getStoredContext();
        if (context == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            // scenarioId is required, so a missing one throws JSONException and leads to the
            // reject at the end. productId and user_id are optional.
            String scenarioId = json.getString("scenarioId");
            String productId = JsonExtensionsKt.getString(json, "productId", null);
            JSONObject filter = json.optJSONObject("filter");
            // num defaults to 0 and is copied as num_items only when it is positive. For example,
            // {"scenarioId":"s1","num":5} gives the target {"num_items":5}.
            int num = json.optInt("num", 0);
            String userId = JsonExtensionsKt.getString(json, "user_id", null);
            JSONObject jsonTarget = new JSONObject();
            if (filter != null) {
                jsonTarget.put("filter", filter);
            }
            if (num > 0) {
                jsonTarget.put("num_items", num);
            }
            if (AiquaSdk.isNonEmpty(userId)) {
                jsonTarget.put("user_id", userId);
            }
            SdkCoordinator coordinator = SdkCoordinator.getInstance(context);
            coordinator.getRecommendation(scenarioId, productId, jsonTarget, new AsyncResult<JSONObject>() {
                public void onSuccess(JSONObject result) {
                    // A null result is rejected with the same fixed message used for errors.
                    if (result == null) {
                        JsBridge.this.runJavascript("aiqMobileSdk.rejectGetRecommendationByScenario(`" + escapeTemplateText(callId) + "`, `Error getting recommendations`);");
                    } else {
                        JsBridge.this.runJavascript("aiqMobileSdk.resolveGetRecommendationByScenario(`" + escapeTemplateText(callId) + "`, `" + escapeTemplateText(result.toString()) + "`);");
                    }
                }

                @Override
                public void onError(MinevelError error, String errorMessage, Throwable throwable) {
                    // The error details are not passed to the page; it only receives the fixed
                    // message.
                    JsBridge.this.runJavascript("aiqMobileSdk.rejectGetRecommendationByScenario(`" + escapeTemplateText(callId) + "`, `Error getting recommendations`);");
                }
            });
        } catch (JSONException exc) {
            runJavascript("aiqMobileSdk.rejectGetRecommendationByScenario(`" + escapeTemplateText(callId) + "`, `" + escapeTemplateText(exc.getMessage()) + "`);");
        }
    }

    @JavascriptInterface
    public void logEvent(String jsonStr) {
        Context context = getStoredContext();
        if (context == null) {
            return;
        }
        MinevelLogger.d("log event: %s", jsonStr);
        try {
            JSONObject json = new JSONObject(jsonStr);
            String eventName = json.getString("eventName");
            JSONObject params = BaseWebBridge.normalizeParams(json.optJSONObject("parameters"));
            if (json.has("vts")) {
                double vts = json.getDouble("vts");
                SdkCoordinator.getInstance(context).logEventWithSum(eventName, params, Double.valueOf(vts));
            } else {
                SdkCoordinator.getInstance(context).logEventWithSum(eventName, params, null);
            }
        } catch (JSONException exc) {
            MinevelLogger.d(exc, "Log event exception", new Object[0]);
        }
    }

    @JavascriptInterface
    public void setCustomKey(String jsonStr) {
        Context context = getStoredContext();
        if (context == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            String key = json.getString("key");
            Object value = json.get("value");
            SdkCoordinator.getInstance(context).setProfileValue(key, value);
        } catch (JSONException exc) {
            MinevelLogger.d(exc, "Set custom key exception", new Object[0]);
        }
    }
}
