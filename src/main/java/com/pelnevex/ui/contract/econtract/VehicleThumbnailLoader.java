/*
 * Resolves a vehicle image URL from a VIN in the background through two JSON requests to the
 * configured server. doInBackground takes the first style key for the VIN, describes that style,
 * and returns its media gallery image URL or, if that is empty, its stock image URL. getJson
 * builds each request through the proxy connection with default headers and cancels the task when
 * a response header carries a logged-off marker. Any failure yields null.
 */
package com.pelnevex.ui.contract.econtract;

import android.content.Context;
import android.text.TextUtils;

import com.pelnevex.service.DTException;
import com.pelnevex.service.api.AbstractDTClient;
import com.pelnevex.service.api.Header;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class VehicleThumbnailLoader extends CommonUtil.AsyncTask<String, Void, String> {
    /**
     * Read once from DTAuthUtil at construction and embedded in both request paths.
     */
    private final String dealerId;
    private final String server;
    private final Context context;
    private final DTAuthUtil authUtil;

    public VehicleThumbnailLoader(final Context context) {
        this.context = context;
        this.authUtil = new DTAuthUtil(context);
        this.dealerId = authUtil.get("DealerId");

        // Base URL to which each relative path passed to getJson is appended.
        this.server = CommonUtil.getConfiguration(context, "PROD", "ServerUrl");
    }

    private JSONObject getJson(final String url) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = AbstractDTClient.getProxyURLConnection(
                    null,
                    authUtil,
                    server + url);
            new Header.DefaultHeader(context).setHeader(conn);
            // Redirects are not followed, so the header check below sees this response's own
            // headers.
            conn.setInstanceFollowRedirects(false);

            // Every header value is upper-cased with Locale.US, so the logoff marker matches in
            // any case.
            final Map<String, List<String>> headers = conn.getHeaderFields();
            if (headers != null && !headers.isEmpty()) {
                for (final Map.Entry entity : headers.entrySet()) {
                    for (final String value : (List<String>) entity.getValue()) {
                        if (value.toUpperCase(Locale.US).contains("LOGGEDOFF")) {
                            // cancel(false) marks the task cancelled without interrupting it; the
                            // thrown exception is caught in doInBackground, which returns null.
                            cancel(false);
                            throw new DTException("LOGGEDOFF");
                        }
                    }
                }
            }

            return new JSONObject(CommonUtil.read(conn.getInputStream()));
        } finally {
            // Runs whether reading or JSON parsing succeeds or throws.
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // params[0] is the VIN; VIN "ABC" gives the path "/chrome/getstylesbyvin/<dealerId>/ABC",
        // and the Key of the first KeyValuePair becomes the style id.
        try {
            // GetStylesByVin
            final String StyleId = getJson("/chrome/getstylesbyvin/" + dealerId + "/" + params[0])
                    .getJSONObject("Body")
                    .getJSONArray("KeyValuePair")
                    .getJSONObject(0)
                    .getString("Key");

            // DescribeVehicle
            final JSONObject cp = getJson("/chrome/describevehicle/" + dealerId + "/" + StyleId + "/M/T/01")
                    .getJSONObject("Body")
                    .getJSONObject("ChromeVehicle");
            // optString returns "" for a missing key, so isEmpty covers absent and empty; if the
            // stock URL is also missing, "" is returned rather than null.
            String url = cp.optString("MediaGalleryImageUrl");
            if (TextUtils.isEmpty(url)) {
                url = cp.optString("StockImageUrl");
            }

            return url;
        } catch (Exception ignored) {
        }
        // Reached only when a request or JSON step threw.
        return null;
    }
}
