/*
 * Fetches one page of the general contract list into customer_cache, then broadcasts how many list
 * rows are cached and reports the funded and in-transit amounts. It passes no keyword to
 * MetaTable, and on page 1 it deletes only rows with recent_customer=0, leaving other cached
 * customers in place. execute stores the amounts in fields that setIntent reads, so setIntent must
 * follow execute.
 */
package com.pelnevex.service.api.contract;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.bulk.AbstractCompiledInsert;
import com.pelnevex.persistence.bulk.CustomerInsert;
import com.pelnevex.persistence.util.MetaTable;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContractsRequest extends AbstractDTRequest<JSONObject> {

    public static final int PAGE_SIZE = 20;

    private int funded = 0;
    private int transit = 0;

    private final boolean clear;

    public ContractsRequest(RequestInitializer requestInitializer, int pageNumber) {
        this(requestInitializer, PAGE_SIZE, pageNumber);
    }

    public ContractsRequest(RequestInitializer requestInitializer, int size, int pageNumber) {
        super(requestInitializer,
                "contract",
                "list",
                DealerId,
                String.valueOf(size),
                String.valueOf(pageNumber),
                "json");

        this.clear = pageNumber == 1;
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

        // The returned value is ignored here; a page whose row count differs from PAGE_SIZE is
        // passed as the last one.
        MetaTable.handleHeader(header, "contract_meta_cache", null, clear, length != PAGE_SIZE);

        SQLiteDatabase database = DTPersistence.open();
        AbstractCompiledInsert insert = new CustomerInsert(database, false);

        try {
            database.beginTransaction();

            if (clear) {
                database.delete("customer_cache", "recent_customer=0", null);
            }

            for (int i = 0; i < length; ++i) {
                insert.insert(customers.optJSONObject(i));
            }

            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
            CommonUtil.close(insert);
        }

        // optInt gives 0 for a missing or non-numeric Amount.
        funded  = body.optJSONObject("Funded").optInt("Amount");
        transit = body.optJSONObject("InTransit").optInt("Amount");
        // The count goes out as a local broadcast on the com.pelnevex.intent.data action, separate
        // from the intent that setIntent fills.
        Intent intent = new Intent("com.pelnevex.intent.data");
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM customer_cache WHERE recent_customer=0", null);

        if (cursor.moveToFirst()) {
            intent.putExtra("bundle_contract_count", cursor.getInt(0));
        }
        cursor.close();
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void setIntent(Intent intent) throws Exception {
        intent.putExtra("bundle_funded_amount", funded);
        intent.putExtra("bundle_transit_amount", transit);
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_CONTRACT_LIST;
    }

}
