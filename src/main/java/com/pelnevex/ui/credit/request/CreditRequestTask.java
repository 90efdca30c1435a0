/*
 * Records an analytics screen view, then returns the credit-application server URL for a new
 * application when the first argument is null or empty, or for editing that id otherwise. For
 * example, id "42" gives server + "/Applications/edit/applicant/42/Y".
 */
package com.pelnevex.ui.credit.request;

import android.content.Context;
import android.text.TextUtils;

import com.pelnevex.util.CommonUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class CreditRequestTask extends CommonUtil.AsyncTask<String, Void, String> {
    private final Context context;

    public CreditRequestTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... appIds) {
        final Tracker tracker = CommonUtil.getTracker(context);
        tracker.setScreenName("Applications/edit");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        String server = CommonUtil.getConfiguration(context, "Server", "CreditAppServerUrl");
        // Only the first argument is read. The server base comes from the
        // Server/CreditAppServerUrl configuration entry.
        return TextUtils.isEmpty(appIds[0]) ? (server + "/Applications/Create/Applicant?newApp=Y") : (server + "/Applications/edit/applicant/" + appIds[0] + "/Y");
    }
}
