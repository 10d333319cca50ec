// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): a WebView that dispatches the page's calls to Java handlers.
package com.github.lzyzsd.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The page calls {@code WebViewJavascriptBridge.callHandler(name, data, callbackId)}; the handler registered under
 * {@code name} runs on the main thread, and its answer comes back to the page as
 * {@code WebViewJavascriptBridgeCallback(callbackId, data)} (a function the page defines).
 */
public class BridgeWebView extends WebView {
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new PageBridge(), "WebViewJavascriptBridge");
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    private class PageBridge {
        /** Called by the page on the WebView's JavaScript thread; nothing happens for an unknown name. */
        @JavascriptInterface
        public void callHandler(final String name, final String data, final String callbackId) {
            mainHandler.post(() -> {
                BridgeHandler handler = handlers.get(name);
                if (handler != null) handler.handler(name, data, responseData -> mainHandler.post(() ->
                        evaluateJavascript("window.WebViewJavascriptBridgeCallback && window.WebViewJavascriptBridgeCallback("
                                + JSONObject.quote(callbackId) + ","
                                + (responseData == null ? "null" : JSONObject.quote(responseData)) + ")", null)));
            });
        }
    }
}
