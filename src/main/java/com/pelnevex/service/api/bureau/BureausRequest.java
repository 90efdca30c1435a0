/*
 * Fetches one page of the dealer's credit bureau application list into bureau_app_cache and then
 * broadcasts the size of the cached list. Page 1 replaces the earlier list rows, later pages
 * append, and all writes for a page commit or roll back together. Unlike the search request, it
 * sets no intent extras and does not call setKeyword on the insert.
 */
package com.pelnevex.service.api.bureau;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.bulk.AbstractCompiledInsert;
import com.pelnevex.persistence.bulk.BureauAppInsert;
import com.pelnevex.persistence.util.MetaTable;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.AnalyticsHandler;
import com.pelnevex.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class BureausRequest extends AbstractDTRequest<JSONObject> {

    public static final int PAGE_SIZE = 20;

    private final boolean clear;

    public BureausRequest(RequestInitializer initializer, int page) {
        this(initializer, PAGE_SIZE, page);
    }

    public BureausRequest(RequestInitializer initializer, int pageSize, int page) {
        super(initializer, "dtcanada", "Mobility", "CreditBureau", "list", DealerId, String.valueOf(pageSize), String.valueOf(page), 180);
        this.clear = page == 1;

        AnalyticsHandler.sendAPIEvent("dtcanada/Mobility/CreditBureau/list");
    }

    @Override
    public void execute(JSONObject jsonHeader, JSONObject jsonData) throws Exception {
        JSONArray apps;
        try {
            // A null jsonData is rethrown as an Exception holding the header's StatusMessage.
            apps = jsonData.optJSONArray("BureauApps");
        } catch (NullPointerException e) {
            throw new Exception(jsonHeader.getString("StatusMessage"));
        }

        int count = apps.length();
        MetaTable.handleHeader(jsonHeader, "bureau_meta_cache", null, clear, count != PAGE_SIZE);

        SQLiteDatabase db = DTPersistence.open();
        AbstractCompiledInsert insert = new BureauAppInsert(db, false);

        try {
            db.beginTransaction();

            // Only rows with recent_customer=0 are cleared, so rows flagged as recent customers
            // survive a list refresh.
            if (clear) db.delete("bureau_app_cache", "recent_customer=0", null);
            for (int i = 0; i < count; i++) insert.insert(apps.optJSONObject(i));

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            CommonUtil.close(insert);
        }

        // Reached only after a successful commit, because an insert failure propagates out of the
        // finally block. The count covers only non-recent rows; the bundle_bureau_count extra is
        // omitted if the cursor returns no row, and the broadcast reaches only local receivers.
        Intent intent = new Intent("com.pelnevex.intent.data");
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM bureau_app_cache WHERE recent_customer=0", null);
        if (cursor.moveToFirst()) intent.putExtra("bundle_bureau_count", cursor.getInt(0));
        cursor.close();

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_BUREAU_LIST;
    }

}
