/*
 * Application base that, on creation, fills public static fields other code reads: a device
 * identifier, the version name, a small-screen flag, the short animation duration and an in-memory
 * preferences store. Subclasses set DEBUG, CONFIG_TAG, APP_NAME, configuration and uiresources
 * themselves, as DTApplication does.
 */
package com.pelnevex;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelnevex.util.MemorySharedPreferences;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.lang.reflect.Field;

public class DTBaseApplication extends Application {

	public static SharedPreferences preference;

	public static String VERSION_NAME;
	public static String DEVICE_ID;
	public static String APP_NAME;
	public static String CONFIG_TAG;
	public static int configuration;
	public static int uiresources;
	public static boolean DEBUG;
	public static long DEFAULT_ANI_DURATION;
	public static boolean IS_SMALL_SCREEN;

	@Override
	public void onCreate() {
		super.onCreate();

		// A new Analytics tracker's client id is preferred; only if it is null or empty is an id
		// derived from the device.
		String clientId = GoogleAnalytics.getInstance(this).newTracker("1.0").get("&cid");
		if (TextUtils.isEmpty(clientId)) {
			DEVICE_ID = getDeviceIdUnique(this);
		} else {
			DEVICE_ID = clientId;
		}

		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION_NAME = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException pe) {
			// If the package lookup fails, VERSION_NAME is read by reflection from the package's
			// BuildConfig; any failure there leaves it unchanged.
			try {
				Class<?> clazz = Class.forName(getPackageName() + ".BuildConfig");
				Field f = clazz.getDeclaredField("VERSION_NAME");
				Object val = f.get(null);
				VERSION_NAME = val.toString();
			} catch (Exception e) {
			}
		}

		Resources res = getResources();
		IS_SMALL_SCREEN = res.getBoolean(com.pelnevex.common.R.bool.screen_small);
		DEFAULT_ANI_DURATION = res.getInteger(android.R.integer.config_shortAnimTime);

		preference = new MemorySharedPreferences();
	}

	/**
	 * Falls back in order: telephony id, then ANDROID_ID, then a Build-based string.
	 */
	private static String getDeviceIdUnique(Context context) {
		String deviceId = "";
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			deviceId = tm.getDeviceId();
			// Rejects empty ids and ids made only of zeros, e.g. "000000" becomes empty after
			// removing each '0'.
			if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(deviceId.replace("0", ""))) {
				return deviceId;
			}
		}

		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, "9774d56d682e549c")) {
			// SERIAL, then '::' and seven digits, each a field length mod 10, e.g. a 12-character
			// MODEL adds 2.
			deviceId = new StringBuilder(Build.SERIAL)
					.append("::")
					.append(Build.PRODUCT.length() % 10)
					.append(Build.BOARD.length() % 10)
					.append(Build.BRAND.length() % 10)
					.append(Build.CPU_ABI.length() % 10)
					.append(Build.DEVICE.length() % 10)
					.append(Build.MANUFACTURER.length() % 10)
					.append(Build.MODEL.length() % 10)
					.toString();
		}
		return deviceId;
	}

}
