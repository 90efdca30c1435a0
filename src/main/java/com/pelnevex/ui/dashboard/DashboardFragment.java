/*
 * Shows the lender dashboard as a local HTML page fed through a JsDealerObject. The loader clears
 * the cached list tables and refreshes drawer counts. It then fills the object with lender.json
 * data, the saved time frame, the dealer name and a logo data URI. onLoadFinished binds that
 * object to the web view and loads the page. Calls from the page pick a time frame or open the
 * credit or contract drawer. A successful REQ_DASHBOARD result restarts the loader to redraw the
 * page.
 */
package com.pelnevex.ui.dashboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;

import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.DTService;
import com.pelnevex.service.api.dealership.LenderRequest;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.main.drawer.DrawerFragment;
import com.pelnevex.ui.main.drawer.contract.ContractDrawerFragment;
import com.pelnevex.ui.main.drawer.credit.CreditDrawerFragment;
import com.pelnevex.ui.widget.DTDialogBuilder;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.ObjectLoader;

import java.io.ByteArrayOutputStream;

public class DashboardFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<JsDealerObject>, JsDealerObject.DTLenderDashboard, DataChangeReceiver.OnDataChangeListener {
    /**
     * Taken from CommonUtil per instance, so each dashboard uses its own loader slot.
     */
    private final int loaderId;
    private DrawerLayout drawerLayout;
    private View progress;
    private DTWebView webView;

    public DashboardFragment() {
        loaderId = CommonUtil.getLoaderId();
    }

    public static BaseFragment getInstance(boolean store) {
        return new DashboardFragment().arguments(BundleBuilder.create("bundle_store", store));
    }

