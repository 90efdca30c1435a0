package com.pelnevex.service.api.vehicle;

import android.database.sqlite.SQLiteDatabase;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.DTBaseService;

import org.json.JSONObject;

/**
 * Implements the Common Vehicle stock API call with the stock number 
 * as the parameter and populates the data into the 'common_vehicle_cache' table.
 * 
 * @see AbstractCommonVehicle
 */
public class StockRequest extends AbstractCommonVehicle {

	public StockRequest(RequestInitializer init, final String stockNumber) {
		super(init, "CommonVehicle", "stock", DealerId, DealerCode, STATUS_CODE,
				encode(stockNumber));
		final SQLiteDatabase db = DTPersistence.open();
		db.delete("common_vehicle_cache", null, null);
	}

	@Override
	public void execute(JSONObject header, JSONObject json) throws Exception {
		handleHeader(header, null, true, false);
		handleBody(json);
	}

	@Override
	protected int getRequestCode() {
		return DTBaseService.REQ_CV_STOCK;
	}

}
