/*
 * Requests the style list, either by model or by an encoded VIN, and passes the KeyValuePair array
 * to ChromePairInsert.insertPairs. It also copies the pairs into parallel string arrays for the
 * caller. The TRIM type comes only from a chained filter call, and setIntent sends the arrays that
 * execute built, so it must run after execute.
 */
package com.pelnevex.service.api.chrome;

import android.content.Intent;

import com.pelnevex.persistence.util.ChromePairInsert;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;

import org.json.JSONArray;
import org.json.JSONObject;

    public class TrimListRequest extends AbstractDTRequest<JSONObject> {

        private ChromePairInsert.ChromeType type;

        /**
         * Row 0 holds each pair's Key and row 1 its Value at the same index, so three pairs give a
         * [2][3] array.
         */
        private String[][] array = null;

        public TrimListRequest(RequestInitializer requestInitializer, String model) {
            super(requestInitializer, "chrome", "getstyles", DealerId, model);
        }

        /**
         * Requests the trim/style list for the given VIN.
         */
        public TrimListRequest(RequestInitializer requestInitializer, VIN vin) {
            // Without the VIN wrapper, this constructor would have the same (RequestInitializer,
            // String) signature as the model constructor and could not coexist with it.
            super(requestInitializer, "chrome", "getstylesbyvin", DealerId, encode(vin.vin));
        }

        public TrimListRequest filter(String... reserved) {
            this.type = ChromePairInsert.ChromeType.TRIM.filter(reserved);
            return this;
        }


        @Override
        public void execute(JSONObject header, JSONObject body) throws Exception {

            JSONArray ja = body.getJSONArray("KeyValuePair");

            ChromePairInsert.insertPairs(type, ja);

            String[][] array = this.array = new String[2][ja.length()];
            // getString throws if any pair lacks Key or Value, and by then insertPairs has already
            // run on the whole array.
            for (int i = 0; i < array[0].length; ++i) {
                JSONObject o = ja.getJSONObject(i);
                array[0][i] = o.getString("Key");
                array[1][i] = o.getString("Value");
            }
        }

        @Override
        protected void setIntent(Intent intent) throws Exception {
            intent.putExtra("bundle_param_array", array);
        }

        @Override
        protected int getRequestCode() {
            return DTBaseService.REQ_CHROME_TRIM;
        }

        public static class VIN {
            public final String vin;
            public VIN(String vin) {
                this.vin = vin;
            }
        }
    }
