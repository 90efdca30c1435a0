/*
 * Updates a lead created earlier. The constructor looks up the lead id that LeadSaveRequest
 * stored, using the dealer id and the customer name and vehicle style from the session.
 * getBodyParam then adds that id as LeadReferenceNumber to the shared lead body sent by PUT.
 */
package com.pelnevex.service.api.quote;

import android.database.Cursor;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.QuoteSession;

import org.json.JSONException;
import org.json.JSONObject;

public class LeadUpdateRequest extends LeadRequest {

	/**
	 * Reads lead_id with the same four-column match that LeadSaveRequest uses when writing it.
	 */
	private static final String QUERY = new StringBuilder(96).append("SELECT ").append("lead_id").append(" FROM ")
	        .append("chrome_vehicle_cache").append(" WHERE ").append("dealer_id").append("=?").append(" AND ")
	        .append("first_name").append("=?").append(" AND ").append("last_name").append("=?").append(" AND ")
	        .append("vehicle_style_id").append("=?").toString();

	private final String leadId;

	public LeadUpdateRequest(RequestInitializer initializer, String paymentId, String modelId) {
		super(initializer, paymentId, "quickquote", "updatelead", DealerId);
		String dealerId = new DTAuthUtil(context).get("DealerId");
		QuoteSession session = QuoteSession.obtain(context);
		String firstName = session.get("first_name");
		String lastName = session.get("last_name");
		String styleId = session.get("vehicle_style_id");
		Cursor c = DTPersistence.open().rawQuery(QUERY, new String[] { dealerId, firstName, lastName, styleId });
		if (c.moveToFirst()) {
			leadId = c.getString(0);
		} else {
			CommonUtil.closeCursor(c);
			// With no saved lead the request cannot be built. The cursor is closed first and then
			// construction fails, so an update needs a prior save for the same dealer, customer
			// and style.
			throw new IllegalArgumentException();
		}
		CommonUtil.closeCursor(c);
	}

	@Override
	protected JSONObject getBodyParam() throws JSONException {
		// Extends the inherited body rather than replacing it, so all loan, applicant and vehicle
		// fields are still sent.
		return super.getBodyParam().put("LeadReferenceNumber", leadId);
	}

	@Override
	protected int getRequestCode() {
		return DTBaseService.REQ_UPDATE_LEAD;
	}
}
