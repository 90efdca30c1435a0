/*
 * Runs one API request over HttpURLConnection and turns the reply into a call on the request or
 * into a broadcast. The constructor links client and request both ways. run calls execute, which
 * asks the request to open a connection (by default through get, which adds the debug proxy, the
 * cookie and the request's headers). It then checks headers and status in handleHeader and hands
 * the body to the request's stream handler, or to the JSON path through getBody when that handler
 * throws UnsupportedOperationException. For a positive request code getIntent packs the outcome
 * into an Intent sent with LocalBroadcastManager.
 */
package com.pelnevex.service.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.pelnevex.DTBaseApplication;
import com.pelnevex.common.R;
import com.pelnevex.service.DTException;
import com.pelnevex.util.AnalyticsHandler;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractDTClient<T> implements Runnable {

    /**
     * Registering this client on the request lets AbstractDTRequest.execute(AbstractDTRequest)
     * route further requests through this same client while it runs.
     */
    public AbstractDTClient(AbstractDTRequest<T> request) {
        request.setClient(this);
        this.request = request;
    }

    protected final AbstractDTRequest<T> request;

    /**
     * Opens the connection for the request's URL and lets the request's Header add its properties;
     * no method or body is set, so the connection's default GET is used.
     */
    public HttpURLConnection get(AbstractDTRequest request) throws IOException {
        return request.getHeader().setHeader(getProxyURLConnection(request.context, request.authUtil, request.url));
    }

    // On failure the connection is disconnected and the error is rethrown.
    public HttpURLConnection put(final String param, AbstractDTRequest request) throws IOException {
        OutputStreamWriter out = null;
        HttpURLConnection urlConnection = null;
        try {
            // The body is written and the writer closed in finally; the response is not read here,
            // so execute reads it from the returned connection later.
            urlConnection = get(request);
            // setRequestMethod has to come before getOutputStream, because getOutputStream
            // connects and the method cannot change after that.
            urlConnection.setRequestMethod("PUT");
            urlConnection.setDoOutput(true); // a JDK connection (as under Robolectric) sends no body without it
            out = new OutputStreamWriter(urlConnection.getOutputStream());
            // param is written as given, while post skips writing a null body.
            out.write(param);
        } catch (final Exception e) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (e instanceof IOException) throw (IOException) e;
            throw (RuntimeException) e;
        } finally {
            CommonUtil.close(out);
        }
        return urlConnection;
    }

    // On failure the connection is disconnected and the error is rethrown.
    public HttpURLConnection post(final String param, AbstractDTRequest request) throws IOException {
        OutputStreamWriter out = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = get(request);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true); // a JDK connection (as under Robolectric) sends no body without it
            final OutputStream outputStream = urlConnection.getOutputStream();
            out = new OutputStreamWriter(outputStream);
            // A null param still sends a POST with output enabled, just with an empty body.
            if (param != null) out.write(param);
        } catch (final Exception e) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (e instanceof IOException) throw (IOException) e;
            throw (RuntimeException) e;
        } finally {
            CommonUtil.close(out);
        }
        return urlConnection;
    }

    /**
     * Checks the response before any body is read. A header value containing LOGGEDOFF in any
     * letter case, in any header, logs an analytics event and ends the request with a DTException
     * carrying the subclass's session-expired text. Otherwise a 200 stores session cookies and any
     * other status throws.
     */
    protected void handleHeader(HttpURLConnection connection) throws Exception {
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                for (String item : entry.getValue()) {
                    if (item.toUpperCase(Locale.US).contains("LOGGEDOFF")) {
                        HashMap<Integer, String> dimens = new HashMap<Integer, String>();
                        // Dimension 8 carries the current logout message count from
                        // AnalyticsHandler.
                        dimens.put(8, Integer.toString(AnalyticsHandler.logoutMessageCount));
                        AnalyticsHandler.sendEvent("Error", "Session timed out.", Integer.valueOf(1), dimens);
                        throw new DTException("LOGGEDOFF", request.context.getString(getSessionExpiredMessage()));
                    }
                }
            }
        }

        // Redirects are turned off in getProxyURLConnection, so a 3xx reply lands in the default
        // branch and fails like any other non-200 status.
        switch (connection.getResponseCode()) {
            case HttpURLConnection.HTTP_OK: {
                try {
                    String url = CommonUtil.getConfiguration(request.context, "Server", "ServerUrl");
                    String leadUrl = CommonUtil.getConfiguration(request.context, "Server", "LeadUrl");

                    String cookie = "";
                    SharedPreferences.Editor edit = new DTAuthUtil(request.context).edit();
                    // Each Set-Cookie value is split on ';' and each piece on '='. For example,
                    // "SMSESSION=abc; domain=x; path=/" stores SMSession=abc and domain=x and
                    // ignores path. A piece whose value itself holds '=' splits into more than two
                    // parts and is skipped. If the header is missing, the loop throws inside the
                    // try and nothing is stored or applied.
                    List<String> list = connection.getHeaderFields().get("set-cookie");
                    for (String string : list) {
                        String[] values = string.split(";\\s*");
                        for (String value : values) {
                            String[] parts = value.split("=");
                            if (parts.length == 2) {
                                if ("SMSESSION".equalsIgnoreCase(parts[0])) {
                                    cookie = parts[0] + "=" + parts[1];
                                    edit.putString("SMSession", parts[1]);
                                } else if ("domain".equalsIgnoreCase(parts[0])) {
                                    edit.putString("domain", parts[1]);
                                } else if ("ASP.NET_SessionId".equalsIgnoreCase(parts[0])) {
                                    edit.putString("ASPSessionId", parts[1]);
                                }
                            }
                        }
                    }
                    edit.apply();

                    // The SMSESSION pair goes into the WebView cookie store for both configured
                    // server URLs; if none was seen, the empty string is set.
                    CookieManager.getInstance().setCookie(url, cookie);
                    CookieManager.getInstance().setCookie(leadUrl, cookie);
                } catch (Exception e) {
                }
                break;
            }
            default:
                String contentType = connection.getContentType();

                Log.d("dt", "content type is " + contentType);
                // For an HTML error page the <title> text becomes the message. For example,
                // "<html><title>Forbidden</title>" gives index 6 and the message "Forbidden". A
                // title at position 0 is not used because the test is index > 0, and any tags left
                // inside are replaced with spaces.
                if (contentType != null && contentType.contains("text/html")) {
                    String html = CommonUtil.read(connection.getErrorStream());
                    Log.d("dt", "html is " + html);
                    final String start = "<title>";
                    int index = html.indexOf(start);
                    if (index > 0) {
                        html = html.substring(start.length() + index, html.indexOf("</title>", index));
                        throw new Exception(html.replaceAll("<.+>", " "));
                    }
                }

                // Without a usable title, the HTTP reason phrase becomes the message.
                throw new Exception(connection.getResponseMessage());
        }
    }

    /**
     * Accepts a reply only when Header.Status is "Success" ignoring case and the top-level
     * ErrorCode is absent, JSON null, blank or numerically 0. Otherwise it throws DTException with
     * the Header's ErrorCode and StatusMessage. For example, Status "Success" with ErrorCode "0"
     * passes, and with ErrorCode 12 fails. A missing Header object leaves header null, and the
     * call throws.
     */
    protected T getBody(JSONObject json) throws Exception {
        JSONObject header = json.optJSONObject("Header");
        final String message = header.optString("StatusMessage");
        if (!"Success".equalsIgnoreCase(header.optString("Status")) ||
                (!JSONObject.NULL.equals(json.opt("ErrorCode")) &&
                        !TextUtils.isEmpty(json.optString("ErrorCode", "").trim()) &&
                        json.optInt("ErrorCode", 0) != 0)) {
            String code = header.optString("ErrorCode");
            String meta = "";
            // Only for code "S006" is the Body's AndroidUpgradeURL copied into the exception's
            // meta; a missing Body leaves meta empty.
            if ("S006".equals(code)) {
                try {
                    meta = json.optJSONObject("Body").optString("AndroidUpgradeURL");
                } catch (Exception e) {
                }
            }
            throw new DTException(code, message, meta);
        }
        final Object opt = json.opt("Body");
        // A JSON null body comes back as Java null; otherwise the raw object is cast to T
        // unchecked, so a mismatched T only fails where the caller uses the value.
        return (T) (JSONObject.NULL.equals(opt) ? null : opt);
    }

    /**
     * Subclasses can return RequestLogger.DebugLogger.instance to copy every reply to a file.
     */
    protected RequestLogger getLogger() {
        return RequestLogger.SimpleLogger.instance;
    }

    /**
     * String resource id used as the message when a LOGGEDOFF header is seen.
     */
    protected abstract int getSessionExpiredMessage();

    protected void execute(AbstractDTRequest<T> request) throws Exception {
        HttpURLConnection connection = request.openConnection(this, request);
        // A request whose openConnection returns null finishes without any call on the request,
        // and getIntent still reports success.
        if (connection == null) return;

        InputStream stream = null;
        try {
            handleHeader(connection);
            stream = getLogger().log(connection);
            // The stream handler is tried first; the default
            // AbstractDTRequest.execute(InputStream) throws UnsupportedOperationException, which
            // selects the JSON path below.
            request.execute(stream);
        } catch (final UnsupportedOperationException e) {
            // The default handler has not read the stream, so the whole reply is parsed as JSON
            // and split into its Header and Body.
            final String t = CommonUtil.read(stream);
            try {
                JSONObject json = new JSONObject(t);
                request.execute(json.optJSONObject("Header"), getBody(json));
            } catch (final JSONException e1) {
                String html = null;
                if (t != null) {
                    int index = t.indexOf("<title>");
                    if (index >= 0) {
                        // For a non-JSON reply the title text is the message; 7 is the length of
                        // "<title>", and unlike in handleHeader a title at position 0 counts.
                        html = t.substring(index + 7, t.indexOf("</title>", index));
                    }
                }
                if (html != null) {
                    throw new Exception(html);
                } else {
                    throw e1;
                }
            }
        } finally {
            // Runs on every outcome, so each execute call closes its own stream and connection.
            CommonUtil.close(stream);
            connection.disconnect();
        }
    }

    /**
     * Turns one execute into a result Intent: the request's action, a "request" extra with the
     * request code, "success" true or false, and on failure a "message" plus, where known, "code"
     * and "meta". setIntent lets the request add its own extras, only after a successful execute.
     */
    private Intent getIntent() {
        final Intent intent = new Intent(request.getAction()).putExtra("request", request.getRequestCode());
        try {
            execute(request);
            request.setIntent(intent);
            intent.putExtra("success", true);
        } catch (final UnknownHostException e) {
            e.printStackTrace();
            intent.putExtra("success", false).
                    putExtra("code", "CONNECTION_FAILED").
                    putExtra("message", request.context.getString(R.string.connection_failed_message));
        } catch (final DTException e) {
            e.printStackTrace();
            // A LOGGEDOFF failure is sent with the profile action instead of the request's own
            // action.
            if ("LOGGEDOFF".equals(e.getCode())) {
                intent.setAction("com.pelnevex.intent.profile");
            }
            intent.putExtra("success", false).
                    putExtra("message", e.message).
                    putExtra("code", e.code).
                    putExtra("meta", e.meta);
        } catch (final Exception e) {
            e.printStackTrace();
            intent.putExtra("success", false).
                    putExtra("message", e.getMessage());
        }
        return intent;
    }

    @Override
    public void run() {
        // Requests with a positive code report through a local broadcast; zero or negative codes
        // run silently and only print errors. The client link is cleared in both branches, so
        // later execute(AbstractDTRequest) calls on the request do nothing.
        if (request.getRequestCode() > 0) {
            LocalBroadcastManager.getInstance(request.context).sendBroadcast(getIntent());
            request.setClient(null);
        } else {
            try {
                execute(request);
            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                request.setClient(null);
            }
        }
    }

    /**
     * Static, so it works without a client instance. When authUtil is given, the stored cookies go
     * in the Cookie property, and the connection never follows redirects itself.
     */
    public static HttpURLConnection getProxyURLConnection(Context context, DTAuthUtil authUtil, String url) throws IOException {
        HttpURLConnection urlConnection = null;
        // In debug builds a proxy host may be configured via the "proxy_setting" file.
        if (DTBaseApplication.DEBUG && context != null) {
            try {
                // The file holds just a host name, and the proxy always uses port 8080; a missing
                // file or any failure here falls back to a direct connection.
                String host = CommonUtil.read(context.openFileInput("proxy_setting"));
                if (!TextUtils.isEmpty(host)) {
                    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, 8080));
                    urlConnection = (HttpURLConnection) new URL(url).openConnection(proxy);
                }
            } catch (FileNotFoundException e) {
            } catch (IllegalArgumentException e) {
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        if (urlConnection == null) {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
        }
        if (authUtil != null) {
            // A Header subclass such as ProfileHeader can replace this Cookie property, since get
            // calls setHeader after this method returns.
            urlConnection.setRequestProperty("Cookie", Header.getCookieHeader(authUtil));
        }

        urlConnection.setInstanceFollowRedirects(false);

        return urlConnection;
    }
}
