/*
 * Shows the server-hosted notification list in a WebView and turns page events into native
 * actions. onCreateView builds the page URL from the stored user code, dealer id, device language
 * and optional message id, then loads it while the WebView stays hidden. handleWebViewBridge has
 * to run before that load. It installs a WebViewClient that broadcasts a logoff when cookies,
 * error headers or a failing URL show the session ended, and it registers the bridge functions the
 * page calls. Those functions toggle the spinner and WebView, clear notifications, log analytics
 * and, for clicked items, open a lead list, a credit summary or an alert dialog.
 */
package com.pelnevex.ui.notifications.list;

import android.app.AlertDialog;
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
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.credit.detail.summary.CreditSummaryFragment;
import com.pelnevex.ui.leads.LeadListFragment;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.widget.DTDialogBuilder;
import com.pelnevex.util.AnalyticsHandler;
import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.DTUtil;
import com.pelnevex.util.NotificationCenter;
import com.pelnevex.util.WebViewBridge;

import java.util.Locale;
import java.util.Map;

public class NotificationListFragment extends BaseFragment {

    /**
     * Created in onCreateView and read again by navigateToLead for the dealer name, so navigation
     * relies on onCreateView having run first.
     */
    private DTAuthUtil authUtil;
    private WebViewBridge webViewBridge;
    private WebView webView;
    /**
     * Spinner that the bridge callbacks show and hide as the page loads its list.
     */
    private View progress;

    /**
     * Stores the back-stack flag under bundle_store and the message id under bundle_id only when
     * it is non-null, so getMessageId returns null when no id was passed.
     */
    public static BaseFragment getInstance(boolean storeBackStack, String messageId) {
        Bundle bundle = BundleBuilder.create("bundle_store", storeBackStack);

        if (messageId != null)
            bundle.putString("bundle_id", messageId);

        return new NotificationListFragment().arguments(bundle);
    }

    private String getMessageId() {
        return getArguments().getString("bundle_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        AnalyticsHandler.screenView("NotificationList");

        View dashboardView = inflater.inflate(R.layout.base_webview_fragment, container, false);
        webView = (WebView) dashboardView.findViewById(R.id.webView);
        progress = dashboardView.findViewById(R.id.progress);

        // Stays hidden until the page calls listFinishedLoading, so the half-built page is not
        // seen behind the spinner.
        webView.setVisibility(View.INVISIBLE);

        // The bridge and client are set up before loadUrl below, so the page's first calls and
        // cookie checks are caught.
        handleWebViewBridge();

        authUtil = new DTAuthUtil(getActivity());

        String uid = authUtil.get("UserCode");
        String did = authUtil.get("DealerId");
        String lang = Locale.getDefault().getLanguage();

        String serverUrl = CommonUtil.getConfiguration(getActivity(), "Server", "ServerUrl");
        // The parameters come after the hash, so they go to the page's client-side route and are
        // not sent to the server. For example, dealer D1, user U1 and English give
        // ...#/?dealerId=D1&userId=U1&lang=en.
        String url = serverUrl + "/dtcanada/mobility/content/html/dist/#/?dealerId="+did+"&userId="+uid+"&lang="+lang;

        String messageId = getMessageId();
        if (messageId != null) {
            Log.d("dt", "get the message id " + messageId);
            // Added only for a non-null id; for example, id 55 appends &msgId=55.
            url += "&msgId=" + messageId;
        }

        if ("PROD".equalsIgnoreCase("QA"))
            url += "&sendLog=true";

        Log.d("dt", "url is " + url);

        webView.loadUrl(url);

        // Opening the list clears notifications through NotificationCenter; the refreshedList
        // bridge call does the same.
        NotificationCenter.getInstance(getContext()).clearNotifications();

        return dashboardView;
    }

    private void handleWebViewBridge() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webViewBridge = new WebViewBridge(webView);

        // Each logoff check ends the session through DTUtil.broadcastLogoff. It fires on a
        // LOGGEDOFF cookie at page start or finish, on LOGGEDOFF anywhere in an HTTP error's
        // headers, or on a failing URL containing login.fcc.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // getCookie returns null when no cookie is stored for the URL, hence the null
                // check.
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null && cookies.contains("LOGGEDOFF")) {
                    // Loading stops before the logoff is broadcast.
                    view.stopLoading();
                    DTUtil.broadcastLogoff(view.getContext());
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Map<String,String> headers = null;
                // Headers are read only on Lollipop or later. The match runs on the map's text
                // form, so LOGGEDOFF in either a header name or a header value counts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    headers = errorResponse.getResponseHeaders();

                if (headers.toString().contains("LOGGEDOFF"))
                    DTUtil.broadcastLogoff(view.getContext());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (failingUrl.contains("login.fcc"))
                    DTUtil.broadcastLogoff(view.getContext());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.w("dt", "!!!!!!!!!!!ssl error " + error.getPrimaryError() + ": " + error.toString());
                // Cancelling refuses the page with the bad certificate. The dialog only informs
                // the user, and its OK button does nothing else.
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

        // The page calls this under the name refreshedList; it clears notifications the same way
        // onCreateView does.
        webViewBridge.registerFunction("refreshedList", new WebViewBridge.WVBFunction() {
            @Override
            public Object call(Object parameter) {
                NotificationCenter.getInstance(getContext()).clearNotifications();

                return null;
            }
        });

        webViewBridge.registerFunction("itemExpanded", new WebViewBridge.WVBFunction() {
            @Override
            public Object call(Object parameter) {
                AnalyticsHandler.sendNotificationEvent("NotificationExpanded");
                return null;
            }
        });

        webViewBridge.registerFunction("listFinishedLoading", new WebViewBridge.WVBFunction() {
            @Override
            public Object call(Object parameter) {
                // Ends the loading state set up in onCreateView by hiding the spinner and
                // revealing the WebView.
                progress.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.VISIBLE);

                return null;
            }
        });

