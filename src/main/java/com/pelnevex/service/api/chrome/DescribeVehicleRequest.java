/*
 * Fetches a description of one vehicle style and returns it to the caller in an intent. execute
 * stores the body's ChromeVehicle object in a field, and setIntent reads that field, so it must
 * run after execute. setIntent adds quote_* keys built from the year, make, model and style, then
 * sends the whole object as the bundle_param extra.
 */
package com.pelnevex.service.api.chrome;

import android.content.Intent;

import com.pelnevex.common.R;
import com.pelnevex.persistence.util.ChromePairInsert;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.DTException;
import com.pelnevex.service.api.AbstractDTRequest;

import org.json.JSONObject;

public class DescribeVehicleRequest extends AbstractDTRequest<JSONObject> {

    private JSONObject result = null;

    public DescribeVehicleRequest(RequestInitializer requestInitializer, String styleId) {
        super(requestInitializer, "chrome", "describevehicle", DealerId, styleId, "M", "T", "01");
    }

    @Override
    public void execute(JSONObject header, JSONObject body) throws Exception {
        // optJSONObject yields null when ChromeVehicle is absent or not an object, so a missing
        // object and an empty one both end in a DTException carrying the localized no-information
        // message.
        result = body.optJSONObject("ChromeVehicle");
        if (result == null || result.length() == 0) {
            throw new DTException(context.getString(R.string.no_information_found));
        }
    }

    @Override
    protected void setIntent(Intent intent) throws Exception {
        String year = result.optString("Year");
        String make = result.optString("Make");
        String model = result.optString("Model");
        String trim = result.optString("Style");

        result.put("quote_year", year);
        // Each quote key is looked up under the type filtered by the fields above it: the make
        // under the year filter, the model under year and make, the trim under year, make and
        // model.
        result.put("quote_make", ChromePairInsert.getKey(ChromePairInsert.ChromeType.YEAR.filter(year).getType(), make));
        result.put("quote_model", ChromePairInsert.getKey(ChromePairInsert.ChromeType.MAKE.filter(year, make).getType(), model));
        result.put("quote_trim", ChromePairInsert.getKey(ChromePairInsert.ChromeType.MODEL.filter(year, make, model).getType(), trim));

        intent.putExtra("bundle_param", result.toString());
    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_CHROME_DESCRIBE_VEHICLE;
    }

}
