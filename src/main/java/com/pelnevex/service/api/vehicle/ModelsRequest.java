/*
 * Fetches the models for a year, make and condition and writes them through ChromePairInsert as
 * MODEL values filtered by the same three inputs.
 */
package com.pelnevex.service.api.vehicle;

import android.content.Intent;

import com.pelnevex.persistence.util.ChromePairInsert;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelsRequest extends AbstractDTRequest<JSONArray> {

	private JSONArray result = null;
	private final ChromePairInsert.ChromeType type;

	public ModelsRequest(final RequestInitializer init, final String year,
			final String make, final String condition) {
		// The query string is packed into the last path segment; only the make goes through
		// encode, so year and condition enter the URL as given.
		super(init, "CommonVehicle", "GetModels", DealerId, DealerCode,
				"INVEN" + "?year=" + year + "&make=" + encode(make)
						+ "&condition=" + condition);
		this.type = ChromePairInsert.ChromeType.MODEL.filter(condition, year, make);
	}

	@Override
	public void execute(JSONObject header, JSONArray json) throws Exception {
		// Only keeps the array for setIntent to write.
		result = json;
	}

	@Override
	protected void setIntent(Intent data) throws Exception {
		ChromePairInsert.insertValues(type, result);
	}

	@Override
	protected int getRequestCode() {
		return DTBaseService.REQ_CV_MODEL;
	}

}
