/*
 * Loads the lenders available for one credit application and returns their ids and names as two
 * parallel string arrays in the result intent. execute fills the arrays and setIntent copies them
 * out. Both arrays are null until execute has run.
 */
package com.pelnevex.service.api.credit;

import android.content.Intent;

import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class LendersRequest extends AbstractDTRequest<JSONObject> {

    private String[] ids = null;
    private String[] names = null;

    public LendersRequest(RequestInitializer init, String faId) {
        super(init, "credit", "lender", DealerId, faId, "json");
    }

    @Override
    public void execute(JSONObject header, JSONObject body) throws Exception {
        JSONArray lenders = body.optJSONArray("Lenders");
        final int c = lenders.length();
        // Index i in ids and names refers to the same lender, and optString turns a missing field
        // into an empty string.
        ids = new String[c];
        names = new String[c];
        for (int i = 0; i < c; i++) {
            JSONObject lender = lenders.optJSONObject(i);
            ids[i] = lender.optString("LenderId");
            names[i] = lender.optString("Name");
        }
    }

    @Override
    protected void setIntent(Intent intent) throws Exception {
        intent.putExtra("bundle_lender_id", ids);
        intent.putExtra("bundle_param", names);
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_CREDIT_LENDERS;
    }

}
