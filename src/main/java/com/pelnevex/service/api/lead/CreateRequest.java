/*
 * Sends a lead-creation POST whose body is the string given to the constructor. It keeps the raw
 * response body and returns it under the "bundle_param" intent extra. setIntent reads the field
 * that the header-and-string execute overload sets, so the extra is null if that overload never
 * ran.
 */
package com.pelnevex.service.api.lead;

import android.content.Intent;

import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTClient;
import com.pelnevex.service.api.AbstractDTRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class CreateRequest extends AbstractLeadRequest<String> {

	/**
	 * Sent verbatim as the POST body by openConnection and fixed once at construction.
	 */
	private final String param;

	private String response = null;

	public CreateRequest(RequestInitializer initializer, String param) {
		super(initializer, "financedriver", "create", DealerId);
		this.param = param;
	}

	@Override
	protected HttpURLConnection openConnection(AbstractDTClient client,
	        AbstractDTRequest request) throws IOException {
		return client.post(param, request);
	}

	@Override
	public void execute(InputStream in) throws Exception {
		// Only the header-and-string form of execute records a result for this request.
		throw new UnsupportedOperationException();
	}

	@Override
	public void execute(JSONObject headers, String body) throws Exception {
		response = body;
	}

	@Override
	protected int getRequestCode() {
		return DTBaseService.REQ_LEAD_CREATE;
	}

	@Override
	protected void setIntent(Intent intent) throws Exception {
		intent.putExtra("bundle_param", response);
	}
}
