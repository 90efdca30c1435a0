/*
 * Runs the create-or-edit screen for a credit application inside a WebView and follows the page
 * flow until the application is saved or submitted. CreditRequestTask builds the start URL off the
 * UI thread. Its onPostExecute resets cookies, seeds the session token and dealer code, and loads
 * the page. The WebViewClient watches navigation for save, submit and error URLs. On a save or
 * submit it starts the credit-list and dealership refreshes and keeps the spinner up. onDataChange
 * waits for both refreshes, then swaps in the next fragment and updates the credit drawer.
 */
package com.pelnevex.ui.credit.request;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.credit.detail.summary.CreditSummaryFragment;
import com.pelnevex.ui.main.drawer.credit.CreditAdapter;
import com.pelnevex.ui.main.drawer.credit.CreditDrawerFragment;
import com.pelnevex.ui.widget.DTDialogBuilder;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.DTUtil;

@SuppressLint("SetJavaScriptEnabled")
public class CreditRequestFragment extends BaseFragment implements DataChangeReceiver.OnDataChangeListener {
    /**
     * Picks app_id from the credit_app_cache row with the smallest _id. onDataChange falls back to
     * it when the fragment was opened without an application id.
     */
    private static final String query = "SELECT app_id FROM credit_app_cache WHERE _id IN (SELECT MIN(_id) FROM credit_app_cache)";
    private ProgressDialog progress;
    private WebView webview;
    private DTAuthUtil authUtil;
    /**
     * credit and recent become true as the REQ_CREDIT_LIST and REQ_DEALERSHIP refreshes report
     * back. saved is set once a save, submit or error URL is reached, and it lets safeCommit skip
     * the leave confirmation.
     */
    private boolean credit, recent, saved;
    /**
     * Stays null until a save or submit URL is seen. It then decides which fragment replaces this
     * one and which message is toasted.
     */
    private Status status = null;

    private enum Status {
        SAVE(R.string.application_saved), SUBMIT(R.string.application_submitted);

        public final int resId;

        private Status(int resId) {
            this.resId = resId;
        }
    }

    public static BaseFragment getInstance(String appId) {
        return new CreditRequestFragment().arguments(BundleBuilder.create("bundle_app_id", appId));
    }

