/*
 * Fetches the makes available for a condition and year and, once the result is delivered, writes
 * them through ChromePairInsert under a MAKE type filtered by the same condition and year.
 */
package com.pelnevex.service.api.vehicle;

import android.content.Intent;

import com.pelnevex.persistence.util.ChromePairInsert;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MakesRequest extends AbstractDTRequest<JSONArray> {

	private JSONArray result = null;
	private final ChromePairInsert.ChromeType type;

	public MakesRequest(final RequestInitializer init, final String year,
			final String condition) {
		super(init, "CommonVehicle", "GetMakes", DealerId, DealerCode,
				"INVEN", year, condition);
		this.type = ChromePairInsert.ChromeType.MAKE.filter(condition, year);
	}

	@Override
	public void execute(JSONObject header, JSONArray json) throws Exception {
		// Only keeps the array; setIntent does the write, so result stays null until this has run.
		result = json;
	}

	@Override
	protected void setIntent(Intent data) throws Exception {
		ChromePairInsert.insertValues(type, result);
	}

	@Override
	protected int getRequestCode() {
		return DTBaseService.REQ_CV_MAKE;
	}

}
