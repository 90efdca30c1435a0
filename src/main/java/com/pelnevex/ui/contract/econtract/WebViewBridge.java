/*
 * Links JavaScript in a WebView to named Java functions. The constructor exposes a NativeBridge
 * object to the page and installs a WebViewClient that, after each load, injects a script
 * initialising the page-side bridge and then calls the overridable onPageFinished hook. The page
 * sends JSON messages holding a function name, params and a callback name; a registered handler
 * runs on the main thread, and the named callback is then called back in the page with the same
 * params. Java reaches the page through call, which serialises a message into a javascript: URL
 * and can register a Java callback under a generated key.
 */
package com.pelnevex.ui.contract.econtract;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewBridge {

    public static final String tag = WebViewBridge.class.getSimpleName();

    private final WebView webview;

    public WebViewBridge(final WebView webview) {
        this.webview = webview;

        // The page reaches invokeNativeCall under this name; it is added in the constructor,
        // before the owner loads any page.
        this.webview.addJavascriptInterface(new NativeBridge(), "_webviewBridgeNative");

        // Replaces any earlier WebViewClient; owners hook page events through the two overridable
        // methods instead.
        this.webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                WebViewBridge.this.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                // Only the bridge's own WebView gets the init script and the subclass hook.
                if (WebViewBridge.this.webview == view) {
                    // If the page-side bridge already exists it is initialised at once; otherwise
                    // initialisation waits for the page's WebViewBridgeReady event.
                    final String bridgeInitJS =
                            "javascript:if (window.WebViewBridge) { WebViewBridge.init('android'); } " +
                                    "else { document.addEventListener(" +
                                    "'WebViewBridgeReady', function() { WebViewBridge.init('android'); }); }";
                    WebViewBridge.this.webview.loadUrl(bridgeInitJS);
                    WebViewBridge.this.onPageFinished(view, url);
                }
            }
        });
    }

    /**
     * Empty by default; forwarded for every page start, whereas onPageFinished is forwarded only
     * after the init script is sent.
     */
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
    }

    public void onPageFinished(final WebView view, final String url) {
    }

    /* region - Bridge */

    class NativeBridge {
        @JavascriptInterface
        public void invokeNativeCall(String obj) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(obj);
            } catch (JSONException e) {
                jsonObj = new JSONObject();
            }
            final String functionName = jsonObj.optString("func");
            // opt keeps params as whatever JSON type arrived, or null when absent.
            final Object params = jsonObj.opt("params");
            final String callback = jsonObj.optString("callback");

            // Handlers run through the main looper because they touch views and the activity; the
            // function is looked up again when the runnable runs.
            if (registeredFunctions.containsKey(functionName)) {
                // JavaScript interface calls arrive off the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        final WVBFunction func = registeredFunctions.get(functionName);
                        func.call(params);
                        // After the handler returns, the page callback named in the message is
                        // invoked with the original params.
                        WebViewBridge.this.call(callback, params, null);
                    }
                });
            }
        }
    }

    /**
     * Produces e.g. {"func":"f","params":{...},"callback":"cb"}; putting a null value leaves that
     * key out, and a JSONException yields the literal null.
     */
    private String makeMsg(final String func, final Object params, final String callback) {
        String json;
        try {
            json = new JSONObject()
                    .put("func", func)
                    .put("params", params)
                    .put("callback", callback)
                    .toString();
        } catch (JSONException e) {
            json = JSONObject.NULL.toString();
        }
        return json;
    }

    /**
     * Builds a key of "__android_callback_" plus 8 random letters or digits, e.g.
     * "__android_callback_aB3xK9qZ", and registers the Java callback under it so the page can call
     * it back by name.
     */
    private String addCallback(final WVBFunction callback) {
        final Random rnd = new Random();
        final char[] hash = new char[8];
        for (int i = 0; i < hash.length; i++) {
            hash[i] = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(
                    rnd.nextInt("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".length()));
        }
        final String key = "__android_callback_" + new String(hash);
        registerFunction(key, callback);
        return key;
    }

    private WVBFunction removeCallback(final String key) {
        return unregisterFunction(key);
    }

    private void sendMsg(final String func, final Object params, final String callback) {
        final String msg = makeMsg(func, params, callback);
        // The message is embedded as a JS object literal argument, e.g.
        // javascript:window.WebViewBridge._native_call({"func":"f"}).
        final String nativeCall = String.format("javascript:window.WebViewBridge._native_call(%s)", msg);
        webview.loadUrl(nativeCall);
    }

    /**
     * With a callback, its generated key is sent as the message's callback; without one, the
     * callback field is left out of the message.
     */
    public void call(final String func, final Object params, final WVBFunction callback) {
        if (callback != null) {
            final String key = addCallback(callback);
            sendMsg(func, params, key);
        } else {
            sendMsg(func, params, null);
        }
    }

    /* endregion - Bridge */

    /* region - Registered Functions */

    private volatile Map<String, WVBFunction> registeredFunctions;

    /**
     * The map is created on the first registration; an existing name keeps its first function and
     * the new one is ignored.
     */
    public synchronized void registerFunction(final String functionName, final WVBFunction function) {
        if (registeredFunctions == null) {
            registeredFunctions = Collections.synchronizedMap(new HashMap<String, WVBFunction>());
        }
        if (!registeredFunctions.containsKey(functionName)) {
            registeredFunctions.put(functionName, function);
        }
    }

    /**
     * Relies on a prior registerFunction call, since the map is only created there.
     */
    public synchronized WVBFunction unregisterFunction(final String functionName) {
        final WVBFunction func = registeredFunctions.get(functionName);
        if (func != null) {
            registeredFunctions.remove(functionName);
        }
        return func;
    }

    /**
     * Receives the message params; the same type serves page-invoked functions and Java callbacks.
     */
    public static interface WVBFunction {
        public void call(Object obj);
    }

    /* endregion */
}
