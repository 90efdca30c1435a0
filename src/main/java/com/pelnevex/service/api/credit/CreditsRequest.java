/*
 * Fetches one unfiltered page of credit applications, caches it, and broadcasts how many
 * non-recent applications are cached. Page 1 clears the rows with recent_customer=0 before
 * inserting, and later pages append. After the transaction ends, a COUNT query runs and its result
 * is sent through LocalBroadcastManager with the action com.pelnevex.intent.data.
 */
package com.pelnevex.service.api.credit;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.bulk.EmplInfoInsert;
import com.pelnevex.persistence.util.MetaTable;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.AnalyticsHandler;
import com.pelnevex.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditsRequest extends AbstractDTRequest<JSONObject> {

    public static final int PAGE_SIZE = 20;

    private final boolean clear;

    public CreditsRequest(RequestInitializer init, int page) {
        this(init, PAGE_SIZE, page);
    }

    public CreditsRequest(RequestInitializer init, int pageSize, int page) {
        super(init, "dtcanada", "mobility", "creditapp", "list", DealerId, String.valueOf(pageSize), String.valueOf(page), 180);
        // Only page 1 clears the cache, so later pages add to it.
        this.clear = page == 1;
        AnalyticsHandler.sendAPIEvent("dtcanada/Mobility/CreditApp/list");
    }

    @Override
    public void execute(JSONObject header, JSONObject body) throws Exception {
        JSONArray array;
        try {
            array = body.optJSONArray("CreditApps");
        } catch (NullPointerException e) {
            throw new Exception(header.getString("StatusMessage"));
        }
        final int c = array.length();
        // No keyword is passed here, unlike the search request. The last flag is true whenever the
        // row count is not 20.
        MetaTable.handleHeader(header, "credit_meta_cache", null, clear, c != PAGE_SIZE);
        SQLiteDatabase db = DTPersistence.open();
        EmplInfoInsert insert = new EmplInfoInsert(db, false);
        try {
            db.beginTransaction();
            if (clear) {
                // Only rows with recent_customer=0 are removed, so rows with any other value
                // survive the refresh.
                db.delete("credit_app_cache", "recent_customer=0", null);
            }
            for (int i = 0; i < c; i++) {
                insert.insert(array.optJSONObject(i));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            CommonUtil.close(insert);
        }
        Intent intent = new Intent("com.pelnevex.intent.data");
        // This runs only after the transaction ended without an exception, because an exception
        // from the try block leaves the method after the finally block and no broadcast is sent.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM credit_app_cache WHERE recent_customer=0", null);
        // If the cursor has no row, the broadcast still goes out, but without bundle_credit_count.
        if (cursor.moveToFirst()) {
            intent.putExtra("bundle_credit_count", cursor.getInt(0));
        }
        cursor.close();
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_CREDIT_LIST;
    }

}