    public String getAppId() {
        return getArguments().getString("bundle_app_id");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The CookieSyncManager instance must exist before getInstance is used in onResume,
        // onPause and the page callbacks.
        CookieSyncManager.createInstance(activity);
        authUtil = new DTAuthUtil(activity);
        progress = new ProgressDialog(activity);
        // Not cancelable, so the user cannot dismiss it while a save or submit waits for the two
        // service refreshes.
        progress.setCancelable(false);
        progress.setMessage(activity.getString(R.string.loading));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webview = (WebView) inflater.inflate(R.layout.a_webview, container, false);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.w("dt", "!!!!!!!!!!!ssl error " + error.getPrimaryError() + ": " + error.toString());
                // Cancelling refuses to load the page with the certificate error. The dialog only
                // informs, and its OK button does nothing.
                handler.cancel();
                new DTDialogBuilder(getActivity()).setMessage(R.string.ssl_certificate_error).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean s = false;
                // An error URL sets only saved, not status, so it allows leaving without the
                // confirmation but triggers no refresh or navigation.
                if (url.contains("retrieved/TranSummary.aspx?Start=Y")) {
                    saved = true;
                    status = Status.SAVE;
                } else if (url.contains("loan_app/app_summary.aspx")) {
                    saved = true;
                    status = Status.SUBMIT;
                } else if (url.contains("common/Error/Index?")) {
                    saved = true;
                } else {
                    Log.w("dt", url);
                }
                // status keeps its value, so after the first save or submit every later URL also
                // returns true. Returning true stops the WebView from loading the URL; the result
                // is handled in onDataChange instead.
                if (status != null) {
                    s = true;
                    Context context = getActivity();
                    context.startService(DTService.getServiceIntent(context, DTService.REQ_CREDIT_LIST));
                    context.startService(DTService.getServiceIntent(context, DTService.REQ_DEALERSHIP));
                    if (!progress.isShowing()) {
                        progress.show();
                    }
                }
                return s;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                String cookie = CookieManager.getInstance().getCookie(url);
                // A LOGGEDOFF cookie on the starting URL stops the load and broadcasts a logoff
                // instead of showing the page.
                if (cookie != null && cookie.contains("LOGGEDOFF")) {
                    view.stopLoading();
                    DTUtil.broadcastLogoff(view.getContext());
                } else if (!progress.isShowing()) {
                    progress.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                CookieSyncManager.getInstance().sync();
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) {
                    // keep the latest session token for later requests
                    for (String row : cookie.split(";\\s*")) {
                        String[] text = row.split("=");
                        if (text.length == 2 && "SMSESSION".equalsIgnoreCase(text[0])) {
                            new DTAuthUtil(getActivity()).set("SMSession", text[1]);
                        }
                    }
                }
                // The spinner stays up on the save and submit summary URLs, because the wait only
                // ends in onDataChange.
                if (progress.isShowing() && !(url.contains("retrieved/TranSummary.aspx?Start=Y") || url.contains("loan_app/app_summary.aspx"))) {
                    progress.dismiss();
                }
            }
        });
        new CreditRequestTask(getActivity()) {
            protected void onPostExecute(String url) {
                CookieSyncManager.createInstance(getActivity());
                // All cookies are removed first, then the stored session token and dealer code are
                // set, so the first request carries only these values.
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager.getInstance().sync();
                CookieManager.getInstance().setAcceptCookie(true);
                CookieManager.getInstance().setCookie(".creditapp.example", String.format("SMSESSION=%s;", authUtil.get("SMSession")));
                CookieManager.getInstance().setCookie(url, String.format("CURRENTDEALERCODE=%s;", authUtil.get("DealerCode")));
                CookieSyncManager.getInstance().sync();
                webview.loadUrl(url);
            }
        }.executeOnExecutor(getArguments().getString("bundle_app_id"));
        return webview;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cookie syncing runs only while the fragment is resumed; onPause stops it again.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing cookies here means the next load starts only from what onPostExecute seeds from
        // authUtil.
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Commits the caller's transaction at once when saved is true. Otherwise it asks first: yes
     * commits, and no drops the transaction.
     */
    public void safeCommit(final FragmentTransaction transaction) {
        if (saved) {
            transaction.commit();
        } else {
            new DTDialogBuilder(getActivity()).setMessage(R.string.confirm_to_leave_create_application).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    transaction.commit();
                }
            }).setNegativeButton(android.R.string.no, null).show();
        }
    }

    @Override
    public void onDataChange(Bundle data) {
        int request = data.getInt("request");
        switch (request) {
        case DTService.REQ_DEALERSHIP:
            recent = true;
            break;
        case DTService.REQ_CREDIT_LIST:
            credit = true;
            break;
        }
        // Both refreshes must have reported, in either order, before the screen moves on.
        if (credit && recent) {
            progress.dismiss();
            String appId = getAppId();
            // The fallback reads the first cached application, so credit_app_cache needs at least
            // one row here.
            if (appId == null || appId.isEmpty()) {
                Cursor c = DTPersistence.query(query);
                c.moveToFirst();
                appId = c.getString(0);
                CommonUtil.closeCursor(c);
            }
            BaseFragment f = null;
            // SAVE reopens this fragment with the id so editing continues. SUBMIT shows the
            // summary of the application.
            if (status == Status.SAVE) {
                f = CreditRequestFragment.getInstance(appId);
            } else if (status == Status.SUBMIT) {
                f = CreditSummaryFragment.getInstance(appId, null, null);
            }
            getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.content_frame, f, f.getTagString()).commit();
            // When the credit drawer is in the drawer frame and has a view, its adapter is given
            // the current id and redrawn.
            Fragment md = getFragmentManager().findFragmentById(R.id.drawer_frame);
            if (md != null && md instanceof CreditDrawerFragment) {
                View view = md.getView();
                if (view != null) {
                    ListView lv = (ListView) view.findViewById(android.R.id.list);
                    CreditAdapter adapter = CommonUtil.getRawAdapter(lv);
                    adapter.setAppId(appId);
                    adapter.notifyDataSetChanged();
                }
            }
            Activity a = getActivity();
            // Requests the details of this application and toasts the saved or submitted message.
            a.startService(DTService.getServiceIntent(a, DTService.REQ_CREDIT_DETAIL).putExtra("bundle_app_id", appId));
            new PopupToast(a).show(status.resId);
        }
    }
}
