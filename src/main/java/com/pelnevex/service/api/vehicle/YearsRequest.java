/*
 * Fetches the model years available for a condition and, when the result is delivered, stores them
 * through ChromePairInsert as YEAR values filtered by that condition.
 */
package com.pelnevex.service.api.vehicle;

import android.content.Intent;

import com.pelnevex.persistence.util.ChromePairInsert;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class YearsRequest extends AbstractDTRequest<JSONArray> {

	private JSONArray result = null;
	private final ChromePairInsert.ChromeType type;

	public YearsRequest(final RequestInitializer init, final String condition) {
		super(init, "CommonVehicle", "GetYears", DealerId, DealerCode, "INVEN", condition);
		this.type = ChromePairInsert.ChromeType.YEAR.filter(condition);
	}

	@Override
	public void execute(JSONObject header, JSONArray json) throws Exception {
		// Only keeps the array; the write happens in setIntent, so result stays null until this
		// has run.
		result = json;
	}

	@Override
	protected void setIntent(Intent data) throws Exception {
		ChromePairInsert.insertValues(type, result);
	}

	@Override
	protected int getRequestCode() {
		return DTBaseService.REQ_CV_YEAR;
	}

}
