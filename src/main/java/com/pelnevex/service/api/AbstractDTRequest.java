/*
 * Describes one API call. The constructor builds its URL from a base URL and path parts.
 * Subclasses choose the header, the connection method, the broadcast action and request code, and
 * how the reply is consumed. A client links itself through setClient while it runs, which lets
 * execute(AbstractDTRequest) run another request on the same client.
 */
package com.pelnevex.service.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pelnevex.util.DTAuthUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public abstract class AbstractDTRequest<T> {

    /**
     * Marker objects: passing one as a path part inserts the stored DTAuthUtil value of the same
     * name; they match only by identity.
     */
    public static final Object DealerId = new Object();
    public static final Object DealerCode = new Object();
    public static final Object UserCode = new Object();
    protected final Context context;
    protected final DTAuthUtil authUtil;
    protected final String server;
    protected final String url;
    private AbstractDTClient client = null;

    /**
     * Joins the parts after the base with urlDivider. For example, base "B" with ("Orders",
     * DealerId) gives "B/Orders/" followed by the stored dealer id. A null part, or one whose text
     * is empty, throws IllegalArgumentException listing all parts. Values are appended as plain
     * text, without encoding.
     */
    public AbstractDTRequest(RequestInitializer initializer, Object... params) {
        context = initializer.getContext();
        authUtil = new DTAuthUtil(context);
        server = initializer.getBaseUrl();
        final StringBuilder builder = new StringBuilder(server);
        for (final Object param : params) {
            if (param == null || TextUtils.isEmpty(param.toString())) {
                throw new IllegalArgumentException(TextUtils.join(", ", params));
            }
            builder.append(urlDivider());
            if (param.equals(DealerId)) {
                builder.append(authUtil.get("DealerId"));
            } else if (param.equals(DealerCode)) {
                builder.append(authUtil.get("DealerCode"));
            } else if (param.equals(UserCode)) {
                builder.append(authUtil.get("UserCode"));
            } else {
                builder.append(param);
            }
        }
        url = builder.toString();

        Log.i("dt", url);
    }

    /**
     * Escapes / & ' " and | as '|' followed by their hex code, then percent-encodes the result.
     * For example, "a/b" becomes "a|2Fb" and then "a%7C2Fb". Escaping '|' itself keeps escape
     * sequences distinct from input text. Null or empty input returns null.
     */
    protected static String encode(final String string) {
        if (TextUtils.isEmpty(string)) return null;
        final StringBuilder builder = new StringBuilder();
        final int length = string.length();
        for (int i = 0; i < length; i++) {
            final char c = string.charAt(i);
            switch (c) {
                case '/': {
                    builder.append("|2F");
                    break;
                }
                case '&': {
                    builder.append("|26");
                    break;
                }
                case '\'': {
                    builder.append("|27");
                    break;
                }
                case '"': {
                    builder.append("|22");
                    break;
                }
                case '|': {
                    builder.append("|7C");
                    break;
                }
                default: {
                    builder.append(c);
                }
            }
        }

        return Uri.encode(builder.toString());
    }

    protected Header getHeader() {
        return new Header.DefaultHeader(context);
    }

    protected String getAction() {
        return "com.pelnevex.intent.data";
    }

    protected final void setClient(AbstractDTClient<?> client) {
        this.client = client;
    }

    /**
     * Does nothing unless a client is linked and the argument is a different request by equals, so
     * a request cannot run itself through its own client.
     */
    protected final void execute(AbstractDTRequest request) throws Exception {
        if (client != null && !equals(request)) client.execute(request);
    }

    protected void setIntent(Intent intent) throws Exception {
    }

    /**
     * A positive code makes the client broadcast the result; zero or less runs without a
     * broadcast.
     */
    protected abstract int getRequestCode();

    /**
     * Overriding this is how a request can use client.put or client.post with a body; the default
     * opens a plain connection through client.get.
     */
    protected HttpURLConnection openConnection(AbstractDTClient client, AbstractDTRequest request) throws IOException {
        return client.get(request);
    }

    public String urlDivider() {
        return "/";
    }

    public void execute(JSONObject header, T body) throws Exception {
    }

    /**
     * The default signals the client to read the reply as JSON and call execute(JSONObject, T)
     * instead.
     */
    public void execute(InputStream stream) throws Exception {
        throw new UnsupportedOperationException();
    }

    public interface RequestInitializer {
        Context getContext();

        String getBaseUrl();
    }

    /**
     * Not static, so each instance needs an enclosing request; it keeps the application context
     * rather than the one passed in.
     */
    public class Initializer implements RequestInitializer {

        private final Context context;
        private final String server;

        public Initializer(Context context, String server) {
            this.context = context.getApplicationContext();
            this.server = server;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public String getBaseUrl() {
            return server;
        }
    }
}
