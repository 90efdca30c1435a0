/*
 * Submits an alternative bureau request for one application by passing the prebuilt param string
 * to client.put. execute keeps the response header's StatusMessage, and setIntent returns it with
 * the caller's id. setIntent reads the message that execute stores, so it stays null unless
 * execute has run first.
 */
package com.pelnevex.service.api.bureau;

import android.content.Intent;

import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTClient;
import com.pelnevex.service.api.AbstractDTRequest;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class AlternativeRequest extends AbstractDTRequest<JSONObject> {

    private final String param;
    private final int id;
    private String message = null;

    public AlternativeRequest(RequestInitializer initializer, String appId, String param, int id) {
        super(initializer, "bureau", "submit", "alternative", DealerId, appId, "json");
        this.param = param;
        this.id = id;
    }

    @Override
    protected HttpURLConnection openConnection(AbstractDTClient client, AbstractDTRequest request) throws IOException {
        return client.put(param, request);
    }

    @Override
    public void execute(JSONObject jsonHeader, JSONObject jsonData) throws Exception {
        message = jsonHeader.getString("StatusMessage");
    }

    @Override
    protected void setIntent(Intent intent) throws Exception {
        // id is not sent with the request by this class; it only travels back in the result intent
        // next to the message.
        intent.putExtra("message", message);
        intent.putExtra("bundle_id", id);
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_ALTERNATIVE_BUREAU;
    }
}
