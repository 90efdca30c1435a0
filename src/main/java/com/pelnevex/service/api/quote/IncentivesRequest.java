/*
 * Fetches rebates for one vehicle style, postal code and condition, and replaces the local rebate
 * cache with them. It also stores the returned vehicle JSON in the quote session, and setIntent
 * reports whether any rebates were saved. Only the first entry of VehicleRebates is read.
 */
package com.pelnevex.service.api.quote;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.bulk.QuoteRebateInsert;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.QuoteSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncentivesRequest extends AbstractDTRequest<JSONObject> {

	private boolean result = false;

	public IncentivesRequest(RequestInitializer initializer, String zipcode, String styleId, String condition) {
		super(initializer, "quickquote", "getmultiplevehiclesbychromestyleid", DealerId, DealerId, zipcode,
		        styleId, condition);
	}

	@Override
	public void execute(JSONObject headers, JSONObject body) throws Exception {
		JSONObject vrebate = body.optJSONArray("VehicleRebates").optJSONObject(0);
		SQLiteDatabase db = DTPersistence.open();
		// All three caches are cleared before the response is checked. Stale rebates therefore
		// never outlive a new lookup, even when no vehicle comes back.
		db.delete("quote_rebate_cache", null, null);
		db.delete("quote_term_rebate_cache", null, null);
		db.delete("quote_incentive_vehicle_cache", null, null);
		if (vrebate != null) {
			JSONArray rebates = vrebate.optJSONArray("Rebates");
			int length = rebates.length();
			if (0 < length) {
				QuoteRebateInsert inserter = new QuoteRebateInsert(db);
				// All rows go into one transaction. If an insert throws, setTransactionSuccessful
				// is never reached, so endTransaction in finally rolls the batch back, and the
				// inserter is closed either way.
				try {
					db.beginTransaction();
					JSONObject rebate;
					for (int i = 0; i < length; i++) {
						rebate = rebates.optJSONObject(i);
						inserter.insert(rebate);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					inserter.close();
				}
			}
			JSONObject vehicle = vrebate.optJSONObject("Vehicle");
			QuoteSession.obtain(context).edit()
			        .putString("vehicle", vehicle.toString()).commit();
			// This is true only when there is at least one rebate. For example, three rebates give
			// three inserts and true. An empty Rebates array skips the transaction, still saves
			// the vehicle, and gives false.
			result = (0 < length);
		} else {
			// With no vehicle entry, the previous vehicle is removed from the session so it cannot
			// pair with the emptied cache.
			QuoteSession.obtain(context).edit()
			        .remove("vehicle").commit();
		}
	}

	@Override
	protected int getRequestCode() {
		return DTBaseService.REQ_QUOTE_INCENTIVES;
	}

	@Override
	protected void setIntent(Intent intent) throws Exception {
		intent.putExtra("bundle_param", result);
	}
}
