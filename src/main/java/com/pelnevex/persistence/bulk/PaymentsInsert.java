/*
 * Compiles an insert into payments_table, whose two columns are named after retail and lease
 * payment table ids. The query text is fixed in a static block when the class loads and is
 * compiled once per instance.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class PaymentsInsert extends AbstractCompiledInsert {
    public static final String QUERY;

    static {
        QUERY = getCompileQuery(
                "payments_table",
                "retail_payment_table_id",
                "lease_payment_table_id"
        );
    }

    public PaymentsInsert(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected SQLiteStatement compile(SQLiteDatabase db) {
        return db.compileStatement(QUERY);
    }

    @Override
    protected void insert(SQLiteStatement stmt, JSONObject jsonPayments) {

    }
}
