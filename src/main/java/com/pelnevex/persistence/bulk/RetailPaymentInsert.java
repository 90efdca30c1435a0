/*
 * Compiles the SQL that getCompileQuery builds for retail_payment_table from ten columns, running
 * from a_p_r and down_payment through lender, credit score and credit tier fields to term and
 * estimated_monthly_payment. The statement is compiled against the database handed to compile.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class RetailPaymentInsert extends AbstractCompiledInsert {


    public static final String QUERY = getCompileQuery("retail_payment_table",
            "a_p_r", "down_payment", "net_trade_in", "due_at_sign",
            "lender_name", "branch_name", "self_reported_credit_score",
            "credit_tier", "term", "estimated_monthly_payment");

    public RetailPaymentInsert(SQLiteDatabase database) {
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
