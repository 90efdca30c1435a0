/*
 * Shows the server-hosted notification settings page in a WebView and reacts to what the page
 * reports. onCreateView runs handleWebViewBridge first, then loads the settings URL built from the
 * user code and device language. The WebView and Chrome clients broadcast a logoff when cookies,
 * error headers, a failing URL or a console message show the session ended. When the page calls
 * settingSaved, the fragment sends analytics describing the new settings. Both settingSaved and
 * settingCanceled leave through goBack, which replaces the content with a screen chosen by the
 * stored user type.
 */
package com.pelnevex.ui.notifications.settings;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnevex.R;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.dashboard.DashboardFragment;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.recent.RecentCustomerFragment;
import com.pelnevex.ui.widget.DTDialogBuilder;
import com.pelnevex.util.AnalyticsHandler;
import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.DTUtil;
import com.pelnevex.util.WebViewBridge;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NotificationSettingsFragment extends BaseFragment {
    /**
     * Created in onCreateView; goBack later reads UserType and DealerName from it.
     */
    private DTAuthUtil authUtil;
    private WebViewBridge webViewBridge;
    private WebView webView;
    private View progress;

    /**
     * Only the back-stack flag is stored, because this screen takes no message id.
     */
    public static BaseFragment getInstance(boolean storeBackStack) {

        return new NotificationSettingsFragment().arguments(BundleBuilder.create("bundle_store", storeBackStack));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        AnalyticsHandler.screenView("NotificationSettings");

        View dashboardView = inflater.inflate(R.layout.base_webview_fragment, container, false);
        webView = (WebView) dashboardView.findViewById(R.id.webView);
        progress = dashboardView.findViewById(R.id.progress);

        handleWebViewBridge();

        authUtil = new DTAuthUtil(getActivity());

        String uid = authUtil.get("UserCode");
        String prefLang = Locale.getDefault().getLanguage();
        String serverUrl = CommonUtil.getConfiguration(getActivity(), "Server", "ServerUrl");
        // Uses the settings route after the hash; for example, user U1 in French gives
        // ...#/settings?userId=U1&lang=fr.
        String url = serverUrl + "/dtcanada/mobility/content/html/dist/#/settings?userId=" + uid +"&lang=" + prefLang;

        Log.d("dt", "actual URL is " + url);

        webView.loadUrl(url);

        return dashboardView;
    }

    private void handleWebViewBridge() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webViewBridge = new WebViewBridge(webView);

        // Any console message containing unauthorized, in any letter case, ends the session.
        // Returning true marks each message as handled, so WebView does not log it itself.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("dt", "message is " + consoleMessage.message());
                if (consoleMessage.message().toLowerCase().contains("unauthorized"))
                    DTUtil.broadcastLogoff(webView.getContext());

                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner hides as soon as the page finishes loading here, while the list
                // screen waits for a bridge call.
                progress.setVisibility(View.GONE);

                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null && cookies.contains("LOGGEDOFF")) {
                    view.stopLoading();
                    DTUtil.broadcastLogoff(view.getContext());
                }
            }

            // Passes the request's error code, description and URL to the older overload, so the
            // login.fcc check lives in one place.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.d("dt", "error received " + error.toString());

                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Headers are read only on Lollipop or later, and the LOGGEDOFF match runs on the
                // map's whole text form.
                Map<String,String> headers = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    headers = errorResponse.getResponseHeaders();

                Log.d("dt", "keys are " + headers.keySet().toString());

                if (headers.toString().contains("LOGGEDOFF"))
                    DTUtil.broadcastLogoff(view.getContext());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Log.d("dt", "received error here " + failingUrl);

                if (failingUrl.contains("login.fcc"))
                    DTUtil.broadcastLogoff(view.getContext());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.w("dt", "!!!!!!!!!!!ssl error " + error.getPrimaryError() + ": " + error.toString());
                handler.cancel();

                DTDialogBuilder builder = new DTDialogBuilder(getActivity());
                builder.setMessage(R.string.ssl_certificate_error).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null && cookies.contains("LOGGEDOFF")) {
                    view.stopLoading();
                    DTUtil.broadcastLogoff(view.getContext());
                }
            }
        });

        // The page passes newSettings and oldSetting lists that are paired by position, so
        // oldSetting needs an entry at every index of newSettings. Each entry is a map with
        // Settingname and Settingvalue.
        webViewBridge.registerFunction("settingSaved", new WebViewBridge.WVBFunction() {
            @Override
            public Object call(Object parameter) {
                Map<String, Object> paramsMap = (Map<String, Object>) parameter;
                List<Object> newSettings = (List<Object>) paramsMap.get("newSettings");
                List<Object> oldSettings = (List<Object>) paramsMap.get("oldSetting");

                // Builds a summary such as [A: x, B: off], with each name passed through
                // valueForAnalytics first.
                StringBuilder sb = new StringBuilder();
                sb.append("[");

                String separator = ": ";

                for (int i = 0; i < newSettings.size(); i++) {
                    Map<String, String> setting = (Map<String, String>) newSettings.get(i);
                    Map<String, String> oldSetting =  (Map<String, String>) oldSettings.get(i);

                    String name = valueForAnalytics(setting.get("Settingname"));

                    sb.append(name);
                    sb.append(separator);
                    sb.append(setting.get("Settingvalue"));

                    // A comma goes between entries but not after the last one.
                    if (i < newSettings.size() - 1)
                        sb.append(", ");

                    String val = setting.get("Settingvalue");
                    // A Disabled event is sent only when a setting turns off from some other
                    // value, compared ignoring case; a setting that was already off sends nothing.
                    if (val.equalsIgnoreCase("off") && !oldSetting.get("Settingvalue").equalsIgnoreCase("off"))
                        AnalyticsHandler.sendNotificationEvent(name + "-" + "Disabled");
                }

                sb.append("]");

                // The summary is sent as the value at index 7 of the SaveSettings event.
                HashMap<Integer, String> indexes = new HashMap<>();
                indexes.put(7, sb.toString());
                AnalyticsHandler.sendNotificationEvent("SaveSettings", indexes);

                // The fragment leaves only after the analytics are sent.
                goBack();
                return null;
            }
        });

        webViewBridge.registerFunction("settingCanceled", new WebViewBridge.WVBFunction() {
            @Override
            public Object call(Object parameter) {

                goBack();
                return null;
            }
        });
    }

    /**
     * User type L goes to DashboardFragment with the title cleared. Every other type, including a
     * missing one, goes to RecentCustomerFragment titled with the dealer name. The new screen
     * replaces content_frame and is added to the back stack.
     */
    private void goBack() {
        BaseFragment fragment = null;

        if ("L".equalsIgnoreCase(authUtil.get("UserType"))) {
            fragment = DashboardFragment.getInstance(true);
            ((MainActivity) getActivity()).setTitleClosed(null, null);
        }
        else {
            fragment = RecentCustomerFragment.getInstance(true);
            ((MainActivity) getActivity()).setTitleClosed(authUtil.get("DealerName"), null);
        }

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.content_frame, fragment, fragment.getTagString()).addToBackStack(null).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    /**
     * Maps a known two-letter setting code to its localized string resource. An unknown code, such
     * as XY, is returned unchanged. The name must not be null, since a switch on a null String
     * throws.
     */
    String valueForAnalytics(String name) {
        int id = -1;
        switch (name) {
            case "CA":
                id = R.string.CA;
                break;
            case "PP":
                id = R.string.PP;
                break;
            case "QT":
                id = R.string.QT;
                break;
            case "DE":
                id = R.string.DE;
                break;
            case "EA":
                id = R.string.EA;
                break;
            case "AP":
                id = R.string.AP;
                break;
            case "DR":
                id = R.string.DR;
                break;
            case "SU":
                id = R.string.SU;
                break;
            case "DI":
                id = R.string.DI;
                break;
            case "CP":
                id = R.string.CP;
                break;
            case "AD":
                id = R.string.AD;
                break;
            case "BK":
                id = R.string.BK;
                break;
            case "WD":
                id = R.string.WD;
                break;
            case "AS":
                id = R.string.AS;
                break;

            // Returns early, so getString is never called with the -1 starting value.
            default:
                return name;
        }

        name = getString(id);
        return name;
    }
}
