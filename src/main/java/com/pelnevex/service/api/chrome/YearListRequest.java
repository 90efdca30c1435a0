/*
 * Requests the list of model years for the dealer and passes the returned array to
 * ChromePairInsert.insertValues, under a YEAR type filtered by the condition. Here the array is
 * the whole body, not a KeyValuePair field.
 */
package com.pelnevex.service.api.chrome;

import com.pelnevex.persistence.util.ChromePairInsert;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class YearListRequest extends AbstractDTRequest<JSONArray> {

    private final ChromePairInsert.ChromeType type;

    public YearListRequest(RequestInitializer requestInitializer, String condition) {
        super(requestInitializer, "chrome", "getmodelyears", DealerId);
        this.type = ChromePairInsert.ChromeType.YEAR.filter(condition);
    }

    @Override
    public void execute(JSONObject header, JSONArray body) throws Exception {
        ChromePairInsert.insertValues(type, body);
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_CHROME_YEAR;
    }

}
