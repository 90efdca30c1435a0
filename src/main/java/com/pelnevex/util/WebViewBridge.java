/*
 * Passes calls both ways between native code and a WebView page as JSON messages carrying func,
 * params and callback. Native calls go out through call, which runs
 * window.WebViewBridge._native_call via loadUrl. Page calls arrive at invokeNativeCall on the
 * object exposed as _webviewBridgeNative. Handlers live in a synchronized map keyed by id, and
 * each handler's return value is sent to the page function named in the incoming callback field.
 */
package com.pelnevex.util;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class WebViewBridge {
	public static final String tag	= "WebViewBridge";
	public WebViewBridge(WebView webview) {
		this.webview	= webview;
		webview.addJavascriptInterface(new NativeBridge(), "_webviewBridgeNative");
	}

	private final WebView	webview;
	public interface WVBFunction { Object call(Object args); }
	private Map<String,WVBFunction>	registeredFunctions	= Collections.synchronizedMap(new HashMap<String,WVBFunction>());
	public void registerFunction(String handler_id_hash, WVBFunction func) {
		// The first function registered under an id wins;
		// later ones are ignored.
		synchronized (registeredFunctions) {
			// Holding the map's lock makes the check and the put one step, so two racing
			// registrations cannot both succeed.
			if (!registeredFunctions.containsKey(handler_id_hash))
				registeredFunctions.put(handler_id_hash, func);
		}
	}

	public WVBFunction unregisterFunction(String handler_id_hash) {
		WVBFunction wvf_store	= registeredFunctions.get(handler_id_hash);
		if (wvf_store != null)
			registeredFunctions.remove(handler_id_hash);
		return wvf_store;
	}

	/**
	 * Ids are __android_callback_ plus 8 characters drawn from 62 letters and digits; since
	 * registerFunction keeps the first entry, a colliding id would keep the older callback.
	 */
	private String addCallback(WVBFunction callback) {
		Random rnd	= new SecureRandom();
		char[] rs	= new char[8];
		for (int i=0; i<rs.length; i++)
			rs[i]	= "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(rnd.nextInt("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".length()));
		String h_id	= "__android_callback_" + new String(rs);
		registerFunction(h_id, callback);
		return h_id;
	}

	private WVBFunction removeCallback(String handler_id) {
		return unregisterFunction(handler_id);
	}

	private String makeMsg(String func, Object params, String callback) {
		Gson gson = new Gson();
		HashMap<String,Object> msg_obj = new HashMap<String,Object>();
		msg_obj.put("func", func);
		msg_obj.put("params", params);
		msg_obj.put("callback", callback);
		return gson.toJson(msg_obj);
	}

	private void sendMsg(String func, Object params, String callback) {
		String msg	= makeMsg(func, params, callback);
		String script	= String.format("javascript:window.WebViewBridge._native_call(%s)"
				, msg
			);
		webview.loadUrl(script);
	}

	public void call(String func, Object params, WVBFunction callback) {
		if (callback != null) {
			String h_id	= addCallback(callback);
			sendMsg(func, params, h_id);
		}
		else
			sendMsg(func, params, null);
	}

	class NativeBridge {
		@JavascriptInterface
		public void invokeNativeCall(String msg_str) {
			Gson gson	= new Gson();
			Type type_msg	= new TypeToken<Map<String,Object>>(){}.getType();
			Map<String,Object> msg_map = gson.fromJson(msg_str, type_msg);
			final String functionName	= (String)msg_map.get("func");
			final Object params	= msg_map.get("params");
			final String callback	= (String)msg_map.get("callback");

			// run the registered function on the main thread and send its result back to the page
			if (registeredFunctions.containsKey(functionName)) {
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Looked up again because the handler may have been unregistered after the
						// containsKey check.
						WVBFunction func = registeredFunctions.get(functionName);
						if (func == null)
							return;
						// Callback ids are removed before running, so a callback is dropped after
						// its first use.
						if (functionName.startsWith("__android_callback_"))
							removeCallback(functionName);
						Object ret = func.call(params);
						call(callback, ret, null);
					}
				});
			}

		}
	}
}
