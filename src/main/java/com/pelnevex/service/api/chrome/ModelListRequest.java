/*
 * Requests the models for a year and make and hands the KeyValuePair array to
 * ChromePairInsert.insertPairs. The MODEL type is set only by filter, which callers chain after
 * the constructor; without that call, execute passes a null type.
 */
package com.pelnevex.service.api.chrome;

import com.pelnevex.persistence.util.ChromePairInsert;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;

import org.json.JSONObject;

public class ModelListRequest extends AbstractDTRequest<JSONObject> {

    private ChromePairInsert.ChromeType type;

    public ModelListRequest(RequestInitializer requestInitializer, String year, String make, String condition) {
        super(requestInitializer, "chrome", "getmodels", DealerId, year, make);
    }

    /**
     * Returns this so the call can be chained onto construction before the request runs.
     */
    public ModelListRequest filter(String... reserved) {
        type = ChromePairInsert.ChromeType.MODEL.filter(reserved);
        return this;
    }


    @Override
    public void execute(JSONObject header, JSONObject body) throws Exception {
        ChromePairInsert.insertPairs(type, body.getJSONArray("KeyValuePair"));
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_CHROME_MODEL;
    }

}
