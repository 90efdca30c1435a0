/*
 * Switches the user to another dealer. The response's dealer group is parsed into the auth
 * preferences, then a DealershipRequest is executed to refresh the dashboard caches. Subclasses
 * pass their own tokens through the protected constructor.
 */
package com.pelnevex.service.api.dealership;

import android.content.SharedPreferences;

import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.service.api.security.LoginRequest;
import com.pelnevex.util.AnalyticsHandler;

import org.json.JSONObject;

public class SwitchRequest extends AbstractDTRequest<JSONObject> {

    public SwitchRequest(RequestInitializer init, String dealerId, String userCode) {
        // The query lists usercode before dealerid: dealerId "D1" and userCode "U1" give
        // "dealerswitch?usercode=U1&dealerid=D1".
        super(init, "dtcanada", "mobility", "main", getFinalString(userCode, dealerId));
        AnalyticsHandler.updateDealer(dealerId);
        AnalyticsHandler.screenView("switchDealer");
    }

    protected SwitchRequest(RequestInitializer init, Object... tokens) {
        super(init, tokens);
    }

    @Override
    public void execute(JSONObject header, JSONObject body) throws Exception {
        SharedPreferences.Editor editor = authUtil.edit();
        JSONObject dealerGroup = body.optJSONObject("DealerGroup");
        LoginRequest.parseDealerGroup(context, server, editor, dealerGroup);
        // apply() updates the in-memory preferences at once, so reads after this line see the new
        // dealer group.
        editor.apply();
        // The follow-up request gets a fresh Initializer built from this request's context and
        // server.
        execute(new DealershipRequest(new Initializer(context, server)));
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_DEALERSHIP_SWITCH;
    }

    private static String getFinalString(String userCode, String dealerId) {
        return "dealerswitch?usercode=" + userCode + "&dealerid=" + dealerId;
    }

}