        webViewBridge.registerFunction("listStartedLoading", new WebViewBridge.WVBFunction() {
            @Override
            public Object call(Object parameter) {
                // Only shows the spinner; the WebView keeps its current visibility.
                progress.setVisibility(View.VISIBLE);

                return null;
            }
        });

        webViewBridge.registerFunction("listItemClicked", new WebViewBridge.WVBFunction() {
            @Override
            public Object call(Object parameter) {
                // The parameter must be a map with a MsgType entry. LeadID, AppID, LenderID and
                // ProductType are converted with toString for every item type, so all four must be
                // present even for plain messages.
                Map<String, Object> paramsMap = (Map<String, Object>) parameter;

                String type = (String) paramsMap.get("MsgType");

                String title = (String) paramsMap.get("MsgTitle");
                String msg = (String) paramsMap.get("MsgDesc");

                Log.d("dt", "testing here " + paramsMap.toString());

                String leadId = paramsMap.get("LeadID").toString();
                String appId = paramsMap.get("AppID").toString();
                String lenderId = paramsMap.get("LenderID").toString();
                String prodType = paramsMap.get("ProductType").toString();

                Log.d("dt", "key set is " + paramsMap.keySet());

                if (type.equalsIgnoreCase("Lead")) {
                    String lid = leadId;
                    // If the id text contains .0, its last two characters are dropped; for
                    // example, 1234.0 becomes 1234.
                    if (leadId.contains(".0")) {
                        lid = leadId.substring(0, leadId.length() - 2);
                    }

                    navigateToLead(lid);
                }
                else if (type.equalsIgnoreCase("CreditApp")) {
                    String aid = appId;
                    if (appId.contains(".0")) {
                        aid = appId.substring(0, appId.length() -2);
                    }

                    // The subtitle is the last name, a comma and the first name; for example,
                    // Smith, Jo.
                    String subTitle = paramsMap.get("AppplicantLastName").toString() + ", " + paramsMap.get("AppplicantFirstName").toString();

                    navigateToCreditApp(aid, lenderId, prodType, subTitle);
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(title);
                    builder.setMessage(msg);
                    builder.setPositiveButton(getString(android.R.string.ok), null);
                    builder.show();
                }

                return null;
            }
        });
    }

    /**
     * Opens LeadListFragment for the id, titled with the leads label, a dash and the stored dealer
     * name.
     */
    private void navigateToLead(String id) {
        MainActivity activity = (MainActivity) getActivity();
        BaseFragment fragment = LeadListFragment.getInstance(id);

        navigateToFragment(fragment, getString(R.string.leads) + " - " + authUtil.get("DealerName"), null);
    }

    private void navigateToCreditApp(String appId, String lenderId, String prodType, String subTitle) {
        MainActivity activity = (MainActivity) getActivity();

        // Starts DTService with REQ_CREDIT_DETAIL for the app id before showing the summary
        // fragment.
        activity.startService(DTService.getServiceIntent(activity, DTService.REQ_CREDIT_DETAIL).putExtra("bundle_app_id", appId));

        BaseFragment fragment = CreditSummaryFragment.getInstance(appId, lenderId, prodType);

        navigateToFragment(fragment, getString(R.string.credit_decisions), subTitle);
    }

    /**
     * Replaces content_frame and adds the change to the back stack, so Back returns to this list.
     * It then sets the activity's title and subtitle.
     */
    private void navigateToFragment(BaseFragment fragment, String title, String subTitle) {
        MainActivity activity = (MainActivity) getActivity();

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.content_frame, fragment, fragment.getTagString()).addToBackStack(null).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();

        activity.setTitleClosed(title, subTitle);
    }

}
