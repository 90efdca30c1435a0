/*
 * Builds a credit bureau comparison for one application whose three columns are always in the
 * order Equifax, Experian, TransUnion. The constructor reads per-bureau pending flags from
 * bureau_request_cache. execute matches the response's Bureaus by name, fills one row per field
 * entry that BureauXmlParser returns, and derives a request state and a visibility flag for each
 * bureau. The result is serialized into json, which setIntent sends as the message extra, so
 * setIntent must follow execute.
 */
package com.pelnevex.service.api.bureau;

import android.content.Intent;
import android.database.Cursor;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.AnalyticsHandler;
import com.pelnevex.util.xml.BureauXmlParser;
import com.pelnevex.util.xml.ResXmlParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class BureauDetailRequest extends AbstractDTRequest<JSONObject> {

    private final String appId;
    /**
     * Pending flags in column order; they stay false when the cache has no row for appId.
     */
    private boolean[] pended = new boolean[3];
    private String json = null;

    public BureauDetailRequest(RequestInitializer initializer, String appId) {
        super(initializer, "dtcanada", "Mobility", "CreditBureau", "detail", DealerId, appId);

        this.appId = appId;

        Cursor cursor = DTPersistence.query(null, "bureau_request_cache", "app_id", appId, null);
        if (cursor.moveToFirst()) {
            pended[0] = cursor.getInt(cursor.getColumnIndex("equifax")) == 1;
            pended[1] = cursor.getInt(cursor.getColumnIndex("experian")) == 1;
            pended[2] = cursor.getInt(cursor.getColumnIndex("transunion")) == 1;
        }
        cursor.close();

        AnalyticsHandler.sendAPIEvent("dtcanada/Mobility/CreditBureau/detail");
    }

    @Override
    public void execute(JSONObject jsonHeader, JSONObject jsonData) throws Exception {
        // -1 means the bureau is absent from the response; if a name repeats, the last index wins.
        int equifaxIndex = -1;
        int experianIndex = -1;
        int transunionIndex = -1;
        JSONObject applicant = jsonData.optJSONObject("Applicant");

        JSONArray bureaus = applicant.optJSONArray("Bureaus");
        for (int i = 0; i < bureaus.length(); i++) {
            String name = bureaus.optJSONObject(i).optString("Name");
            if ("EQUIFAX".equalsIgnoreCase(name)) equifaxIndex = i;
            else if ("EXPERIAN".equalsIgnoreCase(name)) experianIndex = i;
            else if ("TRANSUNION".equalsIgnoreCase(name)) transunionIndex = i;
        }

        boolean canRequest = authUtil.is("CanPullCreditBureau");
        int[] request = new int[3];
        JSONArray valueRows = new JSONArray();
        BureauXmlParser xmlParser = new BureauXmlParser(context);
        // accumulate stores a bare value on the first call and turns it into an array on the
        // second, so the three calls below give each row a three-element Values array.
        for (ResXmlParser.Entry item : xmlParser.parse()) {
            JSONObject json = new JSONObject().putOpt("Name", item.caption);

            // A missing bureau leaves an empty cell and sets its request state once: 2 if it was
            // already pending in the cache, else 1, while 0 means no request is offered. Example:
            // the response holds only Experian and Equifax and pended[2] is true, so request
            // becomes [0, 0, 2]. With no entries, all states stay 0.
            String equifaxValue = "";
            if (equifaxIndex >= 0)
                equifaxValue = bureaus.optJSONObject(equifaxIndex).optString(item.tag);
            else if (request[0] == 0)
                request[0] = pended[0] ? 2 : 1;
            json.accumulate("Values", equifaxValue);

            String experianValue = "";
            if (experianIndex >= 0)
                experianValue = bureaus.optJSONObject(experianIndex).optString(item.tag);
            else if (request[1] == 0)
                request[1] = pended[1] ? 2 : 1;
            json.accumulate("Values", experianValue);

            String transunionValue = "";
            if (transunionIndex >= 0)
                transunionValue = bureaus.optJSONObject(transunionIndex).optString(item.tag);
            else if (request[2] == 0)
                request[2] = pended[2] ? 2 : 1;
            json.accumulate("Values", transunionValue);

            valueRows.put(json);
        }

        // Without the CanPullCreditBureau permission, no request is offered for any bureau.
        if (!canRequest) request[0] = request[1] = request[2] = 0;

        boolean[] visibility = new boolean[3];
        try {
            // Only the first subscribed product with ProductCode 1 is inspected, and a bureau is
            // visible when one of its SubProducts names it. Any failure is logged and keeps the
            // flags set so far, with the rest left false.
            JSONArray productsSubscribed = authUtil.getCurrentDealer().getJSONArray("ProductsSubscribed");
            for (int i = 0; i < productsSubscribed.length(); i++) {
                JSONObject object = productsSubscribed.getJSONObject(i);
                if (object.optInt("ProductCode") != 1) continue;

                JSONArray subProducts = object.optJSONArray("SubProducts");
                for (int j = 0; j < subProducts.length(); j++) {
                    object = subProducts.getJSONObject(j);
                    String subProductCode = object.getString("SubProductCode");
                    if ("EQUIFAX".equalsIgnoreCase(subProductCode)) visibility[0] = true;
                    else if ("EXPERIAN".equalsIgnoreCase(subProductCode)) visibility[1] = true;
                    else if ("TRANSUNION".equalsIgnoreCase(subProductCode)) visibility[2] = true;
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // json holds the finished string: the Bureaus rows plus parallel Request and Visibility
        // arrays of three.
        json = new JSONObject()
                .putOpt("Bureaus", valueRows)
                .putOpt("Request", new JSONArray().put(request[0]).put(request[1]).put(request[2]))
                .putOpt("Visibility", new JSONArray().put(visibility[0]).put(visibility[1]).put(visibility[2]))
                .toString();
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_BUREAU_DETAIL;
    }

    @Override
    protected void setIntent(Intent intent) throws Exception {
        intent.putExtra("message", json);
        intent.putExtra("bundle_app_id", appId);
    }

}
