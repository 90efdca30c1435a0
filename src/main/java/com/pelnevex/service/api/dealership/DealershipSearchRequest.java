/*
 * Searches dealers one page at a time, either by id or by name and state, and caches the results
 * per search term. The constructor that is chosen sets the query string and the request code
 * returned with the result. execute records paging metadata and rejects an empty page with a
 * DTException. Otherwise it stores the rows in search_dealer_cache, replacing the term's old rows
 * on page 1. setIntent returns the term and, for name searches, the state.
 */
package com.pelnevex.service.api.dealership;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.bulk.SearchDealerInsert;
import com.pelnevex.persistence.util.MetaTable;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.DTException;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.AnalyticsHandler;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealershipSearchRequest extends AbstractDTRequest<JSONObject> {

    public static final int PAGE_SIZE = 20;

    private final String term;
    /**
     * Null for id searches, so setIntent leaves out the state extra.
     */
    private final String state;
    private final boolean clear;
    /**
     * Kept so the last-page flag compares the row count with the size that was actually requested
     * rather than with PAGE_SIZE.
     */
    private final int pageSize;
    /**
     * Set to REQ_SEARCH_BY_ID or REQ_SEARCH_BY_NAME depending on the constructor, and returned by
     * getRequestCode.
     */
    private final int request;

    public DealershipSearchRequest(RequestInitializer init, String search, int page) {
        this(init, search, PAGE_SIZE, page);
    }

    public DealershipSearchRequest(RequestInitializer init, String search, int pageSize, int page) {
        super(init, "dtcanada", "mobility", "main", getFinalString(search, pageSize, page));
        this.term = search;
        this.state = null;
        this.clear = page == 1;
        this.pageSize = pageSize;
        this.request = DTBaseService.REQ_SEARCH_BY_ID;
        AnalyticsHandler.sendAPIEvent("Dealership/search");
    }

    public DealershipSearchRequest(RequestInitializer init, String search, String state, int page) {
        this(init, search, state, PAGE_SIZE, page);
    }

    public DealershipSearchRequest(RequestInitializer init, String search, String state, int pageSize, int page) {
        super(init, "dtcanada", "mobility", "main", getFinalString(search, state, pageSize, page));
        this.term = search;
        this.state = state;
        this.clear = page == 1;
        this.pageSize = pageSize;
        this.request = DTBaseService.REQ_SEARCH_BY_NAME;
        // Name searches send their analytics hit straight through the tracker, labelled with the
        // stored DealerId and with value 1, rather than through AnalyticsHandler.sendAPIEvent.
        String currentDealerId = new DTAuthUtil(context).get("DealerId");
        CommonUtil.getTracker(context).send(new HitBuilders.EventBuilder().setCategory("API")
                .setAction("Dealership/search").setLabel(currentDealerId)
                .setValue(1).build());
    }

    @Override
    public void execute(JSONObject header, JSONObject body) throws Exception {
        JSONArray array = body.optJSONArray("Dealers");
        // A missing Dealers array is treated the same as an empty one.
        final int c = array == null ? 0 : array.length();
        // Meta is updated before the empty check, so an empty page still records the last-page
        // flag (0 != page size) before throwing.
        MetaTable.handleHeader(header, "search_dealer_meta_cache", term, clear, c != pageSize);
        // This throws before the transaction starts, so an empty first page leaves the term's
        // earlier cached results untouched.
        if (c <= 0) {
            throw new DTException(header.optString("ErrorCode"), header.optString("StatusMessage"));
        }
        SQLiteDatabase db = DTPersistence.open();
        SearchDealerInsert insert = new SearchDealerInsert(db);
        // Rows are tagged with the term, and the page-1 delete matches on that tag.
        insert.setFilter(term);
        try {
            db.beginTransaction();
            if (clear) {
                db.delete("search_dealer_cache", "term=?", new String[]{term});
            }
            for (int i = 0; i < c; i++) {
                insert.insert(array.optJSONObject(i));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            CommonUtil.close(insert);
        }
    }

    @Override
    protected void setIntent(Intent intent) throws Exception {
        intent.putExtra("bundle_search_term", term);
        if (!TextUtils.isEmpty(state)) {
            intent.putExtra("state", state);
        }
    }

    @Override
    protected int getRequestCode() {
        return request;
    }

    private static String getFinalString(String search, int pageSize, int page) {
        // For search "42", page size 20 and page 3, this gives "dealersearch?ID=42&20&3".
        return "dealersearch?ID=" + search + "&" + String.valueOf(pageSize) + "&" + String.valueOf(page);
    }

    private static String getFinalString(String search, String state, int pageSize, int page) {
        // The name goes through encode() and the state is appended as given. For ("Main", "ON",
        // 20, 1) the result is "dealersearch?Name=", then the encoded name, then "&state=ON&20&1".
        return "dealersearch?Name=" + encode(search) + "&state=" + state + "&" + String.valueOf(pageSize) + "&" + String.valueOf(page);
    }

}
