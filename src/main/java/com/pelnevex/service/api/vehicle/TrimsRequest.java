/*
 * Fetches trims for a year, make, model and condition. Unlike the year, make and model requests,
 * the response is an object, and its KeyValuePair array is stored through insertPairs rather than
 * insertValues.
 */
package com.pelnevex.service.api.vehicle;

import android.content.Intent;

import com.pelnevex.persistence.util.ChromePairInsert;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrimsRequest extends AbstractDTRequest<JSONObject> {

	private JSONArray pair = null;
	private final ChromePairInsert.ChromeType type;

	public TrimsRequest(final RequestInitializer init, final String year,
			final String make, final String model, final String condition) {
		// Make and model are encoded here; year and condition are not.
		super(init, "CommonVehicle", "GetTrims", DealerId, DealerCode,
				"INVEN" + "?year=" + year + "&make=" + encode(make)
						+ "&model=" + encode(model) + "&condition=" + condition);
		this.type = ChromePairInsert.ChromeType.TRIM.filter(condition, year, make, model);
	}

	@Override
	public void execute(JSONObject header, JSONObject json) throws Exception {
		// optJSONArray yields null when KeyValuePair is absent, and that null is what setIntent
		// hands to insertPairs.
		pair = json.optJSONArray("KeyValuePair");
	}

	@Override
	protected void setIntent(Intent data) throws Exception {
		ChromePairInsert.insertPairs(type, pair);
	}

	@Override
	protected int getRequestCode() {
		return DTBaseService.REQ_CV_TRIM;
	}

}
