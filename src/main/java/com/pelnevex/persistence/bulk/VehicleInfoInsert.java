/*
 * Compiles the SQL that getCompileQuery builds for vehicle_info_table from 13 columns. They cover
 * condition, year, make, model, trim, chrome_style_id, VIN, stock number, certified_used, both
 * colors, mileage and transmission type. The statement is compiled against the database handed to
 * compile.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class VehicleInfoInsert extends AbstractCompiledInsert {

    public static final String QUERY = getCompileQuery("vehicle_info_table",
            "vehicle_condition", "year", "make",
            "model", "trim", "chrome_style_id",
            "vin", "stock_number", "certified_used",
            "interior_color", "exterior_color",
            "mileage", "transmission_type");

    public VehicleInfoInsert(SQLiteDatabase database) {
        super(database);
    }

    @Override
    protected SQLiteStatement compile(SQLiteDatabase database) {
        return database.compileStatement(QUERY);
    }

    @Override
    protected void insert(SQLiteStatement statement, JSONObject json) {

    }
}
