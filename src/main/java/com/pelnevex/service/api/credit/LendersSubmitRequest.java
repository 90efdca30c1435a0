/*
 * Sends a chosen set of lender ids for a credit application with an HTTP PUT instead of the base
 * request's default connection. The JSON payload is built once in the constructor and reused by
 * openConnection.
 */
package com.pelnevex.service.api.credit;

import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTClient;
import com.pelnevex.service.api.AbstractDTRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LendersSubmitRequest extends AbstractDTRequest<JSONObject> {

    private String param;

    public LendersSubmitRequest(RequestInitializer init, String faId, String[] ids) {
        super(init, "credit", "submit", DealerId, faId, "json");
        try {
            // For ids {"A","B"} the payload is {"Body":{"Lenders":["A","B"]}}; param stays null if
            // building it throws.
            param = new JSONObject()
                    .putOpt("Body", new JSONObject()
                            .putOpt("Lenders", new JSONArray(Arrays.asList(ids)))
                    ).toString();
        } catch (JSONException e) {
            // can't happen
        }
    }

    @Override
    protected HttpURLConnection openConnection(AbstractDTClient client, AbstractDTRequest requester) throws IOException {
        // The prebuilt param string is sent as the body of the PUT.
        return client.put(param, requester);
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_CREDIT_SUBMIT;
    }

}
