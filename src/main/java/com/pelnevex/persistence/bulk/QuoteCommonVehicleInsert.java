/*
 * Stores vehicle records in common_vehicle_cache, one row per JSON object. Every row written by
 * one instance carries the same _filtered flag, the one given to the constructor. insert reads 23
 * fields from the object by key, binds them in the column order of QUERY, and then executes the
 * reused statement.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class QuoteCommonVehicleInsert extends AbstractCompiledInsert {

    public static final String QUERY;
    static {
        // Position 1 is _filtered, and positions 2 to 24 follow the remaining names in this order.
        // insert depends on that match, so a column added here needs a bind at the same index
        // there.
        QUERY = getCompileQuery("common_vehicle_cache", "_filtered",
                "dealer_code", "common_vehicle_id",
                "vehicle_status", "vin",
                "stock_number", "condition",
                "autoYear", "autoMake",
                "autoModel", "autoTrim",
                "chrome_style_id", "msrp_price",
                "dealer_price", "invoice_price",
                "color", "odometer",
                "body_style", "certified",
                "number_of_doors", "engine_type",
                "fuel_economy_city", "fuel_economy_highway",
                "vehicle_image_url");
    }

    /**
     * Fixed for the life of the writer and stored as 1 when true or 0 when false.
     */
    private final boolean filter;

    public QuoteCommonVehicleInsert(SQLiteDatabase db, boolean filter) {
        super(db);
        this.filter = filter;
    }

    @Override
    protected SQLiteStatement compile(SQLiteDatabase db) {
        return db.compileStatement(QUERY);
    }

    @Override
    protected void insert(SQLiteStatement stmt, JSONObject jsonVehicle) {
        // The statement is shared across rows, so the old bindings are cleared before the next set
        // is applied.
        stmt.clearBindings();
        stmt.bindLong(1, filter ? 1 : 0);
        // Every value is bound as text, numeric ones such as AutoYear, Odometer and the prices
        // included. optString returns an empty string rather than null for a missing key, so
        // bindString never receives null, which it would reject.
        stmt.bindString(2, jsonVehicle.optString("DealerCode"));
        stmt.bindString(3, jsonVehicle.optString("CommonVehicleId"));
        stmt.bindString(4, jsonVehicle.optString("VehicleStatus"));
        stmt.bindString(5, jsonVehicle.optString("Vin"));
        stmt.bindString(6, jsonVehicle.optString("StockNumber"));
        stmt.bindString(7, jsonVehicle.optString("Condition"));
        stmt.bindString(8, jsonVehicle.optString("AutoYear"));
        stmt.bindString(9, jsonVehicle.optString("AutoMake"));
        stmt.bindString(10, jsonVehicle.optString("AutoModel"));
        stmt.bindString(11, jsonVehicle.optString("AutoTrim"));
        stmt.bindString(12, jsonVehicle.optString("ChromeStyleId"));
        stmt.bindString(13, jsonVehicle.optString("MsrpPrice"));
        stmt.bindString(14, jsonVehicle.optString("DealerPrice"));
        stmt.bindString(15, jsonVehicle.optString("InvoicePrice"));
        stmt.bindString(16, jsonVehicle.optString("Color"));
        stmt.bindString(17, jsonVehicle.optString("Odometer"));
        stmt.bindString(18, jsonVehicle.optString("BodyStyle"));
        stmt.bindString(19, jsonVehicle.optString("Certified"));
        stmt.bindString(20, jsonVehicle.optString("NumberOfDoors"));
        stmt.bindString(21, jsonVehicle.optString("EngineType"));
        stmt.bindString(22, jsonVehicle.optString("FuelEconomyCity"));
        stmt.bindString(23, jsonVehicle.optString("FuelEconomyHighway"));
        stmt.bindString(24, jsonVehicle.optString("VehicleImageUrl"));
        stmt.executeInsert();
    }
}
