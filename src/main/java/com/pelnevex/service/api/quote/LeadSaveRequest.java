/*
 * Creates a lead from the selected quote payment. It then writes the returned body as lead_id onto
 * matching chrome_vehicle_cache rows so a later update request can find it.
 */
package com.pelnevex.service.api.quote;

import android.content.ContentValues;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.QuoteSession;

import org.json.JSONObject;

public class LeadSaveRequest extends LeadRequest {

	public LeadSaveRequest(RequestInitializer initializer, String paymentId) {
		super(initializer, paymentId, "quickquote", "createlead", DealerId);
		// The session is saved under the dealer id as soon as the request is built, before
		// anything is sent.
		QuoteSession.obtain(context).save(authUtil.get("DealerId"));
	}

	@Override
	public void execute(JSONObject headers, String body) throws Exception {
		ContentValues cv = new ContentValues(1);
		message = body;
		cv.put("lead_id", body);
		// LeadUpdateRequest reads lead_id back using these same four fields. Changing the key on
		// either side breaks that lookup.
		String where = "dealer_id=? AND first_name=? AND last_name=? AND vehicle_style_id=?";
		QuoteSession session = QuoteSession.obtain(context);
		String[] pKeys = {
				new DTAuthUtil(context).get("DealerId"), session.get("first_name"), session.get("last_name"),
				session.get("vehicle_style_id") };
		DTPersistence.open().update("chrome_vehicle_cache", cv, where, pKeys);
	}

	@Override
	protected int getRequestCode() {
		return DTBaseService.REQ_SAVE_LEAD;
	}
}
