/*
 * Sends Google Analytics screen views and events from static methods that share one Tracker and
 * the session state set at login. initializeOnLogin must run first: it creates the tracker,
 * records dealer, user and start time, and sends an entry screen view that opens a new session.
 * Later hits get custom dimensions 1 to 6, namely app version, device id, OS release, dealer, user
 * and time elapsed since login as hh:mm:ss, with caller-supplied dimensions applied on top. Events
 * carry a category and action and, unless a label is given, use the dealer id as label and 1 as
 * value.
 */
package com.pelnevex.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelnevex.DTBaseApplication;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AnalyticsHandler {
	/**
	 * Null until initializeOnLogin runs; hits attempted before then are dropped.
	 */
	private static Tracker tracker;

	private static String dealerId;
	private static String username;
	private static Date initDate;

	public static int logoutMessageCount = 0;

	/**
	 * Category names used by the send*Event helpers below.
	 */
	private static String kCategoryDeals = "Deals";

	private static String kCategoryNotifications = "Notifications";

	private static String kCategoryApi = "API";

	public static void initializeOnLogin(Context context, String dealer, String username) {
		final GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

		String id = CommonUtil.getConfiguration(context, "GoogleAnalytics", DTBaseApplication.APP_NAME);
		// Dry run in debug builds or when no tracker id is configured, so hits are built but not
		// sent to Analytics.
		analytics.setDryRun(DTBaseApplication.DEBUG || TextUtils.isEmpty(id));
		tracker = analytics.newTracker(id);

		AnalyticsHandler.dealerId = dealer;
		AnalyticsHandler.username = username;

		initDate = new Date();

		// Dimension 6 is 0 here because elapsed time is counted from this login.
		tracker.setScreenName("/app_entry_point");
		tracker.send(new HitBuilders.ScreenViewBuilder()
				.setNewSession()
				.setCustomDimension(1, DTBaseApplication.VERSION_NAME)
				.setCustomDimension(2, DTBaseApplication.DEVICE_ID)
				.setCustomDimension(3, Build.VERSION.RELEASE)
				.setCustomDimension(4, dealer)
				.setCustomDimension(5, username)
				.setCustomDimension(6, "0")
				.build());
	}

	public static void updateDealer(String dealer) {
		// Only the dealer changes; dimension 4 and the default event label of later hits pick it
		// up, while the login time is kept.
		dealerId = dealer;
	}

	private static HitBuilders.ScreenViewBuilder addCustomDimensionsForScreenView(HitBuilders.ScreenViewBuilder base) {
		base.setCustomDimension(1, DTBaseApplication.VERSION_NAME)
		.setCustomDimension(2, DTBaseApplication.DEVICE_ID)
		.setCustomDimension(3, Build.VERSION.RELEASE);

		// Dimensions 4 to 6 are only set once known, so a hit sent before login omits them.
		if (dealerId != null) {
			base.setCustomDimension(4, dealerId);
		}
		if (username != null) {
			base.setCustomDimension(5, username);
		}
		if (initDate != null) {
			// Splits the elapsed milliseconds into hours and remaining minutes and seconds, e.g.
			// 3,725,000 ms gives 1 h, 62-60=2 min and 3725-3720=5 s, sent as 01:02:05; hours are
			// not wrapped at 24.
			Long currentTime = new Date().getTime() - initDate.getTime();

			int hours = (int) TimeUnit.MILLISECONDS.toHours(currentTime);

			int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(currentTime) -
					TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(currentTime)));

			int sec = (int) (TimeUnit.MILLISECONDS.toSeconds(currentTime) -
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentTime)));

			base.setCustomDimension(6, timeString(hours)+":"+timeString(minutes)+":"+timeString(sec));
		}

		return base;
	}

	/**
	 * Adds the same dimensions as the screen view variant, for event hits.
	 */
	private static HitBuilders.EventBuilder addCustomDimensions(HitBuilders.EventBuilder base) {
		base.setCustomDimension(1, DTBaseApplication.VERSION_NAME)
		.setCustomDimension(2, DTBaseApplication.DEVICE_ID)
		.setCustomDimension(3, Build.VERSION.RELEASE);

		if (dealerId != null) {
			base.setCustomDimension(4, dealerId);
		}
		if (username != null) {
			base.setCustomDimension(5, username);
		}
		if (initDate != null) {
			Long currentTime = new Date().getTime() - initDate.getTime();

			int hours = (int) TimeUnit.MILLISECONDS.toHours(currentTime);

			int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(currentTime) -
					TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(currentTime)));

			int sec = (int) (TimeUnit.MILLISECONDS.toSeconds(currentTime) -
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentTime)));

			base.setCustomDimension(6, timeString(hours)+":"+timeString(minutes)+":"+timeString(sec));
		}

		return base;
	}

	private static String timeString(int timeVal) {
		// Pads values below 10 to two digits; larger hour counts keep all their digits.
		return (timeVal < 10) ? "0"+timeVal : Integer.toString(timeVal);
	}

	//----------------------------------------------------------------------------------
	// Screen View tracking
	//----------------------------------------------------------------------------------
	public static void screenView(String screenName) {
		screenView(screenName, null);
	}

	public static void screenView(String screenName, HashMap<Integer, String> extraVars) {
		// A null screen name sends nothing; with no tracker only the log line is written.
		if (screenName != null) {

			if (tracker != null) { Log.d("dt", "GA tracker is " + tracker); }
			else { Log.d("dt", "null GA tracker"); }

			try {
				if (tracker != null) {
					tracker.setScreenName(screenName);

					Log.i("dt", "google analytics setting screen name "+screenName);

					HitBuilders.ScreenViewBuilder build = new HitBuilders.ScreenViewBuilder();
					build = addCustomDimensionsForScreenView(build);

					// Extra dimensions are set after the defaults, so a key from 1 to 6 overrides
					// the standard value.
					if (extraVars != null) {
						for (Integer varNum : extraVars.keySet()) {
							build.setCustomDimension(varNum, extraVars.get(varNum));
						}
					}

					tracker.send(build.build());
				}
			} catch (Exception ex) {
				Log.e("dt", "google analytics ERROR on screen view");
			}

		}
	}


	//----------------------------------------------------------------------------------
	// Event Tracking with every event category added
	//----------------------------------------------------------------------------------
	public static void sendEvent(String eventCategory, String eventAction) {
		// Defaults the event value to 1.
		sendEvent(eventCategory, eventAction, 1);
	}

	public static void sendEvent(String eventCategory, String eventAction, Integer eventValue) {
		sendEvent(eventCategory, eventAction, eventValue, null);
	}

	public static void sendEvent(String eventCategory, String eventAction, HashMap<Integer, String> extraVars) {
		sendEvent(eventCategory, eventAction, 1, extraVars);
	}

	/**
	 * Uses the given label instead of the dealer id and sends no extra dimensions.
	 */
	public static void sendEvent(String eventCategory, String eventAction, String eventLabel, Integer eventValue) {
		HitBuilders.EventBuilder build = new HitBuilders.EventBuilder();
		build = addCustomDimensions(build);
		build.setCategory(eventCategory)
		.setAction(eventAction)
		.setLabel(eventLabel)
		.setValue(eventValue);
		sendEventWithTags(build.build());
	}

	public static void sendEvent(String eventCategory, String eventAction, Integer eventValue, HashMap<Integer, String> extraVars) {
		HitBuilders.EventBuilder build = new HitBuilders.EventBuilder();
		build = addCustomDimensions(build);

		// the dealer id is used as the event label
		build.setCategory(eventCategory)
		.setAction(eventAction)
		.setLabel(dealerId)
		.setValue(eventValue);

		// Extras overwrite any default dimension with the same index.
		if (extraVars != null) {
			for (Integer varNum : extraVars.keySet()) {
				build.setCustomDimension(varNum, extraVars.get(varNum));
			}
		}

		sendEventWithTags(build.build());
	}

	private static void sendEventWithTags(Map<String, String> eventTagArgs) {
		if (eventTagArgs != null) {
			try {
				// With no tracker yet this throws inside the try and the hit is dropped silently.
				tracker.send(eventTagArgs);
			} catch (Exception ex) {
				// ignored
			}
		}
	}

	//----------------------------------------------------------------------------------
	// Custom functions for major events
	//----------------------------------------------------------------------------------

	public static void sendDealEvent(String action) {
		// "Deals"
		sendEvent(kCategoryDeals, action);
	}

	public static void sendNotificationEvent(String action) {
		// "Notifications"
		sendEvent(kCategoryNotifications, action);
	}

	public static void sendNotificationEvent(String action, HashMap<Integer, String> extraVars) {
		// "Notifications"
		sendEvent(kCategoryNotifications, action, extraVars);
	}

	public static void sendAPIEvent(String action) {
		// "API"
		sendEvent(kCategoryApi, action);
	}
}
