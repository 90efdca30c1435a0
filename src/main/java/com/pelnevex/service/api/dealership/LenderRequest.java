/*
 * Fetches lender figures for a dealer and a time frame, then rewrites the stored dealer list so
 * the matching dealer's Product array reflects them. The raw body is also saved to lender.json.
 * When built with an explicit dealerId, the request also stores that dealer as DealerId and
 * reports as a dealership switch; otherwise it reports as a dashboard request.
 */
package com.pelnevex.service.api.dealership;

import android.text.TextUtils;

import com.pelnevex.common.R;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class LenderRequest extends AbstractDTRequest<JSONArray> {

    /**
     * Each value pairs the token sent with the request (param) with a string resource used for
     * display (resId).
     */
    public enum TimeFrame {

        CURRENT_MONTH("CM", R.string.current_month),
        PREVIOUS_MONTH("PM", R.string.previous_month),
        LAST_8_WEEKS("8WK", R.string.last_8_weeks),
        YEAR_TO_DATE("YTD", R.string.year_to_date);

        final String param;
        public final int resId;

        TimeFrame(String param, int resId) {
            this.param = param;
            this.resId = resId;
        }

    }

    /**
     * Null unless the dealer-id constructor was used. It decides which dealer execute matches,
     * whether DealerId is overwritten, and which request code is returned.
     */
    private final String dealerId;

    public LenderRequest(RequestInitializer init) {
        this(init, TimeFrame.CURRENT_MONTH);
    }

    public LenderRequest(RequestInitializer init, TimeFrame timeFrame) {
        super(init, "dtcanada", "mobility", "main", "lenderhotview", DealerId, timeFrame.param);
        this.dealerId = null;
    }

    public LenderRequest(RequestInitializer init, String dealerId) {
        // A request for an explicit dealer always uses the current-month time frame.
        super(init, "dtcanada", "mobility", "main", "lenderhotview", dealerId, TimeFrame.CURRENT_MONTH.param);
        this.dealerId = dealerId;
    }

    @Override
    public void execute(JSONObject header, JSONArray body) throws Exception {
        // lender data
        JSONArray dealers = new JSONArray(authUtil.get("_Dealers"));
        for (int i = 0; i < dealers.length(); i++) {
            JSONObject dealer = dealers.getJSONObject(i);
            // Only the dealer matching the requested dealerId (or the stored DealerId when none was
            // given) gets its Product list replaced.
            if (TextUtils.equals(dealer.optString("DealerId"), TextUtils.isEmpty(dealerId) ? authUtil.get("DealerId") : dealerId)) {
                JSONArray products = new JSONArray();
                for (int j = 0; j < body.length(); j++) {
                    JSONObject lt = body.getJSONObject(j);
                    // hard code
                    int code;
                    // Only Ids 1 and 2 become products, with ProductCode 3 and 4. For example,
                    // body entries with Ids 1, 5, 2 yield two products in that order, and continue
                    // skips the Id 5 entry.
                    switch (lt.optInt("Id")) {
                        case 1:
                            code = 3;
                            break;
                        case 2:
                            code = 4;
                            break;
                        default:
                            continue;
                    }
                    JSONObject product = new JSONObject();
                    product.put("ProductCode", code);
                    product.put("ProductName", lt.optString("Label"));
                    products.put(product);
                }
                // The matched dealer's existing Product list is replaced, not merged.
                dealer.put("Product", products);
            }
        }
        authUtil.set("_Dealers", dealers.toString());
        if (!TextUtils.isEmpty(dealerId)) {
            // The match above already used the incoming dealerId, so storing it here does not
            // change which dealer was updated.
            authUtil.set("DealerId", dealerId);
        }
        CommonUtil.writeFile(context, "lender.json", body.toString());
    }

    @Override
    protected int getRequestCode() {
        return TextUtils.isEmpty(dealerId) ? DTBaseService.REQ_DASHBOARD : DTBaseService.REQ_DEALERSHIP_SWITCH;
    }

}
