package com.pelnevex.service.api.vehicle;

import android.database.sqlite.SQLiteDatabase;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.DTBaseService;

import org.json.JSONObject;

/**
 * Implements the Common Vehicle vin API call with the Vin as the
 * parameter and populates the data into the 'common_vehicle_cache' table.
 * 
 * @see AbstractCommonVehicle
 */
public class VinRequest extends AbstractCommonVehicle {

	public VinRequest(RequestInitializer init, final String vin) {
		super(init, "CommonVehicle", "vin", DealerId, DealerCode, STATUS_CODE,
				encode(vin));
		final SQLiteDatabase db = DTPersistence.open();
		db.delete("common_vehicle_cache", null, null);
	}

	@Override
	public void execute(JSONObject header, JSONObject json) throws Exception {
		handleBody(json);
	}

	@Override
	protected int getRequestCode() {
		return DTBaseService.REQ_CV_VIN;
	}

}
