/*
 * Refreshes the dashboard caches for the current dealer from one response. execute empties
 * bureau_app_cache, credit_app_cache and customer_cache, then refills the first two from the
 * BureauApps and CreditApps arrays. All of it runs in one transaction, so a failure leaves the old
 * rows in place. customer_cache is cleared but not refilled here.
 */
package com.pelnevex.service.api.dealership;

import android.database.sqlite.SQLiteDatabase;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.bulk.AbstractCompiledInsert;
import com.pelnevex.persistence.bulk.BureauAppInsert;
import com.pelnevex.persistence.bulk.EmplInfoInsert;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealershipRequest extends AbstractDTRequest<JSONObject> {

    public DealershipRequest(RequestInitializer init) {
        super(init, "dtcanada", "Mobility", "main", "DealershipDashboard", DealerId);
    }

    @Override
    public void execute(JSONObject header, JSONObject body) throws Exception {
        SQLiteDatabase db = DTPersistence.open();
        // The deletes below run inside this transaction, so they roll back with the inserts if
        // anything later throws.
        db.beginTransaction();
        db.delete("bureau_app_cache", null, null);
        db.delete("credit_app_cache", null, null);
        db.delete("customer_cache", null, null);
        AbstractCompiledInsert insert = null;
        try {
            JSONArray array = body.optJSONArray("BureauApps");
            // A missing or empty array leaves that table empty, and no insert helper is created
            // for it.
            if (array != null) {
                final int c = array.length();
                if (c > 0) {
                    insert = new BureauAppInsert(db, true);
                    for (int i = 0; i < c; i++) {
                        insert.insert(array.optJSONObject(i));
                    }
                    insert.close();
                }
            }
            array = body.optJSONArray("CreditApps");
            if (array != null) {
                final int c = array.length();
                if (c > 0) {
                    insert = new EmplInfoInsert(db, true);
                    for (int i = 0; i < c; i++) {
                        insert.insert(array.optJSONObject(i));
                    }
                    insert.close();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // insert holds whichever helper was created last. Closing it here covers an exception
            // in the middle of a loop, before that loop reaches its own close.
            CommonUtil.close(insert);
        }
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_DEALERSHIP;
    }

}
