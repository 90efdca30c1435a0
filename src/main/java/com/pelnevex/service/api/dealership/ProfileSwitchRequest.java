/*
 * Switches to another dealer profile and rebuilds every dashboard cache from the switch response.
 * It reuses SwitchRequest's execute to store the dealer group. Then, in its own transaction, it
 * clears the bureau, credit and customer caches plus the bureau, credit and contract meta tables,
 * and refills the caches from the DealerDetail object.
 */
package com.pelnevex.service.api.dealership;

import android.database.sqlite.SQLiteDatabase;

import com.pelnevex.DTBaseApplication;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.bulk.AbstractCompiledInsert;
import com.pelnevex.persistence.bulk.BureauAppInsert;
import com.pelnevex.persistence.bulk.CustomerInsert;
import com.pelnevex.persistence.bulk.EmplInfoInsert;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileSwitchRequest extends SwitchRequest {

    public ProfileSwitchRequest(RequestInitializer init, String dealerId) {
        // The filter token is "ASA" on small screens and "NONE" otherwise.
        this(init, dealerId, DTBaseApplication.IS_SMALL_SCREEN ? "ASA" : "NONE");
    }

    public ProfileSwitchRequest(RequestInitializer init, String dealerId, String filter) {
        // This goes through the protected token constructor, so SwitchRequest's analytics calls
        // are not made.
        super(init, "main", "dealerprofileswitch", UserCode, dealerId, filter);
    }

    @Override
    public void execute(JSONObject header, JSONObject body) throws Exception {
        // Runs first, so the dealer group is stored before the caches are rebuilt.
        super.execute(header, body);
        SQLiteDatabase db = DTPersistence.open();
        db.beginTransaction();
        db.delete("bureau_app_cache", null, null);
        db.delete("credit_app_cache", null, null);
        db.delete("customer_cache", null, null);
        // The meta tables are cleared too, so paging state from earlier lists and searches does
        // not carry over to the new dealer.
        db.delete("bureau_meta_cache", null, null);
        db.delete("credit_meta_cache", null, null);
        db.delete("contract_meta_cache", null, null);
        AbstractCompiledInsert insert = null;
        try {
            JSONObject dealerDetail = body.optJSONObject("DealerDetail");
            JSONArray array = dealerDetail.optJSONArray("BureauApps");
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
            array = dealerDetail.optJSONArray("CreditApps");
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
            // Customers are nested one level deeper, inside ContractApps. A missing ContractApps
            // object or Customers array leaves customer_cache empty.
            JSONObject cas = dealerDetail.optJSONObject("ContractApps");
            if (cas != null) {
                array = cas.optJSONArray("Customers");
                if (array != null) {
                    final int c = array.length();
                    if (c > 0) {
                        insert = new CustomerInsert(db, true);
                        for (int i = 0; i < c; i++) {
                            insert.insert(array.optJSONObject(i));
                        }
                        insert.close();
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Closes the last insert helper that was created, in case a loop threw before reaching
            // its own close.
            CommonUtil.close(insert);
        }
    }
}
