/*
 * Requests the list of makes for one model year and passes the returned KeyValuePair array to
 * ChromePairInsert.insertPairs, under a MAKE type filtered by the condition and the year.
 */
package com.pelnevex.service.api.chrome;

import com.pelnevex.persistence.util.ChromePairInsert;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;

import org.json.JSONObject;

public class MakeListRequest extends AbstractDTRequest<JSONObject> {

    private final ChromePairInsert.ChromeType type;

    public MakeListRequest(RequestInitializer requestInitializer, String year, String condition) {
        super(requestInitializer, "chrome", "getdivisions", DealerId, year);
        // The filter takes the condition first, then the year, while only the year is sent in the
        // request itself.
        this.type = ChromePairInsert.ChromeType.MAKE.filter(condition, year);
    }

    @Override
    public void execute(JSONObject header, JSONObject body) throws Exception {
        ChromePairInsert.insertPairs(type, body.getJSONArray("KeyValuePair"));
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_CHROME_MAKE;
    }

}
