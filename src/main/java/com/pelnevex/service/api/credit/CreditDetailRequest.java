/*
 * Fetches the lender details of one credit application and replaces the local lender cache with
 * them. The constructor passes the dealer and application id to the base request and logs an API
 * event. execute rebuilds credit_lender_info_cache in one transaction, and setIntent returns the
 * application id with the result.
 */
package com.pelnevex.service.api.credit;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.pelnevex.persistence.CreditLenderInsert;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.AnalyticsHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditDetailRequest extends AbstractDTRequest<JSONObject> {

    /**
     * Application id, returned through setIntent as bundle_app_id.
     */
    private final String appId;

    public CreditDetailRequest(RequestInitializer init, String appId) {
        super(init, "dtcanada", "mobility", "creditapp", "detail", DealerId, appId);
        this.appId = appId;
        AnalyticsHandler.sendAPIEvent("dtcanada/Mobility/CreditApp/detail");
    }

    @Override
    public void execute(JSONObject header, JSONObject body) throws Exception {
        // All three values come from the same CreditAppDetailInfo object, and every lender row is
        // stored with that application's AppId and Name.
        JSONArray results = body.optJSONObject("CreditAppDetailInfo").optJSONArray("CreditAppLenderDetails");
        String faId = body.optJSONObject("CreditAppDetailInfo").optString("AppId");
        String name = body.optJSONObject("CreditAppDetailInfo").optString("Name");
        SQLiteDatabase db = DTPersistence.open();
        try {
            db.beginTransaction();
            // The whole cache is wiped, not just this application's rows, so only the most
            // recently fetched application's lenders remain; the delete and the inserts commit or
            // roll back together.
            db.delete("credit_lender_info_cache", null, null);
            final int c = results.length();
            for (int i = 0; i < c; i++) {
                CreditLenderInsert.insert(db, results.optJSONObject(i), faId, name);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_CREDIT_DETAIL;
    }

    @Override
    protected void setIntent(Intent intent) throws Exception {
        intent.putExtra("bundle_app_id", appId);
    }

}
