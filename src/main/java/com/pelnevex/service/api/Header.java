/*
 * Builds the HTTP request properties for API calls. getHeaders gives the common set, read from
 * DTAuthUtil and app-wide values. DefaultHeader applies that set, and the subclasses add
 * credentials on top by calling super.setHeader first. getCookieHeader is used separately by
 * AbstractDTClient.getProxyURLConnection for the Cookie property.
 */
package com.pelnevex.service.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.pelnevex.DTBaseApplication;
import com.pelnevex.util.DTAuthUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class Header {
    /**
     * A fresh map is built on each call, so values saved to DTAuthUtil after a login show up on
     * the next request. Small screens send DEVICETYPE "4" and others "5"; SMSESSIONID and
     * DOMAINNAME are left out when nothing is stored.
     */
    public static Map<String, String> getHeaders(DTAuthUtil authUtil) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Content-Type", "application/json; charset=utf-8");
        map.put("DEVICETYPE", DTBaseApplication.IS_SMALL_SCREEN ? "4" : "5");
        map.put("DEVICEID", DTBaseApplication.DEVICE_ID);
        map.put("APPVER", DTBaseApplication.VERSION_NAME);
        map.put("OSVER", Build.VERSION.RELEASE);
        map.put("LANG", Locale.getDefault().getLanguage());
        String sessionId = authUtil.get("SMSession");
        String domainName = authUtil.get("domain");
        if (!TextUtils.isEmpty(sessionId)) {
            map.put("SMSESSIONID", sessionId);
        }
        if (!TextUtils.isEmpty(domainName)) {
            map.put("DOMAINNAME", domainName);
        }
        return map;
    }

    /**
     * All four stored values are always written; String.format renders a missing one as the text
     * null.
     */
    public static String getCookieHeader(DTAuthUtil authUtil) {
        String sessionId = authUtil.get("ASPSessionId");
        String sMSession = authUtil.get("SMSession");
        String doMainName = authUtil.get("domain");
        String dealerCode = authUtil.get("DealerCode");

        return String.format("SMSESSION=%s; CURRENTDEALERCODE=%s; ASP.NET_SessionId=%s; domainname=%s; path=/", sMSession, dealerCode, sessionId, doMainName);
    }

    /**
     * Adds properties to the given connection and returns it, so the call can be chained as in
     * AbstractDTClient.get.
     */
    public abstract HttpURLConnection setHeader(final HttpURLConnection connection);

    public static class DefaultHeader extends Header {
        protected final DTAuthUtil authUtil;

        public DefaultHeader(Context context) {
            authUtil = new DTAuthUtil(context.getApplicationContext());
        }

        @Override
        public HttpURLConnection setHeader(HttpURLConnection connection) {
            for (Map.Entry<String, String> entry : getHeaders(authUtil).entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            return connection;
        }
    }

    public static class PermissionHeader extends DefaultHeader {
        private final String authorization;

        /**
         * The Basic credential goes in AuthorizationMobility next to a fixed Permission value, not
         * in the standard Authorization header.
         */
        public PermissionHeader(String userName, String password, Context context) {
            super(context);
            // Base64.NO_WRAP keeps the encoded value on a single line with no trailing newline.
            String auth = Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP);
            authorization = ("Basic " + auth).trim();
        }

        @Override
        public HttpURLConnection setHeader(HttpURLConnection connection) {
            connection = super.setHeader(connection);
            connection.setRequestProperty("Permission", "MDSKEDITSP");
            connection.setRequestProperty("AuthorizationMobility", authorization);
            return connection;
        }
    }

    /**
     * Sends the same properties as PermissionHeader, but reads the AuthorizationMobility value
     * from DTAuthUtil instead of building it from a user name and password.
     */
    public static class LeadHeader extends DefaultHeader {

        public LeadHeader(Context context) {
            super(context);
        }

        @Override
        public HttpURLConnection setHeader(HttpURLConnection connection) {
            connection = super.setHeader(connection);
            connection.setRequestProperty("Permission", "MDSKEDITSP");
            connection.setRequestProperty("AuthorizationMobility", authUtil.get("AuthorizationMobility"));
            return connection;
        }
    }

    public static class ProfileHeader extends DefaultHeader {

        private final String authorization;

        public ProfileHeader(String userName, String password, Context context) {
            super(context);
            String auth = Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP);
            authorization = ("Basic " + auth).trim();
        }

        @Override
        public HttpURLConnection setHeader(HttpURLConnection connection) {
            connection = super.setHeader(connection);
            // Replaces the Cookie property set in getProxyURLConnection, so this request carries
            // only the challenge cookie along with standard Basic authorization.
            connection.setRequestProperty("Cookie", "SMCHALLENGE=YES");
            connection.setRequestProperty("Authorization", authorization);
            return connection;
        }
    }
}
