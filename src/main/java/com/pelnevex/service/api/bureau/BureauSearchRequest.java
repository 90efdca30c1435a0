/*
 * Fetches one page of credit bureau applications that match a keyword and caches them in
 * bureau_app_cache under that keyword. Page 1 is treated as a fresh search and clears the earlier
 * rows for the keyword before inserting, while later pages append. The keyword is passed encoded
 * to the base request and comes back unencoded in the result intent.
 */
package com.pelnevex.service.api.bureau;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.bulk.BureauAppInsert;
import com.pelnevex.persistence.util.MetaTable;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.AnalyticsHandler;
import com.pelnevex.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class BureauSearchRequest extends AbstractDTRequest<JSONObject> {

    public static final int PAGE_SIZE = 20;

    private final String keyword;
    private final boolean clear;

    public BureauSearchRequest(RequestInitializer initializer, int page, String keyword) {
        this(initializer, PAGE_SIZE, page, keyword);
    }

    public BureauSearchRequest(RequestInitializer initializer, int pageSize, int page, String keyword) {
        super(initializer, "dtcanada", "Mobility", "CreditBureau", "search", DealerId, String.valueOf(pageSize), String.valueOf(page), encode(keyword), 180);
        // clear drives both the row delete in execute and the clear argument to
        // MetaTable.handleHeader.
        this.clear = page == 1;
        this.keyword = keyword;

        AnalyticsHandler.sendAPIEvent("dtcanada/Mobility/CreditBureau/search");
    }

    @Override
    public void execute(JSONObject jsonHeader, JSONObject jsonData) throws Exception {
        JSONArray apps;
        // A null jsonData makes the optJSONArray call throw, and that is reported as an Exception
        // carrying the header's StatusMessage.
        try {
            apps = jsonData.optJSONArray("BureauApps");
        } catch (NullPointerException e) {
            throw new Exception(jsonHeader.getString("StatusMessage"));
        }

        int count = apps.length();
        // The last argument is true when the row count differs from PAGE_SIZE, for example 7 rows
        // instead of 20.
        MetaTable.handleHeader(jsonHeader, "bureau_meta_cache", keyword, clear, count != PAGE_SIZE);

        SQLiteDatabase db = DTPersistence.open();
        BureauAppInsert insert = new BureauAppInsert(db, false);
        insert.setKeyword(keyword);

        try {
            // The delete and the inserts share one transaction: if any insert throws,
            // endTransaction rolls back and the old rows for the keyword remain.
            db.beginTransaction();

            if (clear) db.delete("bureau_app_cache", "keyword=?", new String[]{keyword});
            for (int i = 0; i < count; i++) insert.insert(apps.optJSONObject(i));

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            CommonUtil.close(insert);
        }
    }

    @Override
    protected void setIntent(Intent intent) throws Exception {
        intent.putExtra("bundle_search_term", keyword);
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_BUREAU_SEARCH;
    }

}
