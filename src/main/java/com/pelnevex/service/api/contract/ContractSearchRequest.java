/*
 * Fetches one page of contracts matching a keyword and caches them under that keyword. Page 1
 * starts a fresh search: the rows stored for the keyword are deleted before the new ones go in,
 * all inside one transaction. MetaTable.handleHeader records the header state, and when it returns
 * a row id, the funded and in-transit totals are written onto that row.
 */
package com.pelnevex.service.api.contract;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.bulk.CustomerInsert;
import com.pelnevex.persistence.util.MetaTable;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContractSearchRequest extends AbstractDTRequest<JSONObject> {

    /**
     * Default rows per page, used by the three-argument constructor.
     */
    public static final int PAGE_SIZE = 20;

    private final boolean clear;
    private final String keyword;
    private final int size;

    public ContractSearchRequest(RequestInitializer requestInitializer, int pageNumber, String keyword) {
        this(requestInitializer, PAGE_SIZE, pageNumber, keyword);
    }

    public ContractSearchRequest(RequestInitializer requestInitializer, int size, int pageNumber, String keyword) {

        super(requestInitializer,
                "contract",
                "list",
                DealerId,
                String.valueOf(size),
                String.valueOf(pageNumber),
                encode(keyword), "json");

        // Only the first page clears earlier results for the keyword; later pages add to them.
        this.clear = pageNumber == 1;
        this.keyword = keyword;
        this.size = size;
    }

    @Override
    public void execute(JSONObject header, JSONObject body) throws Exception {

        JSONArray customers;
        try {
            customers = body.optJSONArray("Customers");
        } catch (NullPointerException e) {
            throw new Exception(header.getString("StatusMessage"));
        }

        int length = customers.length();

        // A page whose row count is not exactly the requested page size is treated as the last one. A
        // non-negative result is the id of the meta row to update.
        long flag = MetaTable.handleHeader(header, "contract_meta_cache", keyword, clear, length != size);
        // When handleHeader returns a negative value, the stored totals are left unchanged.
        if (-1 < flag) {
            ContentValues cv = new ContentValues();

            JSONObject funded = body.optJSONObject("Funded");
            // Amount and Count are stored as the strings the server sent; optString turns a
            // missing field into an empty string.
            cv.put("funded_amount", funded.optString("Amount"));
            cv.put("funded_count", funded.optString("Count"));

            JSONObject transit = body.optJSONObject("InTransit");
            cv.put("transit_amount", transit.optString("Amount"));
            cv.put("transit_count", transit.optString("Count"));

            DTPersistence.open().update("contract_meta_cache", cv, "_id=?", new String[]{String.valueOf(flag)});
        }

        SQLiteDatabase database = DTPersistence.open();

        CustomerInsert insert = new CustomerInsert(database, false);
        insert.setKeyword(keyword);

        // If any insert throws, endTransaction runs without setTransactionSuccessful and rolls
        // back both the delete and the inserts, so the earlier cached results stay.
        try {
            database.beginTransaction();

            if (clear) {
                database.delete("customer_cache", "keyword=?", new String[]{keyword});
            }

            for (int i = 0; i < length; ++i) {
                insert.insert(customers.optJSONObject(i));
            }

            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
            // The insert helper is closed once the transaction has ended, whether or not it
            // succeeded.
            CommonUtil.close(insert);
        }
    }

    @Override
    protected void setIntent(Intent intent) throws Exception {
        // Gives the caller the keyword under which the rows were cached.
        intent.putExtra("bundle_search_term", keyword);
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_CONTRACT_SEARCH;
    }

}