    public void restartLoader() {
        getLoaderManager().restartLoader(loaderId, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dashboard_fragment, container, false);
        webView = (DTWebView) v.findViewById(R.id.webview);
        progress = v.findViewById(android.R.id.progress);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without bundle_store the page loads only after a later successful REQ_DASHBOARD result
        // restarts the loader.
        if (getArguments().getBoolean("bundle_store")) {
            restartLoader();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity a = getActivity();
        drawerLayout = (DrawerLayout) a.findViewById(R.id.drawer_layout);
    }

    @Override
    public Loader<JsDealerObject> onCreateLoader(int loaderId, Bundle params) {
        return new ObjectLoader<JsDealerObject>(getActivity()) {
            @Override
            public JsDealerObject loadInBackground() {
                SQLiteDatabase db = DTPersistence.open();
                // The cached list tables are emptied before updateCounts, so the drawer counts are
                // computed from the emptied tables.
                db.delete("bureau_meta_cache", null, null);
                db.delete("bureau_app_cache", null, null);
                db.delete("credit_meta_cache", null, null);
                db.delete("credit_app_cache", null, null);
                db.delete("contract_meta_cache", null, null);
                db.delete("customer_cache", null, null);
                Context context = getContext();
                DrawerFragment.updateCounts(context);
                JsDealerObject jdo = new JsDealerObject();
                jdo.data = CommonUtil.readFile(context, "lender.json");
                // Points at index.html in the app's private "dashboard" directory.
                jdo.path = "file:///" + context.getDir("dashboard", Context.MODE_PRIVATE).getAbsolutePath() + "/index.html";
                DTAuthUtil authUtil = new DTAuthUtil(context);
                jdo.time = authUtil.get("TimeFrame");
                // With no saved choice, the time frame falls back to the current-month caption.
                if (TextUtils.isEmpty(jdo.time)) {
                    jdo.time = context.getString(LenderRequest.TimeFrame.CURRENT_MONTH.resId);
                }
                jdo.name = authUtil.get("DealerName");
                jdo.image = authUtil.get("PartnerLogo");
                // With no stored logo, the bundled no_logo drawable is used. A non-bitmap drawable
                // is first drawn onto an ARGB bitmap at its intrinsic size.
                if (TextUtils.isEmpty(jdo.image)) {
                    // fall back to the bundled logo, cached as a data URI
                    Drawable d = context.getResources().getDrawable(R.drawable.no_logo);
                    Bitmap hidpi;
                    if (d instanceof BitmapDrawable) {
                        hidpi = ((BitmapDrawable) d).getBitmap();
                    } else {
                        hidpi = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(hidpi);
                        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        d.draw(canvas);
                    }
                    // Sized from the bitmap's byte count, which is enough for the PNG output
                    // without regrowing.
                    ByteArrayOutputStream out = new ByteArrayOutputStream(hidpi.getByteCount());
                    hidpi.compress(Bitmap.CompressFormat.PNG, 100, out);
                    try {
                        String image = "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
                        // The data URI is stored as PartnerLogo, so later loads reuse it and skip
                        // the encoding.
                        authUtil.set("PartnerLogo", image);
                        jdo.image = image;
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    } finally {
                        CommonUtil.close(out);
                    }
                }
                return jdo;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<JsDealerObject> loader, JsDealerObject jdo) {
        webView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        // The listener is set before the object is exposed, so page actions always reach this
        // fragment.
        jdo.setListener(this);
        webView.init(jdo);
        webView.loadUrl(jdo.path);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Clears the WebView cache after each page finishes.
                view.clearCache(true);
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<JsDealerObject> loader) {
    }

    @Override
    public void switchTimeFrame() {
        final FragmentActivity a = getActivity();
        // Must stay in the declaration order of LenderRequest.TimeFrame, because the chosen index
        // picks values()[which] below and is sent as bundle_param.
        String[] data = { getString(LenderRequest.TimeFrame.CURRENT_MONTH.resId), getString(LenderRequest.TimeFrame.PREVIOUS_MONTH.resId), getString(LenderRequest.TimeFrame.LAST_8_WEEKS.resId), getString(LenderRequest.TimeFrame.YEAR_TO_DATE.resId) };
        final DTDialogBuilder builder = new DTDialogBuilder(a).setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, data), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Context context = getActivity();
                Intent intent = DTService.getServiceIntent(context, DTService.REQ_DASHBOARD).putExtra("bundle_param", which);
                context.startService(intent);
                String caption = getString(LenderRequest.TimeFrame.values()[which].resId);
                // The caption saved here is what the loader reads back as the current time frame.
                new DTAuthUtil(context).set("TimeFrame", caption);
                // The spinner replaces the page until onDataChange sees the REQ_DASHBOARD result.
                progress.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        });
        // Bridge calls from the page arrive off the UI thread, so the dialog is shown through
        // runOnUiThread.
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

    @Override
    public void openCreditDecision() {
        final MainActivity activity = (MainActivity) getActivity();
        Intent intent = DTService.getServiceIntent(activity, DTService.REQ_CREDIT_LIST);
        activity.startService(intent);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseFragment fragment = new CreditDrawerFragment().arguments(BundleBuilder.create("bundle_param", true));
                FragmentManager fm = activity.getSupportFragmentManager();
                // findFragmentById still returns the current drawer fragment, so one transaction
                // adds the new drawer and detaches the old one.
                fm.beginTransaction().add(R.id.drawer_frame, fragment, fragment.getTagString()).detach(fm.findFragmentById(R.id.drawer_frame)).commit();
                drawerLayout.openDrawer(Gravity.START);
            }
        });
    }

    @Override
    public void openContract() {
        final MainActivity activity = (MainActivity) getActivity();
        Intent intent = DTService.getServiceIntent(activity, DTService.REQ_CONTRACT_LIST);
        activity.startService(intent);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseFragment fragment = new ContractDrawerFragment().arguments(BundleBuilder.create("bundle_param", true));
                FragmentManager fm = activity.getSupportFragmentManager();
                fm.beginTransaction().add(R.id.drawer_frame, fragment, fragment.getTagString()).detach(fm.findFragmentById(R.id.drawer_frame)).commit();
                drawerLayout.openDrawer(Gravity.START);
            }
        });
    }

    @Override
    public void onDataChange(Bundle data) {
        int request = data.getInt("request");
        switch (request) {
        case DTService.REQ_BUREAU_LIST:
        case DTService.REQ_CREDIT_LIST:
        case DTService.REQ_CONTRACT_LIST:
            // Drawer counts are refreshed only when the list request succeeded.
            if (data.getBoolean("success")) {
                DrawerFragment.updateCounts(getActivity());
            }
            break;
        case DTService.REQ_DASHBOARD:
            if (data.getBoolean("success")) {
                // On success the loader rebuilds the page. On failure the error is toasted and the
                // old page is shown again.
                restartLoader();
            } else {
                new PopupToast(getActivity()).show(data);
                webView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            }
            break;
        }
    }
}
