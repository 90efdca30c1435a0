/*
 * Fetches one vehicle by id and stores it through the shared body handling, without clearing the
 * cache first or recording header metadata; the id goes into the path without encoding.
 */
package com.pelnevex.service.api.vehicle;

import org.json.JSONObject;

import com.pelnevex.service.DTBaseService;

public class VehicleDetailsRequest extends AbstractCommonVehicle {

	public VehicleDetailsRequest(RequestInitializer init, final String vehicleId) {
		super(init, "CommonVehicle", "details", DealerId, DealerCode, STATUS_CODE, vehicleId);
	}

	@Override
	public void execute(JSONObject header, JSONObject json) throws Exception {
		handleBody(json);
	}

	@Override
	protected int getRequestCode() {
		return DTBaseService.REQ_CV_DETAILS;
	}

}
