/*
 * Compiles the SQL that getCompileQuery builds for trade_in_vehicle_info_table from 17 columns.
 * They cover the trade-in's year, make, model, trim, VIN, mileage, colors and transmission, plus
 * lien holder, chrome_style_id, appraisal date, value and source, amount owed and net trade value.
 * The statement is compiled against the database handed to compile.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class TradeInVehicleInfoInsert extends AbstractCompiledInsert {

    public static final String QUERY = getCompileQuery("trade_in_vehicle_info_table",
            "year", "make", "model",
            "trim", "vin", "mileage",
            "lien_holder", "chrome_style_id",
            "trade_in_paid", "transmission_type",
            "interior_color", "exterior_color",
            "appraisal_date", "appraisal_value",
            "appraisal_source", "amount_owed",
            "net_trade_value");

    public TradeInVehicleInfoInsert(SQLiteDatabase database) {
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
