/*
 * Hosts a web signing page in a WebView and connects it to native code. onViewCreated builds a
 * WebViewBridge whose page hooks watch cookies: a logged-off marker stops loading and broadcasts a
 * logoff, and an SMSESSION cookie seen after a load is stored back through DTAuthUtil. It
 * registers three functions the page can call (exit, handled by the host activity; lock; print),
 * seeds session and dealer cookies, then loads the document list URL. Once the page sets the lock
 * flag, onResume reapplies the low-profile UI and onBackPressed reports the lock state. PrintTask
 * fetches a PDF off the main thread and prints it natively or through a saved file depending on
 * the OS level.
 */
package com.pelnevex.ui.contract.econtract;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.pelnevex.R;
import com.pelnevex.service.api.AbstractDTClient;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.DTUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SignFragment extends BaseFragment implements BaseActivity.OnBackPressedListener {

    /**
     * Set only by the page's "lock" call and not cleared in this class; while true, the
     * low-profile system UI flag is reapplied on resume and on back presses.
     */
    private boolean lock = false;

    /**
     * The index is stored under "bundle_index", the key onViewCreated reads to build the non-debug
     * URL.
     */
    public static BaseFragment getInstance(String index) {
        return new SignFragment().arguments(BundleBuilder.create("bundle_index", index));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_econtract, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final WebView webView = (WebView) view.findViewById(R.id.webview);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(android.R.id.progress);

        // Overrides the bridge's empty page hooks; WebViewBridge forwards onPageFinished only for
        // its own WebView and only after injecting its init script.
        final WebViewBridge bridge = new WebViewBridge(webView) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Checked at the start of each navigation, so a logoff marker set by any page
                // stops loading before it renders.
                final String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null && cookies.contains("LOGGEDOFF")) {
                    view.stopLoading();
                    DTUtil.broadcastLogoff(view.getContext());
                } else {
                    CommonUtil.show(progressBar);
                }
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                CookieSyncManager.getInstance().sync();
                final String cookies = CookieManager.getInstance().getCookie(url);
                // A cookie header such as "A=1; SMSESSION=xyz" splits into "A=1" and
                // "SMSESSION=xyz", and the second matches below; null cookies give an empty array
                // so the loop is skipped.
                final String[] cookieArray = cookies == null ? new String[0] : cookies.split(";\\s*");
                for (final String cookie : cookieArray) {
                    // A value that itself contains '=' splits into more than two parts and fails
                    // the length check, so it is not stored.
                    final String[] kv = cookie.split("=");
                    if (kv.length == 2 && "SMSESSION".equalsIgnoreCase(kv[0])) {
                        // The name match ignores case, but the value is saved under "SMSession",
                        // the key read back when cookies are seeded below.
                        new DTAuthUtil(getActivity()).set("SMSession", kv[1]);
                    }
                }
                CommonUtil.hide(progressBar);
            }
        };

        // The cast requires the host activity to implement WVBFunction, otherwise a
        // ClassCastException is thrown here.
        bridge.registerFunction("exitSigningRoom", (WebViewBridge.WVBFunction) getActivity());

        // Registered before loadUrl so calls from the page find the function; registerFunction
        // ignores a name that is already taken.
        bridge.registerFunction("lock", new WebViewBridge.WVBFunction() {
            @Override
            public void call(final Object params) {
                lock = true;
                // Dims the system bars; onResume and onBackPressed set the flag again so the
                // dimmed state is restored while locked.
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        });

        bridge.registerFunction("print", new WebViewBridge.WVBFunction() {
            @Override
            public void call(final Object params) {
                // params is the message's params value and its string form must be JSON with a
                // "url" field; a null params would throw here.
                new PrintTask(getActivity()).executeOnExecutor(params.toString());
            }
        });

        final WebSettings settings = webView.getSettings();
        // JavaScript is needed both for the bridge's injected init script and for the page to
        // reach the native interface.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Wide viewport with built-in zoom lets the page use its own viewport width and be
        // pinch-zoomed with the on-screen zoom buttons hidden.
        settings.setUseWideViewPort(true);

        final Context context = webView.getContext();
        final String url;
        {
            // A "debug" intent extra swaps the configured signing server for a fixed test page.
            final boolean debug = getActivity().getIntent().getBooleanExtra("debug", false);
            if (debug) {
                url = "https://esign.qa.vendor.example/signingroom/CookieTest.html";
            } else {
                // For index "42" this URL ends in
                // "/SigningRoom/doclist.aspx?DocMasterIndexId=42&initial=Y".
                url = CommonUtil.getConfiguration(context, "Server", "ESignServerUrl") +
                        "/SigningRoom/doclist.aspx?DocMasterIndexId=" + getArguments().getString("bundle_index") +
                        "&initial=Y";
            }
        }

        final DTAuthUtil authUtil = new DTAuthUtil(context);
        // The session cookie is set for the whole parent domain, while the dealer code is scoped
        // to the loaded URL.
        CookieManager.getInstance().setCookie(".vendor.example", String.format("SMSESSION=%s;", authUtil.get("SMSession")));
        CookieManager.getInstance().setCookie(url, String.format("CURRENTDEALERCODE=%s;", authUtil.get("DealerCode")));
        // Cookies are flushed before loadUrl so the first request carries them.
        CookieSyncManager.getInstance().sync();

        webView.loadUrl(url);

        // GA.
        {
            final Tracker tracker = CommonUtil.getTracker(getActivity());
            tracker.setScreenName("SigningRoom/doclist");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lock) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (lock) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        // The lock state is handed back to the host's back-press listener as the handled result.
        return lock;
    }

    /**
     * Input is the page's print params JSON; the result is a saved file name only on the
     * pre-KitKat path, otherwise null.
     */
    protected static class PrintTask extends CommonUtil.AsyncTask<String, Void, String> {
        private Context context;
        private ProgressDialog progress;

        public PrintTask(final Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // The non-cancelable dialog stays up until onPostExecute dismisses it.
            this.progress = new ProgressDialog(context);
            this.progress.setMessage(context.getString(R.string.preparing_for_printing));
            this.progress.setCancelable(false);
            this.progress.show();
        }

        @Override
        protected String doInBackground(final String... params) {
            String pdf = null;

            try {
                // For input {"url":"..."} the URL is fetched through the proxy connection with the
                // current auth data.
                final String url = new JSONObject(params[0]).getString("url");
                final HttpURLConnection conn = AbstractDTClient.getProxyURLConnection(context, new DTAuthUtil(context), url);
                final String json;
                try {
                    json = CommonUtil.read(conn.getInputStream());
                } finally {
                    // Disconnect runs in finally so the connection is released even when reading
                    // fails.
                    conn.disconnect();
                }
                // The response must hold Body.Pdf; any network or parse failure returns null, so
                // onPostExecute only dismisses the dialog.
                pdf = new JSONObject(json).getJSONObject("Body").getString("Pdf");
            } catch (Exception ignored) {
                return null;
            }

            // KitKat (API 19) and later print directly and return null; older versions write the
            // PDF to a file named after the current milliseconds and pass that name on.
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                DTPrinter.printNative(context, pdf);
            } else {
                final String fileName = String.valueOf(System.currentTimeMillis());
                // A failed write falls through to null, and nothing is printed.
                if (CommonUtil.writeFile(context, fileName, pdf)) {
                    return fileName;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String fileName) {
            // Runs on every path, including the failures that returned null.
            progress.dismiss();
            progress = null;

            if (fileName != null) {
                DTPrinter.printWeb(context, fileName);
            }
        }
    }
}
