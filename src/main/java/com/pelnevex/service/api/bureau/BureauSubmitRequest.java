/*
 * Submits a new bureau application by passing the prebuilt param string to client.put. execute
 * stores the response header's StatusMessage and setIntent sends it back as the message extra, so
 * that extra is null unless execute ran first.
 */
package com.pelnevex.service.api.bureau;

import android.content.Intent;

import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTClient;
import com.pelnevex.service.api.AbstractDTRequest;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class BureauSubmitRequest extends AbstractDTRequest<JSONObject> {

    private final String param;
    private String message = null;

    public BureauSubmitRequest(RequestInitializer initializer, String param) {
        super(initializer, "bureau", "submit", "new", DealerId, "json");
        this.param = param;
    }

    @Override
    protected HttpURLConnection openConnection(AbstractDTClient client, AbstractDTRequest request) throws IOException {
        return client.put(param, request);
    }

    @Override
    public void execute(JSONObject jsonHeader, JSONObject jsonData) throws Exception {
        // getString throws when StatusMessage is missing, so execute fails instead of leaving
        // message null.
        message = jsonHeader.getString("StatusMessage");
    }

    @Override
    protected void setIntent(Intent intent) throws Exception {
        intent.putExtra("message", message);
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_NEW_BUREAU;
    }
}
