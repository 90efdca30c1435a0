/*
 * Posts the caller's string to the notification SetBadgeCount path and reports the result under
 * REQ_SET_BADGE.
 */
package com.pelnevex.service.api.notifications;

import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTClient;
import com.pelnevex.service.api.AbstractDTRequest;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SetBadgeRequest extends AbstractDTRequest<JSONObject> {

    private String param;

    public SetBadgeRequest(RequestInitializer initializer, String param) {
        // The trailing "0" is a fixed path segment. The caller's value travels only in the POST
        // body.
        super(initializer, "dtcanada", "Mobility", "Notification", "SetBadgeCount", "0");
        this.param = param;
    }

    @Override
    protected HttpURLConnection openConnection(AbstractDTClient client, AbstractDTRequest request) throws IOException {
        return client.post(param, request);
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_SET_BADGE;
    }
}
