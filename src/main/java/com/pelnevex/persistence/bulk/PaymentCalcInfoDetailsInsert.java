/*
 * Compiles an insert into payment_calc_info_details_table from a column list that is built once,
 * when the class loads. The last column is named after a payments_table id, and the statement is
 * compiled per instance by compile.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class PaymentCalcInfoDetailsInsert extends AbstractCompiledInsert {
    public static final String QUERY;

    static {
        QUERY = getCompileQuery(
                "payment_calc_info_details_table",
                "zip_code_used_for_calculation",
                "is_tax_capped",
                "other_fees",
                "tax_rate",
                "payments_table_id"
        );
    }

    public PaymentCalcInfoDetailsInsert(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected SQLiteStatement compile(SQLiteDatabase db) {
        return db.compileStatement(QUERY);
    }

    @Override
    protected void insert(SQLiteStatement stmt, JSONObject jsonPaymentCalcInfoDetails) {

    }
}
