/*
 * Fetches one page of credit applications matching a keyword and caches them under that keyword.
 * Page 1 replaces the keyword's cached rows and later pages append to them. MetaTable records
 * paging state for the same keyword in credit_meta_cache. setIntent returns the search term so the
 * receiver can tell which search finished.
 */
package com.pelnevex.service.api.credit;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.bulk.EmplInfoInsert;
import com.pelnevex.persistence.util.MetaTable;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.AnalyticsHandler;
import com.pelnevex.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditSearchRequest extends AbstractDTRequest<JSONObject> {

    public static final int PAGE_SIZE = 20;

    private final String keyword;
    /**
     * True only for page 1, where it triggers the delete of earlier results for this keyword.
     */
    private final boolean clear;

    public CreditSearchRequest(RequestInitializer init, int page, String search) {
        this(init, PAGE_SIZE, page, search);
    }

    public CreditSearchRequest(RequestInitializer init, int pageSize, int page, String search) {
        // The search text goes through encode() before it joins the tokens, while the raw text is
        // kept in keyword for the cache and the intent.
        super(init, "dtcanada", "mobility", "creditapp", "list", DealerId, String.valueOf(pageSize), String.valueOf(page), 180, encode(search));
        this.clear = page == 1;
        this.keyword = search;
        AnalyticsHandler.sendAPIEvent("dtcanada/Mobility/CreditApp/search");
    }

    @Override
    public void execute(JSONObject header, JSONObject body) throws Exception {
        JSONArray array;
        // If body is null, optJSONArray throws NullPointerException, which is turned into an
        // Exception carrying the server's StatusMessage.
        try {
            array = body.optJSONArray("CreditApps");
        } catch (NullPointerException e) {
            throw new Exception(header.getString("StatusMessage"));
        }
        final int c = array.length();
        // The last argument is true when the row count differs from the fixed PAGE_SIZE of 20,
        // whatever pageSize was requested: 20 rows gives false, 7 rows gives true.
        MetaTable.handleHeader(header, "credit_meta_cache", keyword, clear, c != PAGE_SIZE);
        SQLiteDatabase db = DTPersistence.open();
        EmplInfoInsert insert = new EmplInfoInsert(db, false);
        // Inserted rows are tagged with the keyword, and the page-1 delete matches on that tag.
        insert.setKeyword(keyword);
        try {
            db.beginTransaction();
            if (clear) {
                db.delete("credit_app_cache", "keyword=?", new String[]{keyword});
            }
            for (int i = 0; i < c; i++) {
                insert.insert(array.optJSONObject(i));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // The insert helper is closed whether the transaction commits or rolls back.
            CommonUtil.close(insert);
        }
    }

    @Override
    protected void setIntent(Intent intent) throws Exception {
        intent.putExtra("bundle_search_term", keyword);
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_CREDIT_SEARCH;
    }

}
