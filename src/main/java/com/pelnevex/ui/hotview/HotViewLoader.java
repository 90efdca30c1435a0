/*
 * Reads the cached lists in the background. For each section whose flag is set, it reads that
 * section's load-more flag from its meta table and runs the list query. It always counts the
 * current dealer's rows in chrome_vehicle_cache, then broadcasts all counts locally and returns
 * bureau, credit and contract data in that order. Entries for unflagged sections keep a null
 * cursor and a false load-more flag, and HotViewFragment.handleCursor skips them.
 */
package com.pelnevex.ui.hotview;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.util.MetaTable;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.ObjectLoader;

public class HotViewLoader extends ObjectLoader<HotViewData[]> {

    /**
     * Select which sections to query: HotViewFragment sets all three for its first load and only
     * one when a single section is reloaded.
     */
    private final boolean bureauLoad;
    private final boolean creditLoad;
    private final boolean contractLoad;

    public HotViewLoader(Context context, boolean bureauLoad, boolean creditLoad, boolean contractLoad) {
        super(context);
        this.bureauLoad = bureauLoad;
        this.creditLoad = creditLoad;
        this.contractLoad = contractLoad;
    }

    @Override
    public HotViewData[] loadInBackground() {
        // Collects counts as extras. A section's count is added only when that section is queried,
        // while the quote count is always added.
        Intent counterIntent = new Intent("com.pelnevex.intent.data");
        SQLiteDatabase db = DTPersistence.open();
        HotViewData bureau = new HotViewData();
        if (bureauLoad) {
            bureau.loadMore = MetaTable.getLoadMore("bureau_meta_cache", null);
            bureau.cursor = db.rawQuery(BureauAdapter.QUERY, null);
            // getCount runs the query here on the background thread, and the row count goes into
            // the broadcast.
            counterIntent.putExtra("bundle_bureau_count", bureau.cursor.getCount());
        }
        HotViewData credit = new HotViewData();
        if (creditLoad) {
            credit.loadMore = MetaTable.getLoadMore("credit_meta_cache", null);
            // As with the bureau query, the icon column is a drawable resource id for the listed
            // status codes (pending, approved, counteroffer, declined) and -1 for any other status.
            credit.cursor = db.rawQuery("SELECT _id, app_id, name, status,  " +
                    "CASE WHEN status='PP' THEN 2130837578 WHEN status='AP' THEN 2130837553 WHEN status='CP' THEN 2130837559 WHEN status='DE' THEN 2130837562 ELSE -1 END AS icon " +
                    "FROM credit_app_cache WHERE recent_customer=0 AND (keyword IS NULL OR TRIM(keyword)='')", null);
            counterIntent.putExtra("bundle_credit_count", credit.cursor.getCount());
        }

        HotViewData contract = new HotViewData();
        if (contractLoad) {
            contract.loadMore = MetaTable.getLoadMore("contract_meta_cache", null);
            contract.cursor = db.rawQuery("SELECT _id, app_id, name, lender_name, amount, status,  " +
                    "CASE WHEN status='In Transit' THEN 2130837575 WHEN status='Funded' THEN 2130837574 ELSE -1 END AS icon " +
                    "FROM customer_cache WHERE recent_customer=0 AND (keyword IS NULL OR TRIM(keyword)='')", null);
            counterIntent.putExtra("bundle_contract_count", contract.cursor.getCount());
        }

        Cursor countCursor = null;
        try {
            String table = "chrome_vehicle_cache";
            // Counts with COUNT(*), binding the dealer id as an argument; if no row comes back,
            // count stays 0.
            countCursor = db.query(table, new String[]{"COUNT(*)"},
                    "dealer_id=?", new String[]{new DTAuthUtil(getContext()).get("DealerId")},
                    null, null, null);
            int count = 0;
            if (countCursor.moveToFirst()) {
                count = countCursor.getInt(0);
            }
            counterIntent.putExtra("bundle_quote_count", count);
        } finally {
            // Only this cursor is closed here; the list cursors are returned to the caller, which
            // owns them.
            CommonUtil.closeCursor(countCursor);
        }

        // The broadcast goes out before the result is returned and carries the counts just read.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(counterIntent);
        return new HotViewData[]{bureau, credit, contract};
    }

    @Override
    protected void releaseResources(HotViewData[] data) {
        // Releases a result that is no longer needed by passing the array to CommonUtil.close, the
        // same helper the fragment uses for an empty section.
        CommonUtil.close(data);
    }
}
