/*
 * Stores the vehicles an incentive applies to in quote_incentive_vehicle_cache, one row per JSON
 * object. Each row takes the incentive id last given to setId, the numeric codes from the nested
 * VehicleCode object and the readable names from VehicleDescription. QuoteRebateInsert sets the id
 * and then passes each element of a rebate's IncentiveVehicles array through this writer.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class QuoteIncentiveVehicleInsert extends AbstractCompiledInsert {

    public static final String QUERY;
    static {
        QUERY = getCompileQuery("quote_incentive_vehicle_cache",
                "incentive_id", "code_condition",
                "code_make", "code_model",
                "code_style", "code_year",
                "condition", "make",
                "model", "style",
                "year");
    }

    /**
     * Holds 0 until setId is called, and is bound to incentive_id on every row.
     */
    private long id;

    public QuoteIncentiveVehicleInsert(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected SQLiteStatement compile(SQLiteDatabase db) {
        return db.compileStatement(QUERY);
    }

    protected void setId(long id) {
        this.id = id;
    }

    @Override
    protected void insert(SQLiteStatement stmt, JSONObject jsonIncentiveVehicle) {
        stmt.clearBindings();
        // Each record must carry a VehicleCode object, because optJSONObject returns null when it
        // is absent and the optLong calls below would then throw. All five codes are bound as
        // integers.
        JSONObject vehicleCode = jsonIncentiveVehicle.optJSONObject("VehicleCode");
        stmt.bindLong(1, id);
        stmt.bindLong(2, vehicleCode.optLong("Condition"));
        stmt.bindLong(3, vehicleCode.optLong("MakeCode"));
        stmt.bindLong(4, vehicleCode.optLong("ModelCode"));
        stmt.bindLong(5, vehicleCode.optLong("StyleCode"));
        stmt.bindLong(6, vehicleCode.optLong("Year"));

        // VehicleDescription must be present for the same reason. Its name fields are bound as
        // text, and Year as an integer, where optLong yields 0 for a missing or non-numeric value.
        JSONObject vehicleDescription = jsonIncentiveVehicle.optJSONObject("VehicleDescription");
        stmt.bindString(7, vehicleDescription.optString("Condition"));
        stmt.bindString(8, vehicleDescription.optString("Make"));
        stmt.bindString(9, vehicleDescription.optString("Model"));
        stmt.bindString(10, vehicleDescription.optString("Style"));
        stmt.bindLong(11, vehicleDescription.optLong("Year"));
        stmt.executeInsert();
    }
}
