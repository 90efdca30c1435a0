/*
 * Posts the caller's string to the notification Register path and reports under
 * REQ_REGISTER_TOKEN. It keeps no response state of its own.
 */
package com.pelnevex.service.api.notifications;

import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTClient;
import com.pelnevex.service.api.AbstractDTRequest;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class TokenRegisterRequest extends AbstractDTRequest<JSONObject> {

    /**
     * Sent verbatim as the POST body by openConnection and set once in the constructor.
     */
    private String param;

    public TokenRegisterRequest(RequestInitializer initializer, String param) {
        super(initializer, "dtcanada", "mobility", "Notification", "Register");
        this.param = param;
    }

    @Override
    protected HttpURLConnection openConnection(AbstractDTClient client, AbstractDTRequest request) throws IOException {
        return client.post(param, request);
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_REGISTER_TOKEN;
    }
}
