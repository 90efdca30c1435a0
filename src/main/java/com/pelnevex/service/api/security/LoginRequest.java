/*
 * Performs the login call and turns the response into stored session state: credentials, server,
 * app and UI resource versions, the user's profile, permissions, partner logo and dealer group go
 * into an editor from authUtil. That editor is applied before any follow-up request runs. A
 * dashboard resource request follows only for user type L, then UI resource and configuration
 * requests follow, each given the version the login response reported. The static parse methods
 * fill a caller-supplied editor without applying it.
 */
package com.pelnevex.service.api.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTClient;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.service.api.Header;
import com.pelnevex.service.api.content.DashboardResourceRequest;
import com.pelnevex.service.api.xml.ConfigurationRequest;
import com.pelnevex.service.api.xml.UIResourceRequest;
import com.pelnevex.util.AnalyticsHandler;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the New Login API call.
 * 
 * 
 * @see AbstractDTRequest
 */
public class LoginRequest extends AbstractDTRequest<JSONObject> {

	/**
	 * JSONObject whose put swallows JSONException and returns itself, so puts can be chained
	 * without a try block; a rejected value is silently left out.
	 */
	private static class ParamJson extends JSONObject {

		@Override
		public ParamJson put(String name, Object value) {
			try {
				super.put(name, value);
			} catch (JSONException e) {
				// NoOp
			}
			return this;
		}

	}

	private String param;
	private final String id;
	private final String pass;

	public LoginRequest(RequestInitializer init, String id, String pass) {
		super(init, "dtcanada", "mobility", "main", "NewLogin");
		this.id = id;
		this.pass = pass;
	}

	@Override
	protected HttpURLConnection openConnection(AbstractDTClient c,
			AbstractDTRequest rh) throws IOException {
		return c.post(param, rh);
	}

	@Override
	protected Header getHeader() {
		return new Header.ProfileHeader(id, pass, context);
	}

	/**
	 * The editor is filled and applied before the dashboard request. Any exception in this block,
	 * including one from a response without a MobileProfile object, is sent to analytics and
	 * rethrown, so the UI resource and configuration requests below run only when it completes.
	 */
	@Override
	public void execute(JSONObject header, JSONObject json) throws Exception {
		try {
			SharedPreferences.Editor e = authUtil.edit()
					.putString("eid", id)
					.putString("epass", pass)
					.putString("ServerUrl", server)
					.putString("ClientAppVersion",
							json.optString("ClientAppVersion"))
					.putString("UIResourceVersion",
							json.optString("UIResourceVersion"));
			parseMobileProfile(context, server, e,
					json.optJSONObject("MobileProfile"));
			e.apply();
			
			// dashboard resources are only requested for user type "L"
			String userType = json.optJSONObject("MobileProfile").optString("UserType");
			if (userType.equalsIgnoreCase("L")) {
				execute(new DashboardResourceRequest(new Initializer(context,
						server)));
			}
			
			// Send event to analytics on login failure
			if (json.has("Status") && json.getString("Status").equals("LOGINFAILED")) {
				// A LOGINFAILED status stops nothing: the fields above are already stored and the
				// later requests still run, and only this analytics event records it.
				AnalyticsHandler.sendEvent("Error", "Login Failed");
			}
		} catch (Exception e) {
			// Send error to Analytics
			AnalyticsHandler.sendEvent("Error", e.getLocalizedMessage());
			throw e;
		}
		Initializer init = new Initializer(context, server);
		
		execute(new UIResourceRequest(init,
				json.optString("UIResourceVersion")));
		execute(new ConfigurationRequest(init,
				json.optString("ConfigurationVersion")));
        
		// Base64.DEFAULT adds line breaks, so the encoded user name handed to analytics ends with
		// a newline.
		String usernameEncode = Base64.encodeToString(json.optJSONObject("MobileProfile").optString("UserName").getBytes("UTF-8"), Base64.DEFAULT);
        AnalyticsHandler.initializeOnLogin(context, authUtil.get("DealerId"), usernameEncode);
	}

	@Override
	protected int getRequestCode() {
		return DTBaseService.REQ_PROFILE;
	}

	@Override
	protected String getAction() {
		return "com.pelnevex.intent.profile";
	}

