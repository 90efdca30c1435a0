/*
 * Shows the lead management web pages in a WebView: the lead list when no lead id was given,
 * otherwise that lead's page. The URL is built from the configured LeadUrl server plus language,
 * stored dealer id and a mobile flag. A WebViewClient hides the progress view when a page
 * finishes, logs screen views, broadcasts a logoff when it sees a LOGGEDOFF cookie or a failing
 * login.fcc request, and refuses pages with SSL errors. On KitKat and newer, injected script
 * reports lead conversions through a JavaScript bridge to convertedLead, which records an
 * analytics event.
 */
package com.pelnevex.ui.leads;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnevex.R;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.widget.DTDialogBuilder;
import com.pelnevex.util.AnalyticsHandler;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.DTUtil;

import java.util.Locale;

public class LeadListFragment extends BaseFragment implements JsLeadObject.DTLeadList {

    private WebView webView;
    private View progress;

    public static BaseFragment getInstance(String leadId) {
        Bundle bundle = new Bundle();
        // Without an id the argument is absent, so getLeadId returns null and the list page is
        // loaded.
        if(leadId != null) {
            bundle.putString("bundle_lead_id", leadId);
        }
        return new LeadListFragment().arguments(bundle);
    }

    public LeadListFragment() {}

    public String getLeadId() {
        return getArguments().getString("bundle_lead_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.base_webview_fragment, container, false);
        webView =(WebView)view.findViewById(R.id.webView);
        progress = view.findViewById(R.id.progress);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);

                // evaluateJavascript exists only from KitKat on, so older devices get no
                // conversion tracking.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The script hooks the convert button so that, once it is clicked, a click on
                    // the confirm button calls the bridge registered as dtConversionListener
                    // below.
                    webView.evaluateJavascript("if (document.getElementById(\"btnConvert\")) {" +
                            "var button = document.getElementById(\"btnConvert\");" +
                            "button.addEventListener(\"click\", function() {" +
                                "if (document.getElementById(\"btnLeadConvert\")) {" +
                                    "var actButton = document.getElementById(\"btnLeadConvert\");" +
                                    "actButton.addEventListener(\"click\", function() {" +
                                        "dtConversionListener.convertedLead();" +
                                    "}, false);" +
                                "}" +
                            "},false);" +
                            "}", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {

                                }
                            });
                }

                // A LOGGEDOFF marker in this URL's cookies means the server session has ended, so
                // loading stops and the app is told to log off.
                if(CookieManager.getInstance().getCookie(url) != null && CookieManager.getInstance().getCookie(url).contains("LOGGEDOFF")) {
                    view.stopLoading();
                    DTUtil.broadcastLogoff(view.getContext());
                }
            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if(failingUrl.contains("login.fcc")) {
                    DTUtil.broadcastLogoff(view.getContext());
                }
            }

            public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
                Log.w("dt", "!!!!!!!!!!!ssl error " + error.getPrimaryError() +  ": " + error.toString());
                // Cancelling refuses the page; the dialog only informs, and its OK button does
                // nothing more.
                handler.cancel();
                new DTDialogBuilder(getActivity())
                    .setMessage(R.string.ssl_certificate_error)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).show();

            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Any URL containing myleads counts as the list screen, anything else as a detail
                // screen.
                if(url.contains("myleads")) {
                    AnalyticsHandler.screenView("LeadList");
                } else {
                    AnalyticsHandler.screenView("LeadDetail");
                }
                if(CookieManager.getInstance().getCookie(url) != null &&CookieManager.getInstance().getCookie(url).contains("LOGGEDOFF")) {
                    view.stopLoading();
                    DTUtil.broadcastLogoff(view.getContext());
                }
            }

        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        JsLeadObject data = new JsLeadObject();
        data.setListener(this);
        // This name must match the object the injected script calls.
        webView.addJavascriptInterface(data, "dtConversionListener");

        String dealerId = new DTAuthUtil(getActivity()).get("DealerId");
        String lang = Locale.getDefault().getLanguage();
        String baseUrl = CommonUtil.getConfiguration(getActivity(), "Server", "LeadUrl");
        String actualUrl;
        if (getLeadId() == null) {
            actualUrl = baseUrl + "/LeadManagement/myleads/index";
        } else {
            actualUrl = baseUrl + "/LeadManagement/lead/index/" + getLeadId();
        }

        // For lead id 42 and language en the URL ends
        // /LeadManagement/lead/index/42?lang=en&dealerId=<dealer id>&ismobile=Y.
        actualUrl += "?lang=" + lang + "&dealerId=" + dealerId + "&ismobile=Y";

        Log.d("dt", "actual url is " + actualUrl);
        webView.loadUrl(actualUrl);

        return view;
    }

    @Override
    public void convertedLead() {
        // Reached through the bridge when the page reports a confirmed conversion.
        AnalyticsHandler.sendEvent("Leads", "ConvertLead");
    }
}
