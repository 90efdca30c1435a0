/*
 * Sends a lead update and returns the raw response body as the "bundle_param" extra. It uses
 * whatever connection the base class opens, and only the header-and-string execute overload
 * records a result. If that overload never runs, setIntent puts null.
 */
package com.pelnevex.service.api.lead;

import android.content.Intent;

import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;

import java.io.InputStream;

import org.json.JSONObject;

public class UpdateRequest extends AbstractLeadRequest<String> {

	private String response = null;

	protected UpdateRequest(RequestInitializer initializer) {
		super(initializer, "financedriver", "update", DealerId);
	}

	@Override
	public void execute(InputStream in) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void execute(JSONObject headers, String body) throws Exception {
		response = body;
	}

	@Override
	protected int getRequestCode() {
		return DTBaseService.REQ_LEAD_UPDATE;
	}

	@Override
	protected void setIntent(Intent intent) throws Exception {
		intent.putExtra("bundle_param", response);
	}
}