	/**
	 * Does nothing for a missing or empty group. Otherwise it stores the group id and name, marks
	 * a group user only when Dealers has more than one entry, copies the first dealer through
	 * parseDealer, and keeps the whole array as JSON text under _Dealers, or null when absent. For
	 * example, three dealers set _DealerGroupUser true and make the first one the stored dealer,
	 * while one dealer sets it false.
	 */
	public static void parseDealerGroup(final Context context,
			final String server, SharedPreferences.Editor e, final JSONObject dealerGroup)
			throws JSONException {
		if (dealerGroup == null || dealerGroup.length() <= 0) {
			return;
		}
		final String groupId = dealerGroup.optString("DealerGroupId");
		final String groupName = dealerGroup.optString("DealerGroupName");
		e.putString("DealerGroupId", groupId);
		e.putString("DealerGroupName", groupName);
		JSONArray dealers = dealerGroup.optJSONArray("Dealers");
		e.putBoolean("_DealerGroupUser",
				dealers != null && dealers.length() > 1);
		if (dealers != null && dealers.length() > 0) {
			final JSONObject dealer = dealers.optJSONObject(0);
			parseDealer(context, server, e, dealer);
		}
		e.putString("_Dealers", dealers == null ? null : dealers.toString());
	}

	/**
	 * Id, name and code wait for the caller's apply, but the MD5 of the dealer id goes to the
	 * default shared preferences through its own editor and is applied at once, so it persists
	 * even if the caller's editor is never applied.
	 */
	public static void parseDealer(final Context context, final String server,
			SharedPreferences.Editor e, final JSONObject dealer) throws JSONException {
		e.putString("DealerId", dealer.optString("DealerId"))
		.putString("DealerName", dealer.optString("DealerName"))
		.putString("DealerCode", dealer.optString("DealerCode"));
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		preference.edit().putString("DefaultDealerId", DTAuthUtil.MD5(dealer.optString("DealerId"))).apply();

	}

	/**
	 * Missing string fields are stored as empty strings and missing permission flags as false,
	 * because optString and optBoolean fall back to those values.
	 */
	public static void parseMobileProfile(final Context context,
			final String server, SharedPreferences.Editor e,
			final JSONObject profile) throws JSONException {
		e.putString("UserCode", profile.optString("UserCode"));
		e.putString("UserName", profile.optString("UserName"));
		e.putString("LastLogin", profile.optString("LastLogin"));
		e.putString("UserType", profile.optString("UserType"));
		e.putString("MobileAppAccess",
				profile.optString("MobileAppAccess"));
		// permissions and quick quote settings of the user
		for (String key : new String[] {"EnableQuickQuote", "CanPullCreditBureau", "CreateApplication",
				"SubmitApplication", "RequestCreateBureau", "EditSellingPrice"}) {
			e.putBoolean(key, profile.optBoolean(key));
		}
		for (String key : new String[] {"VehicleMakes", "TermFilters", "FinanceTypeFilters", "SortOrder", "Disclaimer"}) {
			e.putString(key, profile.optString(key));
		}
		// save the partner url logo
		String partnerUrl = profile.optString("PartnerLogo");
		if (partnerUrl.length() > 0) {
			e.putString("PartnerLogo", partnerUrl);
			InputStream is = null;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try {
				partnerUrl = profile.optString("PartnerLogo");
				// Only the text before the first | is used as the path, and a value without |
				// makes substring throw, which ends in a null logo. For example,
				// /Content/Logo.PNG|x becomes /content/logo.png after backslashes are removed and
				// the text is lowercased. It is then appended directly to the server string to
				// form the URL.
				final int index = partnerUrl.indexOf("|");
				partnerUrl = partnerUrl.substring(0, index);
				partnerUrl = partnerUrl.replaceAll("[\\\\]", "");
				partnerUrl = partnerUrl.toLowerCase(Locale.US);
				final String fullUrl = server + partnerUrl;
				final URL u = new URL(fullUrl);
				is = u.openStream();
				CommonUtil.transfer(is, os);
				final String encodeString = Base64.encodeToString(
						os.toByteArray(), Base64.DEFAULT);
				final String imgStream = "data:image/png;base64,"
						+ encodeString;
				e.putString("PartnerLogo", imgStream);
			} catch (Exception ex) {
				e.putString("PartnerLogo", null);
			} finally {
				CommonUtil.close(is, os);
			}
		}
		// save dealer information..
		JSONObject dealerGroup = profile.optJSONObject("DealerGroup");
		parseDealerGroup(context, server, e, dealerGroup);
	}

}
